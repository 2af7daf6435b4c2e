/*
 * Stand-in for androidx.core's ContextCompat, which no registry reached here serves.
 * It holds only the call the app makes and hands it on to the platform's own.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
