// Stand-in for the aspect woven around the HTTP client's construction: its advice logs the join
// point and proceeds with the original call.
package L5;

import android.util.Log;

public final class a_2 {
  private static final a_2 INSTANCE = new a_2();

  public static a_2 c() {
    return INSTANCE;
  }

  public Object b(Mf.a_2 joinPoint) {
    Log.d("HttpClientAspect", "around " + joinPoint);
    return joinPoint.proceed();
  }
}
