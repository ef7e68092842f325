/*
 * Supplies React with one native module, a DeviceHelper built on the given context; every call
 * makes a new list and a new instance.
 */
package com.ixvonia.bitmall.ReactivePackages;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public class DeviceHelperPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<NativeModule>();
        modules.add(new DeviceHelper(reactContext));
        return modules;
    }
}
