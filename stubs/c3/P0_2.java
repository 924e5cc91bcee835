// Database stand-in part (m0_2): the token of a listener that was added.
package c3;

public final class P0_2 {
  final ChangeListener listener;

  P0_2(ChangeListener listener) {
    this.listener = listener;
  }
}
