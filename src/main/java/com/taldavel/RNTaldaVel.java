/*
 * Exposes a native module to JS under the name RNTaldaVel. It keeps navigation state in static
 * fields that MainActivity saves and restores across activity recreation. On the UI thread it
 * toggles screenshot blocking on the current window, and it also reports elapsed uptime and the
 * locales and time zone IDs the runtime knows. Each promise-based method either resolves or
 * rejects with an error code.
 */
package com.taldavel;

import android.os.SystemClock;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Locale;
import java.util.TimeZone;

@M7.a_2(name = RNTaldaVel.NAME)
public class RNTaldaVel extends ReactContextBaseJavaModule {
  /**
   * Set by MainActivity.onRestoreInstanceState; it stays null when nothing was restored, and the
   * promise then resolves null.
   */
  public static String RESTORED_NAVIGATION_STATE;
  /**
   * Written by JS and saved into the bundle by MainActivity.onSaveInstanceState; being static, it
   * outlives module instances within the process.
   */
  public static String LATEST_NAVIGATION_STATE;
  public static final String NAME = "RNTaldaVel";
  private static final String SCREENSHOT_PERMISSION_SUCCESS = "Success";
  private static final String SCREENSHOT_PERMISSION_ERROR_CODE = "SCREENSHOT_PERMISSION_ERROR_CODE";

  private final ReactApplicationContext reactContext;
  private final long startTime;

  RNTaldaVel(ReactApplicationContext context) {
    super(context);
    this.reactContext = context;
    // This uptime clock does not advance in deep sleep, so elapsed times leave that time out.
    this.startTime = SystemClock.uptimeMillis();
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Delivers eventData to the JS listeners subscribed to eventName through the device event
   * emitter.
   */
  public void emitEvent(String eventName, Object eventData) {
    reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, eventData);
  }

  @ReactMethod
  public void saveLatestNavigationState(String navigationState) {
    RNTaldaVel.LATEST_NAVIGATION_STATE = navigationState;
  }

  @ReactMethod
  public void getAnyRestoredNavigationState(Promise promise) {
    promise.resolve(RNTaldaVel.RESTORED_NAVIGATION_STATE);
  }

  @ReactMethod
  public void forbidScreenshots(Promise promise) {
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          // When no activity is current this throws, and the promise is rejected; FLAG_SECURE
          // blocks screenshots and screen recording of the window.
          getCurrentActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
          promise.resolve(SCREENSHOT_PERMISSION_SUCCESS);
        } catch (Exception e) {
          promise.reject(
              SCREENSHOT_PERMISSION_ERROR_CODE,
              "Forbid screenshot taking failure."
          );
        }
      }
    });
  }

  @ReactMethod
  public void allowScreenshots(Promise promise) {
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
          promise.resolve(SCREENSHOT_PERMISSION_SUCCESS);
        } catch (Exception e) {
          promise.reject(
              SCREENSHOT_PERMISSION_ERROR_CODE,
              "Allow screenshot taking failure."
          );
        }
      }
    });
  }

  @ReactMethod
  public void getTimeSinceStartup(Promise promise) {
    try {

      // Measured from module construction, not process start; the int cast wraps past
      // Integer.MAX_VALUE ms, about 24.8 days.
      long elapsedTime = SystemClock.uptimeMillis() - startTime;
      promise.resolve((int) elapsedTime);
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void getSupportedLocales(Promise promise) {
    try {
      Locale[] locales = Locale.getAvailableLocales();
      WritableArray supportedLocales = Arguments.createArray();
      for (Locale locale : locales) {
        // BCP 47 tags; for example, a Locale of English and US gives "en-US".
        supportedLocales.pushString(locale.toLanguageTag());
      }
      promise.resolve(supportedLocales);
    } catch (Exception e) {
      promise.reject("LOCALE_ERROR", "Error getting locales");
    }
  }

  @ReactMethod
  public void getSupportedTimezones(Promise promise) {
    try {
      // IANA-style IDs such as "Europe/Paris", pushed in the order the runtime returns them.
      String[] availableTimeZones = TimeZone.getAvailableIDs();
      WritableArray timezones = Arguments.createArray();
      for (String timeZone : availableTimeZones) {
        timezones.pushString(timeZone);
      }
      promise.resolve(timezones);
    } catch (Exception e) {
      promise.reject("TIMEZONE_ERROR", "Error getting timezones");
    }
  }
}
