/*
 * Shows the latest punch-in and punch-out records and lets the user start a new punch through
 * PunchServiceActivity. Display data comes from UCDBPunchRecord. A work-station flag is read from
 * preferences. The fragment listens on the default EventBus from onCreate to onDestroy, then
 * reloads the records or re-reads the stations when matching tags arrive. Taps are refused with a
 * toast until WebAgent reports that punches have been fetched and at least one work station is
 * stored.
 */
package com.torbeto.mobile.ezuc.punch;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.PunchRecordPair;
import com.torbeto.mobile.ezuc.db.UCDBPunchRecord;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.FormatterMap;
import com.torbeto.mobile.view.ToastUtil;

import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class PunchActionFragment extends BaseFragment {
    private TextView mPunchInTime;
    private TextView mPunchInDetails;
    private TextView mPunchOutTime;
    private TextView mPunchOutDetails;
    /**
     * True only when the stored PUNCH_WORK_STATIONS value parses to a non-empty JSON array. Both
     * punch buttons check it.
     */
    private boolean hasWorkStation = false;

    public PunchActionFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so events keep arriving across
        // view recreation.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        @SuppressLint("InflateParams")
        View rootView = inflater.inflate(R.layout.fragment_punch_action, container, false);
        mPunchInTime = rootView.findViewById(R.id.punchInTime);
        mPunchInDetails = rootView.findViewById(R.id.punchInDetails);
        // Run while the view is built, so the flag matches the stored stations before any tap can
        // be handled.
        handleStations();

        mPunchOutTime = rootView.findViewById(R.id.punchOutTime);
        mPunchOutDetails = rootView.findViewById(R.id.punchOutDetails);

        RelativeLayout mPunchInLayout = rootView.findViewById(R.id.punchInLayout);
        mPunchInLayout.setOnClickListener(v -> {
            // The fetch check runs before the station check, so a user with no stations still sees
            // the wait message while syncing.
            if (!WebAgent.isPunchFetched) {
                ToastUtil.show(getContext(), getString(R.string.punch_sync_now_please_wait), Toast.LENGTH_LONG);
                return;
            }
            if (!hasWorkStation) {
                ToastUtil.show(getContext(), getString(R.string.punch_result_no_work_station), Toast.LENGTH_LONG);
                return;
            }
            ((PunchServiceActivity) Objects.requireNonNull(getActivity())).doPunchIn();
        });
        RelativeLayout mPunchOutLayout = rootView.findViewById(R.id.punchOutLayout);
        mPunchOutLayout.setOnClickListener(v -> {
            if (!WebAgent.isPunchFetched) {
                ToastUtil.show(getContext(), getString(R.string.punch_sync_now_please_wait), Toast.LENGTH_LONG);
                return;
            }
            if (!hasWorkStation) {
                ToastUtil.show(getContext(), getString(R.string.punch_result_no_work_station), Toast.LENGTH_LONG);
                return;
            }
            ((PunchServiceActivity) Objects.requireNonNull(getActivity())).doPunchOut();
        });
        // Runs after all four text views are bound, because cleanup and loadData touch each of
        // them.
        loadData();
        return rootView;
    }

    private void handleStations() {
        // Reset first, so that a blank value, an empty array, or a parse failure each leave the
        // flag false.
        hasWorkStation = false;
        final String strStations = PreferencesUtil.getString(getContext(), "PUNCH_WORK_STATIONS", null);
        if (StringUtils.isBlank(strStations))
            return;
        try {
            JSONArray joStations = new JSONArray(strStations);
            if (joStations.length() == 0)
                return;
            hasWorkStation = true;
        } catch (JSONException e) {
            Log.e("PunchActionFragment", "ERROR:" + e.getMessage(), e);
        }
    }

    /**
     * Hides and empties all four views. loadData can then show only the halves that have data,
     * with no text left from an earlier load.
     */
    private void cleanup() {
        mPunchInTime.setVisibility(View.INVISIBLE);
        mPunchInTime.setText("");
        mPunchOutTime.setVisibility(View.INVISIBLE);
        mPunchOutTime.setText("");
        mPunchInDetails.setVisibility(View.INVISIBLE);
        mPunchInDetails.setText("");
        mPunchOutDetails.setVisibility(View.INVISIBLE);
        mPunchOutDetails.setText("");
    }

    @SuppressLint("SimpleDateFormat")
    private void loadData() {
        cleanup();
        // A pair with a null punch-in or punch-out leaves that half hidden after cleanup.
        PunchRecordPair pair = UCDBPunchRecord.getLastPunchRecordPairForDisp(getContext());
        if (pair.getPunchIn() != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(pair.getPunchIn().getPunchTime());
            mPunchInTime.setVisibility(View.VISIBLE);
            // The time is shown in the device's default time zone in the form yyyy-MM-dd HH:mm:ss.
            // Locale.US keeps the digits fixed whatever the device language.
            mPunchInTime.setText(FormatterMap.format("yyyy-MM-dd HH:mm:ss", Locale.US, calendar.getTime()));
            String details = pair.getPunchIn().getDetails(getContext());
            // A blank details string keeps the details view hidden, while the time stays visible.
            if (StringUtils.isNotBlank(details)) {
                mPunchInDetails.setVisibility(View.VISIBLE);
                mPunchInDetails.setText(details);
            }
        }
        if (pair.getPunchOut() != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(pair.getPunchOut().getPunchTime());
            mPunchOutTime.setVisibility(View.VISIBLE);
            mPunchOutTime.setText(FormatterMap.format("yyyy-MM-dd HH:mm:ss", Locale.US, calendar.getTime()));
            String details = pair.getPunchOut().getDetails(getContext());
            if (StringUtils.isNotBlank(details)) {
                mPunchOutDetails.setVisibility(View.VISIBLE);
                mPunchOutDetails.setText(details);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage eventBusMessage) {
        // Tags 9050, 9052 and 9053 reload both halves from the database. Tag 2020 only refreshes
        // the work-station flag and leaves the views as they are.
        switch (eventBusMessage.getTag()) {
            case 9050:
            case 9052:
            case 9053:
                loadData();
                break;
            case 2020:
                handleStations();
                break;
        }
    }
}
