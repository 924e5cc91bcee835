// Stand-in for React Native's ReactActivity: an Activity that hands its life to its delegate.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private final ReactActivityDelegate delegate;

  protected ReactActivity() {
    delegate = createReactActivityDelegate();
  }

  protected abstract ReactActivityDelegate createReactActivityDelegate();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  /**
   * Only create, resume and pause reach the delegate; React Native's ReactActivity forwards more,
   * such as onDestroy, new intents and back presses.
   */
  @Override
  protected void onPause() {
    delegate.onPause();
    super.onPause();
  }
}
