/*
 * Configures one simulated device with fine location granted, gps on with a last known fix, a
 * connected Wi-Fi and three scanned access points. It then calls every LocationGateway entry by
 * reflection and prints each result. It asserts nothing, so it passes as long as no entry throws.
 */
package cn.zenbedex.android.location;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for the native caller, which is not part of this project: it sets up a device through
 * Robolectric's shadows, finds each LocationGateway entry by name and signature as JNI does, calls
 * it and prints the result. Start it with {@code mvn -q test -Dtest=NativeCallerExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCallerExample {

    @Test
    public void callEveryEntry() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        WifiManager wifiManager = context.getSystemService(WifiManager.class);

        // The phone: fine location granted, gps on with a fix, a connected Wi-Fi and three access points.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Only gps is switched on here; the other providers keep the shadow's defaults.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(39.9042);
        location.setLongitude(116.4074);
        location.setAccuracy(15.5f);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(wifiManager).setConnectionInfo(new WifiInfo.Builder()
                .setSsid("HomeWifi".getBytes(StandardCharsets.UTF_8))
                .setBssid("02:1a:2b:3c:4d:5e")
                .build());
        List<ScanResult> scanResults = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            ScanResult scanResult = new ScanResult();
            // BSSIDs run from 02:1a:2b:3c:4d:51 to :53 and levels are -60, -70 and -80, each ten
            // weaker than the one before.
            scanResult.BSSID = "02:1a:2b:3c:4d:5" + i;
            scanResult.SSID = "Neighbour" + i;
            scanResult.level = -50 - 10 * i;
            scanResults.add(scanResult);
        }
        shadowOf(wifiManager).setScanResults(scanResults);
        // Read back through the WifiManager, so n2 and n3 receive the connection info exactly as
        // the shadowed service reports it.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // The arguments match the test class: networkReady true and a final int of 1 for n0, and
        // networkReady true for n1.
        System.out.println("n0 location: " + call("n0", new Class<?>[]{Context.class, LocationManager.class, boolean.class, int.class},
                context, locationManager, true, 1));
        System.out.println("n1 flags: " + call("n1", new Class<?>[]{Context.class, LocationManager.class, boolean.class},
                context, locationManager, true));
        System.out.println("n2 ssid: " + call("n2", new Class<?>[]{WifiInfo.class}, wifiInfo));
        System.out.println("n3 bssid: " + call("n3", new Class<?>[]{WifiInfo.class}, wifiInfo));
        // Three results stay below the ten that the test class shows n4 keeping, so all of them
        // appear.
        System.out.println("n4 scan results: " + call("n4", new Class<?>[]{WifiManager.class}, wifiManager));
        // n100 returns null, which prints as the text null.
        System.out.println("n100 returned: " + call("n100", new Class<?>[0]));
    }

    /**
     * Same lookup as in LocationGatewayTest: exact parameter types, private access opened, and a
     * static call with a null receiver.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = LocationGateway.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }
}
