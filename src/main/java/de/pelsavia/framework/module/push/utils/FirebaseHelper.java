/*
 * Keeps the Firebase messaging token in shared preferences and on the server in line with whether
 * push services or autodownload are configured. init turns Firebase auto-init on or off. It then
 * either fetches and stores a token, or deletes the instance and clears the four stored token and
 * version values. A token is kept under separate keys for push and for autodownload, and getToken
 * reads the push key first. When a stored token is replaced, the server is told through a
 * changeToken call.
 */
package de.pelsavia.framework.module.push.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.ImmutableMap;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.web.webservice.FcmsWebservice;

import java.io.IOException;
import java.util.Map;

import needle.Needle;

public class FirebaseHelper {

    public static void init(Context context) {
        boolean enable = new PushServicesHelper().arePushServicesEnabled()
                || FcmsProperties.getInstance().getBool("autodownload");

        FirebaseMessaging.getInstance().setAutoInitEnabled(enable);
        if ( enable ) {
            retrieveToken(context);
        } else {
            deleteToken();
        }
    }

    private static void deleteToken() {
         SharedPrefsController controller = SharedPrefsController.getInstance();

         // Runs on a Needle background thread because deleteInstanceId blocks; the preferences are
         // cleared only after it returns, so an IOException leaves them as they were.
         Needle.onBackgroundThread().execute(() -> {
             try {
                 updateServerToken( "" );

                 FirebaseInstanceId.getInstance().deleteInstanceId();
                 controller.writeValue( SharedPrefsController.Fcm.AUTO_DOWNLOAD_TOKEN, null );
                 controller.writeValue( SharedPrefsController.Fcm.AUTO_DOWNLOAD_VERSION, null );
                 controller.writeValue( SharedPrefsController.Fcm.PUSH_TOKEN, null );
                 controller.writeValue( SharedPrefsController.Fcm.PUSH_VERSION, null );
             } catch (IOException e) {
                getLogger().error( e );
             }
         });

    }

    private static void retrieveToken(Context context) {
        SharedPrefsController controller = SharedPrefsController.getInstance();

        // A token is fetched only when either stored slot is empty; when both are filled, nothing
        // happens.
        if ( TextUtils.isEmpty(controller.readValue(SharedPrefsController.Fcm.PUSH_TOKEN)) || TextUtils.isEmpty(controller.readValue(SharedPrefsController.Fcm.AUTO_DOWNLOAD_TOKEN))) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener( (result) -> storeToken(context, result.getToken()))
                    .addOnFailureListener( (e) -> getLogger().error("Fehler beim Laden des Firebase Tokens. Fehlermeldung: " + e.getMessage())
                    );
        }
    }

    public static void storeToken(Context context, String token) {
        int versionCode = new BuildInfo().getVersionCode(context);

        if ( new PushServicesHelper().arePushServicesEnabled()
                || FcmsProperties.getInstance().getBool("autodownload") ) {

            // This must run before the writes below: updateServerToken compares against getToken,
            // and once the new token is stored, old and new are equal and no change is sent.
            if (!TextUtils.isEmpty(getToken())) {   // vorhandenden Token müssen auf dem Server gewechselt werden
                FirebaseHelper.updateServerToken( token );
            }

            if (new PushServicesHelper().arePushServicesEnabled() ) {  // für Push Services speichern
                SharedPrefsController.getInstance().writeValue( SharedPrefsController.Fcm.PUSH_TOKEN, token);
                // The version code saved with the token lets PushNotificationDialog see that the
                // app changed since the token was stored.
                SharedPrefsController.getInstance().writeValue(SharedPrefsController.Fcm.PUSH_VERSION, versionCode);
            }

            if (FcmsProperties.getInstance().getBool("autodownload")) {  // für Autodownload speichern
                SharedPrefsController.getInstance().writeValue(SharedPrefsController.Fcm.AUTO_DOWNLOAD_TOKEN, token);
                SharedPrefsController.getInstance().writeValue(SharedPrefsController.Fcm.AUTO_DOWNLOAD_VERSION, versionCode);
            }

        }
    }

    /**
     * Prefers the push token, falls back to the autodownload token, and returns "" rather than
     * null when neither is stored.
     */
    public static String getToken() {
        SharedPrefsController controller = SharedPrefsController.getInstance();
        String token = controller.readValue( SharedPrefsController.Fcm.PUSH_TOKEN );
        if ( token == null || token.isEmpty() )
            token = controller.readValue( SharedPrefsController.Fcm.AUTO_DOWNLOAD_TOKEN );

        return  token == null || token.isEmpty()
            ? ""
            : token;
    }

    /**
     * Sends nothing when either token is empty or both are equal; with old "a" and new "b" it
     * posts os, oldToken and newToken to apnsphp_subscription changeToken.
     */
    private static void updateServerToken( String newToken ) {
        String oldToken = getToken();

        if ( TextUtils.isEmpty( oldToken )) {
            return;
        }

        if ( TextUtils.isEmpty( newToken )) {
            return;
        }

        if ( oldToken.equals( newToken )) {
            return;
        }

        FcmsWebservice webservice = new FcmsWebservice();

        // Only logs whether the server answered with status 1.
        FcmsWebservice.IWebserviceCallback callback = response -> {
            getLogger().debug("new firebase token sent to fcms. Success: "
                    + (response.getData().optInt("status") == 1)
            );
        };

        Map<String, Object> parameters = ImmutableMap.of(
            "os", "android"
            , "oldToken",   oldToken
            , "newToken",   newToken
        );

        webservice.call(callback, "apnsphp_subscription", "changeToken", "0", parameters );

    }

    private static Logger getLogger() {
        return  Logger.getLogger( FirebaseHelper.class );
    }
}
