/*
 * Reads push settings from FcmsProperties: the pushServices switch and the start-dialog service
 * ids.
 */
package de.pelsavia.framework.module.push.utils;

import de.pelsavia.framework.core.config.FcmsProperties;

import java.util.ArrayList;
import java.util.List;

public class PushServicesHelper {


    public boolean arePushServicesEnabled() {
        return FcmsProperties.getInstance().getBool("pushServices");
    }

    public List<String> getStartPushServiceIds() {
        List<String> startPushServiceIds = new ArrayList<>();

        int idx = 0;

        boolean serviceIsPresent = true;
        // Reads the keys pushServices.startDialogServices.0, .1 and so on, and stops at the first
        // missing or "null" value; with .0 and .1 set and .2 missing the list has two ids, even if
        // .3 exists.
        while ( serviceIsPresent ) {
            String serviceId = FcmsProperties.getInstance().getString("pushServices.startDialogServices." + idx);
            if ( serviceId != null && !"null".equals(serviceId)) {
                startPushServiceIds.add(serviceId);
            } else {
                serviceIsPresent = false;
            }
            ++idx;
        }

        return startPushServiceIds;
    }

}
