/*
 * Checks that launching registers DeviceHelper by name and uses the packaged bundle until a file
 * exists at newBundlePath, after which a fresh launch uses that file.
 */
package com.ixvonia.bitmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactActivity;
import com.ixvonia.bitmall.FBUpdate.FBUpdateUtils;
import com.ixvonia.bitmall.ReactivePackages.DeviceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchRegistersDeviceHelperAndPicksTheBundle() throws Exception {
        MainActivity activity = StartApp.launch();
        assertTrue(activity.getNativeModules().get("DeviceHelper") instanceof DeviceHelper);
        assertEquals(ReactActivity.PACKAGED_BUNDLE, activity.getJSBundle());

        // The file is empty; its existence alone is expected to switch the bundle.
        File bundle = new File(FBUpdateUtils.newBundlePath(activity));
        bundle.createNewFile();
        assertEquals(bundle.getPath(), StartApp.launch().getJSBundle());
    }
}
