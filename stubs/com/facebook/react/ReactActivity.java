// Stand-in for React Native's ReactActivity: registers getPackages()' modules by name, takes the bundle.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ReactActivity extends Activity {
    public static final String PACKAGED_BUNDLE = "assets://index.android.bundle";

    private final Map<String, NativeModule> nativeModules = new HashMap<String, NativeModule>();
    private String jsBundle;

    protected abstract List<ReactPackage> getPackages();

    protected String getJSBundleFile() {
        return null;
    }

    /**
     * Only records modules and the bundle path, unlike React Native, where onCreate also builds
     * the instance manager and root view and starts the JavaScript app.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReactApplicationContext reactContext = new ReactApplicationContext(getApplicationContext());
        for (ReactPackage reactPackage : getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                nativeModules.put(module.getName(), module);
            }
        }
        String bundleFile = getJSBundleFile();
        jsBundle = bundleFile != null ? bundleFile : PACKAGED_BUNDLE;
    }

    public Map<String, NativeModule> getNativeModules() {
        return nativeModules;
    }

    public String getJSBundle() {
        return jsBundle;
    }
}
