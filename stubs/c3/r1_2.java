// Replicator stand-in part (q1_2): the activity level.
package c3;

public enum r1_2 {
  STOPPED, OFFLINE, CONNECTING, IDLE, BUSY
}
