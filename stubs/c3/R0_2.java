// Database stand-in part (m0_2): the log domains; v is all of them.
package c3;

import java.util.EnumSet;

public enum R0_2 {
  DATABASE, QUERY, REPLICATOR, NETWORK;

  public static final EnumSet<R0_2> v = EnumSet.allOf(R0_2.class);
}
