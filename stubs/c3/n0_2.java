// Database stand-in part (m0_2): a database change, the database and the ids.
package c3;

import java.util.List;

public final class n0_2 {
  private final m0_2 database;
  private final List<String> documentIds;

  n0_2(m0_2 database, List<String> documentIds) {
    this.database = database;
    this.documentIds = documentIds;
  }

  public m0_2 b() {
    return database;
  }

  public List<String> c() {
    return documentIds;
  }
}
