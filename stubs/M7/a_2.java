// Stand-in for React Native's module annotation, naming a native module.
package M7;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface a_2 {
  /**
   * Only name is declared; React Native's ReactModule also has members such as needsEagerInit.
   */
  String name();
}
