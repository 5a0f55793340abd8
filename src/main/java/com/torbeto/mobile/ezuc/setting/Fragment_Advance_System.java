/*
 * Shows three system-level settings and lets the user change them: whether the app is exempt from
 * battery optimization, the stored foreground-start flag and the stored force-external-IP flag.
 * updateView reads the current state straight from PowerManager and PreferencesUtil and redraws
 * every row, so the fragment keeps no copy of it. It runs when the view is created, on every
 * resume and after each toggle. Each toggle flips its stored flag, posts an EventBus message with
 * its own numeric tag and then redraws.
 */
package com.torbeto.mobile.ezuc.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;

import org.greenrobot.eventbus.EventBus;

public class Fragment_Advance_System extends BaseFragment implements View.OnClickListener
{
    private LinearLayout powerLayout;
    private TextView mPowerSummary;
    private Button  mForeground;
    private Button  mForceExternalIP;

    /**
     * Redraws all three rows from live state. The backgrounds (foreground top, power middle,
     * force-IP bottom) make the rows one rounded group. It relies on the view fields set in
     * onCreateView and on an attached activity.
     */
    private void updateView()
    {
        powerLayout.setVisibility(View.VISIBLE);
        powerLayout.setBackgroundResource(R.drawable.selector_rounded_corner_middle);
        FragmentActivity activity = getActivity();
        // Asks whether this app's own package is exempt from battery optimization. The answer only
        // picks the summary text, because the row itself cannot change the exemption.
        boolean isIgnoring = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(activity.getApplicationContext().getPackageName());
        mPowerSummary.setText(isIgnoring ? getResources().getString(R.string.use_ignoring_battery) : getResources().getString(R.string.nouse_ignoring_battery));

        // The on or off drawable sits at the right end of the button and mirrors the stored flag.
        if(PreferencesUtil.isStartForground(getActivity()))
        {
            mForeground.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selecton, 0);
        }else {
            mForeground.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selectoff, 0);
        }
        mForeground.setBackgroundResource(R.drawable.selector_rounded_corner_top);
        if(PreferencesUtil.isForceExternalIP(getActivity()))
        {
            mForceExternalIP.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selecton, 0);
        }else {
            mForceExternalIP.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selectoff, 0);
        }
        mForceExternalIP.setBackgroundResource(R.drawable.selector_rounded_corner_bottom);

    }

    /**
     * All view fields must be assigned before updateView, because updateView dereferences every
     * one of them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View       layoutView = inflater.inflate(R.layout.fragment_system_settings, container, false);
        setTitle();
        powerLayout = layoutView.findViewById(R.id.setting_power_item);
        powerLayout.setOnClickListener(this);
        mPowerSummary = layoutView.findViewById(R.id.setting_power_summary);
        mForeground = layoutView.findViewById(R.id.setting_foreground);
        mForeground.setOnClickListener(this);
        mForceExternalIP= layoutView.findViewById(R.id.setting_force_external_ip);
        mForceExternalIP.setOnClickListener(this);
        updateView();
        return layoutView;
    }

    /**
     * Refreshing here picks up a battery exemption the user changed in the system screen opened by
     * the power row.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        updateView();
    }
    private void setTitle()
    {
        FragmentActivity activity = getActivity();

        if (activity instanceof UCBaseActivity)
        {
            TitleBarController titleBar = ((UCBaseActivity) activity).getTitleBarController();

            titleBar.enableMainTitle(R.string.fun_title_system_setting);
            titleBar.hideRightBtnGroup();
        }
    }

    @Override
    public void onClick(View v)
    {
        // Opens the system battery optimization list. No result comes back here; the new state
        // shows through onResume when the user returns.
        if (v.getId() == R.id.setting_power_item)
        {
            FragmentActivity activity = getActivity();
            Intent   intent   = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivity(intent);
        } else if (v.getId() == R.id.setting_foreground)
        {
            Context context = getContext();
            // Writes the opposite of the stored value, as 0 or 1: a stored true writes 0, a stored
            // false writes 1.
            if (PreferencesUtil.isStartForground(context))
                PreferencesUtil.setStartForeground(context, 0);
            else
                PreferencesUtil.setStartForeground(context, 1);
            // Posted after the preference is written, so a subscriber reading the preference sees
            // the new value.
            EventBus.getDefault().post(new EventBusMessage(1019));
            updateView();
        } else if (v.getId() == R.id.setting_force_external_ip)
        {
            Context context = getContext();
            if (PreferencesUtil.isForceExternalIP(context))
                PreferencesUtil.setForceExternalIP(context, 0);
            else
                PreferencesUtil.setForceExternalIP(context, 1);
            EventBus.getDefault().post(new EventBusMessage(1020));
            updateView();
        }

    }
}
