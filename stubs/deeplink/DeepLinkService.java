// Plain stand-in for the deep-link attribution service: it opens a session for each link it is
// given and keeps nothing else.
package deeplink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public final class DeepLinkService {
  private static final String TAG = "DeepLinkService";

  public static void initSession(Uri data, Activity activity) {
    Log.i(TAG, "session opened for " + data + " in " + activity.getLocalClassName());
  }

  public static void onNewIntent(Intent intent) {
    Log.i(TAG, "session reopened for " + intent.getData());
  }
}
