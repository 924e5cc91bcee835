// Database stand-in part (m0_2): a live query's change, its new result set.
package c3;

public final class k1_2 {
  private final C1_2 results;

  k1_2(C1_2 results) {
    this.results = results;
  }

  public C1_2 a() {
    return results;
  }
}
