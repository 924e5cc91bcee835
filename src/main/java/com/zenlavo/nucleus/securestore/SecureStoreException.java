/*
 * Checked exception carrying a message and the SecureStore it refers to.
 */
package com.zenlavo.nucleus.securestore;

public class SecureStoreException extends Exception {
    private final SecureStore store;

    SecureStoreException(SecureStore store, String msg) {
        super(msg);

        this.store = store;
    }
}
