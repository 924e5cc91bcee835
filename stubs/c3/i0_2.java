// Part of the small working replacement of the embedded document database (see m0_2): the
// library's initialisation with the app's context, whose files dir holds databases by default.
package c3;

import android.content.Context;

public final class i0_2 {
  static Context context;

  public static void a(Context appContext) {
    context = appContext.getApplicationContext();
  }
}
