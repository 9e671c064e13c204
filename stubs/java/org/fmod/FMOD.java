// Stand-in for the FMOD audio engine's Android glue (org.fmod, not served here): init and close
// only log (tag "Stub.FMOD").
package org.fmod;

import android.content.Context;
import android.util.Log;

public class FMOD {

    public static void init(Context context) {
        Log.i("Stub.FMOD", "init()");
    }

    public static void close() {
        Log.i("Stub.FMOD", "close()");
    }
}
