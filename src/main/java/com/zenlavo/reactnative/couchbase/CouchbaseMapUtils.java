/*
 * Flattens change, status and replicator objects into plain HashMaps under fixed string keys.
 * databaseChangeToMap, errorToMap and replicationStatusToMap return an empty map for a null
 * argument. replicatorToMap embeds the result of replicationStatusToMap under "status", and that
 * method in turn nests the result of errorToMap under "exception".
 */
package com.zenlavo.reactnative.couchbase;

import c3.k0_2;
import c3.n0_2;
import c3.q1_2;
import c3.y1_2;

import java.util.HashMap;
import java.util.Map;

public abstract class CouchbaseMapUtils {

    public static Map databaseChangeToMap(n0_2 change) {
        Map map = new HashMap();
        if (change != null) {
            map.put("databaseName", change.b().Y1());
            map.put("changedIds", change.c());
        }

        return map;
    }

    public static Map errorToMap(y1_2 status) {
        Map map = new HashMap();
        if (status != null) {
            k0_2 error = status.d();
            if (error != null) {
                map.put("code", error.c());
                map.put("domain", error.d());
                map.put("info", error.f());
                map.put("message", error.getMessage());
            }
        }
        return map;
    }

    /**
     * Expects a non-null replicator; every value except replicatorId comes through its j1()
     * accessor, and the status comes from z1().
     */
    public static Map replicatorToMap(q1_2 replicator, String replicatorId) {
        Map map = new HashMap();
        map.put("databaseName", replicator.j1().j().Y1());
        map.put("replicatorId", replicatorId);
        map.put("target", replicator.j1().r().toString());
        map.put("type", replicator.j1().s().toString());
        map.put("isContinuous", replicator.j1().w());
        map.put("channels", replicator.j1().i());
        map.put("headers", replicator.j1().k());
        map.put("status", replicationStatusToMap(replicator.z1()));

        return map;
    }

    public static Map replicationStatusToMap(y1_2 status) {
        Map map = new HashMap();
        if (status != null) {
            map.put("activityLevel", status.b().toString());
            map.put("progressCompleted", status.e().a());
            map.put("progressTotal", status.e().b());
            Map error = errorToMap(status);
            // The size check leaves "exception" out entirely when d() is null, instead of storing
            // an empty map.
            if (error.size() > 0) {
                map.put("exception", error);
            }
        }
        return map;
    }
}
