/*
 * Supplies React Native's network module with its HTTP client. createNewNetworkModuleClient first
 * builds an interceptor from a log list URL. It then gets a base client by running
 * CertTransparencyCall over this factory and a join point, and chains builder calls that attach
 * the interceptor. createClient is reached through CertTransparencyCall and just constructs a new
 * client.
 */
package com.taldavel;

import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.o_2;

import qf.v_2;
import qf.z_2;

public final class CertTransparencyInterceptor implements OkHttpClientFactory {
  private static Mf.a_2.a_3 joinPointStaticPart;

  static {
    initJoinPointStaticPart();
  }

  private static void initJoinPointStaticPart() {
    Pf.c_2 factory = new Pf.c_2("CertTransparency.kt", CertTransparencyInterceptor.class);
    joinPointStaticPart = factory.d("constructor-call", factory.b("1", "okhttp3.OkHttpClient", "", "", ""), 17);
  }

  // Builds the network client with a certificate transparency interceptor
  @Override
  public z_2 createNewNetworkModuleClient() {
    e2.b_2 interceptorBuilder = new e2.b_2();
    interceptorBuilder.d(v2.d_2.h(v2.d_2.a, "https://www.gstatic.com/ct/log_list/v3/", null, 0L, null, null, 30, null));
    v_2 interceptor = interceptorBuilder.c();
    // CertTransparencyCall.c reads index 0 as the factory and index 1 as the join point, so this
    // order must hold.
    Object[] state = {this, Pf.c_2.c(joinPointStaticPart, this, null)};
    return ((z_2) L5.a_2.c().b(new CertTransparencyCall(state).b(4096))).C().j(new o_2()).b(interceptor).d();
  }

  static final z_2 createClient(CertTransparencyInterceptor certTransparencyInterceptor, Mf.a_2 joinPoint) {
    return new z_2();
  }
}
