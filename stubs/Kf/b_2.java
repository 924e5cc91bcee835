// Stand-in for the file utilities of the minified build: hands on to commons-io.
package Kf;

import java.io.File;

import org.apache.commons.io.FileUtils;

public final class b_2 {
  public static long o(File directory) {
    return FileUtils.sizeOfDirectory(directory);
  }
}
