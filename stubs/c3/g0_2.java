// Replicator stand-in part (q1_2): a conflict resolver; it gives the winning
// document, or null to delete it.
package c3;

public interface g0_2 {
  u0_2 a(f0 conflict);
}
