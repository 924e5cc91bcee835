// Database stand-in part (m0_2): the N1QL subset that README.md lists, keywords in any case; a
// text outside it fails with a k0_2. MATCH holds when every word of the text is a word of the
// full-text index's properties.
package c3;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class N1ql {
  private static final int INVALID_QUERY = 23;
  private static final Pattern TOKEN = Pattern.compile("\\s*(?:(\\d+(?:\\.\\d+)?)|'((?:[^']|'')*)'"
      + "|\"((?:[^\"]|\"\")*)\"|`([^`]*)`|\\$(\\w+)|([A-Za-z_]\\w*)|(<=|>=|!=|<>|==|[=<>(),.*\\[\\]]))");
  private static final String KINDS = "nsSqpwo";
  private static final Map<String, IntPredicate> OPERATORS = Map.of("=", order -> order == 0, "==", order -> order == 0,
      "!=", order -> order != 0, "<>", order -> order != 0, "<", order -> order < 0, "<=", order -> order <= 0,
      ">", order -> order > 0, ">=", order -> order >= 0);

  /** A value worked out for a document, given its id and body. */
  private interface Expr {
    Object eval(String id, Map<String, Object> body);
  }

  private final List<String> tokens = new ArrayList<>();
  private final m0_2 database;
  private final Map<String, Object> parameters;
  private int position;
  private String alias;

  private N1ql(m0_2 database, String text, Map<String, Object> parameters) throws k0_2 {
    this.database = database;
    this.parameters = parameters;
    Matcher matcher = TOKEN.matcher(text);
    int end = 0;
    while (matcher.find(end) && matcher.start() == end && matcher.end() > end) {
      for (int group = 1; group <= KINDS.length(); group++) {
        if (matcher.group(group) != null) {
          tokens.add(KINDS.charAt(group - 1) + matcher.group(group));
        }
      }
      end = matcher.end();
    }
    if (!text.substring(end).trim().isEmpty()) {
      throw error("cannot read the query from: " + text.substring(end).trim());
    }
  }

  static List<A1_2> run(m0_2 database, String text, Map<String, Object> parameters) throws k0_2 {
    return new N1ql(database, text, parameters).query();
  }

  private static k0_2 error(String message) {
    return new k0_2("N1QL syntax error: " + message, INVALID_QUERY);
  }

  private boolean accept(String symbol) {
    if (position < tokens.size() && tokens.get(position).substring(1).equalsIgnoreCase(symbol)
        && "wo".indexOf(tokens.get(position).charAt(0)) >= 0) {
      position++;
      return true;
    }
    return false;
  }

  private void expect(String symbol) throws k0_2 {
    if (!accept(symbol)) {
      throw error("expected " + symbol + (position < tokens.size() ? " at " + tokens.get(position).substring(1) : " at the end"));
    }
  }

  private String identifier() throws k0_2 {
    if (position < tokens.size() && "wq".indexOf(tokens.get(position).charAt(0)) >= 0) {
      return tokens.get(position++).substring(1);
    }
    throw error("expected a name");
  }

  private List<A1_2> query() throws k0_2 {
    expect("SELECT");
    List<Expr> columns = new ArrayList<>();
    List<String> names = new ArrayList<>();
    do {
      int start = position;
      Expr column = accept("*") ? null : expression();
      columns.add(column);
      names.add(accept("AS") ? identifier() : column == null ? null : columnName(start, names.size() + 1));
    } while (accept(","));
    expect("FROM");
    alias = identifier();
    if (!alias.equals("_") && !alias.equals(database.Y1())) {
      throw error("no collection " + alias);
    }
    Expr where = accept("WHERE") ? expression() : (id, body) -> true;
    Comparator<Map.Entry<String, Map<String, Object>>> order = (a, b) -> 0;
    if (accept("ORDER")) {
      expect("BY");
      do {
        Expr key = expression();
        Collator collator = accept("COLLATE") ? Collator.getInstance(Locale.forLanguageTag(constant(String.class))) : null;
        Comparator<Map.Entry<String, Map<String, Object>>> next =
            (a, b) -> compare(key.eval(a.getKey(), a.getValue()), key.eval(b.getKey(), b.getValue()), collator);
        order = order.thenComparing(accept("DESC") ? next.reversed() : next);
        accept("ASC");
      } while (accept(","));
    }
    long limit = accept("LIMIT") ? constant(Number.class).longValue() : Long.MAX_VALUE;
    long offset = accept("OFFSET") ? constant(Number.class).longValue() : 0;
    if (position < tokens.size()) {
      throw error("unexpected " + tokens.get(position).substring(1));
    }
    List<A1_2> rows = new ArrayList<>();
    database.liveDocuments().entrySet().stream()
        .filter(doc -> Boolean.TRUE.equals(where.eval(doc.getKey(), doc.getValue())))
        .sorted(order).skip(offset).limit(limit).forEach(doc -> {
          Map<String, Object> row = new LinkedHashMap<>();
          for (int i = 0; i < columns.size(); i++) {
            Expr column = columns.get(i);
            row.put(column == null ? names.get(i) == null ? alias : names.get(i) : names.get(i),
                column == null ? doc.getValue() : column.eval(doc.getKey(), doc.getValue()));
          }
          rows.add(new A1_2(row));
        });
    return rows;
  }

  /** A column takes the name of the last part of its path, id for META().id, or $ and its place. */
  private String columnName(int start, int place) {
    if (tokens.get(start).substring(1).equalsIgnoreCase("META")) {
      return "id";
    }
    boolean path = tokens.subList(start, position).stream().allMatch(t -> "wq".indexOf(t.charAt(0)) >= 0 || t.equals("o."));
    return path ? tokens.get(position - 1).substring(1) : "$" + place;
  }

  /** A value that does not depend on the document, such as a limit or a locale. */
  private <T> T constant(Class<T> type) throws k0_2 {
    Object value = expression().eval(null, null);
    if (!type.isInstance(value)) {
      throw error("expected a " + type.getSimpleName().toLowerCase(Locale.ROOT) + " instead of " + value);
    }
    return type.cast(value);
  }

  private Expr expression() throws k0_2 {
    Expr left = conjunction();
    while (accept("OR")) {
      Expr a = left;
      Expr b = conjunction();
      left = (id, body) -> Boolean.TRUE.equals(a.eval(id, body)) || Boolean.TRUE.equals(b.eval(id, body));
    }
    return left;
  }

  private Expr conjunction() throws k0_2 {
    Expr left = negation();
    while (accept("AND")) {
      Expr a = left;
      Expr b = negation();
      left = (id, body) -> Boolean.TRUE.equals(a.eval(id, body)) && Boolean.TRUE.equals(b.eval(id, body));
    }
    return left;
  }

  private Expr negation() throws k0_2 {
    if (accept("NOT")) {
      Expr operand = negation();
      return (id, body) -> !Boolean.TRUE.equals(operand.eval(id, body));
    }
    return comparison();
  }

  private Expr comparison() throws k0_2 {
    Expr left = primary();
    boolean not = accept("NOT");
    if (not || accept("IN")) {
      if (not) {
        expect("IN");
      }
      Expr list = primary();
      return (id, body) -> not != contains(list.eval(id, body), left.eval(id, body));
    }
    // Only these operators and IN compare here; Couchbase Lite's SQL++ also has LIKE, BETWEEN and
    // IS NULL, which this parser rejects.
    for (Map.Entry<String, IntPredicate> operator : OPERATORS.entrySet()) {
      if (accept(operator.getKey())) {
        Expr right = primary();
        return (id, body) -> {
          Object a = left.eval(id, body);
          Object b = right.eval(id, body);
          return a != null && b != null && operator.getValue().test(compare(a, b, null));
        };
      }
    }
    return left;
  }

  private Expr primary() throws k0_2 {
    if (position >= tokens.size()) {
      throw error("unexpected end");
    }
    String token = tokens.get(position);
    String text = token.substring(1);
    switch (token.charAt(0)) {
      case 'n':
        position++;
        Number number = text.contains(".") ? (Number) Double.valueOf(text) : (Number) Long.valueOf(text);
        return (id, body) -> number;
      case 's': case 'S':
        position++;
        String string = text.replace(token.charAt(0) == 's' ? "''" : "\"\"", token.charAt(0) == 's' ? "'" : "\"");
        return (id, body) -> string;
      case 'p':
        position++;
        Object value = parameters.get(text);
        return (id, body) -> value;
      default:
    }
    if (accept("(")) {
      Expr inner = expression();
      expect(")");
      return inner;
    }
    if (accept("[")) {
      List<Expr> items = new ArrayList<>();
      if (!accept("]")) {
        do {
          items.add(expression());
        } while (accept(","));
        expect("]");
      }
      return (id, body) -> {
        List<Object> list = new ArrayList<>();
        items.forEach(item -> list.add(item.eval(id, body)));
        return list;
      };
    }
    for (Object constant : Arrays.asList(true, false, null)) {
      if (accept(String.valueOf(constant))) {
        return (id, body) -> constant;
      }
    }
    if (accept("META")) {
      expect("(");
      if (!accept(")")) {
        identifier();
        expect(")");
      }
      expect(".");
      // Couchbase Lite's META() also gives sequence, revisionID, deleted and expiration; here any
      // field but id is refused.
      if (!identifier().equalsIgnoreCase("id")) {
        throw error("only META().id is known");
      }
      return (id, body) -> id;
    }
    if (accept("ARRAY_CONTAINS")) {
      expect("(");
      Expr list = expression();
      expect(",");
      Expr item = expression();
      expect(")");
      return (id, body) -> contains(list.eval(id, body), item.eval(id, body));
    }
    if (accept("MATCH")) {
      expect("(");
      String index = identifier();
      List<String> properties = database.fullTextProperties(index);
      if (properties == null) {
        throw error("no full-text index " + index);
      }
      expect(",");
      Expr search = expression();
      expect(")");
      return (id, body) -> {
        List<String> words = new ArrayList<>();
        properties.forEach(property -> words.addAll(words(property(body, property.split("\\.")))));
        return words.containsAll(words(search.eval(id, body)));
      };
    }
    if ("wq".indexOf(token.charAt(0)) < 0) {
      throw error("unexpected " + text);
    }
    // Paths step only through object keys; SQL++ also indexes arrays, as in channels[0], which
    // this parser rejects.
    List<String> path = new ArrayList<>();
    do {
      path.add(identifier());
    } while (accept("."));
    if (path.size() > 1 && path.get(0).equals(alias)) {
      path.remove(0);
    }
    String[] parts = path.toArray(new String[0]);
    return (id, body) -> property(body, parts);
  }

  private static Object property(Map<String, Object> body, String[] path) {
    Object value = body;
    for (String part : path) {
      value = value instanceof Map ? ((Map<?, ?>) value).get(part) : null;
    }
    return value;
  }

  private static List<String> words(Object text) {
    return text instanceof String ? Arrays.asList(((String) text).toLowerCase(Locale.ROOT).split("\\W+")) : new ArrayList<>();
  }

  private static boolean contains(Object list, Object item) {
    if (list instanceof List) {
      for (Object element : (List<?>) list) {
        if (element != null && item != null && compare(element, item, null) == 0) {
          return true;
        }
      }
    }
    return false;
  }

  /** Orders missing and null first, then booleans, numbers, strings, arrays and objects. */
  private static int compare(Object a, Object b, Collator collator) {
    int rank = Integer.compare(rank(a), rank(b));
    if (rank != 0 || a == null) {
      return rank;
    }
    if (a instanceof Number) {
      return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }
    if (a instanceof String) {
      return collator != null ? collator.compare(a, b) : ((String) a).compareTo((String) b);
    }
    if (a instanceof Boolean) {
      return Boolean.compare((Boolean) a, (Boolean) b);
    }
    // Arrays and objects that differ are ordered by hash code here, unlike SQL++, which compares
    // arrays item by item.
    return Objects.equals(a, b) ? 0 : Integer.compare(a.hashCode(), b.hashCode());
  }

  private static int rank(Object value) {
    return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2
        : value instanceof String ? 3 : value instanceof List ? 4 : 5;
  }
}
