/*
 * Drives the dialog shown before an e-paper opens. It fills in the issue's date, size, name and
 * preview from the server and mirrors the auto-download subscription and the WLAN setting in two
 * switches, next to a checkbox for showing the dialog again. Its submit button starts the reader
 * with the same id and page extras and then finishes the dialog.
 */
package de.pelsavia.framework.module.push.autodownload.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;

import de.pelsavia.framework.module.ereader.activity.EreaderActivity;
import de.pelsavia.framework.module.push.PushPhone;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadHelper;
import de.pelsavia.framework.module.push.autodownload.AutoDownloadWebService;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.webapp.mdv.aaz.R;

public class AutoDownloadDialogActivityTest extends PushPhone {

    private static final String TOKEN = "token-dialog";

    @Test
    public void beforeAnEpaperOpensTheDialogShowsItsEditionAndSwitchesUntilTheUserGoesOn() throws Exception {
        startWithToken(TOKEN);
        // the user has the edition loaded automatically since earlier
        new AutoDownloadWebService(null).subscribe(TOKEN, "11");
        // The switch reads its state from the server, so the subscription must exist before the
        // dialog launches.
        await(() -> subscribed(TOKEN, "epaper_issue").contains("11"));
        Bundle extras = new Bundle();
        extras.putString("ePaperId", "4711");
        extras.putString("ePaperPage", "2");

        AutoDownloadDialogActivity dialog = (AutoDownloadDialogActivity) launch(extras);

        TextView dateAndSize = dialog.findViewById(R.id.auto_download_info_dialog_date_size);
        // The date and size are filled in asynchronously, with the size given as digits and commas
        // followed by kB.
        await(() -> dateAndSize.getText().toString().matches("17\\.12\\.2026 \\| [0-9,]+ kB"));
        assertEquals("Stadtausgabe", ((TextView) dialog.findViewById(R.id.auto_download_info_dialog_versionname)).getText().toString());
        await(() -> dialog.findViewById(R.id.info_dialog_preview).getBackground() != null);

        CompoundButton subscribe = dialog.findViewById(R.id.auto_download_info_dialog_switch_downloader);
        await(subscribe::isChecked);
        // Each switch tap changes the server's subscription: switching off empties it, and
        // switching on adds edition 11 back.
        tap(subscribe);
        await(() -> subscribed(TOKEN, "epaper_issue").isEmpty());
        tap(subscribe);
        await(() -> subscribed(TOKEN, "epaper_issue").contains("11"));

        CompoundButton wlan = dialog.findViewById(R.id.auto_download_info_dialog_switch_wlan);
        assertTrue(wlan.isChecked());
        tap(wlan);
        assertFalse(new AutoDownloadHelper().isWlan());
        // Ticking the checkbox stores "false" for the show-dialog setting.
        tap(dialog.findViewById(R.id.auto_download_info_dialog_checkbox_showSettings));
        assertEquals("false", SharedPrefsController.getInstance().readValue(SharedPrefsController.GlobalePrefs.SETTINGS_AUTO_DOWNLAD_SHOWDIALOG));

        tap(dialog.findViewById(R.id.info_dialog_submit_button));
        // nextStarted waits up to 1 s for a started activity, and the reader must receive the id
        // and page unchanged.
        Intent reader = nextStarted(1_000);
        assertEquals(EreaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("4711", reader.getStringExtra("ePaperId"));
        assertEquals("2", reader.getStringExtra("ePaperPage"));
        assertTrue(dialog.isFinishing());
    }
}
