package com.zenlavo.reactnative.couchbase;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns Java maps and lists, nested ones included, into bridge maps and arrays, and back.
 */
public class ReactConversionUtils {

  public static WritableMap toWritableMap(Map<String, ?> map) {
    return Arguments.makeNativeMap(map);
  }

  public static WritableArray toWritableArray(List<?> list) {
    return Arguments.makeNativeArray(list);
  }

  public static List<String> toStringList(ReadableArray array) {
    List<String> strings = new ArrayList<>();
    for (int i = 0; i < array.size(); i++) {
      strings.add(array.getString(i));
    }
    return strings;
  }
}
