/*
 * Runs the React screen with the DeviceHelper module and picks its JavaScript bundle: the
 * downloaded one when FBUpdateUtils reports it exists, otherwise the parent's default. Creation
 * then starts a background thread that fetches new bundle info into the storage path. The bundle
 * is chosen during super.onCreate, before that thread starts, so anything it installs is only used
 * on a later launch.
 */
package com.ixvonia.bitmall;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactPackage;
import com.ixvonia.bitmall.FBUpdate.FBUpdateUtils;
import com.ixvonia.bitmall.ReactivePackages.DeviceHelperPackage;

import java.util.Arrays;
import java.util.List;

public class MainActivity extends ReactActivity {

    public static final String DEFAULT_FILE_VERSION_NAME = "fileVersion";
    public static final String DEFAULT_FILE_VERSION = "1";

    /**
     * Kept in a field so callers can join it and wait for the update check to end.
     */
    Thread updateThread;

    @Override
    protected List<ReactPackage> getPackages() {
        return Arrays.<ReactPackage>asList(new DeviceHelperPackage());
    }

    @Override
    protected String getJSBundleFile() {
        if (FBUpdateUtils.isNewBundleExsit(this)) {
            return FBUpdateUtils.newBundlePath(this);
        }
        return super.getJSBundleFile();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FBUpdateUtils.getNewBundleInfo(FBUpdateUtils.getStoragePath(MainActivity.this), MainActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        updateThread.start();
    }
}
