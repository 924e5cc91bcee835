// Stand-in for the weaving runtime's around closure: a holds the captured state, the join point
// last; c(args) runs the original call; b(flags) links the closure to its join point.
package Of;

public abstract class a_2 {
  public final Object[] a;

  public a_2(Object[] state) {
    a = state;
  }

  public abstract Object c(Object[] args);

  /**
   * flags is ignored here; the runtime's own closure stores them when linking.
   */
  public Mf.a_2 b(int flags) {
    Mf.a_2 joinPoint = (Mf.a_2) a[a.length - 1];
    joinPoint.link(this);
    return joinPoint;
  }
}
