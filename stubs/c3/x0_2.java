// Database stand-in part (m0_2): an encryption key made from a password. The AES
// key is derived with PBKDF2 and the database's own salt.
package c3;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class x0_2 {
  private final String password;

  public x0_2(String password) {
    this.password = password;
  }

  SecretKey derive(byte[] salt) throws GeneralSecurityException {
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
    byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    return new SecretKeySpec(key, "AES");
  }
}
