// Replicator stand-in part (q1_2): the replication type.
package c3;

public enum z1_2 {
  PUSH_AND_PULL, PUSH, PULL
}
