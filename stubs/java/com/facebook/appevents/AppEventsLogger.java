// Stand-in for the Facebook SDK's AppEventsLogger (outside code, not shipped here): only what
// FacebookLogger calls through reflection. Each call is recorded in FacebookSdk.calls.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Every method here only appends its name and arguments to FacebookSdk.calls, whereas the SDK's
 * logger records the events to send them to its servers.
 */
public class AppEventsLogger {

    public static void activateApp(Context context, String applicationId) {
        FacebookSdk.record("activateApp", context, applicationId);
    }

    public static AppEventsLogger newLogger(Context context) {
        FacebookSdk.record("newLogger", context);
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        FacebookSdk.record("logEvent", eventName);
    }

    public void logEvent(String eventName, double valueToSum) {
        FacebookSdk.record("logEvent", eventName, valueToSum);
    }

    public void logEvent(String eventName, Bundle parameters) {
        FacebookSdk.record("logEvent", eventName, parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        FacebookSdk.record("logEvent", eventName, valueToSum, parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        FacebookSdk.record("logPurchase", purchaseAmount, currency, parameters);
    }
}
