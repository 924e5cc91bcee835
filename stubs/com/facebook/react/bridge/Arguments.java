// Stand-in for React Native's Arguments: makes bridge maps and arrays from Java values.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.Collection;
import java.util.Map;

public final class Arguments {
  public static WritableArray createArray() {
    return new WritableNativeArray();
  }

  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  public static WritableMap fromBundle(Bundle bundle) {
    WritableNativeMap map = new WritableNativeMap();
    for (String key : bundle.keySet()) {
      // Values go in as they are, nested Bundles and arrays included; React Native's fromBundle
      // converts them to bridge maps and arrays, and throws on types it can't carry.
      map.put(key, bundle.get(key));
    }
    return map;
  }

  public static WritableMap makeNativeMap(Map<String, ?> values) {
    WritableNativeMap map = new WritableNativeMap();
    values.forEach((key, value) -> map.put(key, toNative(value)));
    return map;
  }

  public static WritableArray makeNativeArray(Collection<?> values) {
    WritableNativeArray array = new WritableNativeArray();
    values.forEach(value -> array.push(toNative(value)));
    return array;
  }

  private static Object toNative(Object value) {
    if (value instanceof Map) {
      return makeNativeMap((Map<String, ?>) value);
    }
    return value instanceof Collection ? makeNativeArray((Collection<?>) value) : value;
  }

  static Object toJava(Object value) {
    if (value instanceof ReadableMap) {
      return ((ReadableMap) value).toHashMap();
    }
    return value instanceof ReadableArray ? ((ReadableArray) value).toArrayList() : value;
  }
}
