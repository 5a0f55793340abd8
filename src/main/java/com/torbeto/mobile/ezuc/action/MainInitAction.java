/*
 * Finishes the app's first permission round the same way whether it was granted or refused,
 * because execute and reject share one path.
 */
package com.torbeto.mobile.ezuc.action;

import android.Manifest;
import android.content.pm.PackageManager;

import com.torbeto.mobile.ezuc.MainActivity;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.PreferenceConsts;

import org.greenrobot.eventbus.EventBus;

public class MainInitAction implements PermissionAction {

    private final MainActivity mActivity;

    public MainInitAction(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public void execute() {
        justDoIt();
    }

    @Override
    public void reject() {
        justDoIt();
    }

    private void justDoIt() {
        // The encoding-resolution check runs only while camera permission is held; the steps after
        // it run either way.
        if (mActivity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            PreferenceConsts.verifyEncodingResolution(mActivity);
        }

        // MainActivity is told the initial permissions are done before event 1019 is posted on the
        // default EventBus.
        mActivity.initialPermissionDone();
        EventBus.getDefault().post(new EventBusMessage(1019));
    }

}
