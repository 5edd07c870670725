/*
 * Robolectric tests for HSLocationManager's IP and DEVICE fetches and for HSLocationFetcher,
 * checking what each reports to one Recorder and the geography the manager keeps. Before every
 * test, the JVM's HTTP and HTTPS proxy properties point at a local LocationServer started with the
 * configured IP-location key, and the default HTTPS socket factory is swapped for the server's
 * client factory; tearDown undoes all of it. Device tests enable providers, inject fixes and
 * inspect listeners through Robolectric's ShadowLocationManager, where "fused" listeners mark the
 * Play services path and gps or network listeners mark the plain one. Results that arrive later
 * are awaited by idling the main looper.
 */
package com.tormerio.commons.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;


import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.tormerio.commons.config.HSConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import stubs.servers.LocationServer;

@RunWith(RobolectricTestRunner.class)
public class HSLocationManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's LocationManager; tests enable providers, inject fixes and count
     * registered listeners through it.
     */
    private final ShadowLocationManager locationManager =
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    /**
     * JUnit builds a new test instance for each method, so every test gets a fresh manager and
     * Recorder.
     */
    private final HSLocationManager manager = new HSLocationManager(context);
    private final Recorder recorder = new Recorder();
    private LocationServer server;
    private static final SSLSocketFactory DEFAULT_SSL_SOCKET_FACTORY = HttpsURLConnection.getDefaultSSLSocketFactory();

    /**
     * Collects callbacks from both listener interfaces. located and geographyFetched stay null
     * until reported, so null means no answer yet rather than false; failures keeps
     * onLocationFailed messages in arrival order.
     */
    static class Recorder implements HSLocationManager.HSLocationListener, HSLocationFetcherListener {
        Boolean located, geographyFetched;
        final List<String> failures = new ArrayList<>();

        /**
         * Manager-level and fetcher-level results both write located; onLocationSuccess can only
         * set it to true.
         */
        public void onLocationFetched(boolean success, HSLocationManager locManager) { located = success; }
        public void onGeographyInfoFetched(boolean success, HSLocationManager locManager) { geographyFetched = success; }
        public void onLocationSuccess(Location location) { located = true; }
        public void onLocationFailed(String errorMessage) { failures.add(errorMessage); }
    }

    @Before
    public void startServer() throws Exception {
        // The default server expects the key read from HSConfig; the wrong-key test restarts it
        // with another key.
        startServer(HSConfig.getString("libCommons", "LocationManager", "IPLocationKey"));
    }

    private void startServer(String key) throws Exception {
        server = new LocationServer(key);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The port that start returns becomes the HTTP proxy port and tunnelPort becomes the HTTPS
        // one; these properties are JVM-wide, which is why tearDown clears them.
        System.setProperty("http.proxyPort", String.valueOf(server.start()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.tunnelPort()));
        // HTTPS connections opened after this use the server's client socket factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(LocationServer.clientSocketFactory());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(DEFAULT_SSL_SOCKET_FACTORY);
        // Tests that set SUCCESS would otherwise leave Play services available for later tests;
        // SERVICE_MISSING is the stub's starting value.
        GooglePlayServicesUtil.setStatus(ConnectionResult.SERVICE_MISSING);
    }

    /**
     * Checks the condition before each of up to 1000 rounds. Each round idles the main looper to
     * run posted callbacks and then sleeps 10 ms so background work can progress, roughly ten
     * seconds in all. The final assert fails the test if the condition never became true.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private void awaitBoth() throws InterruptedException {
        // Waits until both callbacks have reported, whether true or false.
        await(() -> recorder.located != null && recorder.geographyFetched != null);
    }

    private static Location location(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private void setProviders(boolean network, boolean gps) {
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
    }

    /**
     * One GSM cell (MCC 262, MNC 01, LAC 4711, CID 20001) is given to the telephony shadow; the
     * test expects the fix and the reverse-geocoded fields answered for it, compared to within
     * 1e-6.
     */
    @Test
    public void ipLocationFromCellInfoIsReverseGeocoded() throws Exception {
        CellInfo cell = CellInfoGsmBuilder.newBuilder().setCellIdentity(CellIdentityGsmBuilder.newBuilder()
                .setMcc("262").setMnc("01").setLac(4711).setCid(20001).build()).build();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setAllCellInfo(Collections.singletonList(cell));

        manager.fetchLocation(HSLocationManager.LocationSource.IP, recorder);
        awaitBoth();

        assertTrue(recorder.located);
        assertTrue(recorder.geographyFetched);
        assertEquals(48.15, manager.getLocation().getLatitude(), 1e-6);
        assertEquals(11.568, manager.getLocation().getLongitude(), 1e-6);
        assertEquals("Germany", manager.getCountry());
        assertEquals("DE", manager.getCountryCode());
        assertEquals("Bavaria", manager.getState());
        assertEquals("Munich", manager.getCity());
        assertEquals("Maxvorstadt", manager.getSublocality());
        assertEquals("Universitaet", manager.getNeighborhood());
        // The city-centre point differs from the fix itself (48.1374 against 48.15).
        assertEquals(48.1374, manager.getCityCenterLocation().getLatitude(), 1e-6);
        assertEquals(11.5755, manager.getCityCenterLocation().getLongitude(), 1e-6);
    }

    @Test
    public void ipLocationWithoutCellInfoOrPhonePermissionLocatesByAddress() throws Exception {
        // With no cell info set, the expected answer is the Lyon result located by address.
        manager.fetchLocation(HSLocationManager.LocationSource.IP, recorder);
        awaitBoth();

        assertTrue(recorder.located);
        assertTrue(recorder.geographyFetched);
        assertEquals(45.767, manager.getLocation().getLatitude(), 1e-6);
        assertEquals("Lyon", manager.getCity());
        assertEquals("FR", manager.getCountryCode());

        // Denying READ_PHONE_STATE must still give a located Lyon result over the IP path.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setReadPhoneStatePermission(false);
        // Reset to null so awaitBoth waits for the second fetch instead of passing at once on the
        // first fetch's values.
        recorder.located = recorder.geographyFetched = null;
        manager.fetchLocation(HSLocationManager.LocationSource.IP, recorder);
        awaitBoth();
        assertTrue(recorder.located);
        assertEquals("Lyon", manager.getCity());
    }

    @Test
    public void wrongKeyOrFailingServerGivesFalseForBoth() throws Exception {
        // Restarting with a key other than the configured one makes both callbacks report false.
        server.stop();
        startServer("AnotherKey012345");
        manager.fetchLocation(HSLocationManager.LocationSource.IP, recorder);
        awaitBoth();
        assertFalse(recorder.located);
        assertFalse(recorder.geographyFetched);

        // The proxies still point at the stopped server, so the connection itself fails; both
        // callbacks must still arrive, as false.
        server.stop();
        recorder.located = recorder.geographyFetched = null;
        manager.fetchLocation(HSLocationManager.LocationSource.IP, recorder);
        awaitBoth();
        assertFalse(recorder.located);
        assertFalse(recorder.geographyFetched);
    }

    @Test
    public void deviceWithBothProvidersOffGivesFalseForBoth() throws Exception {
        // With network and gps disabled and Play services missing by default, both callbacks
        // report false without any fix.
        setProviders(false, false);
        manager.fetchLocation(HSLocationManager.LocationSource.DEVICE, recorder);
        awaitBoth();
        assertFalse(recorder.located);
        assertFalse(recorder.geographyFetched);
    }

    @Test
    public void deviceWithPlayServicesTakesTheFusedLocation() throws Exception {
        GooglePlayServicesUtil.setStatus(ConnectionResult.SUCCESS);
        setProviders(true, true);
        manager.fetchLocation(HSLocationManager.LocationSource.DEVICE, recorder);
        // Waits for the fused registration, then checks that no gps listener was added alongside
        // it.
        await(() -> !locationManager.getLocationUpdateListeners("fused").isEmpty());
        assertTrue(locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        locationManager.simulateLocation(location("fused", 48.15, 11.568));
        awaitBoth();
        assertTrue(recorder.located);
        assertTrue(recorder.geographyFetched);
        assertEquals("Munich", manager.getCity());
        // By the time both callbacks have run, the fused listener has been removed.
        assertTrue(locationManager.getLocationUpdateListeners("fused").isEmpty());
    }

    @Test
    public void deviceLocationCanBeFetchedAgain() throws Exception {
        GooglePlayServicesUtil.setStatus(ConnectionResult.SUCCESS);
        setProviders(true, true);
        // Two rounds on one manager: each fetch must register a fused listener again, or the await
        // would time out.
        for (int i = 0; i < 2; i++) {
            recorder.located = recorder.geographyFetched = null;
            manager.fetchLocation(HSLocationManager.LocationSource.DEVICE, recorder);
            await(() -> !locationManager.getLocationUpdateListeners("fused").isEmpty());
            locationManager.simulateLocation(location("fused", 48.15, 11.568));
            awaitBoth();
            assertTrue(recorder.located);
        }

        // The same holds for a fetcher restarted after stopLocation.
        HSLocationFetcher fetcher = new HSLocationFetcher(context);
        fetcher.startLocation(recorder);
        fetcher.stopLocation();
        recorder.located = null;
        fetcher.startLocation(recorder);
        await(() -> !locationManager.getLocationUpdateListeners("fused").isEmpty());
        locationManager.simulateLocation(location("fused", 48.15, 11.568));
        await(() -> recorder.located != null);
    }

    @Test
    public void aFixEndsTheTimeoutOnBothPaths() throws Exception {
        setProviders(false, true);
        HSLocationFetcher fetcher = new HSLocationFetcher(context);
        // A timeout of 1 fires after 1000 ms of looper time (see the no-fix test), so idling 2 s
        // would fire it unless the fix cancelled it.
        fetcher.setLocationTimeout(1);
        fetcher.startLocation(recorder);
        // Only gps is enabled and Play services is missing, so this fix goes through the
        // LocationManager path.
        locationManager.simulateLocation(location(LocationManager.GPS_PROVIDER, 45.767, 4.834));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(recorder.located);
        assertTrue(recorder.failures.isEmpty());

        GooglePlayServicesUtil.setStatus(ConnectionResult.SUCCESS);
        fetcher = new HSLocationFetcher(context);
        fetcher.setLocationTimeout(1);
        fetcher.startLocation(recorder);
        await(() -> !locationManager.getLocationUpdateListeners("fused").isEmpty());
        locationManager.simulateLocation(location("fused", 48.15, 11.568));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(recorder.failures.isEmpty());
        // Used directly, the fetcher keeps its fused listener after a fix, unlike fetchLocation in
        // the manager, where it is removed.
        assertFalse(locationManager.getLocationUpdateListeners("fused").isEmpty());
    }

    @Test
    public void deviceWithoutPlayServicesFallsBackToLocationManager() throws Exception {
        setProviders(false, true);
        manager.fetchLocation(HSLocationManager.LocationSource.DEVICE, recorder);
        // The fix is injected straight after fetchLocation, with no wait for a listener.
        locationManager.simulateLocation(location(LocationManager.GPS_PROVIDER, 45.767, 4.834));
        awaitBoth();
        assertTrue(recorder.located);
        assertTrue(recorder.geographyFetched);
        assertEquals("Lyon", manager.getCity());
        // No listener of any provider is left after the fetch.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void noFixWithinTheTimeoutFailsAndStops() {
        setProviders(true, true);
        HSLocationFetcher fetcher = new HSLocationFetcher(context);
        fetcher.setInterval(10);
        fetcher.setFastestInterval(2);
        fetcher.setPriority(HSLocationFetcher.PRIORITY_NO_POWER);
        fetcher.setLocationTimeout(1);
        fetcher.startLocation(recorder);
        // idleFor advances the paused looper clock: at 900 ms there is no failure yet, and at 1000
        // ms there is exactly one "Location Time out" and every listener is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(recorder.failures.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Collections.singletonList("Location Time out"), recorder.failures);
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void stopFetchingStopsTheCallbacks() throws Exception {
        setProviders(true, true);
        manager.fetchLocation(HSLocationManager.LocationSource.DEVICE, recorder);
        // stopFetching is called right after fetchLocation; neither the later fix nor 31 s of
        // looper time may reach the recorder, so located stays null.
        manager.stopFetching();
        locationManager.simulateLocation(location(LocationManager.GPS_PROVIDER, 45.767, 4.834));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        assertNull(recorder.located);
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void lastKnownLocationTakesNetworkThenGpsThenPassive() {
        HSLocationFetcher fetcher = new HSLocationFetcher(context);
        assertNull(fetcher.getLastKnownLocation());
        locationManager.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location("passive", 1, 1));
        assertEquals("passive", fetcher.getLastKnownLocation().getProvider());
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location("gps", 2, 2));
        assertEquals("gps", fetcher.getLastKnownLocation().getProvider());
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location("network", 3, 3));
        assertEquals("network", fetcher.getLastKnownLocation().getProvider());
    }
}
