// Database stand-in part (m0_2): the log levels, lowest first.
package c3;

public enum S0_2 {
  DEBUG, VERBOSE, INFO, WARNING, ERROR, NONE
}
