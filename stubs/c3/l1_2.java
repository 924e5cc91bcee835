// Database stand-in part (m0_2): a live query's listener, called with a k1_2.
package c3;

public interface l1_2 extends ChangeListener {
}
