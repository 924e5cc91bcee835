// Stand-in for React Native's default activity delegate (activity, main component, fabric flag).
// There is no renderer here, so the fabric flag changes nothing.
package C7;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class a_2 extends ReactActivityDelegate {
  public a_2(ReactActivity activity, String mainComponentName, Boolean fabricEnabled) {
    super(activity, mainComponentName);
  }
}
