// Replicator stand-in part (q1_2): a replicator change, its status and replicator.
package c3;

public final class s1_2 {
  private final q1_2 replicator;
  private final y1_2 status;

  public s1_2(q1_2 replicator, y1_2 status) {
    this.replicator = replicator;
    this.status = status;
  }

  public y1_2 a() {
    return status;
  }

  public q1_2 b() {
    return replicator;
  }
}
