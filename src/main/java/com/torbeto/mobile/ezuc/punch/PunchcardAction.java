/*
 * Starts a punch of a given type once location is available: execute first runs providerCheck,
 * which scans the enabled location providers, and if only the passive provider or none is enabled
 * it shows a dialog leading to the system location settings and stops; otherwise it opens
 * PunchServiceConfirmActivity from the stored activity with the punch type as an extra.
 */
package com.torbeto.mobile.ezuc.punch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.action.PermissionAction;

import java.util.Iterator;
import java.util.List;

public class PunchcardAction implements PermissionAction {

    private final PunchServiceActivity mActivity;
    /**
     * Passed unchanged to the confirm screen under the key punchType.
     */
    private final int mPunchType;

    public PunchcardAction(PunchServiceActivity activity, int punchType) {
        mActivity = activity;
        mPunchType = punchType;
    }

    @Override
    public void reject() {
    }

    @Override
    public void execute() {
        // When no usable provider is on, the dialog is already showing and nothing is launched;
        // after the user enables location, execute has to run again to continue.
        if(!providerCheck()) {
            return;
        }
        Intent intent = new Intent(mActivity, PunchServiceConfirmActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("punchType", mPunchType);
        intent.putExtras(bundle);
        mActivity.startActivity(intent);
        // Called right after startActivity so the slide animation applies to this transition.
        mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /*
     * Checks that a location provider other than the passive one is enabled;
     * otherwise asks the user to turn on the location service.
     */
    private boolean providerCheck() {

        boolean isProviderChecked = true;
        final LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are returned. Example: [passive] leaves isLocatorExisted false,
        // [passive, gps] sets it true, and an empty list also gives false.
        List<String> providers = locationManager.getProviders(true);
        boolean isLocatorExisted = false;
        String provider;
        Iterator<String> it = providers.iterator();
        while (it.hasNext()) {
            provider = it.next();
            if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                continue;
            }
            isLocatorExisted = true;
        }
        if (!isLocatorExisted) {
            buildAlertMessageNoLocationService();
            isProviderChecked = false;
        }

        return isProviderChecked;
    }

    protected void buildAlertMessageNoLocationService() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        String message = mActivity.getString(R.string.chat_msg_no_location_service);
        // Not cancelable, so the user must pick a button: the positive one opens the location
        // source settings screen and dismisses, the negative one only cancels.
        builder.setMessage(message).setCancelable(false).setTitle(R.string.chat_msg_no_location_title)
                .setPositiveButton(R.string.common_btn_config, (dialog, which) -> {
                    mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    dialog.dismiss();
                }).setNegativeButton(R.string.common_btn_cancel, (dialog, which) -> dialog.cancel());
        final AlertDialog alert = builder.create();
        alert.show();
    }
}
