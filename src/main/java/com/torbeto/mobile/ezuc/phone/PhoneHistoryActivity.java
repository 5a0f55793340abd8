/*
 * Shows the user's phone history as three tabs, each a PhoneHistoryFragment created with a
 * different "type" argument (1, 2 or 3). The activity listens on the event bus and fans each
 * change out to all three fragments by looking them up with their tab tags, to reload, update a
 * played status or drop a message from cache. It keeps a search key and a set of message ids
 * marked as read, and fragments read both through public getters. An unread badge in the title bar
 * is recounted asynchronously after most events. It also holds at most one voicemail dialog and
 * one system-recording dialog at a time, replacing or dismissing them through the holder
 * callbacks.
 */
package com.torbeto.mobile.ezuc.phone;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;

import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.SysRecordingItem;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.db.UCDBRecording;
import com.torbeto.mobile.ezuc.event.ChagMsgPlayedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgChangedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgDeletedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgReadEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgRecallEvent;
import com.torbeto.mobile.ezuc.event.ChatRoomMsgClearEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.event.PhoneStateChangedEvent;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.manager.action.PlayVoicemailRecordAction;
import com.torbeto.mobile.ezuc.manager.action.SystemRecordingAction;
import com.torbeto.mobile.ezuc.manager.task.BadgeMsgUnreadCountTask;
import com.torbeto.mobile.ezuc.manager.task.MarkPhoneRemoteReadTask;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.phone.number.PhoneNumberItem;
import com.torbeto.mobile.ezuc.phone.number.PhoneNumberUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.SearchBarController;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.ezuc.voicemail.DeleteConfirm;
import com.torbeto.mobile.ezuc.voicemail.VoiceDialog;
import com.torbeto.mobile.view.ExEditText;
import com.torbeto.mobile.view.ToastUtil;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class PhoneHistoryActivity extends UCBaseActivity implements SearchBarController.ISearchAction, DeleteConfirm.DeleteConfirmListener, PlayVoicemailRecordAction.VoicemailDialogHolder, SystemRecordingAction.SystemRecordingDialogHolder {

    private TextView mBtnUnread;
    /**
     * Grows with every id reported by MarkPhoneRemoteReadTask and is not cleared in this class;
     * getNewMsgIdSet hands out this same set, not a copy.
     */
    private final HashSet<Long> newMsgIdSet = new HashSet<>();
    private FragmentTabHost mTabHost;
    private TextView mTitleText;
    /**
     * Only the runner for the latest badge recount is held; doCalculateBadgeCount replaces it and
     * onDestroy releases it.
     */
    private TaskRunner msgCountTaskRunner;
    /**
     * These strings are both the tab spec tags and the fragment tags that FragmentTabHost uses, so
     * findFragmentByTag with them returns the matching tab's fragment.
     */
    private static final String UC_PHONE_ALL = "UC_PHONE_ALL";
    private static final String UC_PHONE_NO_ANSWER = "UC_PHONE_NO_ANSWER";
    private static final String UC_PHONE_VOICEMAIL = "UC_PHONE_VOICEMAIL";
    private ExEditText mInputSearch;
    /**
     * Read by the ChatMsgChangedEvent handler so remote read-marking only happens while the screen
     * is in the foreground.
     */
    private boolean isPause = false;
    private String mSearchKey;
    private VoiceDialog mVoicemailDialog;
    private SystemRecordingDialog mSystemRecordingDialog;

    @Override
    public int getViewLayoutId() {
        return R.layout.activity_tab_list;
    }

    @Override
    public void initialView(Bundle bundle) {
        // remark all unread message as read on entered!!
        remarkAllUnreadMsg();
        // Must run before doCalculateBadgeCount below, because it assigns mBtnUnread, which the
        // badge callback writes into.
        initialGlobalView();
        mTabHost = findViewById(android.R.id.tabhost);
        // setup has to come before any addTab; fragments are placed into the realtabcontent
        // container.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        // all
        TabHost.TabSpec tabSpecAll = mTabHost.newTabSpec(UC_PHONE_ALL);
        tabSpecAll.setIndicator(getString(R.string.phone_history_all));
        Bundle argsAll = new Bundle();
        // Tabs are added in the order all, no answer, voicemail, giving indices 0, 1 and 2;
        // scrollOnTop(int) depends on that order.
        argsAll.putInt("type", 1);
        mTabHost.addTab(tabSpecAll, PhoneHistoryFragment.class, argsAll);

        // no answer
        TabHost.TabSpec tabSpecLeft = mTabHost.newTabSpec(UC_PHONE_NO_ANSWER);
        tabSpecLeft.setIndicator(getString(R.string.phone_history_noanswer));
        Bundle argsLeft = new Bundle();
        argsLeft.putInt("type", 2);
        mTabHost.addTab(tabSpecLeft, PhoneHistoryFragment.class, argsLeft);

        // voicemail
        TabHost.TabSpec tabSpecUnread = mTabHost.newTabSpec(UC_PHONE_VOICEMAIL);
        tabSpecUnread.setIndicator(getString(R.string.phone_history_voicemail));
        Bundle argsRead = new Bundle();
        argsRead.putInt("type", 3);
        mTabHost.addTab(tabSpecUnread, PhoneHistoryFragment.class, argsRead);

        TabWidget tabWidget = mTabHost.getTabWidget();
        // The bound of 3 matches the three addTab calls above; each indicator is cast to
        // LinearLayout to restyle its title view.
        for (int i = 0; i < 3; i++) {
            LinearLayout tab = (LinearLayout) tabWidget.getChildAt(i);
            TextView title = tab.findViewById(android.R.id.title);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            title.setLayoutParams(layoutParams);
            title.setTextSize(18);
            title.setTextColor(Color.WHITE);
            title.setTypeface(null, Typeface.NORMAL);
            title.setSingleLine();
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, 0, 0, 20);
            // The index is stored as a String tag and parsed back in the click listener. For
            // example, with tab 1 shown, tapping tab 2 switches to it, while tapping tab 1 again
            // calls scrollOnTop(1), which scrolls the no-answer fragment.
            tab.setTag(String.valueOf(i));

            // a click on the current tab scrolls its list to the top
            tab.setOnClickListener(v -> {
                String tag = (String) v.getTag();
                int index = Integer.parseInt(tag);
                if (mTabHost.getCurrentTab() != index) {
                    mTabHost.setCurrentTab(index);
                } else {
                    scrollOnTop(index);
                }
            });
        }

        // Initial badge count; later counts are triggered by the event handlers.
        doCalculateBadgeCount();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set before onResume clears it, so events arriving while paused skip remarkAllUnreadMsg
        // and onResume catches up by marking again.
        isPause = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        isPause = false;
        remarkAllUnreadMsg();
        // Reloads all tabs with case 4, the same case used when the search key changes.
        notifyReload(4);

    }

    /**
     * Each call builds a new task whose callback adds the returned ids to newMsgIdSet; the task is
     * registered with TaskController before it is started.
     */
    private void remarkAllUnreadMsg() {
        MarkPhoneRemoteReadTask markReadTask = new MarkPhoneRemoteReadTask(this, newMsgIdSet::addAll);
        TaskController.getInstance().addTask(markReadTask);
        markReadTask.start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(PhoneStateChangedEvent event) {
        CallLine callLine = getPhoneAgent().getCurrentCallLine();
        Log.i("PhoneHistoryActivity", "PhoneHistoryActivity==========> lineId:" + callLine.getLineId());
        switch (callLine.getState()) {
            case IDLE:
                break;
            case INCOMING_CALL:
                break;
            case OUTGOING_CALL:
                break;
            case INCALL:
                break;
            case HOLD:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatMsgChangedEvent event) {
        // The badge is recounted on every change, and read-marking runs only while not paused, but
        // all tabs reload either way.
        doCalculateBadgeCount();
        if (!isPause) {
            remarkAllUnreadMsg();
        }
        notifyReload(1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatMsgReadEvent event) {
        doCalculateBadgeCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatMsgDeletedEvent event) {
        doCalculateBadgeCount();
        notifyReload(2);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatRoomMsgClearEvent event) {
        doCalculateBadgeCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatMsgRecallEvent event) {
        doCalculateBadgeCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChagMsgPlayedEvent event) {
        doCalculateBadgeCount();
        // A blank packet id skips the per-tab status update; the badge is still recounted.
        if (StringUtils.isNotBlank(event.getPacketId())) {
            updateStatus(event.getPacketId());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage event) {
        // Tags 2016 and 2017 recount the badge and reload all tabs with case 3, the next five tags
        // only recount, 2021 only reloads, and any other tag is ignored.
        switch (event.getTag()) {
            case 2016:
            case 2017:
                doCalculateBadgeCount();
                notifyReload(3);
                break;
            case 9054:
            case 9055:
            case 8300:
            case 8301:
            case 8302:
                doCalculateBadgeCount();
                break;
            case 2021:
                notifyReload(3);
                break;
        }
    }

    /**
     * Calls onDestroy on the previous runner before creating a new one, so only one badge runner
     * is held at a time.
     */
    private void doCalculateBadgeCount() {
        if (msgCountTaskRunner != null) {
            msgCountTaskRunner.onDestroy();
        }
        msgCountTaskRunner = MyApplication.newTaskRunner();
        BadgeMsgUnreadCountTask unreadCount = new BadgeMsgUnreadCountTask(this, null);
        // The count is computed off the UI flow and delivered to doUpdateBadgeUnreadCount.
        msgCountTaskRunner.executeAsync(unreadCount, this::doUpdateBadgeUnreadCount);
    }

    private void doUpdateBadgeUnreadCount(Integer result) {
        // A null, zero or negative result hides the badge. For example, 5 shows "5" and 150 shows
        // "99+". INVISIBLE keeps the button's space in the title bar.
        if (result != null && result > 0) {
            // set unread count display on right tab
            String showResult = result > 99 ? "99+" : String.valueOf(result);
            if (mBtnUnread != null) {
                mBtnUnread.setVisibility(View.VISIBLE);
                mBtnUnread.setText(showResult);
            }
        } else {
            if (mBtnUnread != null) {
                mBtnUnread.setText(String.valueOf(0));
                mBtnUnread.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void initialGlobalView() {
        TitleBarController titleBarController = getTitleBarController();
        titleBarController.reset();
        titleBarController.enableNaviBackGroup(v -> back());
        titleBarController.enableMainTitle(R.string.phone_history_label_external);

        // The unread button does the same as the back control: it leaves this screen.
        mBtnUnread = titleBarController.enableUnreadBtn(v -> back());
        SearchBarController searchBarController = getSearchBarController();
        searchBarController.showSearch(true);
        // This activity receives searchAction and deleteSearchAction from the search bar.
        searchBarController.setSearchListener(this);
        mInputSearch = searchBarController.getInputSearch();

    }

    private void back() {
        Intent intent = new Intent();
        // The result is always RESULT_CANCELED with an empty intent; the transition override
        // follows finish to slide the screen out to the right.
        setResult(RESULT_CANCELED, intent);
        finish();
        overridePendingTransition(R.anim.in_from_left,
                R.anim.out_to_right);
    }

    /**
     * Maps a tab index to its tag in the order the tabs were added; any index other than 0, 1 or 2
     * does nothing.
     */
    private void scrollOnTop(int index) {
        if (index == 0) {
            scrollOnTop(UC_PHONE_ALL);
        } else if (index == 1) {
            scrollOnTop(UC_PHONE_NO_ANSWER);
        } else if (index == 2) {
            scrollOnTop(UC_PHONE_VOICEMAIL);
        }
    }

    private void scrollOnTop(String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The lookup returns null for a tab whose fragment has not been created yet, and that tab
        // is then skipped.
        PhoneHistoryFragment fragment = (PhoneHistoryFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            fragment.scrollOnTop();
        }
    }

    /**
     * Sends the same loading case to all three tabs; a tab without a fragment yet is skipped by
     * loadData.
     */
    private void notifyReload(int loadingCase) {
        loadData(UC_PHONE_ALL, loadingCase);
        loadData(UC_PHONE_NO_ANSWER, loadingCase);
        loadData(UC_PHONE_VOICEMAIL, loadingCase);

    }

    private void loadData(String tag, int loadingCase) {
        PhoneHistoryFragment fragment = (PhoneHistoryFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            fragment.loadData(loadingCase);
        }
    }

    private void updateStatus(String packetId) {
        updateStatus(UC_PHONE_ALL, packetId);
        updateStatus(UC_PHONE_NO_ANSWER, packetId);
        updateStatus(UC_PHONE_VOICEMAIL, packetId);
    }

    private void updateStatus(String tag, String packetId) {
        PhoneHistoryFragment fragment = (PhoneHistoryFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            fragment.updateStatus(packetId);
        }
    }

    /**
     * Public so a message can be removed from the cache of each tab at once; each tab is looked up
     * by tag and skipped if absent.
     */
    public void deleteMsgFromCache(final long msgId) {
        deleteMsgFromCache(UC_PHONE_ALL, msgId);
        deleteMsgFromCache(UC_PHONE_NO_ANSWER, msgId);
        deleteMsgFromCache(UC_PHONE_VOICEMAIL, msgId);
    }

    private void deleteMsgFromCache(String tag, final long msgId) {
        PhoneHistoryFragment fragment = (PhoneHistoryFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            fragment.deleteMsgFromCache(msgId);
        }
    }

    @Override
    public void searchAction(String text) {
        // The key is kept for getSearchKey, then every tab reloads with case 4.
        mSearchKey = text;
        notifyReload(4);
    }

    @Override
    public void deleteSearchAction() {
        // A null key means no filter; all tabs reload with case 4 as for a new search.
        mSearchKey = null;
        notifyReload(4);
    }

    public String getSearchKey() {
        return mSearchKey;
    }

    public Set<Long> getNewMsgIdSet() {
        return newMsgIdSet;
    }

    // 0: nothing to play, 1: playable message, 2: playable system recording
    public int canPlayAndDownload(Message message) {
        // Voice and personal-record message types are playable directly. A phone talk message is
        // playable only if the recording preference is on, its props JSON has a numeric
        // contactRecordId, a recording row exists for that id and the row's encoded key is not
        // blank. For example, props {"contactRecordId":42} with a matching row that has a key
        // gives 2. Any other type gives 0.
        int type = message.getMsgType();
        switch (type) {
            case ChatRoomDBConst.MSG_TYPE_PERSONALRECORD_SERVER:
            case ChatRoomDBConst.MSG_TYPE_PERSONALRECORD:
            case ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE_SERVER:
            case ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE:
                return 1;
            case ChatRoomDBConst.MSG_TYPE_PHONE_INBOUND_TALK:
            case ChatRoomDBConst.MSG_TYPE_PHONE_OUTBOUND_TALK:
                // With the preference off, the props are not parsed at all.
                if (!PreferencesUtil.isCheckRecording(this)) {
                    return 0;
                }
                Long contactLogId = null;
                String props = message.getProps();
                if (props != null) {
                    try {
                        JSONObject jsonProps = new JSONObject(props);
                        if (jsonProps.has("contactRecordId")) {
                            contactLogId = jsonProps.getLong("contactRecordId");
                        }
                    } catch (Exception e) {
                        Log.e("PhoneHistoryActivity", "ERROR:" + e.getMessage(), e);
                    }
                }
                if (contactLogId == null) {
                    return 0;
                }
                SysRecordingItem item = UCDBRecording.getRecordingInfoByContactLogId(this, contactLogId);
                if (item == null) {
                    return 0;
                }
                return StringUtils.isNotBlank(item.getEncodedRecordKey()) ? 2 : 0;
        }
        return 0;
    }

    /**
     * Repeats the props and database lookup of canPlayAndDownload but without the preference or
     * key checks; it returns silently when the id or recording row is missing.
     */
    public void playSystemRecording(Message message) {
        Long contactLogId = null;
        String props = message.getProps();
        if (props != null) {
            try {
                JSONObject jsonProps = new JSONObject(props);
                if (jsonProps.has("contactRecordId")) {
                    contactLogId = jsonProps.getLong("contactRecordId");
                }
            } catch (Exception e) {
                Log.e("PhoneHistoryActivity", "ERROR:" + e.getMessage(), e);
            }
        }

        if (contactLogId == null) {
            return;
        }

        SysRecordingItem item = UCDBRecording.getRecordingInfoByContactLogId(this, contactLogId);
        if (item == null) {
            return;
        }
        // The displayed number and the message's server time, copied into the item as its start
        // time, are passed to the action for the dialog.
        PhoneNumberItem numberItem = PhoneNumberUtil.convertToPhoneNumber(this, message);
        item.setStartTime(message.getServerTime());
        SystemRecordingAction systemRecordingAction = new SystemRecordingAction(this, numberItem.getNumberToDisp(), contactLogId, item, new SystemRecordingDialog.VoiceDialogListener() {
            @Override
            public void startPlay(long vId) {

            }

            @Override
            public void completePlay(long vId) {

            }

            @Override
            public void onDismiss(long vId) {
                // Clearing the reference on dismiss stops closeSysVoiceDialog from dismissing a
                // dialog that is already gone.
                mSystemRecordingDialog = null;
            }
        });
        systemRecordingAction.execute();
    }

    public void playVoicemailRecord(Message message) {
        VoiceItem item = VoicemailManager.getVoiceItemByMessage(this, message);
        // No voice item for the message shows a toast and plays nothing.
        if (item == null) {
            Log.i("ChatRoomActivity", "VoiceItem null:" + message.getContent());
            ToastUtil.show(this, getString(R.string.media_filepath_is_corrupted), Toast.LENGTH_LONG);
            return;
        }
        PlayVoicemailRecordAction voicemailAction = new PlayVoicemailRecordAction(this, item, new VoiceDialog.VoiceDialogListener() {
            @Override
            public void completePlay(long vmId) {

            }

            @Override
            public void startPlay(long vmId) {
                // Only an unplayed message triggers a status update in each tab; every start of
                // playback reloads all tabs with case 3.
                if (!message.isPlayed()) {
                    updateStatus(message.getPacketId());
                }
                notifyReload(3);
            }

            @Override
            public void onDismiss(long vmId) {
                // Clearing the reference on dismiss stops closeVoiceDialog from dismissing it
                // again.
                mVoicemailDialog = null;
            }
        });
        voicemailAction.execute();
    }

    public void searchNumber(String number) {
        if (mInputSearch != null) {
            // Writes the number into the search box when the search bar has supplied one.
            mInputSearch.setText(number);
        }
    }

    @Override
    public void onVoiceItemDeleted() {
        // Deleting the voice item closes any open voicemail dialog.
        closeVoiceDialog();
    }

    @Override
    public void setVoiceDialog(VoiceDialog dialog) {
        // Any previous voicemail dialog is dismissed first, so only one is held at a time.
        closeVoiceDialog();
        this.mVoicemailDialog = dialog;
    }

    @Override
    public void closeVoiceDialog() {
        if (mVoicemailDialog != null) {
            mVoicemailDialog.dismiss();
            mVoicemailDialog = null;
        }
    }

    @Override
    public int getPrevBtnState() {
        // With no dialog open the state is 0.
        if (mVoicemailDialog != null) {
            return mVoicemailDialog.getCurrentBtnState();
        }
        return 0;
    }

    @Override
    public void setSysRecordingDialog(SystemRecordingDialog dialog) {
        // Any previous system-recording dialog is dismissed first, so only one is held at a time.
        closeSysVoiceDialog();
        this.mSystemRecordingDialog = dialog;
    }

    @Override
    public void closeSysVoiceDialog() {
        if (mSystemRecordingDialog != null) {
            mSystemRecordingDialog.dismiss();
            mSystemRecordingDialog = null;
        }
    }

    @Override
    public int getSysPrevBtnState() {
        // With no dialog open the state is 0.
        if (mSystemRecordingDialog != null) {
            return mSystemRecordingDialog.getCurrentBtnState();
        }
        return 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The badge runner is released and cleared once the activity is destroyed.
        if (msgCountTaskRunner != null) {
            msgCountTaskRunner.onDestroy();
            msgCountTaskRunner = null;
        }
    }
}
