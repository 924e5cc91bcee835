// Stand-in for the weaving runtime's join point: its static part, and the around closure linked
// to it, which proceed() runs.
package Mf;

public class a_2 {
  private final a_3 staticPart;
  private Of.a_2 closure;

  public a_2(a_3 staticPart) {
    this.staticPart = staticPart;
  }

  public void link(Of.a_2 aroundClosure) {
    closure = aroundClosure;
  }

  public Object proceed() {
    // With no closure linked this throws NullPointerException, where the weaving runtime's proceed
    // returns null.
    return closure.c(closure.a);
  }

  @Override
  public String toString() {
    return staticPart.description;
  }

  // The static part of a join point: its kind, signature and source location.
  public static final class a_3 {
    final String description;

    public a_3(String description) {
      this.description = description;
    }
  }
}
