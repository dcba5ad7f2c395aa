/*
 * Wraps Android runtime permission checks and requests. Every check goes through checkPermission,
 * which tests this process's pid, uid and package name and returns true only for
 * PERMISSION_GRANTED.
 */
package com.renvorio.android.arziroqrplus.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Process;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

public class PermissionCheckUtils {
    public static final String TAG = "PermissionCheckUtils";

    public static boolean checkNFCPermission(Context context) {
        return checkPermission(context, Manifest.permission.NFC);
    }

    public static boolean checkPermission(Context context, String permission) {
        return PermissionChecker.checkPermission(
                context,
                permission,
                Process.myPid(),
                Process.myUid(),
                context.getPackageName()) == PermissionChecker.PERMISSION_GRANTED;
    }

    /**
     * Check if the camera permission is granted
     *
     * @return true if the camera may be used
     **/
    public static boolean hasCameraPermission(Context context) {
        return PermissionCheckUtils.checkPermission(context, Manifest.permission.CAMERA);
    }

    public static boolean hasGPSPermission(Context context) {
        // Location counts as granted only when both coarse and fine location are held.
        return PermissionCheckUtils.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) &&
                PermissionCheckUtils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static void requestRunTimePermissions(Activity activity, String[] permissionStrs, int requestCode) {
        // This only starts the request; the user's answer is delivered to the activity's
        // onRequestPermissionsResult with this requestCode.
        ActivityCompat.requestPermissions(activity, permissionStrs, requestCode);
    }
}
