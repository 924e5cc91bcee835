package com.zenlavo.nucleus.securestore;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Native module that keeps string values by key in a SecureStore. A failure rejects with the
 * SecureStoreException's message.
 */
public class SecureKeystore extends ReactContextBaseJavaModule {
    static final String ERROR_CODE = "secure_store_error";

    private final SecureStore store;

    public SecureKeystore(ReactApplicationContext reactContext) {
        super(reactContext);
        store = new SecureStore(reactContext);
    }

    @Override
    public String getName() {
        return "SecureKeystore";
    }

    @ReactMethod
    public void setItem(String key, String value, Promise promise) {
        try {
            store.setItem(key, value);
            promise.resolve(null);
        } catch (SecureStoreException e) {
            promise.reject(ERROR_CODE, e.getMessage());
        }
    }

    @ReactMethod
    public void getItem(String key, Promise promise) {
        try {
            promise.resolve(store.getItem(key));
        } catch (SecureStoreException e) {
            promise.reject(ERROR_CODE, e.getMessage());
        }
    }

    @ReactMethod
    public void removeItem(String key, Promise promise) {
        store.removeItem(key);
        promise.resolve(null);
    }
}
