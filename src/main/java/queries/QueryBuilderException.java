package queries;

/**
 * Query options that QueryBuilder cannot build a query from.
 */
public class QueryBuilderException extends Exception {
  public QueryBuilderException(String message) {
    super(message);
  }
}
