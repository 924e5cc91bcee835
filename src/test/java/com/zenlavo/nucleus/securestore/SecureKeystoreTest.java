package com.zenlavo.nucleus.securestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import launch.Launch;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureKeystoreTest {
  private static Launch.Result call(String method, Object... args) throws Exception {
    return Launch.call("SecureKeystore", method, new JSONArray(args)).await();
  }

  @Test
  public void keepsValuesEncryptedAndRejectsADamagedOne() throws Exception {
    Launch.start(Launch.launcher(null), (proxy, method, args) -> null);
    call("setItem", "token", "t-123");
    call("setItem", "pin", "4711");
    assertEquals("t-123", call("getItem", "token").value);
    assertEquals("4711", call("getItem", "pin").value);
    call("removeItem", "pin");
    assertNull(call("getItem", "pin").value);
    SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("SecureStore", Context.MODE_PRIVATE);
    assertFalse(stored.getAll().toString().contains("t-123"));
    stored.edit().putString("token", "AAAA" + stored.getString("token", "").substring(4)).commit();
    Launch.Result damaged = call("getItem", "token");
    assertEquals(SecureKeystore.ERROR_CODE, damaged.code);
    assertEquals("Could not read the value of token", damaged.message);
  }
}
