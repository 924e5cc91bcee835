// Replicator stand-in part (q1_2): a replicator change listener; the replicator
// calls b(change) with an s1_2.
package c3;

public interface t1_2 extends ChangeListener {
  void a(s1_2 change);
}
