/*
 * setPermissionAction registers the PermissionAction to run; each check method covers one
 * permission or a pair of them.
 */
package com.torbeto.mobile.ezuc.action;

public interface PermissionCheck {

    void setPermissionAction(PermissionAction action);

    void checkContactsPermission();

    void checkMicPermission();

    void checkCameraPermission();

    void checkMicAndCameraPermission();

    void checkStoragePermission();

    void checkCameraAndStoragePermission();

}
