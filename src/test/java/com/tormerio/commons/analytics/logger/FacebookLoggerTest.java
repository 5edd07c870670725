/*
 * Checks that FacebookLogger drives the Facebook SDK through the SDK's static calls list, where
 * each entry is a list holding a method name followed by the arguments that method received. Each
 * test starts from an empty list, exercises the logger, then compares the recorded entries by
 * position. The first test also shows that a second start records nothing. The second shows that
 * once FacebookID is removed from the shared analytics config, neither start nor the logging calls
 * reach the SDK.
 */
package com.tormerio.commons.analytics.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.config.HSConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoggerTest {

    @Before
    public void clearSdk() {
        // Entries persist in the static list between tests, so clearing it here lets every
        // positional assertion count from index zero.
        FacebookSdk.calls.clear();
    }

    /**
     * Builds an expected entry in the same name-then-arguments shape, so it equals a recorded
     * entry under list equality.
     */
    private static List<Object> call(Object... args) {
        return Arrays.asList(args);
    }

    private static List<String> methodNames() {
        List<String> names = new ArrayList<>();
        for (List<Object> call : FacebookSdk.calls) {
            names.add((String) call.get(0));
        }
        return names;
    }

    @Test
    public void startsOnceAndLogsReachTheSdk() {
        FacebookLogger logger = new FacebookLogger();
        logger.start(HSApplication.getContext());
        logger.start(HSApplication.getContext());
        // The second start adds no entries: only the three from the first start are recorded.
        assertEquals(Arrays.asList("sdkInitialize", "activateApp", "newLogger"), methodNames());
        assertEquals(call("sdkInitialize", HSApplication.getContext(), 0xface), FacebookSdk.calls.get(0));
        assertEquals(call("activateApp", HSApplication.getContext(), "100000000000001"), FacebookSdk.calls.get(1));

        // Cleared again so the logging calls below are indexed from zero, apart from the start
        // calls.
        FacebookSdk.calls.clear();
        Bundle bundle = new Bundle();
        logger.log("Plain");
        logger.log("Sum", 2.5);
        logger.log("WithBundle", bundle);
        logger.log("Both", 3.0, bundle);
        logger.logPurchaseInUSD("coins", new BigDecimal("4.99"));
        logger.logLogin(bundle);
        logger.logSpentCredits(bundle, 7);
        assertEquals(call("logEvent", "Plain"), FacebookSdk.calls.get(0));
        assertEquals(call("logEvent", "Sum", 2.5), FacebookSdk.calls.get(1));
        assertEquals(call("logEvent", "WithBundle", bundle), FacebookSdk.calls.get(2));
        assertEquals(call("logEvent", "Both", 3.0, bundle), FacebookSdk.calls.get(3));
        List<Object> purchase = FacebookSdk.calls.get(4);
        // The purchase entry carries a fourth element, a Bundle built by the logger, so only the
        // first three elements are compared and the bundle is checked by its ContentID key.
        assertEquals(call("logPurchase", new BigDecimal("4.99"), Currency.getInstance("USD")), purchase.subList(0, 3));
        assertEquals("coins", ((Bundle) purchase.get(3)).getString("ContentID"));
        assertEquals(call("logEvent", "CompletedRegistration", bundle), FacebookSdk.calls.get(5));
        // The int 7 passed to logSpentCredits arrives as the double 7.0 of a SpentCredits event.
        assertEquals(call("logEvent", "SpentCredits", 7.0, bundle), FacebookSdk.calls.get(6));
        assertEquals(7, FacebookSdk.calls.size());
    }

    @Test
    public void withoutFacebookIdNothingStarts() {
        ((java.util.Map<?, ?>) HSConfig.getMap("libCommons", "Analytics")).remove("FacebookID");
        FacebookLogger logger = new FacebookLogger();
        logger.start(HSApplication.getContext());
        logger.log("Plain");
        logger.logLogin(new Bundle());
        assertTrue(FacebookSdk.calls.isEmpty());
    }
}
