// Stand-in for React Native's OkHttpClientProvider: the network module takes its client from the
// registered factory, or a plain client without one.
package com.facebook.react.modules.network;

public final class OkHttpClientProvider {
  private static OkHttpClientFactory factory;

  public static void setOkHttpClientFactory(OkHttpClientFactory clientFactory) {
    factory = clientFactory;
  }

  public static qf.z_2 createClient() {
    // With no factory this gives a plain client; React Native's provider builds one with zero
    // timeouts and its cookie-jar container.
    return factory != null ? factory.createNewNetworkModuleClient() : new qf.z_2();
  }
}
