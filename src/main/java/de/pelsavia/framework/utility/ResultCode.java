package de.pelsavia.framework.utility;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Liefert den eigenen Screen-Code einer Activity (erstes Argument von BaseActivity.startActivity).
 */
public class ResultCode {

    private static ResultCode instance = null;

    private final Map<String, Integer> codes = new HashMap<>();

    private ResultCode() {
        codes.put("MainSettingsActivity", 2001);
        codes.put("AutoDownSettingsActivity", 2005);
        codes.put("HelpSettingsActivity", 2006);
        codes.put("BrochureSettingsActivity", 2007);
        codes.put("BookmarkSettingsActivity", 2008);
        codes.put("PushServiceActivity", 2010);
        codes.put("PushServiceSubActivity", 2016);
        codes.put("SpaceSettingsActivity", 2019);
        codes.put("WebViewActivity", 2020);
    }

    public static ResultCode getInstance() {
        if (instance == null) {
            instance = new ResultCode();
        }
        return instance;
    }

    /**
     * @return der Code der Activity oder 0, falls sie keinen hat
     */
    public int getResultCode(Activity activity) {
        Integer code = activity == null ? null : codes.get(activity.getClass().getSimpleName());
        return code == null ? 0 : code;
    }
}
