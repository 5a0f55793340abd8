/*
 * Permission action that opens FaxDocActivity's image camera when execute is called; if the
 * permission is refused, reject does nothing.
 */
package com.torbeto.mobile.ezuc.fax;

import com.torbeto.mobile.ezuc.action.PermissionAction;

public class FaxCameraAction implements PermissionAction {
    private final FaxDocActivity mActivity;

    public FaxCameraAction(FaxDocActivity activity) {
        mActivity = activity;
    }

    @Override
    public void execute() {
        mActivity.openImageCamera();
    }

    @Override
    public void reject() { }
}
