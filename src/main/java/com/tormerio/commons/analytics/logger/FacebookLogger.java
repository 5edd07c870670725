/*
 * Sends Facebook analytics events by reaching the Facebook SDK only through reflection, so this
 * class has no compile-time dependency on the SDK and logs missing classes or methods instead of
 * failing. The constructor reads the app ID from HSConfig. start initializes the SDK, activates
 * the app, copies three constant strings from AppEventsConstants and creates the AppEventsLogger
 * instance. Each public log method looks up the matching AppEventsLogger method by its parameter
 * types and hands it to doLog. doLog does nothing until start has produced a logger, and does
 * nothing again once stop has cleared it.
 */
package com.tormerio.commons.analytics.logger;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.HSLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Currency;

public class FacebookLogger{
    /**
     * Read from the config path libCommons/Analytics/FacebookID; start refuses to run while it is
     * null or empty.
     */
    private String facebookID;
    private boolean isStarted;
    /**
     * AppEventsLogger instance returned by newLogger; null before start, after stop, or when an
     * earlier reflective step threw, and doLog skips every call while it is null.
     */
    private Object logger;
    private Context context;
    /**
     * These three fields receive SDK constant values copied in start; each stays null if its
     * constant is not found, and then logLogin and logSpentCredits skip their events.
     */
    private String eventNameRegistration;
    private String eventNameSpentCredits;
    private String eventNamePurchaseContentID;

    private static final String CLASS_SDK = "com.facebook.FacebookSdk";
    private static final String CLASS_APP_EVENTS_LOGGER = "com.facebook.appevents.AppEventsLogger";
    private static final String CLASS_APP_EVENTS_CONSTANTS = "com.facebook.appevents.AppEventsConstants";

    private static final String METHOD_SDK_INITIALIZE = "sdkInitialize";
    private static final String METHOD_ACTIVE_APP = "activateApp";
    private static final String METHOD_NEW_LOGGER = "newLogger";
    private static final String METHOD_LOG_EVENT = "logEvent";
    private static final String METHOD_LOG_PURCHASE = "logPurchase";

    /**
     * Passed as the int argument of sdkInitialize.
     */
    private static int callbackRequestCodeOffset = 0xface;

    public FacebookLogger() {
        this.isStarted = false;
        this.facebookID = HSConfig.getString("libCommons", "Analytics", "FacebookID");
    }

    public String getFacebookID() {
        return this.facebookID;
    }

    public void start(Context context) {
        // A second start while started is ignored; stop resets the flag so start can run again.
        if (this.isStarted) {
            return;
        }

        if (TextUtils.isEmpty(this.facebookID)) {
            HSLog.e("FacebookID is empty");
            return;
        }

        this.context = context;
        this.isStarted=true;

        try {
            // Passing the Class object as the receiver is harmless, because invoke ignores the
            // receiver for static methods such as sdkInitialize and activateApp.
            Class<?> fbSdk = Class.forName(CLASS_SDK);
            Method method = fbSdk.getMethod(METHOD_SDK_INITIALIZE, Context.class, int.class);
            method.invoke(fbSdk, context, callbackRequestCodeOffset);

            Class<?> fbLogger = Class.forName(CLASS_APP_EVENTS_LOGGER);
            method = fbLogger.getMethod(METHOD_ACTIVE_APP, Context.class, String.class);
            method.invoke(fbLogger, context, this.facebookID);
            HSLog.d("invoke facebook activate app method successed!");

            Class<?> facebookEventClass = Class.forName(CLASS_APP_EVENTS_CONSTANTS);
            // Fields are matched by name against the declared constants; a name absent from the
            // SDK simply leaves its field unset.
            Field[] fields = facebookEventClass.getDeclaredFields();
            for (Field f : fields) {
                f.setAccessible(true);
                if (f.getName().equals("EVENT_NAME_COMPLETED_REGISTRATION")) {
                    this.eventNameRegistration = (String) f.get(null);
                }

                if (f.getName().equals("EVENT_NAME_SPENT_CREDITS")) {
                    this.eventNameSpentCredits = (String) f.get(null);
                }

                if (f.getName().equals("EVENT_PARAM_CONTENT_ID")) {
                    this.eventNamePurchaseContentID = (String) f.get(null);
                }
            }

            // The logger is created last, so if any earlier step throws, logger stays null and
            // every log call becomes a no-op.
            this.logger = fbLogger.getMethod(METHOD_NEW_LOGGER, Context.class).invoke(fbLogger, this.context);
        } catch (ClassNotFoundException e) {
            HSLog.d(e.getLocalizedMessage());
        } catch (NoSuchMethodException e) {
            HSLog.d(e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            HSLog.d(e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            HSLog.d(e.getLocalizedMessage());
        } catch (InvocationTargetException e) {
            HSLog.d(e.getLocalizedMessage());
        }
    }

    /**
     * Drops the logger so later log calls do nothing; nothing is called on the SDK itself.
     */
    public void stop() {
        if (!this.isStarted) {
            return;
        }
        this.logger = null;
        this.isStarted = false;
    }

    /**
     * Looks up a public AppEventsLogger method by name and exact parameter types on every call,
     * with no caching; returns null when the class or method is missing, which doLog treats as a
     * no-op.
     */
    private Method getMethod(String methodName, Class<?>... parameterTypes) {
        try {
            return Class.forName(CLASS_APP_EVENTS_LOGGER).getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            HSLog.d(e.getLocalizedMessage());
        } catch (ClassNotFoundException e) {
            HSLog.d(e.getLocalizedMessage());
        }
        return null;
    }

    private Method getLogMethod(Class<?>... parameterTypes) {
        return getMethod(METHOD_LOG_EVENT, parameterTypes);
    }

    /**
     * args must match the looked-up parameter types in order; a double argument is boxed here and
     * unboxed again by invoke.
     */
    private void doLog(Method logMethod, Object... args) {
        if (this.logger == null || logMethod == null || args == null) {
            return;
        }

        try {
            logMethod.invoke(this.logger, args);

            HSLog.d("=======================================");
            if (HSLog.isDebugging()) {
                // For example, log("level_up", 2.5) prints "log Facebook Event: [level_up, 2.5,
                // ]", with a trailing separator after the last argument.
                StringBuffer sb = new StringBuffer();
                for (Object obj : args) {
                    sb.append(obj + ", ");
                }
                HSLog.d("log Facebook Event: [" + sb.toString() + "]");
            }
        } catch (IllegalAccessException e) {
            HSLog.d(e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            HSLog.d(e.getLocalizedMessage());
        } catch (InvocationTargetException e) {
            HSLog.d(e.getLocalizedMessage());
        }

    }

    /**
     * Each overload picks the logEvent signature whose parameter types match its own arguments.
     */
    public void log(String eventName) {
        doLog(getLogMethod(String.class), eventName);
    }

    public void log(String eventName, double valueToSum) {
        doLog(getLogMethod(String.class, double.class), eventName, valueToSum);
    }

    public void log(String eventName, Bundle eventValue) {
        doLog(getLogMethod(String.class, Bundle.class), eventName, eventValue);
    }

    public void log(String eventName, double valueToSum, Bundle eventValue) {
        doLog(getLogMethod(String.class, double.class, Bundle.class), eventName, valueToSum, eventValue);
    }


    /**
     * Calls logPurchase(BigDecimal, Currency, Bundle), always in USD, with the product identifier
     * stored in the bundle under the SDK's content-ID parameter key.
     */
    public void logPurchaseInUSD(String productIdentifier, BigDecimal purchaseAmout) {

        Bundle eventValue = new Bundle();
        eventValue.putString(this.eventNamePurchaseContentID, productIdentifier);
        Method logMethod = getMethod(METHOD_LOG_PURCHASE, BigDecimal.class, Currency.class, Bundle.class);
        doLog(logMethod, purchaseAmout, Currency.getInstance("USD"), eventValue);
    }

    public void logLogin(Bundle eventValue) {
        // Logs the event named by EVENT_NAME_COMPLETED_REGISTRATION; it is skipped when start did
        // not load that constant.
        if (!TextUtils.isEmpty(this.eventNameRegistration)) {
            log(this.eventNameRegistration, eventValue);
        }
    }

    public void logSpentCredits(Bundle eventValue, double credits) {

        if (!TextUtils.isEmpty(this.eventNameSpentCredits)) {
            // The credits are passed as the event's valueToSum.
            log(this.eventNameSpentCredits, credits, eventValue);
        }
    }
}
