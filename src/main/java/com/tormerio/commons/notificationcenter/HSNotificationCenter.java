/*
 * Maps each notification name to its observers and calls them on the sender's thread, in the order
 * they were added. Registration changes are synchronized on the instance. Sending takes that lock
 * only to copy the list, so observers run outside it.
 */
package com.tormerio.commons.notificationcenter;

import com.tormerio.commons.utils.HSBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers notifications in-process, on the sender's thread, to the observers of their name.
 */
public class HSNotificationCenter {
    private final Map<String, List<INotificationObserver>> observers = new HashMap<>();

    public synchronized void addObserver(String notificationName, INotificationObserver observer) {
        List<INotificationObserver> list = observers.get(notificationName);
        if (list == null) {
            list = new ArrayList<>();
            observers.put(notificationName, list);
        }
        // A duplicate add, checked by equals, is ignored, so one removeObserver undoes any number
        // of adds.
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public synchronized void removeObserver(String notificationName, INotificationObserver observer) {
        List<INotificationObserver> list = observers.get(notificationName);
        if (list != null) {
            list.remove(observer);
        }
    }

    public void sendNotification(String notificationName, HSBundle bundle) {
        List<INotificationObserver> receivers;
        synchronized (this) {
            List<INotificationObserver> list = observers.get(notificationName);
            if (list == null) {
                return;
            }
            // A copy, so that an observer may add or remove observers while it is called.
            receivers = new ArrayList<>(list);
        }
        // An observer removed during delivery is still called this time. An exception from one
        // observer stops the loop and reaches the sender.
        for (INotificationObserver observer : receivers) {
            observer.onReceive(notificationName, bundle);
        }
    }
}
