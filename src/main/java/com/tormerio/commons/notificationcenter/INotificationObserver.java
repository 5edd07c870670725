/*
 * Receives a sent name and its bundle, which may be null.
 */
package com.tormerio.commons.notificationcenter;

import com.tormerio.commons.utils.HSBundle;

public interface INotificationObserver {
    void onReceive(String notificationName, HSBundle bundle);
}
