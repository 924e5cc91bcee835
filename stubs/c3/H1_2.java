// Replicator stand-in part (q1_2): a URL endpoint, ws://host:port/db.
package c3;

import java.net.URI;

public final class H1_2 {
  private final URI uri;

  public H1_2(URI uri) {
    this.uri = uri;
  }

  public URI a() {
    return uri;
  }

  @Override
  public String toString() {
    return uri.toString();
  }
}
