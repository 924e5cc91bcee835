/*
 * Holds one replicator together with its caller id, the config map it was started with, the token
 * stored by ReplicationManager, and a status and retry count that the manager updates. Database,
 * name and URL are read back through the replicator's j1() chain, and updateStatus maps activity
 * levels onto the status and then calls the optional listener.
 */
package com.zenlavo.reactnative.couchbase;

import c3.H1_2;
import c3.P0_2;
import c3.m0_2;
import c3.q1_2;
import c3.r1_2;

import com.facebook.react.bridge.ReadableMap;

class ReplicatorHolder {
  /**
   * Connecting, Busy, Idle and Offline mirror activity levels; Connected, Stopped and Failed are
   * set only by ReplicationManager, and Unknown is the initial value.
   */
  enum ReplicatorStatus {
    Unknown,
    Connecting,
    Busy,
    Idle,
    Offline,
    Connected,
    Stopped,
    Failed
  }

  interface ChangeListener {
    void onReplicatorChanged(ReplicatorHolder holder);
  }

  private boolean active;
  private ReplicatorStatus status = ReplicatorStatus.Unknown;
  private String replicatorId;
  private q1_2 replicator;
  private ReadableMap config;
  private P0_2 registration;
  private ChangeListener listener;
  private int retryCount;

  ReplicatorHolder(q1_2 replicator, String replicatorId, ReadableMap config) {
    this.replicator = replicator;
    this.replicatorId = replicatorId;
    this.config = config;

  }

  m0_2 getDatabase() {
    return this.replicator.j1().j();
  }

  String getDatabaseName() {
    return this.getDatabase().Y1();
  }

  P0_2 getRegistration() {
    return registration;
  }

  int getRetryCount() {
    return retryCount;
  }

  ReadableMap getConfig() {
    return config;
  }

  q1_2 getReplicator() {
    return replicator;
  }

  String getReplicatorId() {
    return replicatorId;
  }

  public boolean isActive() {
    return active;
  }

  ReplicatorStatus getStatus() {
    return status;
  }

  /**
   * Casts the endpoint to H1_2, which startReplication builds from a URI; RetryTask feeds this
   * string back to startReplication.
   */
  String getUrl() {
    return ((H1_2)replicator.j1().r()).a().toString();
  }

  void incrementRetryCount() {
    retryCount++;
  }

  boolean isNotConnecting() {
    return replicator.z1().b() != r1_2.CONNECTING;
  }

  boolean isStopped() {
    return replicator.z1().b() == r1_2.STOPPED;
  }

  void resetRetryCount() {
    retryCount = 0;
  }

  void setRegistration(P0_2 registration) {
    this.registration = registration;
  }

  ReplicatorHolder setListener(ChangeListener listener) {
    this.listener = listener;
    return this;
  }

  void setStatus(ReplicatorStatus status) {
    this.status = status;
  }

  /**
   * Levels without a case, such as STOPPED, leave the status unchanged. The listener check reads
   * the replicator's current level rather than the argument, and the listener stays set, so it
   * fires on every such update.
   */
  void updateStatus(r1_2 replicatorActivityLevel) {
    if (replicatorActivityLevel.equals(r1_2.CONNECTING)) {
      setStatus(ReplicatorHolder.ReplicatorStatus.Connecting);
    } else if (replicatorActivityLevel.equals(r1_2.IDLE)) {
      setStatus(ReplicatorHolder.ReplicatorStatus.Idle);
    } else if (replicatorActivityLevel.equals(r1_2.BUSY)) {
      setStatus(ReplicatorHolder.ReplicatorStatus.Busy);
    } else if (replicatorActivityLevel.equals(r1_2.OFFLINE)) {
      setStatus(ReplicatorHolder.ReplicatorStatus.Offline);
    }

    if (isNotConnecting() && listener != null) {
      listener.onReplicatorChanged(this);
    }
  }
}
