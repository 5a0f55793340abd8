/*
 * Shows a two-tab punch screen: a punch action tab and a punch history tab, each a fragment given
 * a "type" argument of 1 or 2. Tab indicators are restyled, and their click handling is replaced
 * so that tapping the tab already shown asks the history fragment to scroll to its top instead of
 * switching. The screen closes itself whenever punching is found disabled, both on resume and on
 * an event-bus message tagged 2016. doPunchIn and doPunchOut hand the base class a PunchcardAction
 * with type 0 or 1 and then start its location permission check.
 */
package com.torbeto.mobile.ezuc.punch;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PunchServiceActivity extends UCBaseActivity {

    /**
     * Used both as tab spec tags and, in scrollOnTop, as the tag the history fragment is looked up
     * by, so the two uses must stay in step.
     */
    private static final String UC_PUNCH_ACTION = "UC_PUNCH_ACTION";
    private static final String UC_PUNCH_HISTORY = "UC_PUNCH_HISTORY";

    private TaskRunner msgCountTaskRunner;
    private FragmentTabHost mTabHost;

    @Override
    public int getViewLayoutId() {
        return R.layout.activity_tab_list;
    }

    @Override
    public void initialView(Bundle savedInstanceState) {
        this.initialGlobalView();
        mTabHost = findViewById(android.R.id.tabhost);
        // setup must run before any addTab; fragments are placed in the realtabcontent container.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        TabHost.TabSpec spec1 = mTabHost.newTabSpec(UC_PUNCH_ACTION);
        spec1.setIndicator(getString(R.string.punch_tab_punch_today));
        Bundle params1 = new Bundle();
        params1.putInt("type", 1);
        mTabHost.addTab(spec1, PunchActionFragment.class, params1);
        TabHost.TabSpec spec2 = mTabHost.newTabSpec(UC_PUNCH_HISTORY);
        spec2.setIndicator(getString(R.string.punch_tab_punch_history));
        Bundle params2 = new Bundle();
        params2.putInt("type", 2);
        mTabHost.addTab(spec2, PunchHistoryFragment.class, params2);
        TabWidget tabWidget = mTabHost.getTabWidget();
        // The bound 2 matches the two tabs added above; adding a tab means raising it, or the new
        // indicator keeps default styling and click handling.
        for (int i = 0; i < 2; i++) {
            // The cast assumes each indicator is a LinearLayout holding an android.R.id.title
            // TextView, as the default indicator layout is.
            LinearLayout ll = (LinearLayout) tabWidget.getChildAt(i);
            TextView tV = ll.findViewById(android.R.id.title);
            tV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            tV.setTextSize(18);
            tV.setTextColor(Color.WHITE);
            tV.setTypeface(null, Typeface.NORMAL);
            tV.setSingleLine();
            tV.setGravity(Gravity.CENTER);
            tV.setPadding(0, 0, 0, 20);
            // The index is stored as text and parsed back in the listener, e.g. the history
            // indicator gets "1" and the click yields 1.
            ll.setTag(String.valueOf(i));
            // Replacing the indicator's click listener bypasses TabHost's own switching, so the
            // listener has to call setCurrentTab itself.
            ll.setOnClickListener(view -> {
                int pos = Integer.parseInt((String) view.getTag());
                if (mTabHost.getCurrentTab() != pos) {
                    mTabHost.setCurrentTab(pos);
                } else {
                    // Reselecting the shown tab; only index 1, the history tab, reacts.
                    scrollOnTop(pos);
                }
            });
        }
        WebAgent.getInstance(this).markPunchReminderAsRead();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage messageEntity) {
        int tag = messageEntity.getTag();
        switch (tag) {
            case 2016:
                // Tag 2016 rechecks the punch setting and leaves the screen if it has been turned
                // off.
                if (!PreferencesUtil.isPunchEnabled(this)) {
                    this.back();
                }
                break;
            default:
                break;
        }
    }

    public void doPunchIn() {
        // The action must be set before the check starts, so the base class has it to run once
        // permission is settled.
        this.setPermissionAction(new PunchcardAction(this, 0));
        this.checkLocationPermission();
    }

    public void doPunchOut() {
        this.setPermissionAction(new PunchcardAction(this, 1));
        this.checkLocationPermission();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!PreferencesUtil.isPunchEnabled(this)) {
            this.back();
        }
    }

    private void initialGlobalView() {
        TitleBarController titleBarController = this.getTitleBarController();
        titleBarController.reset();
        titleBarController.enableNaviBackGroup(view -> back());
        titleBarController.enableMainTitle(R.string.fun_title_punch_service);
        this.getSearchBarController().showSearch(false);
    }

    private void back() {
        // Returns RESULT_CANCELED with an empty intent to the caller before finishing.
        setResult(RESULT_CANCELED, new Intent());
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    private void scrollOnTop(int tabIndex) {
        switch (tabIndex) {
            case 1:
                // The fragment is null until its tab has been created, hence the check.
                PunchHistoryFragment punchHistoryFragment = (PunchHistoryFragment) this.getSupportFragmentManager().findFragmentByTag(UC_PUNCH_HISTORY);
                if (punchHistoryFragment != null) {
                    punchHistoryFragment.scrollOnTop();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the runner if one was set and drops the reference.
        if (this.msgCountTaskRunner != null) {
            this.msgCountTaskRunner.onDestroy();
            this.msgCountTaskRunner = null;
        }
    }
}
