// Stand-in for a delegate wrapper (activity, new-architecture flag, wrapped delegate) that hands
// the activity's life on to the wrapped delegate.
package Cb;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class e_2 extends ReactActivityDelegate {
  private final ReactActivityDelegate delegate;

  public e_2(ReactActivity activity, boolean newArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, null);
    this.delegate = delegate;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    delegate.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    delegate.onResume();
  }

  @Override
  public void onPause() {
    delegate.onPause();
  }
}
