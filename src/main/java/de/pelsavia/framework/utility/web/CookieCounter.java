/*
 * Counts the cookies the WebView's CookieManager holds for the base domain, splitting the cookie
 * string on semicolons and skipping blank pieces.
 */
package de.pelsavia.framework.utility.web;

import android.text.TextUtils;
import android.webkit.CookieManager;

import de.pelsavia.framework.utility.BaseClass;

/**
 * Zählt die Cookies der WebView für die Base-Domain.
 */
public class CookieCounter {

    public int get() {
        String cookies = CookieManager.getInstance().getCookie(BaseClass.getInstance().getBaseDomainWithScheme());
        int count = 0;
        // No cookie string gives 0; "a=1; ; b=2" gives 2.
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                if (!TextUtils.isEmpty(cookie.trim())) {
                    count++;
                }
            }
        }
        return count;
    }
}
