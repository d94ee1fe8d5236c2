package cn.zenbedex.android.location.probe;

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
import android.os.Looper;
import android.os.Process;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.zenbedex.android.location.permission.PermissionChecker;

public final class LocationProbe {

    static {
        decode("4825203c372c2760743f3d352e302a302c2b6a45282a2c3c2a26362624392b3c30392926283f372c2b", 111);
        decode("484b4e525942490e1a51535b405e445e4245042b4644425244485d4b434f5e5747484651594245", 1);
    }

    /**
     * Returns the last known fix as JSON, or an empty string when any check, provider or lookup
     * fails. The update request started here is not awaited; it only gives later calls a fresher
     * cached fix.
     */
    public static String getLocationJson(final Context context, final LocationManager locationManager, boolean networkReady, int times) {
        if (networkReady && (PermissionChecker.isAvailable(context, decode("480a0f131803084f5b10121a011f051f0304456a0705031305091c0a020e1f1606090710180304", 64))
                || PermissionChecker.isAvailable(context, decode("485a5f434853581f0b40424a514f554f5354153a57555343555949595b4654434f4656595740485354", 16)))) {
            if (null != locationManager) {
                List<String> providers = locationManager.getProviders(true);
                if (null != providers) {
                    String locationProvider = null;
                    // The first matching provider wins. With no match, the refresh request is
                    // skipped.
                    if (providers.contains(decode("4e5145", 3)))
                        locationProvider = decode("4e3125", 99);
                    else if (providers.contains(decode("47170d1f040105", 89)))
                        locationProvider = decode("476973617a7f7b", 39);
                    if (null != locationProvider) {
                        try {
                            final LocationListener listener = new LocationListener() {
                                // Quits this thread's looper after the first fix, so loop()
                                // returns and the updates are removed.
                                public void onLocationChanged(Location location) {
                                    if (null != Looper.myLooper())
                                        Looper.myLooper().quit();
                                }

                                public void onProviderEnabled(String provider) {
                                }

                                public void onProviderDisabled(String provider) {
                                }

                                public void onFlushComplete(int requestCode) {
                                }

                                public void onStatusChanged(String provider, int status, Bundle extras) {
                                }

                                public void onLocationChanged(List<Location> locations) {
                                    if (null != Looper.myLooper())
                                        Looper.myLooper().quit();
                                }
                            };
                            final String finalLocationProvider = locationProvider;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // A new thread has no looper, and requestLocationUpdates needs
                                    // one to deliver callbacks.
                                    if (null == Looper.myLooper()) {
                                        Looper.prepare();
                                    }
                                    try {
                                        // Minimum interval is 3000 ms and minimum distance is 0 m,
                                        // so any movement qualifies.
                                        locationManager.requestLocationUpdates(finalLocationProvider, 3000, 0, listener, Looper.myLooper());
                                        // Without a fix within 30 s the looper quits anyway, so the
                                        // thread ends and the updates are removed.
                                        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Looper.myLooper().quit();
                                            }
                                        }, 30000);
                                        Looper.loop();
                                        locationManager.removeUpdates(listener);
                                    } catch (Throwable e) {
                                        // NOP
                                    }
                                }
                            }).start();
                        } catch (Throwable e) {
                            // NOP
                        }
                    }
                }
            }

            JSONObject locInfo = new JSONObject();
            List<String> providers = locationManager.getProviders(true);
            if (null == providers)
                return "";
            String locationProvider = null;
            // Three providers are tried in order. If none is enabled, the result is empty.
            if (providers.contains(decode("4e7460", 38)))
                locationProvider = decode("4e6074", 50);
            else if (providers.contains(decode("4742584a515450", 12)))
                locationProvider = decode("47405a48535652", 14);
            else if (providers.contains(decode("59636072686d61", 55)))
                locationProvider = decode("591516041e1b17", 65);
            else
                return "";

            Location location = null;
            try {
                location = locationManager.getLastKnownLocation(locationProvider);
            } catch (Exception e) {
                // NOP
            }
            if (null == location) {
                return "";
            }

            boolean isBLESorted = false;
            Object isBLE = null;
            try {
                Class<?> clazz = Class.forName(decode("4a175a40011b13190b015a5515100c071c1750470117131a585716181a181b5a7c3713060f0d221e1d", 95));
                Method method = clazz.getDeclaredMethod(decode("4730", 43), int.class, Object.class);
                // invoke takes varargs, so the array is passed as the single second argument
                // instead of being spread. Any failure here only leaves the flag false.
                isBLE = method.invoke(clazz, times, new Object[]{location, locationProvider});
            } catch (Throwable e) {
                // NOP
            }
            if (null != isBLE) {
                isBLESorted = (Boolean) isBLE;
            }
            try {
                locInfo.put(decode("5d7f7b67", 55), location.getProvider());
                locInfo.put(decode("455840", 16), location.getLatitude());
                locInfo.put(decode("4566646c", 32), location.getLongitude());
                locInfo.put(decode("487e7c", 57), location.getAccuracy());
                // This key is written only when the reflective call returned true, and its value
                // is always 1.
                if (isBLESorted)
                    locInfo.put(decode("44636d69", 36), 1);
                return locInfo.toString();
            } catch (JSONException e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Returns -1 when networkReady is false. Otherwise it returns a bitmask: 0x1 means a provider
     * is enabled, 0x2 means a permission is held, and 0x4 means the extra check passed on API 29
     * or later. For example, API 30 with all three gives 7, and API 22 with no provider gives 2.
     */
    public static int getLocationFlags(Context context, LocationManager locationManager, boolean networkReady) {
        if (networkReady) {
            String[] locPerm = new String[]{
                    decode("4813160a011a115642090b0318061c061a1d5c731e1c1a0a1c100010120f1d0a060f1f101e09011a1d", 89),
                    decode("485f5a464d565d1a0e45474f544a504a5651103f52505646505c495f575b4a43535c52454d5651", 21),
            };
            boolean hasLocPerm = false;
            // Either permission is enough to set hasLocPerm.
            for (String perm : locPerm) {
                if (context.checkPermission(perm, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                    hasLocPerm = true;
                }
            }
            boolean isGpsProviderEnabled = locationManager.isProviderEnabled(decode("4e4c58", 30));
            boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(decode("476a7062797c78", 36));

            int locFlagSum = 0;
            if (isGpsProviderEnabled || isNetworkProviderEnabled)
                locFlagSum |= 0x1;
            // Before API 23, permissions are granted at install, so 0x2 is set without checking.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                locFlagSum |= 0x2;
            else {
                if (hasLocPerm)
                    locFlagSum |= 0x2;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P
                        && PermissionChecker.isAvailable(context, decode("486e6b777c676c2b3f74767e657b617b6760210e63616777616d7c6263696d747c7b7a6b7a72626d63747c6760", 36))) {
                    locFlagSum |= 0x4;
                }
            }
            return locFlagSum;
        } else
            return -1;
    }

    public static String getSsid(WifiInfo wifiInfo) {
        String ssid = "";
        if (wifiInfo != null)
            ssid = wifiInfo.getSSID();
        return ssid;
    }

    public static String getBssid(WifiInfo wifiInfo) {
        String bssid = "";
        if (wifiInfo != null)
            bssid = wifiInfo.getBSSID();
        return bssid;
    }

    /**
     * Returns null, not an empty string, when there are no results or anything throws. Only the
     * first 10 entries in list order are kept, each as [BSSID, SSID, level]; 15 results give 10
     * arrays.
     */
    public static String getScanResultsJson(WifiManager wifiManager) {
        try {
            List<ScanResult> list = wifiManager.getScanResults();
            int scannedAPnum = 0;
            if (null == list || (scannedAPnum = list.size()) <= 0) {
                return null;
            }
            if (scannedAPnum > 10) {
                scannedAPnum = 10;
            }
            JSONArray outerArray = new JSONArray();
            for (int i = 0; i < scannedAPnum; ++i) {
                JSONArray innerArray = new JSONArray();
                innerArray.put(list.get(i).BSSID);
                innerArray.put(list.get(i).SSID);
                innerArray.put(list.get(i).level);
                outerArray.put(innerArray);
            }
            return outerArray.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Input must be lowercase hex of even length. Other characters make indexOf return -1 and
     * corrupt the byte, and an odd trailing character is ignored. Empty input throws on arr[0] and
     * yields an empty string.
     */
    private static String decode(final String src, final int key) {
        try {
            int len = src.length() / 2;
            char[] chars = src.toCharArray();
            byte[] arr = new byte[len];
            int i = 0;
            for (i = 0; i < len; i++) {
                int j = i << 1;
                arr[i] = (byte) (("0123456789abcdef".indexOf(chars[j]) << 4) | "0123456789abcdef".indexOf(chars[j + 1]));
            }
            // Only the low 8 bits of key count. For example, key 1 gives 0x45 ^ 0x01 = 0x44.
            byte keyFirst = (byte) (0x45 ^ key);
            // The first byte does not depend on key.
            arr[0] ^= 0x29;
            byte preChar = arr[0];
            // Each byte is also XORed with the previous decoded byte. Bytes must therefore be
            // processed left to right, and one wrong byte garbles every byte after it.
            for (i = 1; i < len; i++) {
                arr[i] ^= preChar ^ keyFirst;
                preChar = arr[i];
            }
            return new String(arr, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
