/*
 * Splash screen that decides, after a delay, where the login flow starts. onCreateView shows the
 * welcome image and posts this Runnable: 2000 ms later below Android 12, at once on Android 12 and
 * later. run sends a launch token to the account page. If there is no token and the stored mode
 * needs an enterprise number or IP that is not saved, it opens GuideActivity, and returning from
 * the guide always leads to the enterprise page. Otherwise it goes straight to the account page.
 */
package com.torbeto.mobile.ezuc.login;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.help.GuideActivity;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import org.apache.commons.lang3.StringUtils;

public class FragmentStartPage extends BaseFragment implements Runnable  {

    private static final String KEY_WELCOME_SHOWN = "welcome_shown";

    /**
     * The handler uses the main looper, so run executes on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ActivityResultLauncher<Intent> launcher;

    @Override
    public void run() {
        // Removes any other pending post of this Runnable, so one run does not leave a duplicate
        // queued behind it.
        mHandler.removeCallbacks(this);
        FragmentActivity activity = getActivity();
        if (!(activity instanceof LoginActivity)) {
            return;
        }

        String token = null;

        if (getActivity().getIntent().hasExtra("token")) {
            token = getActivity().getIntent().getStringExtra("token");
            // The extra is removed once read, so a later run on the same intent does not use the
            // token again.
            getActivity().getIntent().removeExtra("token");
        }

        if (StringUtils.isNotBlank(token))  {
            ((LoginActivity) activity).gotoAccountPageWithToken(token);
        } else {
            String enterpriseNoMode = PreferencesUtil.getEnterpriseNoMode(getActivity());
            // Modes are compared ignoring case; a null or unrecognised mode falls through to the
            // account page.
            if ("MODE_ENT_NO".equalsIgnoreCase(enterpriseNoMode)
                    && StringUtils.isBlank(PreferencesUtil.getEnterpriseNo(getActivity()))) {
                Intent intent = new Intent(getActivity(), GuideActivity.class);
                launcher.launch(intent);
            } else if ("MODE_ENT_IP".equalsIgnoreCase(enterpriseNoMode)
                    && StringUtils.isBlank(PreferencesUtil.getEnterpriseIp(getActivity()))) {
                Intent intent = new Intent(getActivity(), GuideActivity.class);
                launcher.launch(intent);
            } else {
                ((LoginActivity) activity).gotoAccountPage();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher is registered in onCreate because result launchers must be registered
        // before the fragment is started; the guide's result code is not checked.
        launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof LoginActivity) {
                        ((LoginActivity) activity).gotoEnterprisePage();
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.welcome, container, false);
        view.setBackgroundResource(R.drawable.starting_page);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            mHandler.postDelayed(this, 2000);
        } else {
            mHandler.postDelayed(this, 0);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Drops the pending run so it does not fire after the view is gone.
        mHandler.removeCallbacks(this);
        super.onDestroyView();
    }

}
