/*
 * Registers RNCouchDatabase as the package's only native module and contributes no view managers.
 */
package com.zenlavo.reactnative.couchbase;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CouchbasePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {

        // Passes false for devDatabaseManagement, which the module forwards unchanged to its
        // ReplicationManager.
        return Arrays.asList(new RNCouchDatabase(reactContext, false));
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {

        return Collections.emptyList();
    }
}
