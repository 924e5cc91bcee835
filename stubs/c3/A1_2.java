// Database stand-in part (m0_2): a result row, its columns by name in order.
package c3;

import java.util.ArrayList;
import java.util.Map;

public final class A1_2 {
  private final Map<String, Object> columns;

  A1_2(Map<String, Object> columns) {
    this.columns = columns;
  }

  public String getString(int index) {
    Object value = new ArrayList<>(columns.values()).get(index);
    return value instanceof String ? (String) value : null;
  }

  public Map<String, Object> toMap() {
    return columns;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof A1_2 && columns.equals(((A1_2) other).columns);
  }

  @Override
  public int hashCode() {
    return columns.hashCode();
  }
}
