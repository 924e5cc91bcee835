// Stand-in for React Native's AppRegistry: the JavaScript module that runs a component.
package com.facebook.react.uimanager;

import com.facebook.react.bridge.WritableMap;

public interface AppRegistry {
  void runApplication(String appKey, WritableMap appParameters);
}
