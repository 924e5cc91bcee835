// Database stand-in part (m0_2): a listener of changes, the common type of the
// database, query and replicator listeners.
package c3;

public interface ChangeListener {
  void b(Object change);
}
