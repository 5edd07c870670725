/*
 * Static entry points over one HSNotificationCenter held for the whole process, so an observer
 * added from any class receives what any other class sends under that name.
 */
package com.tormerio.commons.notificationcenter;

import com.tormerio.commons.utils.HSBundle;

/**
 * The process-wide notification center.
 */
public class HSGlobalNotificationCenter {
    private static final HSNotificationCenter center = new HSNotificationCenter();

    public static void addObserver(String notificationName, INotificationObserver observer) {
        center.addObserver(notificationName, observer);
    }

    public static void removeObserver(String notificationName, INotificationObserver observer) {
        center.removeObserver(notificationName, observer);
    }

    public static void sendNotification(String notificationName) {
        // Sends a null bundle, so observers of such names must not assume one.
        center.sendNotification(notificationName, null);
    }

    public static void sendNotification(String notificationName, HSBundle bundle) {
        center.sendNotification(notificationName, bundle);
    }
}
