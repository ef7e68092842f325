/*
 * Gives React Native JavaScript a native module named DeviceHelper that returns the device ID, a
 * carrier name and an administrative-area name through callbacks, and opens URLs in a browser.
 * Each @ReactMethod wrapper delegates to a same-named public method that reads TelephonyManager,
 * LocationManager or Geocoder through the stored application context. When data is missing, these
 * methods return fixed strings beginning with "other".
 */
package com.ixvonia.bitmall.ReactivePackages;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.IOException;
import java.util.List;

public class DeviceHelper extends ReactContextBaseJavaModule {

    ReactApplicationContext rContext ;

    public DeviceHelper(ReactApplicationContext reactContext) {
        super(reactContext);
        this.rContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this exact name.
        return "DeviceHelper";
    }

    @ReactMethod
    public void getDeviceID(Callback callback) {
        callback.invoke(this.getDeviceId());
    }

    @ReactMethod
    public void getCarrierName(Callback callback) {
        callback.invoke(this.getCarrierName());
    }

    @ReactMethod
    public void getLocation(Callback callback) {
        // Each call to getLocation() repeats the location and geocoder lookup, up to four times
        // here. When no real area is found, the callback is never invoked, so the JavaScript side
        // gets no reply.
        if (this.getLocation()!=null && !this.getLocation().equals("") && !this.getLocation().equals("otherLocation")) {
            callback.invoke(this.getLocation());
        }
    }

    @ReactMethod
    public void openUrl(String url) {

        Intent it = new Intent("android.intent.action.VIEW", Uri.parse(url));
        // Prefers the stock browser activity; when it cannot be resolved, clearing the component
        // lets the system pick any VIEW handler.
        it.setClassName("com.android.browser","com.android.browser.BrowserActivity");
        if (rContext.getPackageManager().resolveActivity(it, 0) == null) {
            it.setComponent(null);
        }
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a non-Activity
        // context.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        rContext.startActivity(it);

    }

    public String getDeviceId() {
        TelephonyManager telephonyManager = (TelephonyManager) rContext.getSystemService(Context.TELEPHONY_SERVICE);
        // A null or empty ID is replaced with "otherDeviceId", so callers always receive a
        // non-empty string.
        String deviceId = telephonyManager.getDeviceId();
        if(deviceId==null || deviceId.equals("")) {
            deviceId = "otherDeviceId";
        }
        return deviceId;
    }

    public String getCarrierName() {
        TelephonyManager telephonyManager = (TelephonyManager) rContext.getSystemService(Context.TELEPHONY_SERVICE);
        String subscriberId = telephonyManager.getSubscriberId();
        if(subscriberId != null && !subscriberId.equals("")) {
            // The carrier is chosen by subscriber ID prefix, and prefixes 46000 and 46002 share
            // one name. A null, empty or unmatched ID gives "otherCarrierName".
            if(subscriberId.startsWith("46000") || subscriberId.startsWith("46002")) {
                return "中国移动";
            } else if(subscriberId.startsWith("46001")) {
                return "中国联通";
            } else if(subscriberId.startsWith("46003")) {
                return "中国电信";
            } else {
                return "otherCarrierName";
            }
        } else {
            return "otherCarrierName";
        }
    }

    public String getLocation() {

        LocationManager locationManager = (LocationManager) rContext.getSystemService(Context.LOCATION_SERVICE);
        String provider = LocationManager.NETWORK_PROVIDER;
        // Only the last cached network-provider fix is used; no new fix is requested.
        Location location = locationManager.getLastKnownLocation(provider);

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        String adminArea = "otherLocation";
        double lat = 0.0;
        double lng = 0.0;
        // Without a fix, lat and lng stay 0.0 and the geocoder is still queried for that point.
        if(location != null) {
            lat = location.getLatitude();
            lng = location.getLongitude();
        }

        List<Address> addList = null;
        Geocoder geocoder = new Geocoder(this.rContext);
        try {
            // At most one result is requested; an IOException leaves addList null and the result
            // stays "otherLocation".
            addList = geocoder.getFromLocation(lat, lng, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (addList != null && addList.size() > 0){
            for (int i=0; i<addList.size(); i++) {
                Address ad = addList.get(i);
                // The last address's admin area is kept and may itself be null.
                adminArea = ad.getAdminArea();
            }
        }
        return adminArea;
    }
}
