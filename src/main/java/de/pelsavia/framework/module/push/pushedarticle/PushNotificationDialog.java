/*
 * Offers a start dialog that lets the user subscribe to the configured start push services, shown
 * once and optionally again after an app update. show checks its preconditions in order and calls
 * triggerDialog, which records the current version code and the shown flag in shared preferences.
 * Accepting starts enablePushNotifications on a background thread. After the Google Play services
 * check it reuses a stored token if the version is unchanged and otherwise runs a setup task. It
 * then sends one subscribe request per start service id.
 */
package de.pelsavia.framework.module.push.pushedarticle;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.annimon.stream.Stream;

import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.module.push.utils.FirebaseHelper;
import de.pelsavia.framework.module.push.utils.GooglePlayServicesHelper;
import de.pelsavia.framework.module.push.utils.PushServicesHelper;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.BuildInfo;
import de.pelsavia.framework.utility.ICallback;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.ui.AlertDialogHandler;
import de.pelsavia.framework.utility.ui.UiHelperClass;
import de.pelsavia.webapp.mdv.aaz.R;

public class PushNotificationDialog extends BasicClass{

    public void show(Activity activity) {
        getLogger().debug("showStartDialog");

        // The checks run in this order and the first matching branch wins: services off, no
        // activity, no start ids, never shown before, then the update case.
        if ( ! new PushServicesHelper().arePushServicesEnabled() ) {
            getLogger().debug("es wird kein StartDialog gezeigt, da Pushservices nicht aktiv sind");
        } else if( activity == null ) {
            getLogger().panic("Fehler bei Dialog PushNotifications.");
        } else if (new PushServicesHelper().getStartPushServiceIds().size() == 0) {
            getLogger().debug("es wird kein StartDialog gezeigt, da keine Ids zum Anlegen hinterlegt sind");
        } else if ( shouldShowDialog() ) {
            triggerDialog( activity );
        } else if( FcmsProperties.getInstance().getBool("pushServices.showDialogOnAppUpdate")
                && new BuildInfo().isAppUpdated(activity, String.valueOf( getAppVersionFromPrefs() ))) {
            getLogger().debug("es wird ein StartDialog gezeigt, da es ein App-Update war und dies so gewollt ist.");
            triggerDialog( activity );
        }
    }

    private void triggerDialog( Activity activity ) {
        // Written before the dialog shows, so the next update check compares against this version
        // code.
        SharedPrefsController.getInstance().writeValue(SharedPrefsController.Fcm.PUSH_VERSION
                , String.valueOf(new BuildInfo().getVersionCode(activity)));
        final AlertDialog alertDialog = new UiHelperClass()
                .getAlertDialogBuilder( activity, R.style.Theme_MaterialDialog )
                .setTitle( activity.getResources().getString( R.string.appstart_dialog_title ))
                .setMessage( activity.getResources().getString( R.string.appstart_dialog_message ) )
                .setCancelable( true )
                .setPositiveButton( activity.getResources().getString(R.string.appstart_dialog_cancel)
                        , (dialog, which) -> dialog.dismiss() )
                .setNegativeButton( activity.getResources().getString(R.string.appstart_dialog_ok)
                        , (dialog, which) -> {
                            enablePushNotifications(activity);
                            dialog.dismiss();
                        } )
                .create();

        AlertDialogHandler.setTextColorOnDialogButtons( alertDialog );

        alertDialog.show();
        // Speicher vermerken, dass Dialog angezeigt wurde.
        SharedPrefsController.getInstance().writeValue( SharedPrefsController.Fcm.HAS_PUSH_DIALOG__BEEN_SHOWN, true );
    }

    private void enablePushNotifications( Activity activity ) {
        if ( activity == null ) {
            getLogger().panic("Fehler beim Aktivieren der Pushmeldungen.");
            return;
        }

        new Thread(() -> {
            // Nothing is subscribed when the Google Play services check fails.
            if(new GooglePlayServicesHelper().check(activity)) {
                String firebaseInstanceId = getFirebaseInstanceId(activity);

                // Empty means either no token is stored or the app version changed since it was
                // stored. Then a token is set up first; the start services are subscribed either way.
                ICallback subscribeStartServices = result -> {

                        // send firebaseInstanceId to FCMS Backend
                        String firebaseToken = (String) result[0];
                        // The token arrives as the first callback argument, either from the setup
                        // task or from the notify call below; each start id gets its own subscribe
                        // task of type pushService.
                        Stream.of(new PushServicesHelper().getStartPushServiceIds())
                            .forEach( startPushServiceId -> {
                                FcmsNotificationTask task = new FcmsNotificationTask(firebaseToken,
                                        FcmsNotificationTask.CallingType.SUBSCRIBE);
                                task.setPushType("pushService");
                               task.setObjectId( startPushServiceId );
                                task.run();
                            }
                        );
                    };
                if (firebaseInstanceId.isEmpty()) {  // nicht registriert, daher neu anlegen
                    new PushNotificationSetupTask(activity, subscribeStartServices).run();
                } else {
                    subscribeStartServices.notify(firebaseInstanceId);
                }
            }
        }).start();
    }

    private boolean shouldShowDialog() {
        // post: gibt an, ob der Startdialog gezeigt werden soll

        return !SharedPrefsController.getInstance().readBoolean(SharedPrefsController.Fcm.HAS_PUSH_DIALOG__BEEN_SHOWN);
    }

    /**
     * Returns the stored token only if the push version saved in preferences equals the installed
     * version code; with 7 stored and 8 installed it returns "" and forces a new setup.
     */
    private String getFirebaseInstanceId(Context context) {
        String storedId = FirebaseHelper.getToken();
        if ( storedId == null || storedId.isEmpty() ) {
            getLogger().debug( "keine Id in den Prefs vorhanden." );
            return "";
        } else {
            int appVersionFromPrefs = getAppVersionFromPrefs();
            int appVersionFromContext = new BuildInfo().getVersionCode(context);
            boolean isAppUpdated = appVersionFromPrefs != appVersionFromContext;

            return isAppUpdated ? "" : storedId;
        }
    }

    /**
     * Returns -1 when no push version is stored; a stored value that is not an integer makes
     * parseInt throw NumberFormatException.
     */
    private int getAppVersionFromPrefs() {
        String appVersionStr = SharedPrefsController.getInstance().readValue( SharedPrefsController.Fcm.PUSH_VERSION);

        return appVersionStr != null
                ? Integer.parseInt( appVersionStr )
                : -1;
    }
}
