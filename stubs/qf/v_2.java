// Stand-in for the minified name of okhttp's Interceptor.
package qf;

import okhttp3.Interceptor;

public interface v_2 extends Interceptor {
}
