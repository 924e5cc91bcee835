/*
 * Registers the RNTaldaVel native module with React Native, creating a new instance for each
 * application context, and adds no view managers.
 */
package com.taldavel;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNTaldaVelPackage implements ReactPackage {

  @Override
  public List createNativeModules(
      ReactApplicationContext reactContext) {
    // RNTaldaVel is the only native module this package provides.
    return Arrays.asList(new RNTaldaVel(reactContext));
  }

  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    // Empty, since the package adds no native UI components.
    return Collections.emptyList();
  }
}
