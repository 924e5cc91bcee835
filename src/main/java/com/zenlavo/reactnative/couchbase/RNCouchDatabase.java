/*
 * Exposes named databases to React Native JavaScript through promise-returning bridge methods.
 * openDatabase creates a handle and stores it in openDatabases by name, and most other methods
 * look the handle up there first, rejecting through DatabaseErrors when it is missing, so
 * openDatabase has to run before them. Most failures are reported twice: as a promise rejection,
 * or in getDocument as a null result, and as a DatabaseAccessError event. Those events go through
 * the shared ReplicationManager, which also carries live-query events and handles replication and
 * document listeners. Per-database locales and live-query listeners are kept in side maps.
 */
package com.zenlavo.reactnative.couchbase;

import android.util.Log;

import c3.A1_2;
import c3.C1_2;
import c3.E0_2;
import c3.J1_2;
import c3.P0_2;
import c3.R0_2;
import c3.S0_2;
import c3.Z0_2;
import c3.i0_2;
import c3.i1_2;
import c3.k0_2;
import c3.k1_2;
import c3.l1_2;
import c3.m0_2;
import c3.p0_2;
import c3.u0_2;
import c3.x0_2;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import indexes.IndexParser;
import queries.QueryBuilder;
import queries.QueryBuilderException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RNCouchDatabase extends ReactContextBaseJavaModule {

    /**
     * Returned by getName, so the JavaScript side reaches the module under this name.
     */
    static final String RN_MODULE_NAME = "RNCouchDatabase";
    /**
     * Reject code used whenever IndexParser returns no index for the given properties.
     */
    public static final String ERROR_EMPTY_INDEX_PROPERTIES = "empty_index_properties";
    private static final String COUCHBASE_DIR = "/couchbase";
    private static final String COUCHBASE_EXTENSION = ".cblite2";
    /**
     * Example: the name "notes" formats to "notes.cblite2".
     */
    private static final String COUCHBASE_DB_NAME_FORMAT = "%s" + COUCHBASE_EXTENSION;
    private static final String TAG = RN_MODULE_NAME;
    private final ReactApplicationContext reactContext;
    /**
     * An entry is added only after construction succeeds in openDatabase and removed only after a
     * successful close. The key is the name passed in from JavaScript.
     */
    private final Map<String, m0_2> openDatabases = new ConcurrentHashMap<>();
    /**
     * Set by setDatabaseLocale and read by query and both purge methods; a missing entry gives a
     * null locale. Closing does not clear the entry, so the locale applies again when the same
     * name is reopened.
     */
    private final Map<String, String> openDatabaseLocales = new ConcurrentHashMap<>();
    /**
     * Keyed by "<databaseName>-<subscriptionToken>". Each entry keeps the token together with its
     * query so that the token can later be handed back to that same query.
     */
    private Map<String, ListenerToken> listenerTokens = new HashMap<>();
    private ReplicationManager replicationManager;

    /**
     * devDatabaseManagement is not read here, only passed to ReplicationManager.
     */
    public RNCouchDatabase(ReactApplicationContext reactContext, boolean devDatabaseManagement) {
        super(reactContext);

        this.reactContext = reactContext;
        this.replicationManager = new ReplicationManager(reactContext, devDatabaseManagement);

        // Force Couchbase initialization
        i0_2.a(reactContext);
        // Console logging configuration
        m0_2.B.a().c(R0_2.v);
        m0_2.B.a().d(S0_2.WARNING);
    }

    /**
     * Static accessor that gives other classes in the package the manager owned by a given module
     * instance.
     */
    static ReplicationManager getReplicationManager(RNCouchDatabase couchDatabase) {
        return couchDatabase.replicationManager;
    }

    /**
     * openDatabase sets this same path on its config, so getDatabases, deleteDatabase and the size
     * lookup all read the folder where the handles were created.
     */
    private String getDatabaseDirectory() {

        return new p0_2().b() + COUCHBASE_DIR;
    }

    private File getDatabaseDirectory(String databaseName) {

        // Example: "notes" gives "<base>/couchbase/notes.cblite2".
        return new File(getDatabaseDirectory() + "/" + String.format(COUCHBASE_DB_NAME_FORMAT, databaseName));
    }

    private int getDatabaseSize(m0_2 database) throws Exception {

        // The long returned by Kf.b_2.o for the folder named from Y1() goes through getInt, so a
        // value too large for int throws instead of wrapping.
        return getInt(Kf.b_2.o(getDatabaseDirectory(database.Y1())));
    }

    private int getDocumentCount(m0_2 database) throws Exception {

        return getInt(database.z1());
    }

    /**
     * Values above 2147483647 throw instead of being cast. For example, 3000000000 would cast to
     * -1294967296, but here the caller catches the exception and rejects with database_info_error.
     */
    private int getInt(long value) throws Exception {
        if (value > Integer.MAX_VALUE) {
            throw new Exception("Error getting count. Long cannot be cast to int without changing the value. You must have a lot of documents!");
        }
        return (int)value;
    }

    private String[] getDatabases() {
        String databaseDir = getDatabaseDirectory();
        File folder = new File(databaseDir);
        // listFiles returns null when the directory is missing or unreadable, and that case
        // becomes an empty result instead of an exception.
        File[] files = folder.listFiles();
        if (files == null) {
            return new String[0];
        }

        ArrayList<String> databases = new ArrayList<String>();
        for (File file:
                files) {
            // Only paths ending in ".cblite2" count, and replace removes the extension from the
            // name: "notes.cblite2" becomes "notes".
            if (file.getPath().endsWith(COUCHBASE_EXTENSION)) {
                databases.add(file.getName().replace(COUCHBASE_EXTENSION, ""));
            }
        }

        return databases.toArray(new String[databases.size()]);
    }

    /**
     * Returns null for any name not opened in this module instance, including names whose open
     * failed and names already closed.
     */
    private m0_2 getOpenDatabase(String databaseName, Promise promise) {
        return openDatabases.get(databaseName);
    }

    /**
     * close runs first. If it throws, the handle stays in openDatabases and in the replication
     * manager; both entries are dropped only after a successful close.
     */
    private void closeDatabase(m0_2 database, String databaseName) throws k0_2 {
        database.close();
        openDatabases.remove(databaseName);
        replicationManager.removeDatabase(databaseName);
    }

    private void initializeLiveQuery(String databaseName, i1_2 query, String subscriptionToken) {
        // Listeners are keyed by database name and subscription token
        final String listenerKey = databaseName + "-" + subscriptionToken;
        // Each time the h listener fires, the callback sends a LiveQueryChanged event with the
        // database name, the subscription token and the converted result set.
        P0_2 token = query.h(new l1_2() {
            @Override
            public void b(Object change) {
                // Uses the same resultSetToArray conversion that query applies to the first run,
                // so the initial results and later updates have the same shape.
                C1_2 results = ((k1_2) change).a();
                WritableMap params = new WritableNativeMap();
                params.putString("databaseName", databaseName);
                params.putString("subscriptionToken", subscriptionToken);
                params.putArray("resultSet", (WritableArray) JsonConverter.resultSetToArray(results));
                replicationManager.emitEvent(CouchbaseEventType.LiveQueryChanged, params);
            }
        });

        // put returns the entry it replaced. Subscribing again with the same name and token hands
        // the older token to its query's i, the same call unsubscribeQuery makes, so the map holds
        // only the newest listener.
        ListenerToken previous = listenerTokens.put(listenerKey, new ListenerToken(token, query));
        if (previous != null) {
            previous.query.i(previous.token);
        }
    }

    private void purgeDocumentsForQuery(String databaseName, Promise promise, m0_2 db, i1_2 query) {
        try {
            // The query runs before b2, so a failure here rejects the promise without ever
            // entering the b2 callback.
            C1_2 results = query.g();
            db.b2(() -> {
                Iterator<A1_2> iterator = results.iterator();
                while (iterator.hasNext()) {
                    A1_2 next = iterator.next();
                    // Column 0 of each row is read as the document ID, so any query passed here
                    // needs the ID as its first selected value.
                    String docId = next.getString(0);
                    u0_2 doc = db.V1(docId);
                    // A row whose ID no longer finds a document is logged and skipped, not counted
                    // as an error.
                    if (doc == null) {
                        Log.i(TAG, String.format("purgeDocumentsForQuery: Document not found %s", docId));
                        continue;
                    }

                    // A failure on one document sends an event and a log entry, but the loop keeps
                    // going and the promise still resolves. Only an exception escaping g() or b2
                    // rejects.
                    try {
                        db.e2(doc);
                    } catch (k0_2 e) {
                        sendDatabaseError("Error purging document " + e.toString(), "purgeDocumentsForQuery");
                        Log.e(TAG, "Error purging document", e);
                    }
                }
            });
        } catch (k0_2 e) {
            sendDatabaseError("Error purging document " + e.toString(), "purgeDocumentsForQuery");
            Log.e(TAG, "Error purging documents", e);
            promise.reject("database_error", e);
            return;
        }

        promise.resolve(databaseName);
    }

    /**
     * Rejects with the given code, using the log text as the message. No DatabaseAccessError event
     * is sent on this path.
     */
    private void logAndReject(String errorString, String logString, Promise promise) {
        Log.e(TAG, logString);
        promise.reject(errorString, logString);
    }

    /**
     * marker carries the name of the failing method so listeners can tell error sources apart.
     */
    private void sendDatabaseError(String errorMessage, String marker) {
        WritableMap event = new WritableNativeMap();
        event.putString("message", errorMessage);
        event.putString("marker", marker);
        replicationManager.emitEvent(CouchbaseEventType.DatabaseAccessError, event);
    }

    @ReactMethod
    public void addOnChangeListener(String databaseName, Promise promise) {
        m0_2 database = getOpenDatabase(databaseName, promise);
        if (database == null) {
            DatabaseErrors.rejectDatabaseNotOpen(promise, databaseName);
            return;
        }

        // Document listening is delegated to ReplicationManager; this module only checks that the
        // name is open.
        this.replicationManager.addDocumentListener(database);
        promise.resolve(databaseName);
    }

    @ReactMethod
    public void closeDatabase(String databaseName, Promise promise) {
        m0_2 database = openDatabases.get(databaseName);
        // Closing a name that is not open resolves with that name, so a second close gives the
        // same result as the first.
        if (database == null) {
            promise.resolve(databaseName);
            return;
        }

        try {
            closeDatabase(database, databaseName);
        } catch (k0_2 e) {
            sendDatabaseError("Error closing database " + e.toString(), "closeDatabase");
            Log.e(TAG, String.format("Error closing database %s", databaseName), e);
            promise.reject("database_error", e);
            return;
        }
        promise.resolve(databaseName);
    }

    @ReactMethod
    public void createFullTextIndex(String databaseName, String indexName, ReadableArray properties, Promise promise) {
        m0_2 database = getOpenDatabase(databaseName, promise);
        if (database == null) {
            DatabaseErrors.rejectDatabaseNotOpen(promise, databaseName);
            return;
        }

        E0_2 index = IndexParser.fullTextIndex(properties);
        // A null index rejects with empty_index_properties before M is called.
        if (index == null) {
            logAndReject(ERROR_EMPTY_INDEX_PROPERTIES, "Index has empty properties", promise);
            return;
        }
        try {
            database.M(indexName, index);
            promise.resolve(databaseName);
        } catch (k0_2 e) {
            sendDatabaseError("Error creating custom index " + e.toString(), "createFullTextIndex");
            Log.e(TAG, "Error creating index", e);
            promise.reject("database_error", e);
        }
    }

    @ReactMethod
    public void createIndex(String databaseName, String indexName, ReadableArray properties, Promise promise) {
        m0_2 database = getOpenDatabase(databaseName, promise);
        if (database == null) {
            DatabaseErrors.rejectDatabaseNotOpen(promise, databaseName);
            return;
        }

        // Same flow as createFullTextIndex, but the index comes from IndexParser.valueIndex.
        J1_2 index = IndexParser.valueIndex(properties);
        if (index == null) {
            logAndReject(ERROR_EMPTY_INDEX_PROPERTIES, "Index has empty properties", promise);
            return;
        }
        try {
            database.M(indexName, index);
            promise.resolve(databaseName);
        } catch (k0_2 e) {
            sendDatabaseError("Error creating index " + e.toString(), "createIndex");
            Log.e(TAG, "Error creating index", e);
            promise.reject("database_error", e);
        }
    }

    @ReactMethod
    public void deleteDatabase(String databaseName, Promise promise) {
        try {
            // Works from the name and the directory alone, so the database need not be open, and
            // openDatabases is not changed.
            m0_2.y0(databaseName, new File(getDatabaseDirectory()));
            promise.resolve(databaseName);
        } catch (Exception e) {
            // A k0_2 whose c() code is 7 resolves exactly like a completed delete. Any other
            // exception sends an event and rejects.
            if (e instanceof k0_2 && ((k0_2) e).c() == 7) {
                promise.resolve(databaseName);
            } else {
                sendDatabaseError("Error deleting database " + e.getMessage(), "deleteDatabase");
                promise.reject(e);
            }
        }
    }

    @ReactMethod
    public void deleteDocument(String databaseName, String docId, Promise promise) {
        m0_2 database = getOpenDatabase(databaseName, promise);
        if (database == null) {
            DatabaseErrors.rejectDatabaseNotOpen(promise, databaseName);
            return;
        }

        // A missing document rejects with document_not_found, whereas getDocument resolves null in
        // that case.
        u0_2 doc = database.V1(docId);
        if (doc == null) {
            promise.reject("document_not_found", String.format("Document %s not found", docId));
        } else {
            try {
                database.x0(doc);
            } catch (k0_2 e) {
                sendDatabaseError("Error deleting document " + e.toString(), "deleteDocument");
                Log.e(TAG, "Error deleting document", e);
                promise.reject("database_error", e);
                return;
            }
            promise.resolve(databaseName);
        }
    }

    @ReactMethod
    public void getDatabaseInformation(String databaseName, Promise promise) {
        m0_2 db = getOpenDatabase(databaseName, promise);
        if (db == null) {
            DatabaseErrors.rejectDatabaseNotOpen(promise, databaseName);
            return;
        }
        try {
            // Both values pass through getInt, so if either is out of int range the call ends in
            // the catch with database_info_error.
            int databaseSize = getDatabaseSize(db);
            int documentCount = getDocumentCount(db);

            WritableMap databaseInformation = new WritableNativeMap();
            databaseInformation.putInt("documentCount", documentCount);
            databaseInformation.putInt("databaseSizeInBytes", databaseSize);
            promise.resolve(databaseInformation);
        } catch (Exception e) {
            sendDatabaseError("Error getting database information " + e.getMessage(), "getDatabaseInformation");
            promise.reject("database_info_error", "Error getting database size: " + e.getMessage(), e);
        }
    }

    @ReactMethod
    public void getDatabases(Promise promise) {

        WritableMap response = new WritableNativeMap();
        // Lists every ".cblite2" folder on disk, open or not, under the key "databases".
        response.putArray("databases", JsonConverter.listToWritableArray(Arrays.asList(getDatabases())));
        promise.resolve(response);
    }

    @ReactMethod
    public void getDocument(String databaseName, String docId, Promise promise) {
        m0_2 database = getOpenDatabase(databaseName, promise);
        if (database == null) {
            DatabaseErrors.rejectDatabaseNotOpen(promise, databaseName);
            return;
        }

        try {
            u0_2 doc = database.V1(docId);
            // A missing document resolves null instead of rejecting.
            if (doc == null) {
                promise.resolve(null);
            } else {
                promise.resolve(JsonConverter.documentToMap(doc.G()));
            }
        } catch (Exception e) {
            // Any exception also resolves null after the event is sent, so the caller cannot tell
            // a failure from a missing document.
            sendDatabaseError("Error retrieving document " + e.getMessage(), "getDocument");
            Log.e(TAG, String.format("Error retrieving document %s: %s", docId, e.getMessage()));
            promise.resolve(null);
        }
    }

    @Override
    public String getName() {
        return RN_MODULE_NAME;
    }

    @ReactMethod
    public void getReplicationInformation(String databaseName, Promise promise) {
        // There is no open check here; the name goes straight to ReplicationManager, which settles
        // the promise.
        this.replicationManager.getReplicators(databaseName, promise);
    }

    @ReactMethod
    public void isDatabaseOpen(String databaseName, Promise promise) {
        // Resolves true or false and never rejects.
        promise.resolve(getOpenDatabase(databaseName, promise) != null);
    }

    @ReactMethod
    void openDatabase(String databaseName, String encryptionKey, Promise promise) {

        // A name that is already open resolves at once, and the encryption key given on this call
        // is not applied to the existing handle.
        if (openDatabases.containsKey(databaseName)) {
            Log.i(TAG, "Database is already open");
            promise.resolve(databaseName);
            return;
        }

        try {
            p0_2 config = new p0_2();
            config.e(getDatabaseDirectory());
            // A null key skips config.g entirely.
            if (encryptionKey != null) {
                config.g(new x0_2(encryptionKey));
            }
            m0_2 database = new m0_2(databaseName, config);
            // The handle is stored only after construction succeeds, so a failed open leaves no
            // entry and later calls reject as not open.
            openDatabases.put(databaseName, database);

            promise.resolve(databaseName);
        } catch (k0_2 e) {
            sendDatabaseError("Error opening database " + e.toString(), "openDatabase");
            Log.e(TAG, String.format("Error opening database %s", databaseName), e);
            promise.reject("database_error", String.format("Could not open database %s", databaseName), e);
        }
    }

    @ReactMethod
    public void purgeDocument(String databaseName, String docId, Promise promise) {
        m0_2 database = getOpenDatabase(databaseName, promise);
        if (database == null) {
            DatabaseErrors.rejectDatabaseNotOpen(promise, databaseName);
            return;
        }

        u0_2 doc = database.V1(docId);
        if (doc == null) {
            promise.reject("document_not_found", String.format("Document %s not found", docId));
        } else {
            try {
                database.e2(doc);
            } catch (k0_2 e) {
                sendDatabaseError("Error purging document " + e.toString(), "purgeDocument");
                Log.e(TAG, "Error purging document", e);
                promise.reject("database_error", e);
                return;
            }
            promise.resolve(databaseName);
        }
    }

    @ReactMethod
    public void purgeDocumentsByChannel(String databaseName, ReadableArray documentTypes, Promise promise) {
        m0_2 db = getOpenDatabase(databaseName, promise);
        if (db == null) {
            DatabaseErrors.rejectDatabaseNotOpen(promise, databaseName);
            return;
        }

        // null unless setDatabaseLocale has been called for this name.
        String locale = openDatabaseLocales.get(databaseName);
        // A null or empty list resolves at once without building or running a query.
        if (documentTypes == null || documentTypes.size() == 0) {
            Log.i(TAG, String.format("purgeChannelDocuments: No channels specified for deletion - databaseName %s", databaseName));
            promise.resolve(databaseName);
            return;
        }

        // purgeDocumentsForQuery settles the promise in every outcome.
        purgeDocumentsForQuery(databaseName, promise, db, QueryBuilder.channelsQuery(db, documentTypes, locale));
    }

    @ReactMethod
    public void purgeDocumentsByType(String databaseName, ReadableArray documentTypes, Promise promise) {
        m0_2 db = getOpenDatabase(databaseName, promise);
        if (db == null) {
            DatabaseErrors.rejectDatabaseNotOpen(promise, databaseName);
            return;
        }

        String locale = openDatabaseLocales.get(databaseName);
        if (documentTypes == null || documentTypes.size() == 0) {
            Log.i(TAG, String.format("purgeDocumentsByType: No types specified for deletion - databaseName %s", databaseName));
            promise.resolve(databaseName);
            return;
        }

        // Same flow as purgeDocumentsByChannel, but the query comes from QueryBuilder.typesQuery.
        purgeDocumentsForQuery(databaseName, promise, db, QueryBuilder.typesQuery(db, documentTypes, locale));
    }

    @ReactMethod
    public void query(String databaseName, ReadableMap options, String subscriptionToken, Promise promise) {
        m0_2 database = getOpenDatabase(databaseName, promise);
        if (database == null) {
            DatabaseErrors.rejectDatabaseNotOpen(promise, databaseName);
            return;
        }

        String locale = openDatabaseLocales.get(databaseName);
        try {
            // Options the builder cannot use raise QueryBuilderException, which rejects with
            // query_builder_error; a k0_2 during the build or the run rejects with query_error.
            i1_2 query = QueryBuilder.build(database, options, locale);

            // With a token, the listener is registered before the first run and the initial rows
            // still come back through the promise. Without a token, the query runs once.
            if (subscriptionToken != null) {
                initializeLiveQuery(databaseName, query, subscriptionToken);
            }

            C1_2 results = query.g();
            promise.resolve(JsonConverter.resultSetToArray(results));
        } catch (QueryBuilderException e) {
            sendDatabaseError("Error querying database " + e.toString(), "query");
            promise.reject("query_builder_error", e);
        } catch (k0_2 e) {
            sendDatabaseError("Error querying database " + e.toString(), "query");
            promise.reject("query_error", e);
        }

    }

    @ReactMethod
    public void queryN1QL(String databaseName, String queryString, String subscriptionToken, Promise promise) {
        m0_2 database = getOpenDatabase(databaseName, promise);
        if (database == null) {
            DatabaseErrors.rejectDatabaseNotOpen(promise, databaseName);
            return;
        }
        try {
            // The raw string is handed to the handle's b0. Live-query and result handling then
            // match query, except that the only reject code is query_error.
            i1_2 query = database.b0(queryString);

            if (subscriptionToken != null) {
                initializeLiveQuery(databaseName, query, subscriptionToken);
            }

            C1_2 results = query.g();
            promise.resolve(JsonConverter.resultSetToArray(results));
        } catch (k0_2 e) {
            sendDatabaseError("Error querying database " + e.toString(), "queryN1QL");
            promise.reject("query_error", e);
        }
    }

    @ReactMethod
    public void removeOnChangeListener(String databaseName, Promise promise) {
        m0_2 database = getOpenDatabase(databaseName, promise);
        if (database == null) {
            DatabaseErrors.rejectDatabaseNotOpen(promise, databaseName);
            return;
        }

        // Counterpart of addOnChangeListener; it also rejects when the name is not open.
        this.replicationManager.removeDocumentListener(database);
        promise.resolve(databaseName);
    }

    @ReactMethod
    public void saveDocument(String databaseName, String docId, ReadableMap document, Promise promise) {
        m0_2 db = getOpenDatabase(databaseName, promise);
        if (db == null) {
            DatabaseErrors.rejectDatabaseNotOpen(promise, databaseName);
            return;
        }

        // JsonConverter builds the document from the bridge map and the given ID before m2 is
        // called. The promise resolves with the database name, not the document.
        Z0_2 mutDoc = JsonConverter.toDocument(document, docId);
        try {
            db.m2(mutDoc);
        } catch (k0_2 e) {
            sendDatabaseError("Error saving document " + e.toString(), "saveDocument");
            Log.e(TAG, "Error saving document", e);
            promise.reject("database_error", e);
            return;
        }
        promise.resolve(databaseName);
    }

    @ReactMethod
    public void setDatabaseLocale(String databaseName, String localeName, Promise promise) {
        m0_2 database = getOpenDatabase(databaseName, promise);
        if (database == null) {
            DatabaseErrors.rejectDatabaseNotOpen(promise, databaseName);
            return;
        }

        // Overwrites any earlier locale for the name. The value can only be set while the database
        // is open, but it stays in place after a close.
        openDatabaseLocales.put(databaseName, localeName);
        promise.resolve(databaseName);
    }

    @ReactMethod
    public void startReplication(String databaseName, String url, String replicatorId, ReadableMap config, Boolean restart, Promise promise) {
        // This method only checks that the database is open; ReplicationManager receives the
        // handle and settles the promise.
        m0_2 database = getOpenDatabase(databaseName, promise);
        if (database == null) {
            DatabaseErrors.rejectDatabaseNotOpen(promise, databaseName);
            return;
        }

        // restart is a boxed Boolean from the bridge and can arrive as null.
        replicationManager.startReplication(database, url, replicatorId, config, restart, promise);
    }

    @ReactMethod
    void stopReplication(String databaseName, final Promise promise) {
        // There is no open check; the name goes straight to ReplicationManager.
        replicationManager.stopReplication(databaseName, promise);
    }

    @ReactMethod
    void unsubscribeQuery(String databaseName, String subscriptionToken, Promise promise) {
        String listenerKey = databaseName + "-" + subscriptionToken;
        ListenerToken listenerToken = listenerTokens.get(listenerKey);
        // The token is handed back to its own query before the entry is dropped, so the query and
        // the map stay in step.
        if (listenerToken != null) {
            listenerToken.query.i(listenerToken.token);
            listenerTokens.remove(listenerKey);
        }

        // Resolves with the token whether or not a subscription matched, so unsubscribing twice is
        // not an error.
        promise.resolve(subscriptionToken);
    }

    /**
     * Pairs a listener token with the query that issued it, because removal hands the token back
     * to that same query's i.
     */
    private static class ListenerToken {
        P0_2 token;
        i1_2 query;

        ListenerToken(P0_2 token, i1_2 query) {
            this.token = token;
            this.query = query;
        }
    }
}
