// Stand-in for the minified name of okhttp's client: an okhttp OkHttpClient whose C() gives a
// builder of j(cookie jar), b(interceptor) and d() build.
package qf;

import okhttp3.CookieJar;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class z_2 extends OkHttpClient {
  public z_2() {
    super();
  }

  z_2(OkHttpClient.Builder builder) {
    super(builder);
  }

  public ClientBuilder C() {
    return new ClientBuilder(newBuilder());
  }

  public static final class ClientBuilder {
    private final OkHttpClient.Builder builder;

    ClientBuilder(OkHttpClient.Builder builder) {
      this.builder = builder;
    }

    public ClientBuilder j(CookieJar cookieJar) {
      builder.cookieJar(cookieJar);
      return this;
    }

    // Added as a network interceptor, so that it sees the connection's certificates.
    public ClientBuilder b(Interceptor interceptor) {
      builder.addNetworkInterceptor(interceptor);
      return this;
    }

    public z_2 d() {
      return new z_2(builder);
    }
  }
}
