// Stands in for net.ralphpina.permissionsmanager.PermissionsManager: answers from the permissions actually granted and asks the activity for them.
package net.ralphpina.permissionsmanager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionsManager {

    private static PermissionsManager mInstance;

    private final Context mContext;

    private PermissionsManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static void init(Context context) {
        mInstance = new PermissionsManager(context);
    }

    public static PermissionsManager get() {
        return mInstance;
    }

    public boolean isLocationGranted() {
        return mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(Activity activity, int requestCode, String... permissions) {
        activity.requestPermissions(permissions, requestCode);
    }
}
