package com.zenlavo.reactnative.couchbase;

import com.facebook.react.bridge.Promise;

/**
 * The rejections shared by the database methods.
 */
public class DatabaseErrors {
  public static final String DATABASE_NOT_OPEN = "database_not_open";

  public static void rejectDatabaseNotOpen(Promise promise, String databaseName) {
    promise.reject(DATABASE_NOT_OPEN, String.format("Database %s is not open", databaseName));
  }
}
