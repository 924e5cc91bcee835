// Database stand-in part (m0_2): a query's result set, its rows in order.
package c3;

import java.util.Iterator;
import java.util.List;

public final class C1_2 implements Iterable<A1_2> {
  final List<A1_2> rows;

  C1_2(List<A1_2> rows) {
    this.rows = rows;
  }

  @Override
  public Iterator<A1_2> iterator() {
    return rows.iterator();
  }
}
