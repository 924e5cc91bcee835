/*
 * Robolectric tests that call the database native module by method name through Launch, with each
 * call's arguments packed in a JSONArray and its outcome read as a Launch.Result holding a value
 * or an error code. Before each test a host is started whose emitted calls are appended to events,
 * and db is opened with three documents; the expected ids and orders below are traced from their
 * type, n, name and channels. The listener and live-query tests read events only after all their
 * calls, in arrival order.
 */
package com.zenlavo.reactnative.couchbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.facebook.react.bridge.ReadableMap;

import launch.Launch;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
  /**
   * Copy-on-write, so a test can stream over it even if a call is appended meanwhile; each entry
   * is one call's arguments, read as an event name and a ReadableMap.
   */
  private final List<Object[]> events = new CopyOnWriteArrayList<>();

  @Before
  public void start() throws Exception {
    Launch.start(Launch.launcher(null), (proxy, method, args) -> events.add(args));
    db("openDatabase", "db", null);
    // Fixture: a is event, n 1, zeta, [x]; b is talk, n 2, öl, [y]; c is event, n 3, ort, [y, z].
    db("saveDocument", "db", "a", Map.of("type", "event", "n", 1, "name", "zeta", "channels", List.of("x")));
    db("saveDocument", "db", "b", Map.of("type", "talk", "n", 2, "name", "öl", "channels", List.of("y")));
    db("saveDocument", "db", "c", Map.of("type", "event", "n", 3, "name", "ort", "channels", List.of("y", "z")));
  }

  /**
   * Arguments go in the module method's parameter order; static so ReplicationTest can reuse it.
   */
  static Launch.Result db(String method, Object... args) throws Exception {
    return Launch.call("RNCouchDatabase", method, new JSONArray(args)).await();
  }

  /** The first column of each row. */
  private static List<Object> column(Object rows) {
    // Takes each row's first value, so it relies on column order: {id=a, name=zeta} gives a; a row
    // with no columns throws NoSuchElementException.
    List<Object> values = new ArrayList<>();
    ((List<?>) rows).forEach(row -> values.add(((Map<?, ?>) row).values().iterator().next()));
    return values;
  }

  private static List<Object> ids(String n1ql) throws Exception {
    return column(db("queryN1QL", "db", n1ql, null).value);
  }

  @Test
  public void databasesOpenCloseListAndDelete() throws Exception {
    db("openDatabase", "other", null);
    assertEquals(Set.of("db", "other"), Set.copyOf((List<?>) ((Map<?, ?>) db("getDatabases").value).get("databases")));
    assertEquals("other", db("closeDatabase", "other").value);
    assertEquals(false, db("isDatabaseOpen", "other").value);
    assertEquals("other", db("deleteDatabase", "other").value);
    // Deleting a database that does not exist is expected to resolve with its name, not to reject.
    assertEquals("missing", db("deleteDatabase", "missing").value);
    assertEquals(List.of("db"), ((Map<?, ?>) db("getDatabases").value).get("databases"));
  }

  @Test
  public void encryptedDatabaseRefusesNoKeyAndAnotherKey() throws Exception {
    db("openDatabase", "secret", "key1");
    db("saveDocument", "secret", "pin", Map.of("pin", "4711"));
    db("closeDatabase", "secret");
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "couchbase/secret.cblite2/db.json");
    // ISO-8859-1 maps each byte to one char, so decoding never fails; the plain pin must not show
    // in the stored file.
    assertFalse(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("4711"));
    // With secret closed, no key and a wrong key are both refused, and the right key still opens
    // it afterwards.
    assertEquals("database_error", db("openDatabase", "secret", null).code);
    assertEquals("database_error", db("openDatabase", "secret", "key2").code);
    db("openDatabase", "secret", "key1");
    assertEquals(Map.of("pin", "4711"), db("getDocument", "secret", "pin").value);
  }

  @Test
  public void informationCountsDocumentsAndBytes() throws Exception {
    Object information = db("getDatabaseInformation", "db").value;
    File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "couchbase/db.cblite2");
    // Cast to int so the expected size equals the Integer held in the result map.
    assertEquals(Map.of("documentCount", 3, "databaseSizeInBytes", (int) new File(folder, "db.json").length()), information);
  }

  @Test
  public void documentsAreSavedReadDeletedAndPurged() throws Exception {
    assertEquals("zeta", ((Map<?, ?>) db("getDocument", "db", "a").value).get("name"));
    // A missing document resolves with null, not an error; a second delete or purge of one id is
    // rejected.
    assertNull(db("getDocument", "db", "missing").value);
    db("deleteDocument", "db", "a");
    db("purgeDocument", "db", "b");
    assertNull(db("getDocument", "db", "a").value);
    assertEquals("document_not_found", db("deleteDocument", "db", "a").code);
    assertEquals("document_not_found", db("purgeDocument", "db", "b").code);
    assertEquals("database_not_open", db("getDocument", "closed", "a").code);
  }

  @Test
  public void changeListenerReportsChangesUntilRemoved() throws Exception {
    db("addOnChangeListener", "db");
    // Each change made while the listener is on is expected as its own DocumentChanged event with
    // just that id; the purge counts too, and the save after removal gives none.
    db("saveDocument", "db", "d", Map.of());
    db("deleteDocument", "db", "a");
    db("purgeDocument", "db", "b");
    db("removeOnChangeListener", "db");
    db("saveDocument", "db", "e", Map.of());
    List<Object> changed = new ArrayList<>();
    events.stream().filter(event -> event[0].equals("DocumentChanged"))
        .forEach(event -> changed.add(((ReadableMap) event[1]).toHashMap().get("changedIds")));
    assertEquals(List.of(List.of("d"), List.of("a"), List.of("b")), changed);
  }

  @Test
  public void indexesNeedPropertiesAndFullTextIsMatched() throws Exception {
    assertEquals(RNCouchDatabase.ERROR_EMPTY_INDEX_PROPERTIES, db("createIndex", "db", "byType", List.of()).code);
    assertEquals(RNCouchDatabase.ERROR_EMPTY_INDEX_PROPERTIES, db("createFullTextIndex", "db", "text", List.of()).code);
    assertEquals("db", db("createIndex", "db", "byType", List.of("type")).value);
    db("createFullTextIndex", "db", "text", List.of("name", "type"));
    // Matching ignores case: 'Ort event' gives ort and event, which c holds in name and type; a
    // lacks ort and b has neither.
    assertEquals(List.of("c"), ids("SELECT META().id FROM _ WHERE MATCH(text, 'Ort event')"));
  }

  @Test
  public void n1qlSubsetFiltersOrdersAndPages() throws Exception {
    // Lowercase keywords and the db. prefix are read; events in descending n are c (3), then a
    // (1).
    assertEquals(List.of("c", "a"), ids("select meta().id from db where db.type = \"event\" order by n desc"));
    // n < 2 drops a, no type is x and no n is 5, so b and c are left.
    assertEquals(List.of("b", "c"), ids("SELECT META().id FROM _ WHERE NOT (n < 2 OR type IN ['x']) AND n != 5"));
    assertEquals(List.of("b", "c"), ids("SELECT META().id FROM _ WHERE ARRAY_CONTAINS(channels, 'y') AND n >= 2"));
    // Ordered n is 1, 2, 3; OFFSET 1 skips 1 and LIMIT 1 keeps 2.
    assertEquals(List.of(2), ids("SELECT n AS number FROM _ ORDER BY n LIMIT 1 OFFSET 1"));
    // Under en, ö sorts with o, so öl precedes ort; plain code-point order would put öl, with ö at
    // U+00F6, after zeta.
    assertEquals(List.of("öl", "ort", "zeta"), ids("SELECT name FROM _ ORDER BY name COLLATE 'en'"));
    // Only _ or the database's own name is a known collection, and ~ is no operator, so both texts
    // are rejected.
    assertEquals("query_error", db("queryN1QL", "db", "SELECT * FROM elsewhere", null).code);
    assertEquals("query_error", db("queryN1QL", "db", "SELECT * FROM _ WHERE n ~ 1", null).code);
  }

  @Test
  public void queryOptionsBuildParameterisedQueries() throws Exception {
    Map<String, Object> options = Map.of("select", List.of("name"), "where", Map.of("type", List.of("event", "talk")),
        "orderBy", List.of(Map.of("property", "name", "descending", true)), "limit", 2, "offset", 1);
    // All three documents match; names descending in code-point order are öl, zeta, ort, as ö is
    // above z, so OFFSET 1 and LIMIT 2 leave a and c, each row led by its id.
    assertEquals(List.of(Map.of("id", "a", "name", "zeta"), Map.of("id", "c", "name", "ort")),
        db("query", "db", options, null).value);
    // Under sv, ö sorts after z, so ascending names give ort, zeta, öl: c, a, b.
    db("setDatabaseLocale", "db", "sv");
    assertEquals(List.of("c", "a", "b"), column(db("query", "db", Map.of("orderBy", List.of(Map.of("property", "name"))), null).value));
    assertEquals("query_builder_error", db("query", "db", Map.of("group", "type"), null).code);
    assertEquals("query_builder_error", db("query", "db", Map.of("limit", "2"), null).code);
  }

  @Test
  public void liveQueriesReportChangedResultsUntilUnsubscribed() throws Exception {
    db("query", "db", Map.of("where", Map.of("type", "talk")), "token");
    // d is no talk and leaves the result unchanged, so only e's arrival is expected as an event,
    // with the set b, e; nothing is expected after unsubscribing.
    db("saveDocument", "db", "d", Map.of("type", "other"));
    db("saveDocument", "db", "e", Map.of("type", "talk"));
    db("unsubscribeQuery", "db", "token");
    db("saveDocument", "db", "f", Map.of("type", "talk"));
    List<Object> resultSets = new ArrayList<>();
    events.stream().filter(event -> event[0].equals("LiveQueryChanged"))
        .forEach(event -> resultSets.add(column(((ReadableMap) event[1]).toHashMap().get("resultSet"))));
    assertEquals(List.of(List.of("b", "e")), resultSets);
  }

  @Test
  public void purgeByTypeAndByChannel() throws Exception {
    db("purgeDocumentsByType", "db", List.of("talk"));
    // An empty channel list purges nothing; with b gone as the only talk, a and c remain.
    assertEquals("db", db("purgeDocumentsByChannel", "db", List.of()).value);
    assertEquals(List.of("a", "c"), ids("SELECT META().id FROM _"));
    // c has channel z and goes, a has only x and stays.
    db("purgeDocumentsByChannel", "db", List.of("q", "z"));
    assertEquals(List.of("a"), ids("SELECT META().id FROM _"));
  }
}
