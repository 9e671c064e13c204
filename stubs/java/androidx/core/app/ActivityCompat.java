// Stand-in for androidx.core (not served here): ActivityCompat over the platform Activity.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat
{
    // The result reaches activity.onRequestPermissionsResult with requestCode.
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
    {
        activity.requestPermissions(permissions, requestCode);
    }
}
