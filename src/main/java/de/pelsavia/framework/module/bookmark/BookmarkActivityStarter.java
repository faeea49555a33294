/*
 * Passes the e-reader's current e-paper id and page to BaseActivity.startActivity as string
 * extras. The caller is an activity, so the overview starts for a result under the e-reader's own
 * result code.
 */
package de.pelsavia.framework.module.bookmark;

import de.pelsavia.framework.core.acitivity.BaseActivity;
import de.pelsavia.framework.module.ereader.activity.EreaderActivity;
import de.pelsavia.framework.module.ereader.ui.Ereader;
import de.pelsavia.framework.utility.ResultCode;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the bookmark overview (screen 2004) from the e-reader, telling it the e-paper and page
 * on screen.
 */
public class BookmarkActivityStarter {

    public void start(Ereader ereader) {
        EreaderActivity activity = ereader.getActivity();
        // Without an activity or a creator there is no e-paper to name, so nothing opens.
        if (activity == null || ereader.getCreator() == null) {
            return;
        }
        Map<String, String> extras = new HashMap<>();
        extras.put(EreaderActivity.EPAPER_ID, String.valueOf(ereader.getCreator().getEpaper().getId()));
        extras.put(EreaderActivity.EPAPER_PAGE, String.valueOf(ereader.getCurrentPage()));
        BaseActivity.startActivity(activity, ResultCode.getInstance().getResultCode(activity), 2004, extras);
    }
}
