// Database stand-in part (m0_2): a database configuration, its directory and its
// encryption key.
package c3;

public final class p0_2 {
  private String directory;
  private x0_2 encryptionKey;

  /**
   * Throws NullPointerException before i0_2.a runs; the real library throws IllegalStateException
   * asking for initialisation.
   */
  public String b() {
    return directory != null ? directory : i0_2.context.getFilesDir().getAbsolutePath();
  }

  public p0_2 e(String dir) {
    directory = dir;
    return this;
  }

  public p0_2 g(x0_2 key) {
    encryptionKey = key;
    return this;
  }

  x0_2 getEncryptionKey() {
    return encryptionKey;
  }
}
