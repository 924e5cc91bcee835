/*
 * Names the events sent to the React Native side; each constant holds an event name spelled
 * exactly like the constant itself.
 */
package com.zenlavo.reactnative.couchbase;

enum CouchbaseEventType {
    ReplicationError("ReplicationError"),
    ReplicationChanged("ReplicationChanged"),
    DocumentChanged("DocumentChanged"),
    LiveQueryChanged("LiveQueryChanged"),
    DatabaseAccessError("DatabaseAccessError");

    private String eventName;

    CouchbaseEventType(String name) {
        eventName = name;
    }

    /**
     * Returns the string given to the constructor, so renaming a constant does not change this
     * value.
     */
    public String getEventName() {
        return eventName;
    }
}
