// Stand-in for React Native's cookie-jar container: hands on to okhttp's JavaNetCookieJar over
// an in-memory CookieManager.
package com.facebook.react.modules.network;

import java.net.CookieManager;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.JavaNetCookieJar;

public class o_2 implements CookieJar {
  /**
   * Cookies are always kept, in memory; React Native's container keeps none until a cookie jar is
   * set in it.
   */
  private final CookieJar cookieJar = new JavaNetCookieJar(new CookieManager());

  @Override
  public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
    cookieJar.saveFromResponse(url, cookies);
  }

  @Override
  public List<Cookie> loadForRequest(HttpUrl url) {
    return cookieJar.loadForRequest(url);
  }
}
