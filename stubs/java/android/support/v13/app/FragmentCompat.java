// Stand-in for the support library's FragmentCompat (support-v13 is not served): hands each call on to
// android.app.Fragment's own permission calls.
package android.support.v13.app;

import android.app.Fragment;
import android.os.Build;

public class FragmentCompat {

    public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission) {
        return Build.VERSION.SDK_INT >= 23 && fragment.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            fragment.requestPermissions(permissions, requestCode);
        }
    }
}
