/*
 * Holds the launch and phone-faking helpers shared by the Robolectric tests, plus a manual run
 * driven by system properties. launch starts whichever activity the manifest's launcher intent
 * names. setPhone writes the device ID, subscriber ID and last network location into Robolectric's
 * shadows and fills the static list that PhoneGeocoder returns, so it must run before the
 * DeviceHelper call it should affect.
 */
package com.ixvonia.bitmall;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.Callback;
import com.ixvonia.bitmall.FBUpdate.FBUpdateUtils;
import com.ixvonia.bitmall.ReactivePackages.DeviceHelper;
import com.ixvonia.bitmall.util.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The start: launches the app, then calls DeviceHelper as JavaScript would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.PhoneGeocoder.class)
public class StartApp {

    /** The phone's geocoder, answering with setPhone's address. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        /**
         * Static, so every Geocoder shares it; it stays null until the first setPhone, which
         * replaces it on each call.
         */
        static List<Address> addresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    static MainActivity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The class is taken from the manifest's launcher intent; asSubclass throws
        // ClassCastException if that class is not a MainActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends MainActivity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class);
        // setup runs create, start, postCreate, resume and visible, so onCreate has already
        // started the update thread when this returns.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /**
     * A null argument clears that fake value, and a null location leaves no last known network
     * location.
     */
    static void setPhone(String deviceId, String subscriberId, Location location, String adminArea) {
        Context app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId(deviceId);
        shadowOf(telephony).setSubscriberId(subscriberId);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        PhoneGeocoder.addresses = new ArrayList<Address>();
        // An address is offered only when both a location and an admin area are given; otherwise
        // the geocoder returns an empty list.
        if (location != null && adminArea != null) {
            Address address = new Address(Locale.getDefault());
            address.setAdminArea(adminArea);
            PhoneGeocoder.addresses.add(address);
        }
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The updateUrl property, when set, replaces the stored update URL before launch, so the
        // update thread contacts that server.
        if (System.getProperty("updateUrl") != null) {
            SharedPreferencesUtils.putString(app, "updateUrl", System.getProperty("updateUrl"));
        }
        MainActivity activity = launch();
        System.out.println("launch 1 bundle: " + activity.getJSBundle() + ", modules: " + activity.getNativeModules().keySet());
        // Waits up to 30 seconds, then a second launch shows whether the downloaded bundle is
        // picked up.
        activity.updateThread.join(30000);
        System.out.println("launch 2 bundle: " + launch().getJSBundle());
        for (File file : new File(FBUpdateUtils.getStoragePath(app)).listFiles()) {
            System.out.println("installed: " + file);
        }

        Location location = null;
        if (System.getProperty("latitude") != null) {
            location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(Double.parseDouble(System.getProperty("latitude")));
            location.setLongitude(Double.parseDouble(System.getProperty("longitude")));
        }
        setPhone(System.getProperty("deviceId"), System.getProperty("subscriberId"), location,
                System.getProperty("adminArea"));
        // Uses the first activity's helper, looked up by module name.
        DeviceHelper deviceHelper = (DeviceHelper) activity.getNativeModules().get("DeviceHelper");
        deviceHelper.getDeviceID(print("getDeviceID"));
        deviceHelper.getCarrierName(print("getCarrierName"));
        deviceHelper.getLocation(print("getLocation"));
        if (System.getProperty("url") != null) {
            deviceHelper.openUrl(System.getProperty("url"));
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("openUrl started: " + started.getAction() + " " + started.toUri(0));
        }
    }

    /**
     * Reads args[0], so every callback must pass at least one argument.
     */
    private static Callback print(final String method) {
        return new Callback() {
            @Override
            public void invoke(Object... args) {
                System.out.println(method + " -> " + args[0]);
            }
        };
    }
}
