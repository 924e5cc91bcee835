// Stand-in for the minified name of the certificate-transparency interceptor builder: hands on to
// the served library's CTInterceptorBuilder.
package e2;

import com.appmattus.certificatetransparency.CTInterceptorBuilder;
import com.appmattus.certificatetransparency.loglist.LogListService;

import okhttp3.Interceptor;

public final class b_2 {
  private final CTInterceptorBuilder builder = new CTInterceptorBuilder();

  public b_2 d(LogListService logListService) {
    builder.setLogListService(logListService);
    return this;
  }

  public qf.v_2 c() {
    Interceptor interceptor = builder.build();
    return interceptor::intercept;
  }
}
