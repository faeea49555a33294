/*
 * Updates GlobalState each time the connectivity broadcast arrives, storing whether the device is
 * connected and the lowercased network type.
 */
package de.pelsavia.framework.core.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.utility.StringUtilities;
import de.pelsavia.framework.utility.web.NetworkHandler;

public class ConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger logger = Logger.getLogger(ConnectionReceiver.class);
        logger.debug("onReceive");
        boolean connectionStatus;
        String connectionType;
        if (NetworkHandler.isConnected(context)) {
            connectionStatus = true;
            connectionType = NetworkHandler.getNetWorkType(context);
        } else {
            connectionStatus = false;
            // The literal offline matches GlobalState's default type, so both mean that there is
            // no connection.
            connectionType = "offline";
        }
        deliverNetworkInfo(connectionStatus, connectionType);
    }

    /**
     * Can be called without a receiver instance; the type is lowercased before it is stored, so
     * GlobalState holds values such as offline in lower case.
     */
    public static void deliverNetworkInfo(boolean isConnected, String connectionType) {
        GlobalState.getInstance().setConnectionStatus(isConnected);
        GlobalState.getInstance().setNetWorkType(new StringUtilities().toLowerCase(connectionType));
    }
}
