/*
 * Hands out notification ids counting down from -2; after Integer.MIN_VALUE is reached, the next
 * call restarts at -1.
 */
package de.pelsavia.framework.module.push.utils;

public class NotificationIdFactory {

    private static int notifictaionId = -1;

    public static int getNotificationId() {
        if ( notifictaionId <= Integer.MIN_VALUE) {
            notifictaionId = -1;
        } else {
            --notifictaionId;
        }
        return notifictaionId;
    }
}
