package branch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.taldavel.BuildConfig;

import deeplink.DeepLinkService;

/**
 * Hands the app's deep links to the deep-link service when BuildConfig.BRANCH_IO_ENABLED is set.
 */
public class BranchIO {
  private static final String TAG = "BranchIO";

  public void handleDeepLink(Uri data, Activity activity) {
    Log.i(TAG, "handleDeepLink " + data);
    if (BuildConfig.BRANCH_IO_ENABLED) {
      DeepLinkService.initSession(data, activity);
    }
  }

  public void onNewIntent(Intent intent) {
    Log.i(TAG, "onNewIntent " + intent.getData());
    if (BuildConfig.BRANCH_IO_ENABLED) {
      DeepLinkService.onNewIntent(intent);
    }
  }
}
