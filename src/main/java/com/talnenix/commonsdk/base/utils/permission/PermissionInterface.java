/*
 * The callback contract that PermissionHelper drives: it reads the code and the permissions, then
 * calls success or fail.
 */
package com.talnenix.commonsdk.base.utils.permission;

public interface PermissionInterface {

    int getPermissionsRequestCode();

    String[] getPermissions();

    void requestPermissionsSuccess();

    void requestPermissionsFail();
}
