// Database stand-in part (m0_2): a N1QL query with its parameters. A live listener
// is called with the new results whenever a change of the database alters them.
package c3;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class i1_2 {
  private final m0_2 database;
  private final String text;
  private Map<String, Object> parameters = new HashMap<>();

  i1_2(m0_2 database, String text) {
    this.database = database;
    this.text = text;
  }

  public void setParameters(Map<String, Object> values) {
    parameters = values;
  }

  public C1_2 g() throws k0_2 {
    return new C1_2(N1ql.run(database, text, parameters));
  }

  private List<A1_2> rowsOrNull() {
    try {
      return g().rows;
    } catch (k0_2 e) {
      m0_2.B.a().log(R0_2.QUERY, S0_2.WARNING, "Live query failed: " + e.getMessage());
      return null;
    }
  }

  /**
   * Unlike the real live query, there is no first call with current results, and failed runs are
   * only logged.
   */
  public P0_2 h(l1_2 listener) {
    Object[] last = {rowsOrNull()};
    return database.p(change -> {
      List<A1_2> rows = rowsOrNull();
      if (rows != null && !rows.equals(last[0])) {
        last[0] = rows;
        listener.b(new k1_2(new C1_2(rows)));
      }
    });
  }

  public void i(P0_2 token) {
    database.h2(token);
  }
}
