/*
 * Runs a runtime-permission request for an activity, with PermissionInterface supplying the
 * permission list, the request code and the success and fail callbacks. The activity calls
 * requestPermissions, then forwards its onRequestPermissionsResult here to
 * requestPermissionsResult, which matches the code and reports the outcome. The helper keeps no
 * state between the two calls beyond the activity and the interface.
 */
package com.talnenix.commonsdk.base.utils.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态权限申请
 */
public class PermissionHelper {
    private final Activity mActivity;
    private final PermissionInterface mPermissionInterface;

    public PermissionHelper(Activity activity, PermissionInterface permissionInterface) {
        mActivity = activity;
        mPermissionInterface = permissionInterface;
    }

    /**
     * Asks for those permissions not yet granted; with none missing, or below API 23 where they
     * are granted at install, success is called at once.
     */
    public void requestPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mPermissionInterface.requestPermissionsSuccess();
            return;
        }
        List<String> deniedPermissions = new ArrayList<>();
        // Only the missing permissions are asked for; for example, with storage already granted
        // and phone state not, the dialog lists phone state alone, and the results cover only it.
        for (String permission : mPermissionInterface.getPermissions()) {
            if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }
        if (deniedPermissions.isEmpty()) {
            mPermissionInterface.requestPermissionsSuccess();
        } else {
            // No callback runs here; the outcome comes later through the activity's
            // onRequestPermissionsResult, which must pass it on to requestPermissionsResult.
            mActivity.requestPermissions(deniedPermissions.toArray(new String[0]), mPermissionInterface.getPermissionsRequestCode());
        }
    }

    /**
     * @return false when the result belongs to another request; else success when every
     * permission was granted, fail otherwise (a cancelled dialog gives no results), and true
     */
    public boolean requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != mPermissionInterface.getPermissionsRequestCode()) {
            return false;
        }
        boolean allGranted = grantResults.length > 0;
        // Every result is checked, not just the first denial; for example, {GRANTED, DENIED}
        // leaves allGranted false and leads to fail.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (allGranted) {
            mPermissionInterface.requestPermissionsSuccess();
        } else {
            mPermissionInterface.requestPermissionsFail();
        }
        // True is returned for any matching code, whatever the outcome, so the caller can tell
        // that the result was handled here.
        return true;
    }
}
