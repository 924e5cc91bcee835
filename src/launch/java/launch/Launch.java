package launch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.taldavel.MainActivity;
import com.taldavel.MainApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start (see README): MainApplication, then MainActivity from a launcher intent with the
 * extras and data URI given, then the commands of -Dcalls as the JavaScript side, printing every
 * promise's outcome and everything that reaches JavaScript.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void run() throws Exception {
    Intent intent = launcher(System.getProperty("data"));
    for (String extra : System.getProperty("extras", "").split(",")) {
      String[] pair = extra.split("=", 2);
      if (pair.length == 2 && pair[1].matches("true|false")) {
        intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
      } else if (pair.length == 2) {
        intent.putExtra(pair[0], pair[1]);
      }
    }
    ShadowLog.stream = System.out;
    ActivityController<MainActivity> activity = start(intent, (proxy, method, args) -> {
      System.out.println(method.getDeclaringClass().getSimpleName() + "." + method.getName() + " " + Arrays.toString(args));
      return null;
    });
    List<String> names = new ArrayList<>();
    reactContext().getNativeModules().forEach(module -> names.add(module.getName()));
    System.out.println("native modules " + names);
    for (String command : System.getProperty("calls", "").split(";(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
      String[] words = command.trim().split("\\s+", 2);
      String argument = words.length > 1 ? words[1] : "";
      System.out.println("> " + command.trim());
      if (words[0].equals("wait")) {
        pause(Long.parseLong(argument));
      } else if (words[0].equals("recreate")) {
        activity.recreate();
      } else if (words[0].equals("restart")) {
        activity.pause().stop().restart().resume();
      } else if (words[0].equals("newIntent")) {
        activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(argument)));
      } else if (words[0].equals("configuration")) {
        Configuration configuration = new Configuration(activity.get().getResources().getConfiguration());
        configuration.orientation = 3 - configuration.orientation;
        activity.configurationChange(configuration);
      } else if (words[0].equals("prefs")) {
        String[] prefs = argument.split("\\s+", 3);
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences(prefs[0], Context.MODE_PRIVATE);
        if (prefs.length == 3) {
          preferences.edit().putString(prefs[1], prefs[2]).commit();
        }
        System.out.println(preferences.getAll());
      } else if (words[0].contains(".")) {
        String[] target = words[0].split("\\.");
        System.out.println(call(target[0], target[1], new JSONArray(argument.isEmpty() ? "[]" : argument)).await());
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  public static Intent launcher(String data) {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    return data == null ? intent : intent.setData(Uri.parse(data));
  }

  /** Starts MainActivity from the intent, with the host's keystore and JavaScript side in place. */
  public static ActivityController<MainActivity> start(Intent intent, InvocationHandler javaScript) {
    Security.addProvider(new AndroidKeyStoreProvider());
    reactContext().setJavaScriptSide(javaScript);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  public static ReactContext reactContext() {
    return ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactContext();
  }

  /** Calls a module method as JavaScript does: the JSON arguments, then the promise. */
  public static Result call(String moduleName, String methodName, JSONArray arguments) throws Exception {
    Result result = new Result();
    for (NativeModule module : reactContext().getNativeModules()) {
      for (Method method : module.getClass().getDeclaredMethods()) {
        if (module.getName().equals(moduleName) && method.getName().equals(methodName)
            && method.isAnnotationPresent(ReactMethod.class)) {
          Class<?>[] types = method.getParameterTypes();
          Object[] values = new Object[types.length];
          for (int i = 0; i < types.length; i++) {
            Object value = c3.Json.toJava(arguments.opt(i));
            values[i] = types[i] == Promise.class ? result : value instanceof Map
                ? Arguments.makeNativeMap((Map<String, ?>) value) : value instanceof List ? Arguments.makeNativeArray((List<?>) value) : value;
          }
          method.setAccessible(true);
          method.invoke(module, values);
          if (types.length == 0 || types[types.length - 1] != Promise.class) {
            result.resolve("(no promise)");
          }
          return result;
        }
      }
    }
    throw new IllegalArgumentException("No method " + moduleName + "." + methodName);
  }

  /** Waits while the main looper runs what is posted to it. */
  public static void pause(long millis) throws InterruptedException {
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** A promise that keeps its outcome, a bridge map or array as plain Java. */
  public static final class Result implements Promise {
    private final CountDownLatch settled = new CountDownLatch(1);
    public volatile Object value;
    public volatile String code;
    public volatile String message;

    @Override
    public void resolve(Object resolved) {
      value = resolved instanceof ReadableMap ? ((ReadableMap) resolved).toHashMap()
          : resolved instanceof ReadableArray ? ((ReadableArray) resolved).toArrayList() : resolved;
      settled.countDown();
    }

    @Override
    public void reject(String rejectCode, String rejectMessage, Throwable throwable) {
      code = rejectCode;
      message = rejectMessage;
      settled.countDown();
    }

    public Result await() throws InterruptedException {
      for (int i = 0; i < 500 && settled.getCount() > 0; i++) {
        shadowOf(Looper.getMainLooper()).idle();
        settled.await(20, TimeUnit.MILLISECONDS);
      }
      return this;
    }

    @Override
    public String toString() {
      return settled.getCount() > 0 ? "pending" : code != null ? "reject " + code + ": " + message : "resolve " + JSONObject.wrap(value);
    }
  }
}
