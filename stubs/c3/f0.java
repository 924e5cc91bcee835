// Replicator stand-in part (q1_2): a conflict, its document id and the remote
// document (null when the server deleted it).
package c3;

public final class f0 {
  private final String documentId;
  private final u0_2 remote;

  f0(String documentId, u0_2 remote) {
    this.documentId = documentId;
    this.remote = remote;
  }

  public String a() {
    return documentId;
  }

  public u0_2 c() {
    return remote;
  }
}
