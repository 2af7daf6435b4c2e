/*
 * Stand-in for androidx.core's ActivityCompat, which no registry reached here serves.
 * It holds only the call the app makes and hands it on to the platform's own.
 */
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
