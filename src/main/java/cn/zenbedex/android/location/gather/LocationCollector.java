/*
 * Reads a cached location from a fixed pair of providers, but only after a location permission
 * check, and returns it as JSON. A validator loaded by reflection decides whether that fix is
 * mocked. When there is no cached fix, or the fix is mocked, fresh updates are requested on a
 * lazily started background HandlerThread. Two listeners share the static listener and thread
 * fields, and the first callback from either one removes both listeners and quits the thread. The
 * class also reports a permission and provider status bitmask, the current SSID and a short scan
 * list. Every string constant is produced at runtime by decode.
 */
package cn.zenbedex.android.location.gather;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.zenbedex.android.location.permission.PermissionChecker;

/**
 * 地理数据收集类
 *
 */
public class LocationCollector {

    /**
     * Both listener classes read and write these fields, and each teardown sets both back to null,
     * so a later startLocationUpdates builds fresh listeners.
     */
    private static GpsListener gpsListener;
    private static NetworkListener networkListener;

    static {
        // the decoded values are discarded
        decode("327f7a666d767d3a2e65676f746a706a7671301f72707666707c6c7c7e6371666a63737c72656d7671", 5);
        decode("3217120e051e1552460d0f071c0218021e1958771a181e0e181401171f13020b1b141a0d051e19", 109);
    }


    /**
     * Returns an empty string when validation is off, when no permission is held, when the
     * provider list is null, when no cached fix exists or when JSON building fails. Otherwise it
     * returns an object with provider, latitude, longitude and accuracy fields, plus a fifth field
     * set to 1 only for a mocked fix.
     */
    public static String getLocationJson(Context ctx, LocationManager locationManager,
        boolean validateLocation, int locationValidator) {
        if (!validateLocation) {
            return "";
        }
        //validate permission before calling location api
        boolean hasLocationPermission = PermissionChecker.hasPermission(ctx,
            decode("32484d515a414a0d19525058435d475d4146072845474151474b5e48404c5d54444b45525a4146", 50)) ||
            PermissionChecker.hasPermission(ctx,
                decode("3252574b405b501703484a4259475d475b5c1d325f5d5b4b5d514151534e5c4b474e5e515f48405b5c", 40));

        if (!hasLocationPermission) {
            return "";
        }

        JSONObject json = new JSONObject();
        // The list serves only as a null guard; the loop below always queries its own fixed pair
        // of providers.
        List<String> providers = locationManager.getProviders(true);
        if (providers == null) {
            return "";
        }
        String usedProvider = null;
        Location location = null;
        // Order matters: the first provider with a cached fix wins, so the second is tried only
        // when the first returns null or throws.
        String[] locationProviders = new String[]{decode("344652", 36), decode("3d1a0012090c08", 100)};
        for (String provider : locationProviders) {
            // A Throwable from one provider is swallowed so that the next provider is still tried.
            try {
                location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    usedProvider = provider;
                    break;
                }
            } catch (Throwable ignored) {
            }
        }
        if (location == null) {
            //do not have cached location, so request location updates
            startLocationUpdates(locationManager, ctx);
            return "";
        } else {
            boolean isMockLocation = isMockLocation(location, usedProvider, locationValidator);

            if (isMockLocation) {
                // A mocked fix is still returned, but fresh updates are requested as well.
                startLocationUpdates(locationManager, ctx);
            }
            try {
                json.put(decode("2747435f", 63), location.getProvider());
                json.put(decode("3f170f", 111), location.getLatitude());
                json.put(decode("3f626068", 20), location.getLongitude());
                json.put(decode("327072", 7), location.getAccuracy());
                if (isMockLocation) {
                    json.put(decode("3e7c7276", 11), 1);
                }
                return json.toString();
            } catch (JSONException e) {
                return "";
            }


        }

    }

    /**
     * The validator class and method are looked up by reflection on each call. Any failure,
     * including a missing class, a missing method, or a null result, yields false.
     */
    private static boolean isMockLocation(Location location, String provider, int locationValidator) {
        boolean isMock = false;
        Object isMockObj = null;
        try {
            Class<?> clazz = Class.forName(decode(
                "30632e34756f676d7f752e2161647873686324337563676e2c23626c6e6c6f2e084367727b79566a69", 27));

            // If the looked-up method is static, reflection ignores the clazz receiver passed to
            // invoke.
            Method method = clazz.getDeclaredMethod(decode("3d22", 9), int.class, Object.class);
            // the second argument is passed as a single Object[] holding location and provider
            isMockObj = method.invoke(clazz, locationValidator, new Object[]{location, provider});

        } catch (Throwable ignored) {
        }
        if (isMockObj != null) {
            isMock = (Boolean) isMockObj;
        }

        return isMock;
    }

    /**
     * @return -1 when not requested; otherwise bit flags: 1 a location provider is enabled,
     * 2 a location permission is granted (always set below API 23), 4 a further permission is granted (API above 28)
     *
     */
    public static int getLocationStatus(Context context, LocationManager locationManager, boolean checkOpenGps) {
        // When false, nothing is checked and -1 is returned.
        if (!checkOpenGps) {
            return -1;
        }
        int status;
        boolean hasPermission = false;
        // Holding either permission in this pair is enough; the loop keeps checking after a match,
        // which does not change the outcome.
        String[] permission = {
            decode("3231342823383374602b29213a243e24383f7e513c3e38283e322232302d3f28242d3d323c2b23383f", 75),
            decode("3251544843585314004b49415a445e44585f1e315c5e58485e5247515955444d5d525c4b43585f", 43)
        };
        for (String aPermission : permission) {
            // Using this process's own pid and uid checks the app's own grant.
            if (context.checkPermission(aPermission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED) {
                hasPermission = true;
            }
        }

        boolean isGpsProvider = locationManager.isProviderEnabled(decode("343e2a", 92));
        boolean isNetworkProvider = locationManager.isProviderEnabled(decode("3d5a4052494c48", 36));
        // Bit 1 needs only one of the two providers to be enabled.
        if (isNetworkProvider || isGpsProvider) {
            status = 1;
        } else {
            status = 0;
        }
        // Below API 23 bit 2 is added without any check. For example, API 30 with only the network
        // provider on, one of the pair granted and the extra permission granted gives 1 + 2 + 4 =
        // 7, while everything off gives 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            status += 2;
        } else {
            if (hasPermission) {
                status += 2;
            }
            //在android 9.0 以上额外做一个判断
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                if (PermissionChecker.hasPermission(context, decode(
                    "3270756962797235216a68607b657f65797e3f107d7f79697f73627c7d77736a62656475646c7c737d6a62797e", 10))) {
                    status += 4;
                }
            }
        }
        return status;
    }

    /**
     * Both fields are set together and cleared together inside synchronized methods, so handler is
     * non-null exactly while handlerThread is.
     */
    private static Handler handler = null;
    private static HandlerThread handlerThread = null;

    /**
     * Synchronized on the class together with cancelHandlerThread, so creating and quitting the
     * thread cannot interleave; the posted runnable itself runs without the lock on the background
     * thread.
     */
    private static synchronized void startLocationUpdates(final LocationManager manager, Context ctx) {

        // The background thread is created lazily and reused until a listener callback, or a
        // request that registers no listener, quits it.
        if (handlerThread == null) {
            handlerThread = new HandlerThread(decode("275e444c46545e74765d", 48));
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        // The work is posted rather than run inline because requestLocationUpdates without a
        // Looper argument delivers callbacks on the calling thread's looper, which here is the
        // background thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (manager == null) {
                    return;
                }
                // A null provider list ends the task without quitting the thread.
                List<String> providers = manager.getProviders(true);
                if (providers == null) {
                    return;
                }
                boolean requested = false;
                // Each provider sits in its own try block, so a failure on the first still lets
                // the second register.
                try {
                    boolean providerEnabled = manager.isProviderEnabled(decode("345a4e", 56));
                    if (providerEnabled) {
                        if (gpsListener == null) {
                            gpsListener = new GpsListener(manager);
                        }
                        // A minimum time of 0 and a minimum distance of 1 metre ask for the
                        // earliest possible delivery.
                        manager.requestLocationUpdates(decode("341b0f", 121), 0, 1, gpsListener);
                        requested = true;
                    }
                } catch (Throwable ignored) {
                }
                try {
                    boolean providerEnabled = manager.isProviderEnabled(decode("3d4a5042595c58", 52));
                    if (providerEnabled) {
                        if (networkListener == null) {
                            networkListener = new NetworkListener(manager);
                        }
                        // Uses the same timing arguments as the first request, with the other
                        // shared listener.
                        manager.requestLocationUpdates(decode("3d5a4052494c48", 36), 0, 1, networkListener);
                        requested = true;
                    }
                } catch (Throwable ignored) {
                }
                // No listener will call back to quit the thread, so it is quit here.
                if (!requested) {
                    cancelHandlerThread();
                }

            }
        });


    }

    /**
     * Returns the SSID of the given Wi-Fi info, or an empty string when it is null.
     *
     * @param wifiInfo WifiInfo
     *
     * @return ssid String
     *
     */
    public static String getWifiSsid(WifiInfo wifiInfo) {
        String ssid = "";
        if (wifiInfo != null) {
            // The platform's value is returned as given, with no trimming or unquoting.
            ssid = wifiInfo.getSSID();
        }
        return ssid;
    }

    /**
     * Returns at most 10 scan results as a JSON array of [BSSID, SSID, level] entries,
     * or null when there are none or reading them fails.
     *
     * @param wifi WifiManager
     *
     * @return wifiScanJson String
     *
     */
    public static String getWifiScanJson(WifiManager wifi) {
        try {
            List<ScanResult> results = wifi.getScanResults();
            if (results == null) {
                return null;
            }
            int size = results.size();
            if (size <= 0) {
                return null;
            }
            // Only the first ten entries in list order are kept; for example, 25 results give 10
            // inner arrays and 3 results give 3.
            int maxSize = 10;
            if (size > maxSize) {
                size = maxSize;
            }
            JSONArray wifiJson = new JSONArray();
            for (int i = 0; i < size; i++) {
                JSONArray wifiSingle = new JSONArray();
                wifiSingle.put(results.get(i).BSSID);
                wifiSingle.put(results.get(i).SSID);
                wifiSingle.put(results.get(i).level);
                wifiJson.put(wifiSingle);
            }
            return wifiJson.toString();
        } catch (Exception ignore) {
            return null;
        }

    }

    // Decodes a hex string: each byte is XORed with the previous decoded byte and a key-derived mask.
    private static String decode(String data, int key) {
        // Pairs of hex digits become one byte each, so an odd trailing digit is ignored because
        // length is halved.
        try {
            int length = data.length() / 2;
            char[] chars = data.toCharArray();
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                int pos = i << 1;
                bytes[i] = (byte) ("0123456789abcdef".indexOf(chars[pos]) << 4
                    | "0123456789abcdef".indexOf(chars[pos + 1]));
            }
            // The mask depends only on the key; for example, key 0x75 gives mask 0, so each byte
            // after the first is XORed only with the previous decoded byte.
            byte mask = (byte) (key ^ 0x75);
            // The first byte uses the fixed value 0x53 in place of both a previous byte and the
            // mask.
            bytes[0] ^= 0x53;
            byte previous = bytes[0];
            for (int i = 1; i < length; i++) {
                // previous holds the decoded byte rather than the encoded one, so each output
                // depends on every byte before it.
                bytes[i] = (byte) (bytes[i] ^ previous ^ mask);
                previous = bytes[i];
            }
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            // On failure, such as input too short to have a first byte, the trace is printed and
            // an empty string is returned.
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Its first location, or any provider being disabled, removes both shared listeners and quits
     * the thread, so a request yields at most one fix.
     */
    private static final class GpsListener implements LocationListener {

        private final LocationManager manager;

        private GpsListener(LocationManager manager) {
            this.manager = manager;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (manager != null) {
                if (networkListener != null) {
                    manager.removeUpdates(networkListener);
                    networkListener = null;
                }
                if (gpsListener != null) {
                    manager.removeUpdates(gpsListener);
                    gpsListener = null;
                }
            }
            // Runs even when manager is null, so the thread is still quit.
            cancelHandlerThread();
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (manager != null) {
                if (networkListener != null) {
                    manager.removeUpdates(networkListener);
                    networkListener = null;
                }
                if (gpsListener != null) {
                    manager.removeUpdates(gpsListener);
                    gpsListener = null;
                }
            }
            cancelHandlerThread();
        }

        /**
         * Enabling a provider does nothing, and the request stays active.
         */
        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onFlushComplete(int requestCode) {

        }
    }

    /**
     * Performs the same teardown as GpsListener, so whichever listener fires first stops both
     * requests.
     */
    private static final class NetworkListener implements LocationListener {

        private final LocationManager manager;

        private NetworkListener(LocationManager manager) {
            this.manager = manager;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (manager != null) {
                if (networkListener != null) {
                    manager.removeUpdates(networkListener);
                    networkListener = null;
                }
                if (gpsListener != null) {
                    manager.removeUpdates(gpsListener);
                    gpsListener = null;
                }
            }
            cancelHandlerThread();
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (manager != null) {
                if (networkListener != null) {
                    manager.removeUpdates(networkListener);
                    networkListener = null;
                }
                if (gpsListener != null) {
                    manager.removeUpdates(gpsListener);
                    gpsListener = null;
                }
            }
            cancelHandlerThread();
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onFlushComplete(int requestCode) {

        }
    }

    /**
     * Pending tasks are dropped before the looper quits, and nulling both fields makes the next
     * startLocationUpdates create a new thread.
     */
    private static synchronized void cancelHandlerThread() {
        // Returns early when the thread was already quit, for example by the other listener or by
        // a request that registered nothing.
        if (handlerThread == null) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        handlerThread.quit();
        handlerThread = null;
        handler = null;
    }
}
