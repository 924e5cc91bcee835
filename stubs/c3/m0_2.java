// Small working replacement of the embedded document database, which can't be had here.
// A database is the folder <dir>/<name>.cblite2 holding db.json: its documents (with deletions
// kept as tombstones, and a mark on local changes not yet pushed) and its index definitions. With
// an encryption key the file is AES-GCM ciphertext behind its salt and IV, and opening it with no
// key or another key fails. Queries are the N1QL subset of N1ql.
package c3;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.apache.commons.io.FileUtils;

public class m0_2 {
  public static final LogSettings B = new LogSettings();
  static final int NOT_FOUND = 7;
  static final int NOT_A_DATABASE_FILE = 22;
  private static final int SALT = 16;
  private static final int IV = 12;

  private final String name;
  private final File file;
  private final SecretKey key;
  private final byte[] salt;
  private final Map<String, Object> state;
  private final List<P0_2> listeners = new CopyOnWriteArrayList<>();
  private final Set<String> batchIds = new LinkedHashSet<>();
  private int batchDepth;

  public m0_2(String name, p0_2 config) throws k0_2 {
    this.name = name;
    File folder = new File(config.b(), name + ".cblite2");
    file = new File(folder, "db.json");
    x0_2 password = config.getEncryptionKey();
    try {
      byte[] stored = file.exists() ? Files.readAllBytes(file.toPath()) : null;
      salt = stored == null ? random(SALT) : Arrays.copyOf(stored, SALT);
      key = password == null ? null : password.derive(salt);
      if (stored == null) {
        state = new LinkedHashMap<>();
        state.put("sequence", 0L);
        state.put("documents", new LinkedHashMap<>());
        state.put("indexes", new LinkedHashMap<>());
        folder.mkdirs();
        write();
      } else {
        state = (Map<String, Object>) Json.toJava(new JSONObject(read(stored)));
      }
    } catch (IOException | GeneralSecurityException | JSONException e) {
      throw new k0_2("Cannot open database " + name + ": not a database file or a wrong encryption key",
          k0_2.DOMAIN, NOT_A_DATABASE_FILE, e);
    }
  }

  private static byte[] random(int length) {
    byte[] bytes = new byte[length];
    new SecureRandom().nextBytes(bytes);
    return bytes;
  }

  private String read(byte[] stored) throws GeneralSecurityException {
    if (key == null) {
      return new String(stored, SALT, stored.length - SALT, StandardCharsets.UTF_8);
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, stored, SALT, IV));
    return new String(cipher.doFinal(stored, SALT + IV, stored.length - SALT - IV), StandardCharsets.UTF_8);
  }

  private void write() throws k0_2 {
    byte[] text = new JSONObject(state).toString().getBytes(StandardCharsets.UTF_8);
    try {
      ByteBuffer out = ByteBuffer.allocate(SALT + IV + text.length + 16).put(salt);
      if (key == null) {
        out.put(text);
      } else {
        byte[] iv = random(IV);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        out.put(iv).put(cipher.doFinal(text));
      }
      Files.write(file.toPath(), Arrays.copyOf(out.array(), out.position()));
    } catch (IOException | GeneralSecurityException e) {
      throw new k0_2("Cannot write database " + name, k0_2.DOMAIN, NOT_A_DATABASE_FILE, e);
    }
  }

  public static void y0(String name, File directory) throws k0_2 {
    File folder = new File(directory, name + ".cblite2");
    if (!folder.exists()) {
      throw new k0_2("Database " + name + " not found", NOT_FOUND);
    }
    try {
      FileUtils.deleteDirectory(folder);
    } catch (IOException e) {
      throw new k0_2("Cannot delete database " + name, k0_2.DOMAIN, NOT_FOUND, e);
    }
  }

  public String Y1() {
    return name;
  }

  private Map<String, Map<String, Object>> documents() {
    return (Map<String, Map<String, Object>>) state.get("documents");
  }

  private Map<String, Map<String, Object>> indexes() {
    return (Map<String, Map<String, Object>>) state.get("indexes");
  }

  public long z1() {
    return liveDocuments().size();
  }

  public void close() {
    listeners.clear();
  }

  public synchronized u0_2 V1(String id) {
    Map<String, Object> record = documents().get(id);
    if (record == null || Boolean.TRUE.equals(record.get("deleted"))) {
      return null;
    }
    return new u0_2(id, (Map<String, Object>) record.get("body"));
  }

  /** The live documents, by id, in the order they were first saved. */
  synchronized Map<String, Map<String, Object>> liveDocuments() {
    Map<String, Map<String, Object>> live = new LinkedHashMap<>();
    documents().forEach((id, record) -> {
      if (!Boolean.TRUE.equals(record.get("deleted"))) {
        live.put(id, (Map<String, Object>) record.get("body"));
      }
    });
    return live;
  }

  private void put(String id, Map<String, Object> body, boolean deleted, boolean pending, Object remoteSequence)
      throws k0_2 {
    long sequence = ((Number) state.get("sequence")).longValue() + 1;
    state.put("sequence", sequence);
    Map<String, Object> record = new LinkedHashMap<>();
    record.put("sequence", sequence);
    record.put("deleted", deleted);
    record.put("pending", pending);
    record.put("remoteSequence", remoteSequence);
    record.put("body", body);
    documents().put(id, record);
    changed(id);
  }

  /** A local change: it keeps the server sequence that the document came from. */
  private void putLocal(String id, Map<String, Object> body, boolean deleted) throws k0_2 {
    Map<String, Object> old = documents().get(id);
    put(id, body, deleted, true, old == null ? null : old.get("remoteSequence"));
  }

  private void changed(String id) throws k0_2 {
    batchIds.add(id);
    if (batchDepth == 0) {
      flush();
    }
  }

  /**
   * Listeners run synchronously here, on the thread that made the change and while the database
   * lock is held, whereas the real database notifies them asynchronously.
   */
  private void flush() throws k0_2 {
    write();
    n0_2 change = new n0_2(this, new ArrayList<>(batchIds));
    batchIds.clear();
    for (P0_2 token : listeners) {
      token.listener.b(change);
    }
  }

  public synchronized void m2(Z0_2 document) throws k0_2 {
    putLocal(document.getId(), document.G(), false);
  }

  public synchronized void x0(u0_2 document) throws k0_2 {
    putLocal(document.getId(), new LinkedHashMap<>(), true);
  }

  public synchronized void e2(u0_2 document) throws k0_2 {
    if (documents().remove(document.getId()) == null) {
      throw new k0_2("Document " + document.getId() + " not found", NOT_FOUND);
    }
    changed(document.getId());
  }

  /**
   * There is no rollback: if work throws, the changes it already made stay in memory, unwritten
   * and unannounced until the next flush, whereas the real batch is a transaction that is undone
   * on failure.
   */
  public synchronized void b2(Runnable work) throws k0_2 {
    batchDepth++;
    try {
      work.run();
    } finally {
      batchDepth--;
    }
    if (batchDepth == 0 && !batchIds.isEmpty()) {
      flush();
    }
  }

  public synchronized void M(String indexName, Index index) throws k0_2 {
    Map<String, Object> definition = new LinkedHashMap<>();
    definition.put("fullText", index instanceof E0_2);
    definition.put("properties", index.properties);
    indexes().put(indexName, definition);
    write();
  }

  /** The properties of the full-text index of that name, or null when there is none. */
  synchronized List<String> fullTextProperties(String indexName) {
    Map<String, Object> definition = indexes().get(indexName);
    return definition != null && Boolean.TRUE.equals(definition.get("fullText"))
        ? (List<String>) definition.get("properties") : null;
  }

  public i1_2 b0(String n1ql) {
    return new i1_2(this, n1ql);
  }

  public P0_2 p(ChangeListener listener) {
    P0_2 token = new P0_2(listener);
    listeners.add(token);
    return token;
  }

  public void h2(P0_2 token) {
    listeners.remove(token);
  }

  /** Local changes not yet pushed: id, sequence, deleted and body of each. */
  synchronized List<Map<String, Object>> pendingChanges() {
    List<Map<String, Object>> pending = new ArrayList<>();
    documents().forEach((id, record) -> {
      if (Boolean.TRUE.equals(record.get("pending"))) {
        Map<String, Object> change = new LinkedHashMap<>(record);
        change.put("id", id);
        pending.add(change);
      }
    });
    return pending;
  }

  /** Marks a pushed change with its server sequence, unless the document changed again since. */
  synchronized void markPushed(String id, long sequence, long remoteSequence) throws k0_2 {
    Map<String, Object> record = documents().get(id);
    if (record != null && ((Number) record.get("sequence")).longValue() == sequence) {
      record.put("pending", false);
      record.put("remoteSequence", remoteSequence);
      write();
    }
  }

  /**
   * Saves a revision pulled from the server, unless it is the one the document already has.
   * Where the document has a local change not yet pushed, the resolver picks the winner; a winner
   * other than the remote document stays to be pushed.
   */
  synchronized void saveRemote(String id, Map<String, Object> body, boolean deleted, long remoteSequence,
      g0_2 resolver) throws k0_2 {
    Map<String, Object> local = documents().get(id);
    Object known = local == null ? null : local.get("remoteSequence");
    if (known != null && ((Number) known).longValue() == remoteSequence || local == null && deleted) {
      return;
    }
    if (local != null && Boolean.TRUE.equals(local.get("pending"))) {
      u0_2 remote = deleted ? null : new u0_2(id, body);
      u0_2 winner = resolver.a(new f0(id, remote));
      put(id, winner == null ? new LinkedHashMap<>() : winner.G(), winner == null, winner != remote, remoteSequence);
    } else {
      put(id, body, deleted, false, remoteSequence);
    }
  }

  // The log settings: a() is the console log.
  public static final class LogSettings {
    private final ConsoleLog console = new ConsoleLog();

    public ConsoleLog a() {
      return console;
    }
  }

  // The console log: messages of its domains at its level or above go to Android's log.
  public static final class ConsoleLog {
    private EnumSet<R0_2> domains = R0_2.v;
    private S0_2 level = S0_2.WARNING;

    public void c(EnumSet<R0_2> logDomains) {
      domains = logDomains;
    }

    public void d(S0_2 logLevel) {
      level = logLevel;
    }

    void log(R0_2 domain, S0_2 messageLevel, String message) {
      if (domains.contains(domain) && messageLevel.compareTo(level) >= 0) {
        Log.println(messageLevel == S0_2.ERROR ? Log.ERROR : Log.WARN, "CouchbaseLite/" + domain, message);
      }
    }
  }
}
