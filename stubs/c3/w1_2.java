// Replicator stand-in part (q1_2): a replicator configuration.
package c3;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class w1_2 {
  private final m0_2 database;
  private final H1_2 target;
  private final Map<String, String> headers = new HashMap<>();
  private boolean continuous;
  private z1_2 type = z1_2.PUSH_AND_PULL;
  private g0_2 conflictResolver;
  private List<String> channels;
  private G1_2 authenticator;

  public w1_2(m0_2 database, H1_2 target) {
    this.database = database;
    this.target = target;
  }

  public m0_2 j() {
    return database;
  }

  public H1_2 r() {
    return target;
  }

  public z1_2 s() {
    return type;
  }

  public boolean w() {
    return continuous;
  }

  public List<String> i() {
    return channels;
  }

  /** Extra HTTP headers sent with each request. */
  public Map<String, String> k() {
    return headers;
  }

  public w1_2 C(boolean isContinuous) {
    continuous = isContinuous;
    return this;
  }

  public w1_2 D(z1_2 replicationType) {
    type = replicationType;
    return this;
  }

  public w1_2 B(g0_2 resolver) {
    conflictResolver = resolver;
    return this;
  }

  public w1_2 A(List<String> channelNames) {
    channels = channelNames;
    return this;
  }

  public w1_2 z(G1_2 sessionAuthenticator) {
    authenticator = sessionAuthenticator;
    return this;
  }

  g0_2 conflictResolver() {
    return conflictResolver;
  }

  G1_2 authenticator() {
    return authenticator;
  }
}
