// Plain stand-in of the sync server, which can't be had here: documents held in memory, served
// to the replicator stand-in (stubs/c3/q1_2) over HTTP with JSON on 127.0.0.1. Each request needs
// the cookie SyncGatewaySession with a session given at start, or gets 401.
//   POST /<db>/_bulk_docs {"docs": [{"_id", "_deleted", ...}]} -> {"results": [{"id", "seq"}]}
//   GET /<db>/_changes?since=<seq>[&channels=a,b][&timeout=<ms>]
//     -> {"results": [{"seq", "id", "deleted", "doc"}], "last_seq"}; a document's channels are
//     its "channels" array; with a timeout it waits for a change.
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import c3.Json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;

public final class SyncServer {
  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private final List<String> sessions;
  private final Map<String, Map<String, JSONObject>> databases = new HashMap<>();
  private long sequence;

  public SyncServer(int port, List<String> sessions) throws IOException {
    this.sessions = sessions;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setExecutor(executor);
    server.createContext("/", this::handle);
  }

  public static void main(String[] args) throws IOException {
    List<String> sessions = Arrays.asList(args).subList(1, args.length);
    new SyncServer(Integer.parseInt(args[0]), sessions).start();
    System.out.println("Sync server stand-in on ws://127.0.0.1:" + args[0] + "/<db>, sessions " + sessions);
  }

  public void start() {
    server.start();
  }

  /** Stops at once, dropping the connections that are open. */
  public synchronized void stop() {
    server.stop(0);
    executor.shutdownNow();
    notifyAll();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
    String[] path = exchange.getRequestURI().getPath().split("/");
    try {
      if (!cookie.matches("(.*; *)?SyncGatewaySession=[^;]*(;.*)?")
          || !sessions.contains(cookie.replaceFirst("(.*; *)?SyncGatewaySession=([^;]*).*", "$2"))) {
        respond(exchange, 401, error("Unauthorized"));
      } else if (path.length == 3 && path[2].equals("_bulk_docs") && exchange.getRequestMethod().equals("POST")) {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        respond(exchange, 201, bulkDocs(path[1], new JSONObject(body).getJSONArray("docs")));
      } else if (path.length == 3 && path[2].equals("_changes")) {
        respond(exchange, 200, changes(path[1], HttpUrl.get("http://server" + exchange.getRequestURI())));
      } else {
        respond(exchange, 404, error("Not found"));
      }
    } catch (JSONException | RuntimeException e) {
      respond(exchange, 400, error(String.valueOf(e.getMessage())));
    } catch (InterruptedException e) {
      exchange.close();
    }
  }

  private static JSONObject error(String message) {
    return new JSONObject(Map.of("error", message));
  }

  private static void respond(HttpExchange exchange, int status, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private synchronized JSONObject bulkDocs(String name, JSONArray docs) throws JSONException {
    Map<String, JSONObject> database = databases.computeIfAbsent(name, key -> new LinkedHashMap<>());
    JSONArray results = new JSONArray();
    for (int i = 0; i < docs.length(); i++) {
      JSONObject doc = docs.getJSONObject(i);
      String id = (String) doc.remove("_id");
      boolean deleted = Boolean.TRUE.equals(doc.remove("_deleted"));
      // No revisions are kept: each write replaces the stored record whole, so no write is refused
      // as a conflict, while Sync Gateway keeps revision trees and rejects a stale update with
      // 409.
      JSONObject previous = database.remove(id);
      JSONArray channels = deleted && previous != null ? previous.optJSONArray("channels") : doc.optJSONArray("channels");
      // One counter serves every database here; Sync Gateway keeps a sequence for each database.
      sequence++;
      database.put(id, new JSONObject().put("seq", sequence).put("id", id).put("deleted", deleted)
          .put("doc", doc).put("channels", channels == null ? new JSONArray() : channels));
      results.put(new JSONObject().put("id", id).put("seq", sequence));
    }
    notifyAll();
    return new JSONObject().put("results", results);
  }

  private synchronized JSONObject changes(String name, HttpUrl request) throws JSONException, InterruptedException {
    long since = Long.parseLong(request.queryParameter("since"));
    String channels = request.queryParameter("channels");
    String timeout = request.queryParameter("timeout");
    // A timeout alone makes the request wait here; Sync Gateway waits only with feed=longpoll or
    // continuous.
    long deadline = System.currentTimeMillis() + (timeout == null ? 0 : Long.parseLong(timeout));
    JSONArray results = new JSONArray();
    while (true) {
      for (JSONObject record : databases.getOrDefault(name, Map.of()).values()) {
        List<?> recordChannels = (List<?>) Json.toJava(record.getJSONArray("channels"));
        // The channels parameter filters here without filter=sync_gateway/bychannel, which Sync
        // Gateway needs.
        if (record.getLong("seq") > since
            && (channels == null || recordChannels.stream().anyMatch(List.of(channels.split(","))::contains))) {
          // Each entry carries the full body and no revision ids; Sync Gateway lists revisions
          // under changes and adds the body only with include_docs=true.
          results.put(new JSONObject().put("seq", record.getLong("seq")).put("id", record.getString("id"))
              .put("deleted", record.getBoolean("deleted")).put("doc", record.getJSONObject("doc")));
        }
      }
      long wait = deadline - System.currentTimeMillis();
      if (results.length() > 0 || wait <= 0 || executor.isShutdown()) {
        return new JSONObject().put("results", results).put("last_seq", Math.max(since, sequence));
      }
      wait(wait);
    }
  }
}
