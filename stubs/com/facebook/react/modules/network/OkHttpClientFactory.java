// Stand-in for React Native's OkHttpClientFactory: makes the network module's HTTP client.
package com.facebook.react.modules.network;

public interface OkHttpClientFactory {
  qf.z_2 createNewNetworkModuleClient();
}
