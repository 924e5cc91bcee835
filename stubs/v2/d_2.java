// Stand-in for the minified name of the certificate-transparency log-list data-source factory:
// h(...) is the library's call with defaults, where mask marks the arguments left to default.
package v2;

import com.appmattus.certificatetransparency.loglist.LogListDataSourceFactory;
import com.appmattus.certificatetransparency.loglist.LogListService;

import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;

public final class d_2 {
  public static final d_2 a = new d_2();

  // client: a kotlin Function0 giving the OkHttpClient that fetches the log list.
  public static LogListService h(d_2 factory, String baseUrl, Object client, long timeoutSeconds,
      X509TrustManager trustManager, ConnectionSpec connectionSpec, int mask, Object marker) {
    try {
      // Kotlin's synthetic default-arguments method, which javac does not let Java name.
      return (LogListService) LogListDataSourceFactory.class.getMethod("createLogListService$default",
          LogListDataSourceFactory.class, String.class, Class.forName("kotlin.jvm.functions.Function0"), long.class, X509TrustManager.class,
          ConnectionSpec.class, int.class, Object.class)
          .invoke(null, LogListDataSourceFactory.INSTANCE, baseUrl, client, timeoutSeconds, trustManager,
              connectionSpec, mask, marker);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
