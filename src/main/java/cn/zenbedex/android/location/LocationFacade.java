/*
 * Holds private static methods, each passing its arguments straight to the matching
 * LocationCollector method and returning that result unchanged. The class keeps no state, and
 * nothing inside it calls these methods.
 */
package cn.zenbedex.android.location;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cn.zenbedex.android.location.gather.LocationCollector;

/**
 * Private static entry points that forward to {@link LocationCollector}.
 *
 */
public class LocationFacade {

    /**
     * Returns the location JSON, or an empty string whenever the collector rejects the call.
     */
    private static String n0(
        Context context,
        LocationManager manager,
        boolean validateLocation,
        int locationValidator) {

        return LocationCollector.getLocationJson(context, manager, validateLocation, locationValidator);
    }

    /**
     * Passes the status bit flags through unchanged, including -1 when checkOpenGps is false.
     */
    private static int n1(Context context, LocationManager manager, boolean checkOpenGps) {
        return LocationCollector.getLocationStatus(context, manager, checkOpenGps);
    }

    private static String n2(WifiInfo wifiInfo) {
        return LocationCollector.getWifiSsid(wifiInfo);
    }

    private static String n4(WifiManager wifi) {
        return LocationCollector.getWifiScanJson(wifi);
    }

    // Intentionally empty.
    private static void n100() {

    }

}
