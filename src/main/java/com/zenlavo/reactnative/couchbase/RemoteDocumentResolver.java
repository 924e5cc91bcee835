/*
 * Implements g0_2 by logging conflict.a() for each call and returning conflict.c() unchanged.
 */
package com.zenlavo.reactnative.couchbase;

import android.util.Log;

import c3.f0;
import c3.g0_2;
import c3.u0_2;

class RemoteDocumentResolver implements g0_2 {

    private final static String LOG_TAG = "RemoteDocumentResolver";

    @Override
    public u0_2 a(f0 conflict) {
        Log.d(LOG_TAG, String.format("Resolving with remote document for document ID %s", conflict.a()));
        return conflict.c();
    }
}
