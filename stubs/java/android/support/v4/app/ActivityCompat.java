// Stand-in for the Android Support Library's ActivityCompat (not served by Maven Central):
// only the member this project calls, delegating to the platform.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public final class ActivityCompat {
    private ActivityCompat() {
    }

    /**
     * Below M this does nothing, whereas the support library still calls back with the results.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
