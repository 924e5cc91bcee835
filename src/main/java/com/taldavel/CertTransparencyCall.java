/*
 * Reads state[0] and state[1] and passes them to CertTransparencyInterceptor.createClient,
 * returning the resulting client.
 */
package com.taldavel;

public class CertTransparencyCall extends Of.a_2 {
  public CertTransparencyCall(Object[] state) {
    super(state);
  }

  @Override
  public Object c(Object[] args) {
    Object[] state = this.a;
    return CertTransparencyInterceptor.createClient((CertTransparencyInterceptor) state[0], (Mf.a_2) state[1]);
  }
}
