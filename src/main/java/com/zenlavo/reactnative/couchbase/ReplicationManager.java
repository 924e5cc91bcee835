/*
 * Tracks replicators per database name, starts and stops them on request from the React bridge,
 * and forwards their change events and database document changes to JavaScript through the device
 * event emitter. Change events arrive in a(), which finds the matching holder by identity, emits
 * status or error events, and feeds retryable errors into a per-holder retry count. When a holder
 * runs out of retries, every replicator of its database is marked Failed and the database joins
 * the retrying list. A Timer-driven RetryTask walks that list and restarts Failed or Offline
 * replicators with their saved settings. A later IDLE event removes the database from the list and
 * cancels the timer once the list is empty; access to the replicator map and the retrying list is
 * mostly synchronized on those objects.
 */
package com.zenlavo.reactnative.couchbase;

import android.util.Log;

import c3.G1_2;
import c3.H1_2;
import c3.P0_2;
import c3.k0_2;
import c3.m0_2;
import c3.n0_2;
import c3.q1_2;
import c3.r1_2;
import c3.s1_2;
import c3.t1_2;
import c3.w1_2;
import c3.z1_2;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manages couchbase replication
 */
class ReplicationManager implements t1_2 {

  private final static String TAG = RNCouchDatabase.class.getSimpleName();

  private final ReactContext reactContext;
  /**
   * Outer key is the database name and inner key the caller's replicator id; starting again with
   * the same id replaces the inner entry.
   */
  private final Map<String, Map<String, ReplicatorHolder>> replicatorsByDatabase = new HashMap<>();
  /**
   * Names of databases whose replicators were all failed; RetryTask restarts replicators only
   * under these names.
   */
  private final List<String> retryingDatabases = new ArrayList<>();
  /**
   * One registration token per database name, kept so removeDocumentListener can hand it back to
   * h2.
   */
  private Map<String, P0_2> documentListeners = new HashMap<>();
  private final int maxRetries;
  private final int retryPeriod;
  private final int retryDelay;

  /**
   * Created here and recreated by failDatabaseReplicators after clearRetryingDatabase cancels it,
   * since a cancelled java.util.Timer cannot schedule again.
   */
  private Timer retryTimer;
  /**
   * Non-null while a RetryTask is scheduled, so repeated failures don't schedule a second one.
   */
  private TimerTask retryTask;

  ReplicationManager(ReactContext reactContext, boolean debug) {
    this.reactContext = reactContext;
    // Debug mode shortens the cycle: one retry and 15 s instead of five retries and 15 min (900000
    // ms), used both as the first delay and as the repeat period.
    this.maxRetries = debug ? 1 : 5;
    this.retryPeriod = debug ? 15 * 1000 : 15 * 60 * 1000;
    this.retryDelay = debug ? 15 * 1000 : 15 * 60 * 1000;
    this.retryTimer = new Timer();
  }

  /**
   * Resolves the holder by comparing change.b() with the tracked replicators; a change whose
   * replicator is no longer tracked, such as one replaced by a restart, is only logged.
   */
  @Override
  public void a(s1_2 change) {
    String databaseName = change.b().j1().j().Y1();
    ReplicatorHolder holder = getHolderForReplicator(change.b());

    if (holder == null) {
      Log.w(TAG, "Expected an existing replicator, but none found");
      return;
    }

    // A non-null d() takes the error path; retryable codes on holders that are not Stopped go to
    // retryReplicator instead of being reported, so JS sees no ReplicationError for them.
    if (change.a().d() != null) {
      k0_2 e = change.a().d();
      Log.w(TAG, String.format("Replication Error on database %s, replicator %s: %s", databaseName, holder.getReplicatorId(), e.getMessage()), e);
      Map<String, Object> event = CouchbaseMapUtils.errorToMap(change.a());
      // Example: code 11001 on a Connected holder is counted as a retry, while the same code after
      // stopReplication marked the holder Stopped is emitted as an error.
      if (isRetryableError((Integer) event.get("code")) && holder.getStatus() != ReplicatorHolder.ReplicatorStatus.Stopped) {
        retryReplicator(holder);
      } else {
        event.put("databaseName", databaseName);
        event.put("replicatorId", holder.getReplicatorId());

        emitEvent(CouchbaseEventType.ReplicationError, ReactConversionUtils.toWritableMap(event));

      }
    } else {
      // Status events are always emitted, Stopped holders included.
      Map<String, Object> event = CouchbaseMapUtils.replicationStatusToMap(change.a());
      event.put("databaseName", databaseName);
      event.put("replicatorId", holder.getReplicatorId());
      emitEvent(CouchbaseEventType.ReplicationChanged, ReactConversionUtils.toWritableMap(event));

      // Update status
      holder.updateStatus(change.a().b());

      // Runs after updateStatus, so an IDLE level turns the Idle status just set into Connected
      // and counts as a recovery: the retry count resets and the database leaves the retrying
      // list.
      if (event.get("activityLevel").equals(r1_2.IDLE.toString())) {
        holder.setStatus(ReplicatorHolder.ReplicatorStatus.Connected);
        holder.resetRetryCount();
        clearRetryingDatabase(change.b().j1().j());
      }
    }
  }

  /**
   * Untyped listener entry that casts and delegates to a(s1_2), so any other object type throws
   * ClassCastException.
   */
  @Override
  public void b(Object change) {
    a((s1_2)change);
  }

  /**
   * Registers at most one listener per database name, and a second call for the same name does
   * nothing; the token returned by p is stored for removal.
   */
  void addDocumentListener(m0_2 database) {
    P0_2 listener = documentListeners.get(database.Y1());
    if (listener == null) {
      // Register our change listener
      documentListeners.put(database.Y1(), database.p(change -> {
        onDocumentChanged((n0_2) change);
      }));
    }
  }

  /**
   * Builds the list under the lock and resolves outside it; an unknown database resolves an empty
   * array, and a null promise discards the result.
   */
  void getReplicators(String databaseName, Promise promise) {
    List<Map> replicators = new ArrayList<>();

    synchronized (replicatorsByDatabase) {
      Map<String, ReplicatorHolder> dbReplicators = replicatorsByDatabase.get(databaseName);
      if (dbReplicators != null) {
        for (Map.Entry<String, ReplicatorHolder> entry : dbReplicators.entrySet()) {
          replicators.add(CouchbaseMapUtils.replicatorToMap(entry.getValue().getReplicator(), entry.getKey()));
        }
      }
    }

    if (promise != null) {
      promise.resolve(ReactConversionUtils.toWritableArray(replicators));
    }
  }

  /**
   * Only these three codes lead to retries; any other error is emitted to JS.
   */
  boolean isRetryableError(int code) {
    return code == 11001 || code == 11006 || code == 104;
  }

  /**
   * Drops only the bookkeeping for the name: the holders' replicators and any document listener
   * are left untouched, and RetryTask no longer visits the name.
   */
  void removeDatabase(String databaseName) {
    synchronized (replicatorsByDatabase) {
      replicatorsByDatabase.remove(databaseName);
    }
    synchronized (retryingDatabases) {
      retryingDatabases.remove(databaseName);
    }
  }

  void removeDocumentListener(m0_2 database) {
    P0_2 listener = documentListeners.get(database.Y1());
    if (listener != null) {
      database.h2(listener);
      documentListeners.remove(database.Y1());
    }
  }

  /**
   * Events go to JS under the enum's event name through the React Native device event emitter.
   */
  void emitEvent(CouchbaseEventType eventType, ReadableMap data) {
    reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventType.getEventName(), data);
  }

  /**
   * Creates or replaces the replicator stored under replicatorId for this database and resolves
   * the promise with its map form; restart is handed to i2.
   */
  void startReplication(m0_2 database, String url, String replicatorId, ReadableMap
      config, Boolean restart, Promise promise) {

    String databaseName = database.Y1();

    try {

      // An existing holder with this id is removed from the map first, so later events from its
      // replicator find no holder in a() and are dropped with a warning.
      ReplicatorHolder replicatorHolder = getReplicatorHolder(databaseName, replicatorId);
      if(replicatorHolder != null) {
        synchronized (replicatorsByDatabase) {
          Map<String, ReplicatorHolder> replicatorsMap = replicatorsByDatabase.get(databaseName);
          replicatorsMap.remove(replicatorId);
        }
        replicatorHolder.getReplicator().c2(replicatorHolder.getRegistration());
        replicatorHolder.getReplicator().k2();
      }

      // A malformed url throws URISyntaxException here, before anything new is registered but
      // after any old holder was already removed.
      URI uri = new URI(url);
      H1_2 endpoint = new H1_2(uri);
      w1_2 replConfig = new w1_2(database, endpoint);

      configureReplication(replConfig, config);
      q1_2 replicator = new q1_2(replConfig);

      // Track the replicator by database and id
      ReplicatorHolder holder = registerReplicator(replicator, databaseName, replicatorId, config);
      // The holder is in the map before Q(this) is called, so the first change event already finds
      // it; the token is stored so a later restart can pass it to c2.
      P0_2 token = replicator.Q(this);
      holder.setRegistration(token);

      // Start replication
      replicator.i2(restart);

      if (promise != null) {
        promise.resolve(ReactConversionUtils.toWritableMap(CouchbaseMapUtils.replicatorToMap(replicator, replicatorId)));
      }
    } catch (URISyntaxException e) {
      Log.e(TAG, String.format("Unable to parse replication url %s", url), e);
      if (promise != null) {
        promise.reject(e);
      }
    } catch (IllegalArgumentException e) {
      Log.e(TAG, String.format("Unable to configure replication for database %s", databaseName), e);
      if (promise != null) {
        promise.reject(e);
      }
    }
  }

  /**
   * Resolves with the ids this call stops or will stop: holders already at STOPPED are left out
   * and connecting ones are included. Example: A connecting, B stopped, C busy resolves [A, C] in
   * HashMap order. An unknown database resolves null.
   */
  void stopReplication(String databaseName, Promise promise) {
    synchronized (replicatorsByDatabase) {
      Log.d(TAG, String.format("stopReplication : databaseName - %s, dbReplicators -  %s", databaseName, replicatorsByDatabase.get(databaseName)));
      Map<String, ReplicatorHolder> dbReplicators = replicatorsByDatabase.get(databaseName);
      if (dbReplicators != null) {
        List<String> replicators = new ArrayList<>(dbReplicators.keySet());

        for (Map.Entry<String, ReplicatorHolder> entry : dbReplicators.entrySet()) {
          ReplicatorHolder holder = entry.getValue();
          // A replicator that is not CONNECTING is handled now: k2 is skipped for one already
          // STOPPED, but every handled holder is marked Stopped so a() stops retrying it.
          if (holder.isNotConnecting()) {
            if (holder.isStopped()) {
              replicators.remove(holder.getReplicatorId());
            } else {
              holder.getReplicator().k2();
            }
            holder.setStatus(ReplicatorHolder.ReplicatorStatus.Stopped);
          } else {
            // A connecting replicator is handled later: this listener runs from updateStatus on
            // the next change whose current level is not CONNECTING.
            entry.getValue().setListener(new ReplicatorHolder.ChangeListener() {
              @Override
              public void onReplicatorChanged(ReplicatorHolder holder) {
                holder.getReplicator().k2();
                holder.setStatus(ReplicatorHolder.ReplicatorStatus.Stopped);
              }
            });
          }
        }

        if (promise != null) {
          promise.resolve(ReactConversionUtils.toWritableArray(replicators));
        }
      } else if (promise != null) {
        promise.resolve(null);
      }
    }
  }

  /**
   * Defaults are continuous, PULL and a RemoteDocumentResolver; a null options map keeps them all.
   */
  private void configureReplication(w1_2 config, ReadableMap options) {

    // defaults
    config.C(true);
    config.D(z1_2.PULL);
    config.B(new RemoteDocumentResolver());

    if (options != null) {

      // Only an explicit false changes continuity; a missing key or true leaves the default.
      if (options.hasKey("isContinuous") && !options.getBoolean("isContinuous")) {
        config.C(false);
      }

      if(options.hasKey("channels")) {
        config.A(ReactConversionUtils.toStringList(options.getArray("channels")));
      }

      if (options.hasKey("type")) {
        // The type string is looked up by constant name through z1_2.valueOf, for example "PULL".
        config.D(z1_2.valueOf(options.getString("type")));
      }

      if (options.hasKey("session")) {
        String session = options.getString("session");
        config.z(new G1_2(session));
      }
    }
  }

  /**
   * Called once a holder uses up its retries, and puts the whole database into retry mode.
   */
  private void failDatabaseReplicators(String databaseName) {
    synchronized (retryingDatabases) {
      retryingDatabases.add(databaseName);
    }

    // stopReplication runs first because it sets Stopped; the loop below then overwrites every
    // holder with Failed, which is a status RetryTask restarts.
    stopReplication(databaseName, null);

    synchronized (replicatorsByDatabase) {
      Map<String, ReplicatorHolder> replicators = replicatorsByDatabase.get(databaseName);
      for (Map.Entry<String, ReplicatorHolder> entry : replicators.entrySet()) {
        entry.getValue().getReplicator().k2();
        entry.getValue().setStatus(ReplicatorHolder.ReplicatorStatus.Failed);
      }
    }

    // Only one RetryTask is scheduled across all databases; its first run follows retryDelay and
    // it repeats every retryPeriod, e.g. after 15 min and then every 15 min outside debug.
    if (retryTask == null) {
      if (retryTimer == null) {
        this.retryTimer = new Timer();
      }
      this.retryTask = new RetryTask(this);

      retryTimer.schedule(retryTask, retryDelay, retryPeriod);
    }
  }

  /**
   * Every retryable error counts. The database fails once maxRetries retries are used up, so
   * with 5 that happens on the 6th error and with 1 on the 2nd.
   */
  private void retryReplicator(ReplicatorHolder holder) {
    // Failed is set on every retryable error, but below the limit nothing restarts the holder
    // here, because RetryTask visits only databases already in the retrying list.
    holder.setStatus(ReplicatorHolder.ReplicatorStatus.Failed);

    if (holder.getRetryCount() >= maxRetries) {
      holder.resetRetryCount();
      failDatabaseReplicators(holder.getDatabaseName());
    } else {
      holder.incrementRetryCount();
    }
  }

  /**
   * Called on IDLE; when no database is left retrying, the timer is cancelled and both fields are
   * cleared so the next failure schedules afresh.
   */
  private void clearRetryingDatabase(m0_2 database) {
    synchronized (retryingDatabases) {
      retryingDatabases.remove(database.Y1());
    }

    if (retryingDatabases.size() == 0 && retryTimer != null) {
      retryTimer.cancel();
      retryTimer = null;
      retryTask = null;
    }
  }

  /**
   * Returns a copy so RetryTask can iterate while names are added or removed from change events on
   * other threads.
   */
  private List<String> getRetryingDatabases() {
    synchronized (retryingDatabases) {
      return new ArrayList<>(retryingDatabases);
    }
  }

  /**
   * Linear search comparing replicators with equals; returns null for an unknown database or for a
   * replicator that has been replaced.
   */
  private ReplicatorHolder getHolderForReplicator(q1_2 replicator) {
    String databaseName = replicator.j1().j().Y1();
    synchronized (replicatorsByDatabase) {
      Map<String, ReplicatorHolder> holders = replicatorsByDatabase.get(databaseName);
      if (holders != null) {
        for (Map.Entry<String, ReplicatorHolder> entry : holders.entrySet()) {
          if (entry.getValue().getReplicator().equals(replicator)) {
            return entry.getValue();
          }
        }
      }
    }

    return null;
  }

  private ReplicatorHolder getReplicatorHolder(String databaseName, String replicatorId) {
    synchronized (replicatorsByDatabase) {
      Map<String, ReplicatorHolder> holders = replicatorsByDatabase.get(databaseName);
      if (holders == null) {
        return null;
      }

      return holders.get(replicatorId);
    }
  }

  /**
   * Returns the map's live key set, or null for an unknown database; the lock covers only the
   * lookup.
   */
  private Set<String> getReplicatorIds(String databaseName) {
    synchronized (replicatorsByDatabase) {
      Map<String, ReplicatorHolder> holders = replicatorsByDatabase.get(databaseName);
      if (holders == null) {
        return null;
      }

      return holders.keySet();
    }
  }

  /**
   * Converts a change delivered to the listener from addDocumentListener and emits it as
   * DocumentChanged.
   */
  private void onDocumentChanged(n0_2 change) {
    Map<String, Object> event = CouchbaseMapUtils.databaseChangeToMap(change);
    emitEvent(CouchbaseEventType.DocumentChanged, ReactConversionUtils.toWritableMap(event));
  }

  /**
   * New holders start as Connecting with retry count 0, and a holder already under the same id is
   * replaced.
   */
  private ReplicatorHolder registerReplicator(q1_2 replicator, String databaseName, String replicatorId, ReadableMap args) {
    ReplicatorHolder holder = new ReplicatorHolder(replicator, replicatorId, args);
    holder.setStatus(ReplicatorHolder.ReplicatorStatus.Connecting);

    synchronized (replicatorsByDatabase) {
      Map<String, ReplicatorHolder> dbReplicators = replicatorsByDatabase.get(databaseName);
      if (dbReplicators == null) {
        dbReplicators = new HashMap<>();
      }

      dbReplicators.put(replicatorId, holder);

      // Puts the inner map back, which stores it when it was just created.
      replicatorsByDatabase.put(databaseName, dbReplicators);
    }

    return holder;
  }

  /**
   * Runs on the Timer thread, not the thread that started replication.
   */
  class RetryTask extends TimerTask {
    private final ReplicationManager manager;

    RetryTask(ReplicationManager manager) {
      this.manager = manager;
    }

    @Override
    public void run() {
      for (String databaseName : manager.getRetryingDatabases()) {
        // Copy the ids, since restarting a replicator replaces its map entry
        Set<String> replicatorIds = new HashSet<>(manager.getReplicatorIds(databaseName));
        for (String replicatorId : replicatorIds) {
          ReplicatorHolder replicatorHolder = manager.getReplicatorHolder(databaseName, replicatorId);
          // Each Failed or Offline replicator is rebuilt through startReplication with its stored
          // database, url, config and isActive(); the new holder starts again at retry count 0.
          if (replicatorHolder.getStatus() == ReplicatorHolder.ReplicatorStatus.Failed
              || replicatorHolder.getStatus() == ReplicatorHolder.ReplicatorStatus.Offline) {
            manager.startReplication(replicatorHolder.getDatabase(), replicatorHolder.getUrl(), replicatorHolder.getReplicatorId(), replicatorHolder.getConfig(), replicatorHolder.isActive(), null);
          }
        }
      }
    }
  }
}
