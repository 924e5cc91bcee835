/*
 * Hosts the React Native app and builds its initial props from intent extras through a
 * launch-options delegate. It forwards deep links and new intents to BranchIO, rebroadcasts
 * configuration changes and clears an on-disk image cache on stop. Navigation state survives
 * activity recreation through static fields on RNTaldaVel that JS writes and reads.
 */
package com.taldavel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import branch.BranchIO;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;

import java.lang.ref.WeakReference;

public class MainActivity extends ReactActivity {

  /**
   * Read when the activity is constructed, so MainApplication's instance must already exist by
   * then.
   */
  private BranchIO branchIO = MainApplication.Companion.getInstance().getBranchIO();

  protected String getMainComponentName() {
    return "TaldaVel";
  }

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new Cb.e_2(this, true,
        new LaunchOptionsDelegate(this, getMainComponentName(),
            DefaultNewArchitectureEntryPoint.getFabricEnabled()));
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Receivers registered for the action "onConfigurationChanged" get the new Configuration under
    // the "newConfig" extra.
    Intent intent = new Intent("onConfigurationChanged");
    intent.putExtra("newConfig", newConfig);
    this.sendBroadcast(intent);
  }

  // The saved instance state is not passed on to the superclass
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Android still hands the saved bundle to onRestoreInstanceState, which is where navigation
    // state is recovered.
    super.onCreate(null);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // getData() is null when the activity was launched without a URI; the value goes to BranchIO
    // as is.
    branchIO.handleDeepLink(this.getIntent().getData(), this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Clear the image pipeline's on-disk cache
    try {
      t6.c_2.a().d();
    } catch (Exception ex) {
        Log.e("MainActivity", "Error accessing Fresco ImagePipeline or clearing on-disk cache", ex);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Lets BranchIO see intents delivered to an activity that is already running.
    branchIO.onNewIntent(intent);
  }

  /*
    Save and restore navigation state.
  */

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
    
      // The key is absent when no state was saved, which leaves RESTORED_NAVIGATION_STATE as it
      // was; JS reads it through getAnyRestoredNavigationState.
      if (savedInstanceState != null && savedInstanceState.containsKey("navigationState")) {
          String navigationState = savedInstanceState.getString("navigationState");
          RNTaldaVel.RESTORED_NAVIGATION_STATE = navigationState;
      }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
      // Null until JS calls saveLatestNavigationState, and in that case no key is written.
      if (RNTaldaVel.LATEST_NAVIGATION_STATE != null) {
          outState.putString("navigationState", RNTaldaVel.LATEST_NAVIGATION_STATE);
      }
    
      super.onSaveInstanceState(outState);
  }

  public class LaunchOptionsDelegate extends C7.a_2 {
    /**
     * Held weakly, so the activity must still be alive when getLaunchOptions runs.
     */
    private final WeakReference<Activity> activityRef;

    LaunchOptionsDelegate(ReactActivity activity, String mainComponentName, Boolean fabricEnabled) {
      super(activity, mainComponentName, fabricEnabled);
      activityRef = new WeakReference<>(activity);
    }

    /**
     * Returns null when there is no intent; otherwise it always sets isAppetize, isAppium and
     * enableDatadog, plus any optional extras that are present. For example, extras
     * isAppetize=true and eventPreviewParamsStr="p" with no ENABLE_DATADOG give
     * eventPreviewParamsStr="p", isAppetize=true, isAppium=false and enableDatadog=true.
     */
    @Override
    protected Bundle getLaunchOptions() {
      Bundle initialProps;
      Intent intent = activityRef.get().getIntent();
      if (intent != null) {
        Bundle extras = intent.getExtras();
        initialProps = new Bundle();

        boolean hasIsAppiumFlag = false;
        if (extras != null) {
          // Read from the extras bundle; a missing or non-boolean value yields false.
          hasIsAppiumFlag = extras.getBoolean("isAppium");
        }

        if (intent.hasExtra("configEnvironment")) {
          initialProps.putString("configEnvironment", intent.getStringExtra("configEnvironment"));
        }

        if (intent.hasExtra("enableDevelopFeatures")) {
          initialProps.putBoolean("enableDevelopFeatures", intent.getBooleanExtra("enableDevelopFeatures", false));
        }

        // eventPreviewParamsStr is copied only when simulateLivePreview or isAppetize is also
        // present.
        if (intent.hasExtra("simulateLivePreview") && intent.hasExtra("eventPreviewParamsStr")) {
          initialProps.putString("eventPreviewParamsStr", intent.getStringExtra("eventPreviewParamsStr"));
        }

        boolean hasAppetizeFlag = false;
        if (intent.hasExtra("isAppetize")) {
          hasAppetizeFlag = intent.getBooleanExtra("isAppetize", false);
          if (intent.hasExtra("eventPreviewParamsStr")) {
            initialProps.putString("eventPreviewParamsStr", intent.getStringExtra("eventPreviewParamsStr"));
          }
          // Same key and value as the earlier copy, so the result does not change.
          if (intent.hasExtra("configEnvironment")) {
            initialProps.putString("configEnvironment", intent.getStringExtra("configEnvironment"));
          }
        }

        if (intent.hasExtra("eventId")) {
          initialProps.putString("eventId", intent.getStringExtra("eventId"));
        }
        
        // Datadog stays on unless the intent carries ENABLE_DATADOG; a non-boolean value there
        // reads as false.
        boolean datadogEnabled = true;
        if (intent.hasExtra("ENABLE_DATADOG")) {
          datadogEnabled = intent.getBooleanExtra("ENABLE_DATADOG", false);
        }

        if (intent.hasExtra("LAUNCH_DARKLY_OVERRIDE_VALUE")) {
          initialProps.putBoolean("launchDarklyOverrideValue", intent.getBooleanExtra("LAUNCH_DARKLY_OVERRIDE_VALUE", false));
        }

        initialProps.putBoolean("isAppetize", hasAppetizeFlag);
        initialProps.putBoolean("isAppium", hasIsAppiumFlag);
        initialProps.putBoolean("enableDatadog", datadogEnabled);
      } else {
        initialProps = null;
      }
      return initialProps;
    }
  }
}
