package com.zenvono.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class PermissionUtils {

    public enum AcquirePermissionResult {
        Granted,
        Requested,
        Denied,
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks through the fragment when the permission is not held, so the answer reaches its
     * onRequestPermissionsResult with requestCode; a negative code (the retry after a result) asks
     * nothing.
     */
    public static AcquirePermissionResult acquirePermission(Fragment fragment, String permission, int requestCode) {
        if (isPermissionGranted(fragment.requireContext(), permission)) {
            return AcquirePermissionResult.Granted;
        }
        // The permission is not asked for again, so a refused retry reports Denied.
        if (requestCode < 0) {
            return AcquirePermissionResult.Denied;
        }
        // The answer arrives later in the fragment's onRequestPermissionsResult.
        fragment.requestPermissions(new String[]{permission}, requestCode);
        return AcquirePermissionResult.Requested;
    }
}
