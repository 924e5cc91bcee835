package com.zenlavo.reactnative.couchbase;

import c3.A1_2;
import c3.C1_2;
import c3.Z0_2;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Converts documents and query results between the database and the bridge.
 */
public class JsonConverter {

  /**
   * Each row becomes a map of its column names.
   */
  public static WritableArray resultSetToArray(C1_2 results) {
    List<Map<String, Object>> rows = new ArrayList<>();
    for (A1_2 row : results) {
      rows.add(row.toMap());
    }
    return ReactConversionUtils.toWritableArray(rows);
  }

  public static WritableArray listToWritableArray(List<?> list) {
    return ReactConversionUtils.toWritableArray(list);
  }

  public static WritableMap documentToMap(Map<String, Object> content) {
    return ReactConversionUtils.toWritableMap(content);
  }

  public static Z0_2 toDocument(ReadableMap document, String docId) {
    return new Z0_2(docId, document.toHashMap());
  }
}
