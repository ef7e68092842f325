/*
 * Checks DeviceHelper's answers to JavaScript calls under Robolectric, using StartApp to launch
 * the app and fake the phone's telephony, last location and geocoder. Each call reports through a
 * callback that stores its first argument in answer, and the test then asserts on that. Phone
 * state must be set before the call it should affect.
 */
package com.ixvonia.bitmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import com.facebook.react.bridge.Callback;
import com.ixvonia.bitmall.ReactivePackages.DeviceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.PhoneGeocoder.class)
public class DeviceHelperTest {

    private DeviceHelper deviceHelper;
    private Object answer;
    private final Callback callback = new Callback() {
        @Override
        public void invoke(Object... args) {
            answer = args[0];
        }
    };

    @Before
    public void launch() throws Exception {
        // Each test gets a fresh activity, and with it its own DeviceHelper, looked up under the
        // module name DeviceHelper.
        deviceHelper = (DeviceHelper) StartApp.launch().getNativeModules().get("DeviceHelper");
    }

    /**
     * Sets only the subscriber ID and clears device ID and location, then returns the carrier name
     * reported for it.
     */
    private Object carrier(String subscriberId) {
        StartApp.setPhone(null, subscriberId, null, null);
        deviceHelper.getCarrierName(callback);
        return answer;
    }

    @Test
    public void deviceIdIsThePhonesElseOtherDeviceId() {
        // Before any setPhone the fallback otherDeviceId is expected; once the phone reports
        // 867530900112233, that value is passed through.
        deviceHelper.getDeviceID(callback);
        assertEquals("otherDeviceId", answer);
        StartApp.setPhone("867530900112233", null, null, null);
        deviceHelper.getDeviceID(callback);
        assertEquals("867530900112233", answer);
    }

    @Test
    public void carrierComesFromTheSubscriberIdPrefix() {
        // 46000 and 46002 give one name, 46001 and 46003 give others, and a foreign or null ID
        // falls back to otherCarrierName.
        assertEquals("中国移动", carrier("460001234567890"));
        assertEquals("中国移动", carrier("460021234567890"));
        assertEquals("中国联通", carrier("460011234567890"));
        assertEquals("中国电信", carrier("460031234567890"));
        assertEquals("otherCarrierName", carrier("310260000000000"));
        assertEquals("otherCarrierName", carrier(null));
    }

    @Test
    public void locationGivesTheAdminAreaAndNothingWithoutAnAddress() {
        // Without a location no address is found and null is expected; with a location and an
        // address, the admin area is expected.
        StartApp.setPhone(null, null, null, null);
        deviceHelper.getLocation(callback);
        assertNull(answer);
        StartApp.setPhone(null, null, new Location("network"), "Shanghai");
        deviceHelper.getLocation(callback);
        assertEquals("Shanghai", answer);
    }

    private String openUrl() {
        deviceHelper.openUrl("https://example.com/");
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().toUri(0);
    }

    @Test
    public void openUrlStartsTheBrowserAsANewTask() throws Exception {
        // Without a browser the intent carries only FLAG_ACTIVITY_NEW_TASK (0x10000000); once an
        // activity handles https views, that activity is expected as its component.
        assertEquals("https://example.com/#Intent;launchFlags=0x10000000;end", openUrl());
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("https");
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, view);
        assertEquals("https://example.com/#Intent;launchFlags=0x10000000;component=com.android.browser/.BrowserActivity;end", openUrl());
    }
}
