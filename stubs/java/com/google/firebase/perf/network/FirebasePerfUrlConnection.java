// Stand-in for Firebase Performance Monitoring: no measuring here, the connection is handed back as is.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
