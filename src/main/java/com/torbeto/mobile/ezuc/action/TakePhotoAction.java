/*
 * Starts taking a photo after permission is granted by handing the Activity and a result launcher
 * to AppUtils.takePhoto. The launcher is created by the caller and only passed on here, and reject
 * does nothing.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import com.torbeto.mobile.ezuc.util.AppUtils;

public class TakePhotoAction implements PermissionAction {

    private final Activity mAct;
    private final ActivityResultLauncher<Intent> takePictureLauncher;

    public TakePhotoAction(Activity mAct, ActivityResultLauncher<Intent> takePictureLauncher) {
        this.mAct = mAct;
        this.takePictureLauncher = takePictureLauncher;
    }


    @Override
    public void execute() {
        AppUtils.takePhoto(mAct,takePictureLauncher);
    }

    @Override
    public void reject() {
    }

}
