// Stands in for the Android support library's ActivityCompat (own minimal implementation).
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
    /**
     * Before API 23 the results reach the activity synchronously, inside this call; the support
     * library posts them to the main thread instead.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        // Pre-23 permissions are install-time: report their current state.
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) results[i] = checkSelfPermission(activity, permissions[i]);
        activity.onRequestPermissionsResult(requestCode, permissions, results);
    }
}
