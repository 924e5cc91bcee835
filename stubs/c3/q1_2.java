// Small working replacement of the embedded database's replicator. It speaks HTTP with JSON
// (okhttp takes ws://host:port/db as http://) to the sync server stand-in: POST /db/_bulk_docs
// pushes local changes, GET /db/_changes pulls the server's changes since a sequence (for the
// channels asked; long-polled when continuous), with the session cookie on each request. A dropped connection reports 11006, a refused or reset one
// its POSIX code, and an HTTP refusal 10000 plus its status.
package c3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class q1_2 {
  private static final int ECONNREFUSED = 111;
  private static final int ECONNRESET = 104;
  private static final int ABNORMAL_CLOSE = 11006;
  private static final int LONG_POLL_MILLIS = 1000;

  private final w1_2 config;
  private final List<P0_2> listeners = new CopyOnWriteArrayList<>();
  private volatile y1_2 status = new y1_2(r1_2.STOPPED, null, 0, 0);
  private volatile boolean stopped;
  private static final OkHttpClient HTTP = new OkHttpClient.Builder().retryOnConnectionFailure(false)
      .readTimeout(LONG_POLL_MILLIS + 10000, TimeUnit.MILLISECONDS).build();
  private volatile Call call;
  private Thread worker;
  private long pullSequence;
  private long completed;
  private long total;

  public q1_2(w1_2 config) {
    this.config = config;
  }

  public w1_2 j1() {
    return config;
  }

  public y1_2 z1() {
    return status;
  }

  public P0_2 Q(t1_2 listener) {
    P0_2 token = new P0_2(listener);
    listeners.add(token);
    return token;
  }

  public void c2(P0_2 token) {
    listeners.remove(token);
  }

  public synchronized void i2(boolean resetCheckpoint) {
    if (resetCheckpoint) {
      pullSequence = 0;
    }
    stopped = false;
    report(r1_2.CONNECTING, null);
    worker = new Thread(this::replicate, "replicator-" + config.j().Y1());
    worker.start();
  }

  public synchronized void k2() {
    stopped = true;
    Call open = call;
    if (open != null) {
      open.cancel();
    }
    if (worker != null) {
      worker.interrupt();
    }
  }

  private void report(r1_2 level, k0_2 error) {
    status = new y1_2(level, error, completed, total);
    s1_2 change = new s1_2(this, status);
    for (P0_2 token : listeners) {
      token.listener.b(change);
    }
  }

  private void replicate() {
    int failures = 0;
    while (!stopped) {
      try {
        boolean push = config.s() != z1_2.PULL;
        boolean pull = config.s() != z1_2.PUSH;
        int moved = push ? push() : 0;
        boolean idle = status.b() == r1_2.IDLE;
        moved += pull ? pull(config.w() && idle && moved == 0 ? LONG_POLL_MILLIS : 0) : 0;
        failures = 0;
        if (moved == 0 && !config.w()) {
          break;
        }
        if (moved == 0 && !idle) {
          report(r1_2.IDLE, null);
        } else if (moved == 0 && !pull) {
          Thread.sleep(LONG_POLL_MILLIS);
        }
      } catch (k0_2 e) {
        if (stopped) {
          break;
        }
        m0_2.B.a().log(R0_2.REPLICATOR, S0_2.WARNING, "Replication of " + config.j().Y1() + " failed: " + e.getMessage());
        boolean transientError = e.d().equals(k0_2.POSIX) || e.c() == ABNORMAL_CLOSE;
        // A one-shot run stops at its first error, even a transient one, and continuous retries
        // wait at most eight seconds; the real replicator also retries one-shot runs and waits far
        // longer between attempts.
        if (!config.w() || !transientError) {
          report(r1_2.STOPPED, e);
          return;
        }
        report(r1_2.OFFLINE, e);
        try {
          Thread.sleep(Math.min(1000L << failures++, 8000L));
        } catch (InterruptedException interrupted) {
          break;
        }
        report(r1_2.CONNECTING, null);
      } catch (InterruptedException e) {
        break;
      }
    }
    report(r1_2.STOPPED, null);
  }

  private void busy() {
    if (status.b() != r1_2.BUSY) {
      report(r1_2.BUSY, null);
    }
  }

  private int push() throws k0_2 {
    List<Map<String, Object>> pending = config.j().pendingChanges();
    if (pending.isEmpty()) {
      return 0;
    }
    busy();
    total += pending.size();
    JSONArray docs = new JSONArray();
    for (Map<String, Object> change : pending) {
      Map<String, Object> doc = new LinkedHashMap<>((Map<String, Object>) change.get("body"));
      doc.put("_id", change.get("id"));
      doc.put("_deleted", change.get("deleted"));
      docs.put(new JSONObject(doc));
    }
    JSONObject request = new JSONObject(Map.of("docs", docs));
    JSONArray results = exchange("/_bulk_docs", request.toString()).optJSONArray("results");
    for (int i = 0; i < pending.size(); i++) {
      Map<String, Object> change = pending.get(i);
      config.j().markPushed((String) change.get("id"), ((Number) change.get("sequence")).longValue(),
          results.optJSONObject(i).optLong("seq"));
      completed++;
    }
    report(r1_2.BUSY, null);
    return pending.size();
  }

  private int pull(int waitMillis) throws k0_2 {
    StringBuilder query = new StringBuilder("/_changes?since=" + pullSequence + "&timeout=" + waitMillis);
    if (config.i() != null) {
      query.append("&channels=").append(URLEncoder.encode(String.join(",", config.i()), StandardCharsets.UTF_8));
    }
    JSONObject response = exchange(query.toString(), null);
    JSONArray results = response.optJSONArray("results");
    if (results.length() > 0) {
      busy();
      total += results.length();
      for (int i = 0; i < results.length(); i++) {
        JSONObject change = results.optJSONObject(i);
        config.j().saveRemote(change.optString("id"), (Map<String, Object>) Json.toJava(change.optJSONObject("doc")),
            change.optBoolean("deleted"), change.optLong("seq"), config.conflictResolver());
        completed++;
      }
      report(r1_2.BUSY, null);
    }
    pullSequence = response.optLong("last_seq", pullSequence);
    return results.length();
  }

  /** One HTTP request to the target's database; a body makes it a POST. */
  private JSONObject exchange(String path, String body) throws k0_2 {
    Request.Builder request = new Request.Builder().url(config.r().a() + path);
    config.k().forEach(request::header);
    if (config.authenticator() != null) {
      request.header("Cookie", config.authenticator().cookie());
    }
    if (body != null) {
      request.post(RequestBody.create(body, MediaType.get("application/json")));
    }
    call = HTTP.newCall(request.build());
    try (Response response = call.execute()) {
      if (response.code() >= 300) {
        throw new k0_2("HTTP " + response.code() + " " + response.message(), k0_2.DOMAIN, 10000 + response.code(), null);
      }
      return new JSONObject(response.body().string());
    } catch (ConnectException e) {
      throw new k0_2("Connection refused", k0_2.POSIX, ECONNREFUSED, e);
    } catch (SocketException e) {
      throw new k0_2("Connection reset", k0_2.POSIX, ECONNRESET, e);
    } catch (IOException | JSONException e) {
      throw new k0_2("Connection closed abnormally", k0_2.DOMAIN, ABNORMAL_CLOSE, e);
    }
  }
}
