// Stand-in for the Facebook SDK's FacebookSdk (outside code, not shipped here): only what
// FacebookLogger calls through reflection. It records each call it is given in calls.
package com.facebook;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class FacebookSdk {
    /**
     * Every call made to the stand-in, in order: the method name, then its arguments.
     */
    public static final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<List<Object>>());

    public static void record(Object... call) {
        calls.add(Arrays.asList(call));
    }

    public static void sdkInitialize(Context context, int callbackRequestCodeOffset) {
        record("sdkInitialize", context, callbackRequestCodeOffset);
    }
}
