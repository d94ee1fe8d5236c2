package cn.zenbedex.android.location;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cn.zenbedex.android.location.probe.LocationProbe;

// Entry points invoked by native code through their method names
public class LocationGateway {

    /**
     * Native code finds these methods by name and signature. Renaming one or changing its
     * parameters breaks that lookup, even though no Java code calls them.
     */
    private static String n0(Context context, LocationManager locationManager, boolean networkReady, int times) {
        return LocationProbe.getLocationJson(context, locationManager, networkReady, times);
    }

    private static int n1(Context context, LocationManager locationManager, boolean networkReady) {
        return LocationProbe.getLocationFlags(context, locationManager, networkReady);
    }

    private static String n2(WifiInfo wifiInfo) {
        return LocationProbe.getSsid(wifiInfo);
    }

    private static String n3(WifiInfo wifiInfo) {
        return LocationProbe.getBssid(wifiInfo);
    }

    private static String n4(WifiManager wifiManager) {
        return LocationProbe.getScanResultsJson(wifiManager);
    }

    /**
     * Empty on purpose; calling it returns nothing and has no effect.
     */
    private static void n100() {
        // NOP
    }
}
