/*
 * Hosts the about screens as fragments in the fragementcontent container. initialView picks the
 * first page only on a fresh start: an update page when the launching intent carries a versionName
 * bundle, the plain about page otherwise; after recreation the fragment manager restores whichever
 * page was shown. switchPage swaps pages by class name or by instance, and onSaveInstanceState
 * lets the current fragment write into the activity's bundle before the default save.
 */
package com.torbeto.mobile.ezuc.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;

public class AboutActivity extends UCBaseActivity implements View.OnClickListener {

    /**
     * Request code checked in onActivityResult; only a non-OK result for it is logged.
     */
    private static final int RC_APP_UPDATE = 1984;
    private Dialog mSameVersionDialog;

    private static class Tag {
        private static final String SAVE_VERSION = "save_version";
    }

    /**
     * Does nothing when no fragment is shown yet or the shown one already has this class;
     * otherwise builds a new instance by reflection, which needs an accessible no-arg constructor,
     * and replaces the page with a back stack entry. Lookup and construction failures are only
     * logged.
     */
    public void switchPage(String className) {
        try {
            Class<?> cls = Class.forName(className);
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragementcontent);

            if (fragment != null && !fragment.getClass().getName().equals(className)) {
                Fragment newFragment = (Fragment) cls.newInstance();
                switchPage(newFragment, true);
            }

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            Log.e(getClass().getSimpleName(), "switchPage", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_APP_UPDATE && resultCode != Activity.RESULT_OK) {
            Log.e(getClass().getSimpleName(), "Update flow failed! Result code: " + resultCode);
        }
    }

    public void switchPage(Fragment fragment, boolean addBackStack) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.replace(R.id.fragementcontent, fragment);

        if (addBackStack) {
            ft.addToBackStack(null);
        }
        // Allows the commit after state is saved without throwing, at the cost that such a change
        // can be lost when the activity is restored.
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragementcontent);

        // The fragment writes into the same bundle as the activity, so its keys share one
        // namespace with the activity's own.
        if (null != fragment)
            fragment.onSaveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public int getViewLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    public void initialView(Bundle savedInstanceState) {

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Bundle extras = intent.getBundleExtra("versionName");

            if (extras != null) {
                switchPage(FragmentUpdate.getInstance(extras), false);

            } else {
                switchPage(new FragmentAbout(), false);
            }
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.positivebtn) {
            Object action = v.getTag();
            // Only a positive button tagged save_version dismisses the dialog; the reference is
            // cleared so a repeated click does nothing.
            if (Tag.SAVE_VERSION.equals(action)) {
                if (mSameVersionDialog != null) {
                    mSameVersionDialog.dismiss();
                    mSameVersionDialog = null;
                }
            }
        }

    }
}
