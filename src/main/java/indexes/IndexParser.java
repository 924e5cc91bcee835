package indexes;

import c3.E0_2;
import c3.J1_2;

import com.facebook.react.bridge.ReadableArray;
import com.zenlavo.reactnative.couchbase.ReactConversionUtils;

import java.util.List;

/**
 * Makes index definitions from arrays of property names. No properties give no index (null).
 */
public class IndexParser {

  public static E0_2 fullTextIndex(ReadableArray properties) {
    List<String> names = propertyNames(properties);
    return names.isEmpty() ? null : new E0_2(names);
  }

  public static J1_2 valueIndex(ReadableArray properties) {
    List<String> names = propertyNames(properties);
    return names.isEmpty() ? null : new J1_2(names);
  }

  private static List<String> propertyNames(ReadableArray properties) {
    return properties == null ? List.of() : ReactConversionUtils.toStringList(properties);
  }
}
