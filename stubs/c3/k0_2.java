// Database stand-in part (m0_2): its checked exception, with a code, a domain
// and an info map.
package c3;

import java.util.HashMap;
import java.util.Map;

public class k0_2 extends Exception {
  static final String DOMAIN = "CouchbaseLite";
  static final String POSIX = "POSIX";
  private final int code;
  private final String domain;

  public k0_2(String message, String domain, int code, Throwable cause) {
    super(message, cause);
    this.domain = domain;
    this.code = code;
  }

  k0_2(String message, int code) {
    this(message, DOMAIN, code, null);
  }

  public int c() {
    return code;
  }

  public String d() {
    return domain;
  }

  public Map<String, Object> f() {
    Map<String, Object> info = new HashMap<>();
    if (getCause() != null) {
      info.put("cause", getCause().toString());
    }
    return info;
  }
}
