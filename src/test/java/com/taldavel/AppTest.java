package com.taldavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.modules.network.o_2;
import com.sun.net.httpserver.HttpServer;

import launch.Launch;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private final List<Object[]> javaScript = new CopyOnWriteArrayList<>();

  private ActivityController<MainActivity> start(Intent intent) {
    return Launch.start(intent, (proxy, method, args) -> javaScript.add(args));
  }

  private Map<String, Object> initialProps(Intent intent) {
    javaScript.clear();
    start(intent);
    return (Map<String, Object>) ((ReadableMap) javaScript.get(0)[1]).toHashMap().get("initialProps");
  }

  private static Launch.Result call(String method, Object... args) throws Exception {
    return Launch.call("RNTaldaVel", method, new JSONArray(args)).await();
  }

  @Test
  public void startsTheMainComponentWithItsPropsAndModules() {
    assertEquals(Map.of("eventId", "E1", "isAppium", true, "isAppetize", false, "enableDatadog", true),
        initialProps(Launch.launcher(null).putExtra("eventId", "E1").putExtra("isAppium", true)));
    assertEquals("TaldaVel", javaScript.get(0)[0]);
    assertEquals("[RNTaldaVel, RNCouchDatabase, SecureKeystore]", Launch.reactContext().getNativeModules().stream()
        .map(module -> module.getName()).collect(Collectors.toList()).toString());
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.ANDROID_DEEP_LINK_URI_SCHEME + "://event/E1"));
    assertEquals(MainActivity.class.getName(),
        RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
  }

  @Test
  public void launchOptionsFollowTheirRules() {
    assertEquals(Map.of("eventPreviewParamsStr", "p", "configEnvironment", "pr50", "enableDevelopFeatures", true,
            "launchDarklyOverrideValue", true, "isAppetize", true, "isAppium", false, "enableDatadog", false),
        initialProps(Launch.launcher(null).putExtra("isAppetize", true).putExtra("eventPreviewParamsStr", "p")
            .putExtra("configEnvironment", "pr50").putExtra("enableDevelopFeatures", true)
            .putExtra("ENABLE_DATADOG", false).putExtra("LAUNCH_DARKLY_OVERRIDE_VALUE", true)));
    assertFalse(initialProps(Launch.launcher(null).putExtra("eventPreviewParamsStr", "p")).containsKey("eventPreviewParamsStr"));
    assertEquals("p", initialProps(Launch.launcher(null).putExtra("eventPreviewParamsStr", "p")
        .putExtra("simulateLivePreview", true)).get("eventPreviewParamsStr"));
  }

  @Test
  public void navigationStateOutlivesRecreation() throws Exception {
    ActivityController<MainActivity> activity = start(Launch.launcher(null));
    call("saveLatestNavigationState", "{\"route\":\"home\"}");
    activity.recreate();
    assertEquals("{\"route\":\"home\"}", call("getAnyRestoredNavigationState").value);
  }

  @Test
  public void screenshotsAreForbiddenAndAllowedOnTheCurrentActivity() throws Exception {
    ActivityController<MainActivity> activity = start(Launch.launcher(null));
    assertEquals("Success", call("forbidScreenshots").value);
    assertTrue((activity.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    assertEquals("Success", call("allowScreenshots").value);
    assertEquals(0, activity.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    activity.pause();
    assertEquals("SCREENSHOT_PERMISSION_ERROR_CODE", call("forbidScreenshots").code);
  }

  @Test
  public void moduleGivesUptimeLocalesTimezonesAndEvents() throws Exception {
    start(Launch.launcher(null));
    assertTrue((Integer) call("getTimeSinceStartup").value >= 0);
    assertTrue(((List<?>) call("getSupportedLocales").value).contains("en-US"));
    assertTrue(((List<?>) call("getSupportedTimezones").value).contains("America/New_York"));
    ((RNTaldaVel) Launch.reactContext().getNativeModules().iterator().next()).emitEvent("ping", "data");
    assertEquals(List.of("ping", "data"), List.of(javaScript.get(javaScript.size() - 1)));
  }

  @Test
  public void configurationChangeIsBroadcast() {
    ActivityController<MainActivity> activity = start(Launch.launcher(null));
    List<Intent> received = new ArrayList<>();
    activity.get().registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, new IntentFilter("onConfigurationChanged"), Context.RECEIVER_NOT_EXPORTED);
    Configuration configuration = new Configuration(activity.get().getResources().getConfiguration());
    configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
    activity.configurationChange(configuration);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Configuration.ORIENTATION_LANDSCAPE, ((Configuration) received.get(0).getParcelableExtra("newConfig")).orientation);
  }

  @Test
  public void deepLinksReachBranchIO() {
    ActivityController<MainActivity> activity = start(Launch.launcher("cventce7f3a8e://event/E1"));
    activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cventce7f3a8e://event/E2")));
    start(Launch.launcher(null));
    List<String> messages = new ArrayList<>();
    ShadowLog.getLogsForTag("BranchIO").forEach(log -> messages.add(log.msg));
    assertEquals(List.of("handleDeepLink cventce7f3a8e://event/E1", "onNewIntent cventce7f3a8e://event/E2",
        "handleDeepLink null"), messages);
    assertTrue(ShadowLog.getLogsForTag("DeepLinkService").isEmpty());
  }

  @Test
  public void stopClearsTheImageDiskCacheAndLogsAFailure() throws Exception {
    File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image_cache");
    assertTrue(cache.createNewFile());
    start(Launch.launcher(null)).pause().stop();
    assertEquals(1, ShadowLog.getLogsForTag("MainActivity").size());
    assertTrue(cache.delete() && new File(cache, "image").mkdirs());
    start(Launch.launcher(null)).pause().stop();
    assertFalse(cache.exists());
  }

  @Test
  public void networkClientHasTheCookieJarAndCertificateTransparency() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, 2);
      exchange.getResponseBody().write("ok".getBytes());
      exchange.close();
    });
    server.start();
    qf.z_2 client = OkHttpClientProvider.createClient();
    assertTrue(client.cookieJar() instanceof o_2);
    assertTrue(client.networkInterceptors().get(client.networkInterceptors().size() - 1) instanceof qf.v_2);
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    assertEquals("ok", client.newCall(new Request.Builder().url(url).build()).execute().body().string());
    server.stop(0);
  }
}
