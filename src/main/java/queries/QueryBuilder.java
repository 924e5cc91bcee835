package queries;

import c3.i1_2;
import c3.m0_2;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds N1QL queries from the bridge's query options. Property names go into the text as quoted
 * paths; every value goes in as a parameter.
 * <p>
 * Options: select (property names; without it the whole document), where (property to a value,
 * or to an array of values for IN), orderBy (an array of {property, descending}), limit, offset.
 * Each row has the document id under "id".
 */
public class QueryBuilder {

  public static i1_2 build(m0_2 database, ReadableMap options, String locale) throws QueryBuilderException {
    Map<String, Object> parameters = new HashMap<>();
    StringBuilder select = new StringBuilder("SELECT META().id");
    StringBuilder where = new StringBuilder();
    StringBuilder orderBy = new StringBuilder();
    String limit = "";
    String offset = "";
    Map<String, Object> values = options == null ? Map.of() : options.toHashMap();
    for (Map.Entry<String, Object> option : values.entrySet()) {
      Object value = option.getValue();
      switch (option.getKey()) {
        case "select":
          for (Object property : expect(List.class, value, "select")) {
            select.append(", ").append(path(property));
          }
          break;
        case "where":
          for (Map.Entry<?, ?> condition : ((Map<?, ?>) expect(Map.class, value, "where")).entrySet()) {
            String parameter = "where" + parameters.size();
            parameters.put(parameter, condition.getValue());
            where.append(where.length() == 0 ? " WHERE " : " AND ").append(path(condition.getKey()))
              .append(condition.getValue() instanceof List ? " IN $" : " = $").append(parameter);
          }
          break;
        case "orderBy":
          for (Object item : expect(List.class, value, "orderBy")) {
            Map<?, ?> order = expect(Map.class, item, "orderBy item");
            Object descending = order.containsKey("descending") ? order.get("descending") : false;
            orderBy.append(orderBy.length() == 0 ? " ORDER BY " : ", ").append(path(order.get("property")))
              .append(locale != null ? " COLLATE $locale" : "")
              .append(expect(Boolean.class, descending, "descending") ? " DESC" : " ASC");
          }
          parameters.put("locale", locale);
          break;
        case "limit":
          parameters.put("limit", expect(Number.class, value, "limit"));
          limit = " LIMIT $limit";
          break;
        case "offset":
          parameters.put("offset", expect(Number.class, value, "offset"));
          offset = " OFFSET $offset";
          break;
        default:
          throw new QueryBuilderException("Unknown query option " + option.getKey());
      }
    }
    if (!values.containsKey("select")) {
      select.append(", *");
    }
    return query(database, select + " FROM _" + where + orderBy + limit + offset, parameters);
  }

  /**
   * The ids of the documents whose type is one of the given types.
   */
  public static i1_2 typesQuery(m0_2 database, ReadableArray types, String locale) {
    Map<String, Object> parameters = new HashMap<>();
    parameters.put("types", types.toArrayList());
    return query(database, "SELECT META().id FROM _ WHERE type IN $types", parameters);
  }

  /**
   * The ids of the documents whose channels array holds one of the given channels.
   */
  public static i1_2 channelsQuery(m0_2 database, ReadableArray channels, String locale) {
    Map<String, Object> parameters = new HashMap<>();
    StringBuilder text = new StringBuilder("SELECT META().id FROM _ WHERE ");
    for (int i = 0; i < channels.size(); i++) {
      parameters.put("channel" + i, channels.getString(i));
      text.append(i == 0 ? "" : " OR ").append("ARRAY_CONTAINS(channels, $channel").append(i).append(")");
    }
    return query(database, text.toString(), parameters);
  }

  private static i1_2 query(m0_2 database, String text, Map<String, Object> parameters) {
    i1_2 query = database.b0(text);
    query.setParameters(parameters);
    return query;
  }

  private static <T> T expect(Class<T> type, Object value, String option) throws QueryBuilderException {
    if (!type.isInstance(value)) {
      throw new QueryBuilderException(String.format("Query option %s must be a %s, not %s", option,
        type.getSimpleName(), value));
    }
    return type.cast(value);
  }

  /**
   * A property name as a quoted path: "address.city" gives `address`.`city`.
   */
  private static String path(Object property) throws QueryBuilderException {
    String name = expect(String.class, property, "property");
    if (name.isEmpty() || name.contains("`")) {
      throw new QueryBuilderException("Not a property name: " + name);
    }
    return "`" + name.replace(".", "`.`") + "`";
  }
}
