/*
 * Drives each private static LocationGateway entry through reflection on a Robolectric application
 * whose location and Wi-Fi services are shadows that the tests configure. Each test sets
 * permissions and enabled providers, calls an entry and checks what it returns: JSON text from n0
 * and n4, an int of flags from n1, and strings from n2 and n3. The refresh that n0 starts runs
 * asynchronously, so the tests follow it through the shadow's update listeners being added and
 * removed. setUp refills the fields before every test.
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
import android.net.MacAddress;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

// Calls each entry as native code does: the private static method found by name and signature.
@RunWith(RobolectricTestRunner.class)
public class LocationGatewayTest {

    private Application app;
    private LocationManager locationManager;
    private ShadowLocationManager shadowLocation;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locationManager = app.getSystemService(LocationManager.class);
        shadowLocation = shadowOf(locationManager);
    }

    /**
     * getDeclaredMethod needs the exact parameter types, so primitives go in as boolean.class and
     * int.class, not as wrappers. A null receiver works because the entries are static, and an
     * exception thrown inside one arrives wrapped in InvocationTargetException.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = LocationGateway.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private String n0(boolean networkReady) throws Exception {
        return (String) call("n0", new Class<?>[]{Context.class, LocationManager.class, boolean.class, int.class},
                app, locationManager, networkReady, 1);
    }

    private int n1(boolean networkReady) throws Exception {
        return (Integer) call("n1", new Class<?>[]{Context.class, LocationManager.class, boolean.class},
                app, locationManager, networkReady);
    }

    /**
     * Accuracy is a float, so the tests use values that are exact in binary, such as 12.5f, which
     * equal the double literals they are later compared with.
     */
    private static Location fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Keeps only the object's values, so the checks hold whatever keys n0 uses; two equal values
     * would collapse into one element.
     */
    private static Set<Object> values(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        Set<Object> values = new HashSet<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); )
            values.add(object.get(keys.next()));
        return values;
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds in all, then asserts once more,
     * so a condition met late still passes and one never met fails.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Sets all three providers on every call and enables only those listed, so enableOnly() with
     * no arguments turns every provider off.
     */
    private void enableOnly(String... providers) {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER})
            shadowLocation.setProviderEnabled(provider, List.of(providers).contains(provider));
    }

    @Test
    public void n0_returnsLastFixAndRefreshesUntilNextFixOrTimeout() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        enableOnly(LocationManager.GPS_PROVIDER);
        shadowLocation.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 31.25, 121.5, 12.5f));

        assertEquals(Set.of(LocationManager.GPS_PROVIDER, 31.25, 121.5, 12.5), values(n0(true)));

        // The refresh registers one gps listener asynchronously; the simulated fix then ends it,
        // which shows as the listener list emptying.
        await(() -> shadowLocation.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size() == 1);
        shadowLocation.simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.5, 121.75, 5f));
        await(() -> shadowLocation.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // With no fix, the refresh ends after 30 s.
        n0(true);
        // Registration is awaited before the clock moves, because an advance made before the
        // refresh starts would not count toward its timeout.
        await(() -> shadowLocation.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size() == 1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        await(() -> shadowLocation.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void n0_fallsBackToNetworkThenPassive() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Passive alone gives the fix but starts no refresh.
        enableOnly(LocationManager.PASSIVE_PROVIDER);
        shadowLocation.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, 1.5, 2.5, 40.5f));
        assertEquals(Set.of(LocationManager.PASSIVE_PROVIDER, 1.5, 2.5, 40.5), values(n0(true)));
        // An absence cannot be polled for, so a fixed 200 ms wait gives any refresh time to
        // register before the check that none did.
        Thread.sleep(200);
        assertTrue(shadowLocation.getLocationUpdateListeners().isEmpty());

        // With network also on, its fix wins over the passive one still planted, and the refresh
        // runs on the network provider.
        enableOnly(LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER);
        shadowLocation.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 10.5, 20.5, 30.5f));
        assertEquals(Set.of(LocationManager.NETWORK_PROVIDER, 10.5, 20.5, 30.5), values(n0(true)));
        await(() -> shadowLocation.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size() == 1);
        shadowLocation.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 10.75, 20.75, 25f));
        await(() -> shadowLocation.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void n0_isEmptyWhenNotReadyUnpermittedOrWithoutFix() throws Exception {
        enableOnly(LocationManager.PASSIVE_PROVIDER);
        shadowLocation.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, 1.5, 2.5, 40.5f));
        // No permission has been granted yet, so the result is empty even though a passive fix is
        // available.
        assertEquals("", n0(true));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission alone is not enough: networkReady false also gives an empty string.
        assertEquals("", n0(false));

        shadowLocation.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, null);
        assertEquals("", n0(true));
    }

    @Test
    public void n1_flagsFollowProvidersAndPermissions() throws Exception {
        assertEquals(-1, n1(false));

        enableOnly();
        assertEquals(0, n1(true));
        enableOnly(LocationManager.NETWORK_PROVIDER);
        // Without any location permission, network or gps being on sets only 0x1.
        assertEquals(0x1, n1(true));
        enableOnly(LocationManager.GPS_PROVIDER);
        assertEquals(0x1, n1(true));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(0x3, n1(true));
        // Coarse added 0x2 above. It is now denied, so the 0x7 shows that fine with background,
        // and no coarse, adds 0x2 and 0x4 to gps's 0x1.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals(0x7, n1(true));
    }

    @Test
    public void n2n3_returnSsidAndBssid() throws Exception {
        WifiInfo wifiInfo = new WifiInfo.Builder()
                .setSsid("Office".getBytes(StandardCharsets.UTF_8))
                .setBssid("0a:1b:2c:3d:4e:5f")
                .build();
        // The SSID comes back wrapped in double quotes and the BSSID unchanged; a null WifiInfo
        // gives an empty string from both.
        assertEquals("\"Office\"", call("n2", new Class<?>[]{WifiInfo.class}, wifiInfo));
        assertEquals("0a:1b:2c:3d:4e:5f", call("n3", new Class<?>[]{WifiInfo.class}, wifiInfo));
        assertEquals("", call("n2", new Class<?>[]{WifiInfo.class}, (Object) null));
        assertEquals("", call("n3", new Class<?>[]{WifiInfo.class}, (Object) null));
    }

    @Test
    public void n4_keepsFirstTenScanResults() throws Exception {
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        Class<?>[] types = {WifiManager.class};
        // Before any scan results are set, n4 returns null, not an empty array.
        assertNull(call("n4", types, wifiManager));

        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            ScanResult result = new ScanResult();
            // BSSIDs differ only in the last byte, from 02:00:00:00:00:00 to 02:00:00:00:00:0b,
            // and levels run from -40 to -51, so every output position can be checked.
            result.BSSID = MacAddress.fromBytes(new byte[]{2, 0, 0, 0, 0, (byte) i}).toString();
            result.SSID = "ap" + i;
            result.level = -40 - i;
            results.add(result);
        }
        shadowOf(wifiManager).setScanResults(results);

        JSONArray outer = new JSONArray((String) call("n4", types, wifiManager));
        // Twelve results go in and ten come out, the first ten in scan order.
        assertEquals(10, outer.length());
        for (int i = 0; i < 10; i++)
            assertEquals(new JSONArray(List.of(results.get(i).BSSID, "ap" + i, -40 - i)).toString(), outer.getJSONArray(i).toString());
    }

    @Test
    public void n100_returnsWithoutEffect() throws Exception {
        // The only check is a null return without an exception.
        assertNull(call("n100", new Class<?>[0]));
    }
}
