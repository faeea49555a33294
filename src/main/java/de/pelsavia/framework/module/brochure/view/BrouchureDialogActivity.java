package de.pelsavia.framework.module.brochure.view;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import de.pelsavia.framework.core.acitivity.BaseActivity;
import de.pelsavia.framework.module.brochure.presenter.BrochureDialogPresenter;
import de.pelsavia.framework.module.ereader.activity.EreaderActivity;
import de.pelsavia.framework.module.push.autodownload.EpaperPreviewMaker;
import de.pelsavia.webapp.mdv.aaz.R;

import java.util.ArrayList;

/**
 * Dialog vor dem Öffnen einer Ausgabe (Extras ePaperId, ePaperPage): zeigt aus ihrer AndroidConfig
 * Name, Datum und Größe und das Vorschaubild; der Button führt weiter in den eReader (mit
 * "Herunterladen" samt den Prospekten der Ausgabe).
 */
public abstract class BrouchureDialogActivity extends BaseActivity {

    ImageView preview;
    ImageView previewGradient;

    protected BrochureDialogPresenter presenter;
    protected String submitButtonLabeldownLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView();
        super.onCreate(savedInstanceState);
        submitButtonLabeldownLoad = getString(R.string.info_dialog_download);
        presenter = new BrochureDialogPresenter(this);
        showProgressDialog();
        presenter.loadAndroidConfig(getIntent().getStringExtra(EreaderActivity.EPAPER_ID),
                () -> doOnUiThread(this::postLayoutOperations));
    }

    /** Setzt das Layout des Dialogs. */
    protected abstract void setContentView();

    public abstract void setVersionName(String versionName);

    public abstract void setDateAndSize(String dateAndSize);

    /** Im UI-Thread, sobald die AndroidConfig geladen ist. */
    protected abstract void postLayoutOperations();

    public abstract void initDownloadButton();

    public abstract void labelSubmitButtonWithGoOnText();

    public abstract void labelSubmitButtonWithDownloadText();

    public void showPreview(String thumbUrl) {
        new EpaperPreviewMaker().downloadThumb(this, preview, previewGradient, thumbUrl, null);
    }

    /** Weiter in den eReader, mit den Extras des Dialogs und den Prospekten, die er mit der Ausgabe lädt. */
    public void openEpaper(ArrayList<String> brochures) {
        doOnUiThread(() -> {
            startActivity(new Intent(this, EreaderActivity.class).putExtras(getIntent())
                    .putStringArrayListExtra(EreaderActivity.BROCHURES, brochures));
            finish();
        });
    }
}
