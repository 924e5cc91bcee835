// Replicator stand-in part (q1_2): a session authenticator, sent as the sync
// server's session cookie.
package c3;

public final class G1_2 {
  private final String session;

  public G1_2(String session) {
    this.session = session;
  }

  String cookie() {
    return "SyncGatewaySession=" + session;
  }
}
