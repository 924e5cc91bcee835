// Stand-in for React Native's ReactNativeHost: makes one React context holding the native modules
// of the application's packages.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactApplicationContext reactContext;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected abstract List<ReactPackage> getPackages();

  public synchronized ReactApplicationContext getReactContext() {
    // The context is built at once on the first call, under the lock; React Native's host makes
    // its context through a ReactInstanceManager, in the background.
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(application);
      for (ReactPackage reactPackage : getPackages()) {
        reactContext.addNativeModules(reactPackage.createNativeModules(reactContext));
      }
    }
    return reactContext;
  }
}
