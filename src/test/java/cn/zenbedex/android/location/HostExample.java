/*
 * Runs one scenario read from the properties file named by the device system property. It sets
 * Robolectric's permissions, providers, last-known fixes, Wi-Fi connection and scan list from that
 * file, then calls LocationFacade's private static methods by reflection and prints each result as
 * name: value. When arrives is set, it also waits for location requests, feeds one simulated fix
 * and calls n0 again.
 */
package cn.zenbedex.android.location;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Example: a stand-in for the host SDK. It sets Robolectric's device from the properties file named by
 * -Ddevice and calls LocationFacade's private static entry points by name, as the host's native side does.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Fixed provider order, used both for setup and for the lists requested() builds, so gps
     * always comes before network.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private ShadowLocationManager device;

    @Test
    public void run() throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("device"))) {
            props.load(in);
        }
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        device = shadowOf(locationManager);

        // granted is a comma list of permission names; a missing or blank key grants nothing.
        for (String permission : list(props.getProperty("granted"), ",")) {
            shadowOf(app).grantPermissions(permission);
        }
        List<String> enabled = list(props.getProperty("enabled"), ",");
        for (String provider : PROVIDERS) {
            // Only providers whose state differs from the wanted one are switched; a provider
            // absent from enabled ends up disabled.
            if (enabled.contains(provider) != locationManager.isProviderEnabled(provider)) {
                device.setProviderEnabled(provider, enabled.contains(provider));
            }
            String fix = props.getProperty("fix." + provider);
            if (fix != null) {
                // The provider is put in front so location() finds it at index 0:
                // fix.gps=39.75,116.25,5 becomes gps, 39.75, 116.25, 5.
                device.setLastKnownLocation(provider, location((provider + "," + fix).split(",")));
            }
        }
        WifiInfo wifiInfo = null;
        if (props.getProperty("ssid") != null) {
            wifiInfo = ShadowWifiInfo.newInstance();
            shadowOf(wifiInfo).setSSID(props.getProperty("ssid"));
            shadowOf(wifiManager).setConnectionInfo(wifiInfo);
            // Read back through the manager so n2 gets the object the manager reports; with no
            // ssid key, n2 gets null.
            wifiInfo = wifiManager.getConnectionInfo();
        }
        List<ScanResult> scan = new ArrayList<>();
        for (String entry : list(props.getProperty("scan"), ";")) {
            String[] parts = entry.split("\\|");
            // Each scan entry is bssid|ssid|level: parts[0] goes to the BSSID argument, parts[1]
            // to the SSID and parts[2] to the level, with the frequency fixed at 2412.
            scan.add(ShadowScanResult.newInstance(parts[1], parts[0], "", Integer.parseInt(parts[2]), 2412));
        }
        shadowOf(wifiManager).setScanResults(scan);

        Class<?>[] n0Types = {Context.class, LocationManager.class, boolean.class, int.class};
        print("n1", call("n1", new Class<?>[]{Context.class, LocationManager.class, boolean.class},
            app, locationManager, true));
        print("n0", call("n0", n0Types, app, locationManager, true, 0));
        // arrives uses the layout location() reads: provider, latitude, longitude, accuracy.
        String arrives = props.getProperty("arrives");
        if (arrives != null) {
            // the updates are requested on the library's background thread
            awaitRequests(enabled);
            // awaitRequests compares whole lists, so it ends early only when enabled lists the
            // providers in PROVIDERS order; otherwise it stops after two seconds.
            print("requests", requested());
            device.simulateLocation(location(arrives.split(",")));
            // An empty list waits, again for at most two seconds, until no provider holds a
            // request.
            awaitRequests(new ArrayList<String>());
            print("requests", requested());
            print("n0", call("n0", n0Types, app, locationManager, true, 0));
        }
        print("n2", call("n2", new Class<?>[]{WifiInfo.class}, wifiInfo));
        print("n4", call("n4", new Class<?>[]{WifiManager.class}, wifiManager));
    }

    /**
     * getDeclaredMethod needs the exact parameter types, including boolean.class and int.class;
     * the null receiver works for static methods, and anything they throw comes wrapped in
     * InvocationTargetException.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = LocationFacade.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private static void print(String name, Object value) {
        // An empty string is printed as two quote marks so it stays visible; null prints as null.
        System.out.println(name + ": " + ("".equals(value) ? "\"\"" : value));
    }

    private static List<String> list(String value, String separator) {
        // Null or blank input gives an empty list; otherwise spaces around each separator are
        // dropped, so " gps , network " yields gps and network.
        return value == null || value.trim().isEmpty()
            ? new ArrayList<String>() : Arrays.asList(value.trim().split("\\s*" + separator + "\\s*"));
    }

    /** provider, latitude, longitude, accuracy */
    private static Location location(String[] parts) {
        Location location = new Location(parts[0].trim());
        location.setLatitude(Double.parseDouble(parts[1]));
        location.setLongitude(Double.parseDouble(parts[2]));
        location.setAccuracy(Float.parseFloat(parts[3]));
        return location;
    }

    private List<String> requested() {
        List<String> providers = new ArrayList<>();
        for (String provider : PROVIDERS) {
            if (!device.getLocationRequests(provider).isEmpty()) {
                providers.add(provider);
            }
        }
        return providers;
    }

    private void awaitRequests(List<String> expected) throws InterruptedException {
        // Polls every 10 ms for at most 2000 ms and returns quietly on timeout, so a missed
        // expectation shows only in the printout.
        long end = System.currentTimeMillis() + 2000;
        while (!requested().equals(expected) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }
}
