// Database stand-in part (m0_2): a document, its id and its content.
package c3;

import java.util.Map;

public class u0_2 {
  private final String id;
  private final Map<String, Object> content;

  public u0_2(String id, Map<String, Object> content) {
    this.id = id;
    this.content = content;
  }

  public String getId() {
    return id;
  }

  public Map<String, Object> G() {
    return content;
  }
}
