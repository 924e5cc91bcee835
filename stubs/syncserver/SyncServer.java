// Plain stand-in of the sync server, which can't be had here: it holds each database's documents
// in memory and serves the replacement replicator (stubs/c3/q1_2) over HTTP with JSON, on
// 127.0.0.1. A request needs the cookie SyncGatewaySession with a session the server was
// started with, or it is refused with 401.
//   POST /<db>/_bulk_docs {"docs": [{"_id": ..., "_deleted": ..., ...}]}
//     -> {"results": [{"id": ..., "seq": ...}]}
//   GET /<db>/_changes?since=<seq>[&channels=a,b][&timeout=<ms>]
//     -> {"results": [{"seq": ..., "id": ..., "deleted": ..., "doc": {...}}], "last_seq": ...}
//     A document's channels are its "channels" array; with timeout, it waits for a change.
// Start: java -cp <classes and org.json> syncserver.SyncServer <port> <session>... (see README).
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
    new SyncServer(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length)).start();
    System.out.println("Sync server stand-in on ws://127.0.0.1:" + args[0] + "/<db>, sessions " + Arrays.asList(args).subList(1, args.length));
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
        respond(exchange, 200, changes(path[1], parameters(exchange.getRequestURI().getRawQuery())));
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

  private static Map<String, String> parameters(String query) {
    Map<String, String> parameters = new HashMap<>();
    for (String pair : String.valueOf(query).split("&")) {
      String[] parts = pair.split("=", 2);
      parameters.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
    }
    return parameters;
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
      JSONObject previous = database.remove(id);
      JSONArray channels = deleted && previous != null ? previous.optJSONArray("channels") : doc.optJSONArray("channels");
      sequence++;
      database.put(id, new JSONObject().put("seq", sequence).put("id", id).put("deleted", deleted)
          .put("doc", doc).put("channels", channels == null ? new JSONArray() : channels));
      results.put(new JSONObject().put("id", id).put("seq", sequence));
    }
    notifyAll();
    return new JSONObject().put("results", results);
  }

  private synchronized JSONObject changes(String name, Map<String, String> parameters)
      throws JSONException, InterruptedException {
    long since = Long.parseLong(parameters.getOrDefault("since", "0"));
    List<String> channels = parameters.containsKey("channels") ? Arrays.asList(parameters.get("channels").split(",")) : null;
    long deadline = System.currentTimeMillis() + Long.parseLong(parameters.getOrDefault("timeout", "0"));
    JSONArray results = new JSONArray();
    while (true) {
      for (JSONObject record : databases.getOrDefault(name, Map.of()).values()) {
        if (record.getLong("seq") > since && (channels == null || shares(record.getJSONArray("channels"), channels))) {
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

  private static boolean shares(JSONArray docChannels, List<String> channels) throws JSONException {
    for (int i = 0; i < docChannels.length(); i++) {
      if (channels.contains(docChannels.getString(i))) {
        return true;
      }
    }
    return false;
  }
}
