/*
 * Robolectric tests of replication against a SyncServer started before each test on a port found
 * free, with s1 as the session the tests expect it to accept, and stopped after each test. Module
 * calls go through DatabaseTest.db, emitted calls are recorded in events, and await polls them for
 * a named event whose map holds given entries. Some tests read the ReplicationManager's private
 * maps by reflection, feed it status changes or run its RetryTask directly.
 */
package com.zenlavo.reactnative.couchbase;

import static com.zenlavo.reactnative.couchbase.DatabaseTest.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import c3.k0_2;
import c3.q1_2;
import c3.r1_2;
import c3.s1_2;
import c3.y1_2;

import com.facebook.react.bridge.ReadableMap;

import launch.Launch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import syncserver.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class ReplicationTest {
  private final List<Object[]> events = new CopyOnWriteArrayList<>();
  private SyncServer server;
  private int port;
  private String target;

  @Before
  public void start() throws Exception {
    // Port 0 lets the system choose a free port; closing the socket at once leaves it for the
    // server.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    server = new SyncServer(port, List.of("s1"));
    server.start();
    target = "ws://127.0.0.1:" + port + "/remote";
    Launch.start(Launch.launcher(null), (proxy, method, args) -> events.add(args));
    db("openDatabase", "db", null);
  }

  @After
  public void stop() {
    server.stop();
  }

  /** Waits for the event whose map has those values. */
  private Map<String, Object> await(String name, Map<String, Object> values) throws Exception {
    // Up to 500 scans 20 ms apart, about 10 seconds; the sleep in the update follows each full
    // scan.
    for (int i = 0; i < 500; i++, Thread.sleep(20)) {
      for (Object[] event : events) {
        Map<String, Object> map = ((ReadableMap) event[1]).toHashMap();
        // A map matches when it holds every given entry, extras allowed, and earlier events count;
        // equality is type-sensitive, so counts are given as longs such as 2L.
        if (event[0].equals(name) && map.entrySet().containsAll(values.entrySet())) {
          return map;
        }
      }
    }
    throw new AssertionError(name + " " + values + " not in " + events);
  }

  private static <T> T field(ReplicationManager manager, String name) throws Exception {
    Field field = ReplicationManager.class.getDeclaredField(name);
    field.setAccessible(true);
    // Unchecked: the caller's target type fixes T, and a wrong one fails only where the value is
    // used.
    return (T) field.get(manager);
  }

  private ReplicatorHolder holder(ReplicationManager manager, String replicatorId) throws Exception {
    return ((Map<String, Map<String, ReplicatorHolder>>) field(manager, "replicatorsByDatabase")).get("db").get(replicatorId);
  }

  private static ReplicationManager manager() {
    // Relies on the database module being second among the context's native modules.
    return RNCouchDatabase.getReplicationManager((RNCouchDatabase) List.copyOf(Launch.reactContext().getNativeModules()).get(1));
  }

  @Test
  public void startResolvesTheReplicatorOrRejectsBadInput() throws Exception {
    Object replicator = db("startReplication", "db", target, "r1",
        Map.of("session", "s1", "channels", List.of("a")), false).value;
    // Without type or isContinuous a continuous PULL is expected, still CONNECTING with no
    // progress.
    assertEquals(Map.of("databaseName", "db", "replicatorId", "r1", "target", target, "type", "PULL", "isContinuous", true,
        "channels", List.of("a"), "headers", Map.of(), "status", Map.of("activityLevel", "CONNECTING",
            "progressCompleted", 0L, "progressTotal", 0L)), replicator);
    assertEquals("db", ((Map<?, ?>) ((List<?>) db("getReplicationInformation", "db").value).get(0)).get("databaseName"));
    // A host with a space forms no valid URI and SIDEWAYS is no type, so both starts are expected
    // to reject.
    assertNotNull(db("startReplication", "db", "ws://bad host/x", "r2", Map.of(), false).code);
    assertNotNull(db("startReplication", "db", target, "r3", Map.of("type", "SIDEWAYS"), false).code);
  }

  @Test
  public void pushAndPullFollowChannelsSessionsAndConflicts() throws Exception {
    db("openDatabase", "source", null);
    db("saveDocument", "source", "s1", Map.of("v", "remote", "channels", List.of("a")));
    db("saveDocument", "source", "s2", Map.of("v", "remote", "channels", List.of("b")));
    db("startReplication", "source", target, "push", Map.of("session", "s1", "type", "PUSH", "isContinuous", false), false);
    // STOPPED with 2 completed means the one-shot push sent both documents.
    await("ReplicationChanged", Map.of("replicatorId", "push", "activityLevel", "STOPPED", "progressCompleted", 2L));
    db("saveDocument", "db", "s1", Map.of("v", "local"));
    db("startReplication", "db", target, "pull", Map.of("session", "s1", "channels", List.of("a"), "isContinuous", false), false);
    await("ReplicationChanged", Map.of("replicatorId", "pull", "activityLevel", "STOPPED"));
    // The pushed remote s1 is expected to replace the local one, while s2, only in channel b, is
    // not pulled through a.
    assertEquals("remote", ((Map<?, ?>) db("getDocument", "db", "s1").value).get("v"));
    assertNull(db("getDocument", "db", "s2").value);
    db("startReplication", "db", target, "refused", Map.of("session", "unknown"), false);
    // A session the server does not know is expected to end in a ReplicationError with this code.
    assertEquals(10401, await("ReplicationError", Map.of("replicatorId", "refused")).get("code"));
  }

  @Test
  public void stopReplicationStopsAReplicatorOnceItLeavesConnecting() throws Exception {
    db("startReplication", "db", target, "r1", Map.of("session", "s1"), false);
    // The STOPPED event may follow the resolved id list, so it is awaited.
    assertEquals(List.of("r1"), db("stopReplication", "db").value);
    await("ReplicationChanged", Map.of("replicatorId", "r1", "activityLevel", "STOPPED"));
  }

  @Test
  public void droppedConnectionsAreCountedAsRetries() throws Exception {
    db("startReplication", "db", target, "r1", Map.of("session", "s1"), false);
    // Waiting for IDLE first means the failure comes from losing the server, not from connecting.
    await("ReplicationChanged", Map.of("replicatorId", "r1", "activityLevel", "IDLE"));
    server.stop();
    ReplicatorHolder holder = holder(manager(), "r1");
    for (int i = 0; i < 500 && holder.getRetryCount() == 0; i++) {
      Thread.sleep(20);
    }
    assertEquals(ReplicatorHolder.ReplicatorStatus.Failed, holder.getStatus());
    // One dropped connection is expected to count exactly one retry and leave the holder Failed.
    assertEquals(1, holder.getRetryCount());
  }

  @Test
  public void theSixthRetryableErrorFailsTheDatabaseAndRetryTaskRestartsIt() throws Exception {
    db("startReplication", "db", target, "r1", Map.of("session", "s1"), false);
    await("ReplicationChanged", Map.of("replicatorId", "r1", "activityLevel", "IDLE"));
    ReplicationManager manager = manager();
    q1_2 replicator = holder(manager, "r1").getReplicator();
    for (int i = 1; i <= 6; i++) {
      // Each pass hands manager.a a change for the same replicator with r1_2.OFFLINE and a k0_2
      // whose code is 11006.
      manager.a(new s1_2(replicator, new y1_2(r1_2.OFFLINE, new k0_2("closed", "CouchbaseLite", 11006, null), 0, 0)));
      // The count is expected to run 1 to 5, then fall to 0 on the sixth as the holder fails: 6 %
      // 6 is 0.
      assertEquals(i % 6, holder(manager, "r1").getRetryCount());
    }
    await("ReplicationChanged", Map.of("replicatorId", "r1", "activityLevel", "STOPPED"));
    assertEquals(ReplicatorHolder.ReplicatorStatus.Failed, holder(manager, "r1").getStatus());
    // Run directly on the test thread; the restart should give the holder a new replicator,
    // already CONNECTING.
    manager.new RetryTask(manager).run();
    assertNotEquals(replicator, holder(manager, "r1").getReplicator());
    assertEquals(r1_2.CONNECTING, holder(manager, "r1").getReplicator().z1().b());
  }

  @Test
  public void retryTaskRunsWhileDatabasesJoinAndLeaveTheRetryList() throws Exception {
    ReplicationManager manager = manager();
    ((Map<String, Object>) field(manager, "replicatorsByDatabase")).put("db", Map.of());
    List<String> retrying = field(manager, "retryingDatabases");
    retrying.addAll(Collections.nCopies(1000, "db"));
    Thread thread = new Thread(() -> {
      while (!Thread.interrupted()) {
        synchronized (retrying) {
          // Each rotation removes the head and appends it while holding the list's own monitor, so
          // the size stays 1000.
          retrying.add(retrying.remove(0));
        }
      }
    });
    thread.start();
    try {
      for (int i = 0; i < 200; i++) {
        // Passes if 200 runs complete without throwing while the list is being rotated.
        manager.new RetryTask(manager).run();
      }
    } finally {
      thread.interrupt();
    }
  }
}
