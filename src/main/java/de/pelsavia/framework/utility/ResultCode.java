/*
 * Singleton holding a fixed table from screen codes to fully qualified Activity class names,
 * filled once in the private constructor. getResultCode searches this table by an activity's
 * runtime class name, and getScreen looks a code up directly.
 */
package de.pelsavia.framework.utility;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Die Screen-Codes: der eigene Code einer Activity (erstes Argument von BaseActivity.startActivity)
 * und die Activity zu einem Code.
 */
public class ResultCode {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static ResultCode instance = null;

    /* Screen-Code -> Activity */
    private final Map<Integer, String> screens = new HashMap<>();

    private ResultCode() {
        // The codes are not contiguous (for example, 2002 and 2003 are absent), so getScreen
        // returns null for any code not listed here.
        screens.put(2001, "de.pelsavia.framework.module.settings.MainSettingsActivity");
        screens.put(2004, "de.pelsavia.framework.module.bookmark.BookmarkOverviewActivity");
        screens.put(2005, "de.pelsavia.framework.module.settings.AutoDownSettingsActivity");
        screens.put(2006, "de.pelsavia.framework.module.settings.HelpSettingsActivity");
        screens.put(2007, "de.pelsavia.framework.module.settings.BrochureSettingsActivity");
        screens.put(2008, "de.pelsavia.framework.module.settings.BookmarkSettingsActivity");
        screens.put(2010, "de.pelsavia.framework.module.push.view.PushServiceActivity");
        screens.put(2016, "de.pelsavia.framework.module.push.view.PushServiceSubActivity");
        screens.put(2019, "de.pelsavia.framework.module.settings.SpaceSettingsActivity");
        screens.put(2020, "de.pelsavia.framework.module.settings.WebViewActivity");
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
        // Linear search matching exactly on getClass().getName(). A SpaceSettingsActivity instance
        // yields 2019, but a subclass of a listed activity does not match and gets 0. A null
        // activity also yields 0.
        for (Map.Entry<Integer, String> screen : screens.entrySet()) {
            if (activity != null && screen.getValue().equals(activity.getClass().getName())) {
                return screen.getKey();
            }
        }
        return 0;
    }

    /**
     * @return die Activity (Klassenname) zum Code oder null
     */
    public String getScreen(int code) {
        return screens.get(code);
    }
}
