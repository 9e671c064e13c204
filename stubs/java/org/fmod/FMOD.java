// Stand-in for the FMOD audio engine's Android glue (org.fmod, not served here): init keeps the
// context the engine would use, close drops it; both log (tag "Stub.FMOD").
package org.fmod;

import android.content.Context;
import android.util.Log;

public class FMOD {

    private static Context sContext = null;

    public static void init(Context context) {
        sContext = context;
        Log.i("Stub.FMOD", "init()");
    }

    public static void close() {
        sContext = null;
        Log.i("Stub.FMOD", "close()");
    }
}
