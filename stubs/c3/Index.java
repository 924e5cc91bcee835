// Database stand-in part (m0_2): an index definition, the properties it covers.
package c3;

import java.util.List;

public abstract class Index {
  final List<String> properties;

  Index(List<String> properties) {
    this.properties = properties;
  }
}
