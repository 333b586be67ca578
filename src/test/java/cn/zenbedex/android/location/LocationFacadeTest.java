/*
 * Checks LocationFacade's private static methods by calling them through reflection against
 * Robolectric's shadow LocationManager, WifiManager and application permissions. setUp disables
 * both providers and records the loopers that already exist, so stopped() can tell when a looper
 * thread started during a test has ended. Background work is awaited by polling await(), which
 * fails after ten seconds. JSON results are compared as sets of values, so the tests do not depend
 * on key names or order.
 */
package cn.zenbedex.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Calls LocationFacade's private static entry points by name, as the host SDK's native side does.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationFacadeTest {

    private static final String GPS = LocationManager.GPS_PROVIDER;
    private static final String NETWORK = LocationManager.NETWORK_PROVIDER;

    private Application app;
    /**
     * Shadow of the application, used to grant and deny permissions between calls.
     */
    private ShadowApplication permissions;
    private LocationManager locationManager;
    private ShadowLocationManager device;
    private WifiManager wifiManager;
    private Set<Looper> platformLoopers;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        permissions = shadowOf(app);
        locationManager = app.getSystemService(LocationManager.class);
        device = shadowOf(locationManager);
        wifiManager = app.getSystemService(WifiManager.class);
        // Both providers start disabled, so each test enables just what it needs.
        device.setProviderEnabled(GPS, false);
        device.setProviderEnabled(NETWORK, false);
        // Loopers present before the test; any looper outside this set was created while the test
        // ran.
        platformLoopers = new HashSet<>(ShadowLooper.getAllLoopers());
    }

    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = LocationFacade.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /**
     * The int argument is always 0 in these tests.
     */
    private String n0(boolean validateLocation) throws Exception {
        return (String) call("n0", new Class<?>[]{Context.class, LocationManager.class, boolean.class, int.class},
            app, locationManager, validateLocation, 0);
    }

    private int n1(boolean checkOpenGps) throws Exception {
        return (Integer) call("n1", new Class<?>[]{Context.class, LocationManager.class, boolean.class},
            app, locationManager, checkOpenGps);
    }

    private static String n2(WifiInfo info) throws Exception {
        return (String) call("n2", new Class<?>[]{WifiInfo.class}, info);
    }

    private static String n4(WifiManager wifi) throws Exception {
        return (String) call("n4", new Class<?>[]{WifiManager.class}, wifi);
    }

    private static Location fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        return location;
    }

    /** The values of the JSON object, numbers as doubles; its key names are the code's own. */
    private static Set<Object> values(String json) throws Exception {
        // Comparing as a set ignores key names and order, but equal values collapse, so a fix
        // whose latitude equalled its accuracy would give only three members.
        JSONObject object = new JSONObject(json);
        Set<Object> values = new HashSet<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            Object value = object.get(keys.next());
            // Widening every number to double lets an accuracy set as 20f match 20.0, whatever
            // numeric type the parser returns.
            values.add(value instanceof Number ? ((Number) value).doubleValue() : value);
        }
        return values;
    }

    private static Set<Object> fixValues(String provider, double latitude, double longitude, double accuracy) {
        // Autoboxed Doubles compare by exact value, so expected numbers must match what values()
        // produces exactly.
        return new HashSet<Object>(Arrays.asList(provider, latitude, longitude, accuracy));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so one that is already true returns at once;
        // after 10 s the test fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private boolean requested(String provider) {
        return !device.getLocationRequests(provider).isEmpty();
    }

    /** No provider holds a request and the library's background looper has ended. */
    private boolean stopped() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // A looper created during the test whose thread is still alive means background work
            // has not finished.
            if (!platformLoopers.contains(looper) && looper.getThread().isAlive()) {
                return false;
            }
        }
        return !requested(GPS) && !requested(NETWORK);
    }

    @Test
    public void n0ReturnsCachedFixAsJson() throws Exception {
        permissions.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        device.setProviderEnabled(NETWORK, true);
        device.setLastKnownLocation(NETWORK, fix(NETWORK, 31.25, 121.5, 20f));

        // Only NETWORK is enabled and holds a fix, with FINE granted; the JSON must carry its
        // provider, latitude, longitude and accuracy.
        assertEquals(fixValues(NETWORK, 31.25, 121.5, 20.0), values(n0(true)));
    }

    @Test
    public void n0PrefersGpsAndNeedsValidationAndPermission() throws Exception {
        permissions.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        device.setProviderEnabled(GPS, true);
        device.setProviderEnabled(NETWORK, true);
        device.setLastKnownLocation(NETWORK, fix(NETWORK, 31.25, 121.5, 20f));
        device.setLastKnownLocation(GPS, fix(GPS, 39.75, 116.25, 5f));

        // With both providers holding a fix, the GPS one is expected; passing false, or denying
        // the only location permission, is expected to give an empty string.
        assertEquals(fixValues(GPS, 39.75, 116.25, 5.0), values(n0(true)));
        assertEquals("", n0(false));
        permissions.denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("", n0(true));
    }

    @Test
    public void n0OnColdDeviceRequestsUpdatesOnce() throws Exception {
        permissions.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        device.setProviderEnabled(GPS, true);
        device.setProviderEnabled(NETWORK, true);

        // No last-known fix exists, so an empty string is expected, followed asynchronously by
        // requests on both enabled providers.
        assertEquals("", n0(true));
        await(() -> requested(GPS) && requested(NETWORK));

        // the first fix from either provider removes both listeners
        device.simulateLocation(fix(NETWORK, 31.25, 121.5, 20f));
        await(this::stopped);

        // the next cold call starts anew; a provider-disabled callback ends it too
        device.setLastKnownLocation(NETWORK, null);
        // Clearing the NETWORK fix makes this call find nothing cached again.
        assertEquals("", n0(true));
        await(() -> requested(GPS) && requested(NETWORK));
        // Disabling GPS while both requests are pending must be enough for stopped() to hold.
        device.setProviderEnabled(GPS, false);
        await(this::stopped);

        // with no provider enabled no listener is registered, and the thread ends all the same
        device.setProviderEnabled(NETWORK, false);
        assertEquals("", n0(true));
        await(this::stopped);
    }

    @Test
    public void n1SumsStatusFlags() throws Exception {
        device.setProviderEnabled(GPS, true);
        permissions.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        // The expected values in these tests add up as 1 for an enabled provider, 2 for a location
        // permission and 4 for background permission: 1 + 2 + 4 = 7.
        assertEquals(7, n1(true));
    }

    @Test
    public void n1FlagsEachProviderAndPermission() throws Exception {
        // With false the expected result is -1; with true and nothing enabled or granted, it is 0.
        assertEquals(-1, n1(false));
        assertEquals(0, n1(true));
        device.setProviderEnabled(NETWORK, true);
        assertEquals(1, n1(true));
        permissions.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // NETWORK enabled plus COARSE granted: 1 + 2 = 3.
        assertEquals(3, n1(true));
        device.setProviderEnabled(NETWORK, false);
        permissions.denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Only background permission remains and no provider is enabled, giving 4.
        assertEquals(4, n1(true));
    }

    @Test
    public void n2ReturnsSsid() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");

        // The expected value includes quotes around the name; a null WifiInfo is expected to give
        // an empty string.
        assertEquals("\"home\"", n2(info));
        assertEquals("", n2(null));
    }

    @Test
    public void n4ReturnsScanListAsJson() throws Exception {
        shadowOf(wifiManager).setScanResults(Arrays.asList(
            ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "", -40, 2412)));

        // Each entry is expected as [BSSID, SSID, level].
        assertEquals("[[\"00:11:22:33:44:55\",\"home\",-40]]", n4(wifiManager));
    }

    @Test
    public void n4KeepsFirstTenAndGivesNullForNone() throws Exception {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            // BSSIDs end in 10 through 34 and levels run from -30 to -54, so all 25 entries
            // differ.
            results.add(ShadowScanResult.newInstance("net" + i, "00:00:00:00:00:" + (10 + i), "", -30 - i, 2412));
        }
        shadowOf(wifiManager).setScanResults(results);
        JSONArray list = new JSONArray(n4(wifiManager));
        // Only the first ten entries are expected, in input order, net0 through net9.
        assertEquals(10, list.length());
        assertEquals("net0", list.getJSONArray(0).getString(1));
        assertEquals("net9", list.getJSONArray(9).getString(1));

        shadowOf(wifiManager).setScanResults(new ArrayList<ScanResult>());
        // An empty scan list and a null manager are both expected to give null rather than an
        // empty array.
        assertNull(n4(wifiManager));
        assertNull(n4(null));
    }
}
