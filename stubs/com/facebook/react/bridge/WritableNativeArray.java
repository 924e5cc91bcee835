// Stand-in for React Native's WritableNativeArray: an array for the bridge.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray implements WritableArray {
  /**
   * Values are kept in a Java list here, unlike React Native's natively backed array.
   */
  private final ArrayList<Object> values = new ArrayList<>();

  void push(Object value) {
    values.add(value);
  }

  @Override
  public int size() {
    return values.size();
  }

  @Override
  public String getString(int index) {
    return (String) values.get(index);
  }

  @Override
  public void pushString(String value) {
    push(value);
  }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> list = new ArrayList<>();
    values.forEach(value -> list.add(Arguments.toJava(value)));
    return list;
  }
}
