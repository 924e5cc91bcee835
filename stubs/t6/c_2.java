// Plain stand-in for the image library: its image pipeline keeps a disk cache in a folder of the
// app's cache dir, and d() clears it. initialize(context) must come first, as in the library.
package t6;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public final class c_2 {
  private static c_2 pipeline;
  private final File diskCache;

  private c_2(File diskCache) {
    this.diskCache = diskCache;
  }

  public static void initialize(Context context) {
    pipeline = new c_2(new File(context.getCacheDir(), "image_cache"));
  }

  public static c_2 a() {
    if (pipeline == null) {
      throw new IllegalStateException("The image pipeline is not initialized");
    }
    return pipeline;
  }

  public void d() throws IOException {
    FileUtils.deleteDirectory(diskCache);
  }
}
