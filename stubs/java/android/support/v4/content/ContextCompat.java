// Stand-in for the Android Support Library's ContextCompat (not served by Maven Central):
// only the member this project calls, delegating to the platform.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public final class ContextCompat {
    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
