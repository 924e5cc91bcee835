// Stand-in for React Native's ReadableMap: a map passed from JavaScript.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  boolean hasKey(String name);

  boolean getBoolean(String name);

  String getString(String name);

  ReadableArray getArray(String name);

  HashMap<String, Object> toHashMap();
}
