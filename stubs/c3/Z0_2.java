// Database stand-in part (m0_2): a document to be saved.
package c3;

import java.util.Map;

public class Z0_2 extends u0_2 {
  public Z0_2(String id, Map<String, Object> content) {
    super(id, content);
  }
}
