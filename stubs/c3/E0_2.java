// Database stand-in part (m0_2): a full-text index, searched by MATCH.
package c3;

import java.util.List;

public final class E0_2 extends Index {
  public E0_2(List<String> properties) {
    super(properties);
  }
}
