/*
 * Maps app features to the runtime permissions they need and checks them. checkPermission resolves
 * a PermissionType to its array and passes it to checkPermissions, which requests only the
 * ungranted ones. isAllGranted then judges the grant results delivered back to the activity.
 */
package com.android.soundrecorder.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;

/**
 * Runtime permissions per feature; checkPermissions asks for the missing ones with the caller's
 * request code, and the answer comes back in the activity's onRequestPermissionsResult.
 */
public class PermissionUtils {
    /**
     * RECORD needs three permissions and PLAY needs one.
     */
    public enum PermissionType {
        RECORD(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE),
        PLAY(Manifest.permission.READ_EXTERNAL_STORAGE);

        private final String[] permissions;

        PermissionType(String... permissions) {
            this.permissions = permissions;
        }
    }

    public static String[] getPermissions(PermissionType type) {
        return type.permissions;
    }

    /** True when all are granted (or none are needed); otherwise requests the missing ones. */
    public static boolean checkPermissions(Activity activity, String[] permissions, int requestCode) {
        // A null list counts as nothing to ask for.
        if (permissions == null) {
            return true;
        }
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // Returns false at once; the outcome arrives later, so callers must wait for the result
        // callback carrying this requestCode.
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        return false;
    }

    public static boolean checkPermission(Activity activity, PermissionType type, int requestCode) {
        return checkPermissions(activity, getPermissions(type), requestCode);
    }

    public static boolean isAllGranted(String[] permissions, int[] grantResults) {
        // An empty result array, as delivered when a request is interrupted, counts as not
        // granted.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
