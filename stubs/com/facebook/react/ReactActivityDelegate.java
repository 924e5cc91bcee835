// Stand-in for React Native's ReactActivityDelegate: on create it makes (or reuses) the React
// context of the application's host and starts the main component with the launch options; the
// resumed activity is the context's current activity.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.AppRegistry;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  protected Bundle getLaunchOptions() {
    return null;
  }

  private ReactApplicationContext getReactContext() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactContext();
  }

  public void onCreate(Bundle savedInstanceState) {
    WritableMap appParameters = Arguments.createMap();
    Bundle launchOptions = getLaunchOptions();
    if (launchOptions != null) {
      appParameters.putMap("initialProps", Arguments.fromBundle(launchOptions));
    }
    // No root view is made or shown here; React Native's delegate runs the component inside a
    // ReactRootView that it sets as the activity's content.
    getReactContext().getJSModule(AppRegistry.class).runApplication(mainComponentName, appParameters);
  }

  public void onResume() {
    getReactContext().setCurrentActivity(activity);
  }

  public void onPause() {
    getReactContext().setCurrentActivity(null);
  }
}
