/*
 * Registers a single native module, SecureKeystore, built around the React application context,
 * and contributes no view managers to the host app.
 */
package com.zenlavo.nucleus.securestore;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SecureKeystorePackage implements ReactPackage {

    public SecureKeystorePackage() {
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList gives a fixed-size list holding one new module per call.
        return Arrays.asList(new SecureKeystore(reactContext));
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
