// Stand-in for React Native's DefaultNewArchitectureEntryPoint: load() turns the new renderer on.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  private static boolean fabricEnabled;

  public static void load() {
    // Only the flag is set; React Native's load() also switches on TurboModules and its other
    // new-architecture feature flags.
    fabricEnabled = true;
  }

  public static boolean getFabricEnabled() {
    return fabricEnabled;
  }
}
