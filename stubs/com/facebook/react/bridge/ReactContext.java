// Stand-in for React Native's ReactContext: holds the native modules, the current activity and
// the JavaScript side, which receives every call made on a JavaScript module.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {
  private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
  private volatile Activity currentActivity;
  /**
   * By default a JavaScript-module call is only logged under ReactNativeJS and returns null; React
   * Native sends it over the bridge to the JavaScript runtime.
   */
  private volatile InvocationHandler javaScriptSide = (proxy, method, args) -> {
    Log.i("ReactNativeJS", method.getDeclaringClass().getSimpleName() + "." + method.getName() + Arrays.toString(args));
    return null;
  };

  public ReactContext(Context base) {
    super(base);
  }

  public void addNativeModules(List<NativeModule> modules) {
    for (NativeModule module : modules) {
      nativeModules.put(module.getName(), module);
    }
  }

  public Collection<NativeModule> getNativeModules() {
    return nativeModules.values();
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  public void setJavaScriptSide(InvocationHandler handler) {
    javaScriptSide = handler;
  }

  public <T> T getJSModule(Class<T> moduleInterface) {
    return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(),
        new Class<?>[] {moduleInterface}, (proxy, method, args) -> javaScriptSide.invoke(proxy, method, args)));
  }
}
