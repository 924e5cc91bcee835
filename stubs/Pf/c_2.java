// Stand-in for the weaving runtime's join-point factory: makes a constructor signature, the
// static part of a join point at a source line, and join points from it.
package Pf;

public final class c_2 {
  private final String fileName;

  public c_2(String fileName, Class<?> lexicalClass) {
    this.fileName = fileName;
  }

  public String b(String modifiers, String declaringType, String parameterTypes, String parameterNames,
      String exceptionTypes) {
    return declaringType + "(" + parameterTypes + ")";
  }

  public Mf.a_2.a_3 d(String kind, String signature, int line) {
    return new Mf.a_2.a_3(kind + "(" + signature + ") at " + fileName + ":" + line);
  }

  /**
   * self and target are dropped, unlike the runtime's factory, whose join points keep them.
   */
  public static Mf.a_2 c(Mf.a_2.a_3 staticPart, Object self, Object target) {
    return new Mf.a_2(staticPart);
  }
}
