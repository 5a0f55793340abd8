/*
 * Activity that lists conference rooms and starts a chat conference when one is picked. Each
 * onResume, and each matching EventBus tag, calls refreshList. refreshList runs ConferenceDataTask
 * through a TaskRunner and hands the result to onLoadFinished, which fills the adapter. A click
 * goes through ConferenceHelper.verifyChatRoomInfo, which calls back verifyComplete; the
 * conference starts there only if this screen is still on top. The first window-focus event also
 * measures a hidden panel to give the adapter a maximum width.
 */
package com.torbeto.mobile.ezuc.conference;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.torbeto.mobile.ezuc.CustomActivityManager;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.adapter.ConferenceAdapter;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.ConferenceHelper;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;

import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConferenceList extends UCBaseActivity
        implements ConferenceHelper.VerifyComplete, View.OnClickListener {

    private ConferenceAdapter mListAdapter;
    private ListView conferencelistListView;

    private boolean mInitialized;
    private TaskRunner mUpdateTaskRunner;
    private long mRoomId;
    private ConferenceHelper conferenceHelper;
    private final Object lock = new Object();

    private Long getRoomId(int position) {
        return mListAdapter.getItem(position).getRoomId();
    }


    @Override
    public void onClick(View v) {
    }


    @Override
    public void onResume() {
        super.onResume();
        refreshListNoDelay();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is created lazily on the first click, so it may still be null here.
        if (conferenceHelper != null) {
            conferenceHelper.destroy();
        }
        if (mUpdateTaskRunner != null) {
            mUpdateTaskRunner.onDestroy();
            mUpdateTaskRunner = null;
        }
    }

    /**
     * Receives the TaskRunner result. If the adapter has not been built yet, the snapshot is
     * dropped; otherwise all four collections replace the adapter content together before the
     * redraw.
     */
    public void onLoadFinished(ConferenceData confData) {
        if (mListAdapter != null) {
            mListAdapter.setContent(confData.getMeetmeList(), confData.getJoinChatRoomSet(),confData.getChairmanContactMap(),confData.getConfRoomCountMap());
            mListAdapter.notifyDataSetChanged();
        }
    }

    private void refreshList() {
        // Tears down any earlier runner before replacing it, so repeated refreshes from onResume
        // and from event messages each start from a fresh runner.
        if (mUpdateTaskRunner != null) {
            mUpdateTaskRunner.onDestroy();
        }
        mUpdateTaskRunner = MyApplication.newTaskRunner();
        mUpdateTaskRunner.executeAsync(new ConferenceDataTask(this), this::onLoadFinished);
    }

    private void refreshListNoDelay() {
        refreshList();
    }

    @Override
    public void verifyComplete(String number, long proxyServerId, String chatRoomId) {
        // The verification may finish after the user has moved on. Comparing the top activity's
        // class name with this class's canonical name starts the conference only while this list
        // is the visible screen; otherwise nothing happens.
        Activity activity = CustomActivityManager.getInstance().getTopActivity();
        if (null != activity) {
            String className1 = ConferenceList.class.getCanonicalName();
            String className2 = activity.getComponentName().getClassName();
            Log.i("ConferenceList", "ConferenceList:" + className1 + ", topActivity:" + className2);
            if (Objects.equals(className1, className2)) {
                AppUtils.startChatConference(this, chatRoomId, null, number);
            }
        }
    }

    @Override
    public int getViewLayoutId() {
        return R.layout.activity_conference_list;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage ebm) {
        switch (ebm.getTag()) {
            // Each of these tags triggers a full reload; every other tag is ignored.
            case 8202:
            case 4200:
            case 4201:
            case 4202:
            case 4203:
                refreshList();
                break;

            default:
                break;
        }
    }

    @Override
    public void initialView(Bundle b) {
        // Cleared here so that the next focus change runs the one-time width measurement.
        mInitialized = false;

        initialGlobalView();

        mListAdapter = new ConferenceAdapter();
        conferencelistListView = findViewById(R.id.listview);
        conferencelistListView.setAdapter(mListAdapter);


        conferencelistListView.setOnItemClickListener((parent, view, position, id) -> {
            Log.d("ConferenceList", "======= onItemClick =======");
            // mRoomId and the helper are read and written under lock, so the lazy creation and the
            // verify call happen as one step.
            synchronized (lock) {
                mRoomId = getRoomId(position);

                long myId = PreferencesUtil.getUserId(ConferenceList.this);

                if (conferenceHelper == null) {
                    // This activity is both the Context and the VerifyComplete listener, which is
                    // how verifyComplete gets called back.
                    conferenceHelper = new ConferenceHelper(ConferenceList.this, ConferenceList.this);
                }
                conferenceHelper.verifyChatRoomInfo(mRoomId, myId);
            }
        });

    }

    private void initialGlobalView() {
        TitleBarController tbController = getTitleBarController();
        tbController.reset();

        tbController.enableNaviBackGroup(v -> finish());
        tbController.enableMainTitle(R.string.conference_label);

        getSearchBarController().showSearch(false);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The body runs only once after each initialView; later focus changes return here.
        if (mInitialized) {
            return;
        }
        mInitialized = true;

        // By the first focus change the layout has been measured, so txtSummary2's measured width
        // can be used. The panel exists only for this measurement and is hidden afterwards.
        View measurepanel = findViewById(R.id.measurepanel);
        View txtSummary2 = measurepanel.findViewById(R.id.txtSummary2);
        mListAdapter.setMaxWidth(txtSummary2.getMeasuredWidth());

        measurepanel.setVisibility(View.GONE);

        // Redraws the rows with the new width limit.
        mListAdapter.notifyDataSetChanged();

        super.onWindowFocusChanged(hasFocus);
    }
}
