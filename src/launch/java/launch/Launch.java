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
import com.taldavel.MainActivity;
import com.taldavel.MainApplication;

import org.json.JSONArray;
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
 * The start: runs the app under Robolectric as Android does (MainApplication, then MainActivity
 * from a launcher intent), prints the main component, its initial props and the native modules,
 * then plays the JavaScript side: it runs the commands of -Dcalls, separated by ';', printing each
 * promise's outcome and every event that reaches JavaScript.
 *   -Dextras=eventId=E1,isAppium=true   intent extras; true and false become booleans
 *   -Ddata=cventce7f3a8e://event/E1      the intent's data URI
 *   -Dcalls=...  Module.method [JSON arguments] | wait <ms> | recreate | stop | start
 *                | newIntent <uri> | configuration | prefs <name> [<key> <raw value>]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  /** The JavaScript side of a run: prints what reaches it. */
  static final InvocationHandler PRINT = (proxy, method, args) -> {
    System.out.println(method.getDeclaringClass().getSimpleName() + "." + method.getName() + " " + Arrays.toString(args));
    return null;
  };

  @Test
  public void run() throws Exception {
    Intent intent = launcher(System.getProperty("data"));
    String extras = System.getProperty("extras", "");
    for (String extra : extras.isEmpty() ? new String[0] : extras.split(",")) {
      String[] pair = extra.split("=", 2);
      if (pair[1].equals("true") || pair[1].equals("false")) {
        intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
      } else {
        intent.putExtra(pair[0], pair[1]);
      }
    }
    ShadowLog.stream = System.out;
    ActivityController<MainActivity> activity = start(intent, PRINT);
    List<String> names = new ArrayList<>();
    reactContext().getNativeModules().forEach(module -> names.add(module.getName()));
    System.out.println("native modules " + names);
    for (String command : split(System.getProperty("calls", ""))) {
      System.out.println("> " + command);
      String[] words = command.split("\\s+", 2);
      String argument = words.length > 1 ? words[1] : "";
      switch (words[0]) {
        case "wait": pause(Long.parseLong(argument)); break;
        case "recreate": activity.recreate(); break;
        case "stop": activity.pause().stop(); break;
        case "start": activity.restart().resume(); break;
        case "newIntent": activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(argument))); break;
        case "configuration":
          Configuration configuration = new Configuration(activity.get().getResources().getConfiguration());
          configuration.orientation = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
              ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
          activity.configurationChange(configuration);
          break;
        case "prefs":
          String[] prefs = argument.split("\\s+", 3);
          SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences(prefs[0], Context.MODE_PRIVATE);
          if (prefs.length == 3) {
            preferences.edit().putString(prefs[1], prefs[2]).commit();
          }
          System.out.println(preferences.getAll());
          break;
        default:
          String[] target = words[0].split("\\.");
          System.out.println(call(target[0], target[1], argument.isEmpty() ? new JSONArray() : new JSONArray(argument)).await());
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  public static Intent launcher(String data) {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    return data == null ? intent : intent.setData(Uri.parse(data));
  }

  /** Starts MainActivity from the intent, the device's keystore and the JavaScript side first. */
  public static ActivityController<MainActivity> start(Intent intent, InvocationHandler javaScript) {
    Security.addProvider(new AndroidKeyStoreProvider());
    reactContext().setJavaScriptSide(javaScript);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  public static ReactContext reactContext() {
    return ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactContext();
  }

  /** Calls a module method as JavaScript does, with JSON arguments before the promise. */
  public static Result call(String moduleName, String methodName, JSONArray arguments) throws Exception {
    Result result = new Result();
    for (NativeModule module : reactContext().getNativeModules()) {
      for (Method method : module.getClass().getDeclaredMethods()) {
        if (module.getName().equals(moduleName) && method.getName().equals(methodName)
            && method.isAnnotationPresent(ReactMethod.class)) {
          Class<?>[] types = method.getParameterTypes();
          Object[] values = new Object[types.length];
          for (int i = 0; i < types.length; i++) {
            values[i] = types[i] == Promise.class ? result : bridge(c3.Json.toJava(arguments.opt(i)), types[i]);
          }
          method.setAccessible(true);
          method.invoke(module, values);
          if (types.length == 0 || types[types.length - 1] != Promise.class) {
            result.resolve("(no promise)");
          }
          shadowOf(Looper.getMainLooper()).idle();
          return result;
        }
      }
    }
    throw new IllegalArgumentException("No method " + moduleName + "." + methodName);
  }

  private static Object bridge(Object value, Class<?> type) {
    if (value instanceof Map) {
      return Arguments.makeNativeMap((Map<String, ?>) value);
    }
    if (value instanceof List) {
      return Arguments.makeNativeArray((List<?>) value);
    }
    if (value instanceof Number && (type == int.class || type == Integer.class)) {
      return ((Number) value).intValue();
    }
    return value instanceof Number && (type == double.class || type == Double.class) ? ((Number) value).doubleValue() : value;
  }

  /** Splits the commands on ';' outside JSON strings and brackets. */
  private static List<String> split(String commands) {
    List<String> list = new ArrayList<>();
    int depth = 0;
    boolean quoted = false;
    StringBuilder current = new StringBuilder();
    for (int i = 0; i < commands.length(); i++) {
      char c = commands.charAt(i);
      if (quoted && c == '\\') {
        current.append(c).append(commands.charAt(++i));
        continue;
      }
      quoted ^= c == '"';
      depth += quoted ? 0 : c == '[' || c == '{' ? 1 : c == ']' || c == '}' ? -1 : 0;
      if (c == ';' && depth == 0 && !quoted) {
        list.add(current.toString().trim());
        current.setLength(0);
      } else {
        current.append(c);
      }
    }
    if (!current.toString().trim().isEmpty()) {
      list.add(current.toString().trim());
    }
    return list;
  }

  /** Waits while the main looper runs what is posted to it. */
  public static void pause(long millis) throws InterruptedException {
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  /** A promise that keeps its outcome. */
  public static final class Result implements Promise {
    private final CountDownLatch settled = new CountDownLatch(1);
    public volatile Object value;
    public volatile String code;
    public volatile String message;

    @Override
    public void resolve(Object resolved) {
      value = resolved;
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
      return settled.getCount() > 0 ? "pending" : code != null ? "reject " + code + ": " + message : "resolve " + value;
    }
  }
}
