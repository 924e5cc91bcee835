// Database stand-in part (m0_2): a value index. Queries here scan, so it is kept
// as a definition only.
package c3;

import java.util.List;

public final class J1_2 extends Index {
  public J1_2(List<String> properties) {
    super(properties);
  }
}
