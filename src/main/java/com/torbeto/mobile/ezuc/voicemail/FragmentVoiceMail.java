/*
 * Shows voicemail and recordings as two groups of an expandable list backed by VoiceAdapter, and
 * lets the user search, play, or mark and delete entries. onCreateView sets up the host's title
 * and search bars, builds the adapter, registers with EventBus and calls updateContent, which
 * reads items and unread counts from UCDBVoiceMsg and then runs doFilter. Filtering runs on a
 * TaskRunner, and its callback re-expands groups from saved preferences, refreshes the edit action
 * and notifies the adapter. Delete mode is toggled by the title action button, counts marks on
 * child clicks, and ends after the confirmation dialog answers through onClick(DialogInterface,
 * int). Playback goes through the host VoicemailRecordingActivity, and playNext continues from the
 * last clicked position.
 */
package com.torbeto.mobile.ezuc.voicemail;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.db.UCDBVoiceMsg;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.setting.VoicemailRecordingActivity;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.SearchBarController;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.ExEditText;
import com.torbeto.mobile.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment to display Voicemail or Recording list.
 * Also perform these tasks:
 * <ul>
 * <li>Filter voicemail/recording list
 * <li>Play audio file through the hosting activity</li>
 * <li>Delete voicemail/recording list
 * </ul>
 */
public class FragmentVoiceMail extends BaseFragment implements ExpandableListView.OnChildClickListener,
        View.OnClickListener, DialogInterface.OnClickListener, SearchBarController.ISearchAction {
    /**
     * Runner of the current filter task; doFilter replaces it, and cancelFilter or onDestroyView
     * destroy it, so an older filter is stopped before a new one starts.
     */
    private TaskRunner mFilterTaskRunnder;
    private VoiceAdapter mVoiceAdaper;
    private ExpandableListView mListView;
    private Button mDeleteBtn;
    private TextView mEditClearBtn;
    /**
     * Last key from searchAction, null until the first search; reused by updateContent and
     * deleteSearchAction so reloads keep the current filter.
     */
    private String mSearchKey;
    private ExEditText mInputSearch;
    /**
     * Group and child of the last clicked row; playNext starts looking just after this child and
     * advances it by one on each call.
     */
    private int lastGroupPosition = 0;
    private int lastChildPosition = 0;
    /**
     * Receives the speech recognizer result started by speakSearchAction.
     */
    private ActivityResultLauncher<Intent> launcher;
    private RelativeLayout mVoicemailBottomRow = null;

    /**
     * Fragment tags of the delete dialogs, used both to show them and to find and dismiss them in
     * onSaveInstanceState.
     */
    public static class Tag {
        static final String DELETEIALOG = "deletedialog";
        static final String DELETEALLDIALOG = "deletealldialog";
    }

    /**
     * Runs on the main thread. Tag 900 only redraws rows from the adapter's current data, tag 8104
     * reloads from the database (doDeleteList posts it), and any other tag is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage message) {
        switch (message.getTag()) {
            case 900:
                mVoiceAdaper.notifyDataSetChanged();
                break;
            case 8104:
                updateContent();
                break;
        }
    }

    /**
     * Any delete confirmation dialog still shown is dismissed before state is saved, so it is not
     * restored with the recreated fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {


        FragmentManager fm = getParentFragmentManager();

        Fragment dialog = fm.findFragmentByTag(Tag.DELETEIALOG);

        if (dialog != null) ((DialogFragment) dialog).dismiss();


        dialog = fm.findFragmentByTag(Tag.DELETEALLDIALOG);

        if (dialog != null) ((DialogFragment) dialog).dismiss();

        super.onSaveInstanceState(outState);

    }

    /**
     * Syncs the bottom row and title action with delete mode. In delete mode the label is
     * formatted with the mark count, e.g. three marked items give voicemail_btn_delete with 3, and
     * the action reads cancel; otherwise the row is hidden, the label is reset to 0 and the action
     * reads edit.
     */
    private void updateBtn() {
        if (mVoiceAdaper.isDeleteMode()) {
            String deleteBtnText = getString(R.string.voicemail_btn_delete, mVoiceAdaper.getDeleteCount());

            mDeleteBtn.setText(deleteBtnText);
            mDeleteBtn.setVisibility(View.VISIBLE);

            mVoicemailBottomRow.setVisibility(View.VISIBLE);

            String cancelBtnText = getString(R.string.voicemail_btn_cancel);

            mEditClearBtn.setText(cancelBtnText);

        } else {
            String deleteBtnText = getString(R.string.voicemail_btn_delete, 0);

            mDeleteBtn.setText(deleteBtnText);
            mDeleteBtn.setVisibility(View.INVISIBLE);

            mVoicemailBottomRow.setVisibility(View.GONE);

            mEditClearBtn.setText(R.string.common_btn_edit);
        }
    }

    /**
     * When both groups have no children the edit action is hidden and updateBtn is not called;
     * otherwise it is shown and the delete row is refreshed.
     */
    private void updateEditBtn() {
        if (mVoiceAdaper.getChildrenCount(1) == 0 && mVoiceAdaper.getChildrenCount(0) == 0)
            mEditClearBtn.setVisibility(View.INVISIBLE);
        else {
            mEditClearBtn.setVisibility(View.VISIBLE);
            updateBtn();
        }
    }

    /**
     * Only acts when the host is a UCBaseActivity; otherwise mEditClearBtn and mInputSearch stay
     * null.
     */
    private void initialGlobalView() {

        Activity activity = getActivity();
        if (activity instanceof UCBaseActivity) {
            UCBaseActivity ucActivity = (UCBaseActivity) activity;
            TitleBarController titleBarController = ucActivity.getTitleBarController();
            titleBarController.reset();
            // Back closes the whole host activity, not just this fragment.
            titleBarController.enableNaviBackGroup(v -> onBackClicked());
            titleBarController.enableMainTitle(R.string.fun_title_voicemail_recording);
            mEditClearBtn = titleBarController.enableActionBtn(R.string.common_btn_edit, this);
            ucActivity.getSearchBarController().showSearch(true);
            ucActivity.getSearchBarController().setSearchListener(this);
            mInputSearch = ucActivity.getSearchBarController().getInputSearch();
        }
    }

    private void onBackClicked() {
        getActivity().finish();
    }

    /**
     * Resets title, search and status bars so leftovers from a previous screen are cleared before
     * initialGlobalView sets them up again.
     */
    private void clearGlobalView() {

        Activity activity = getActivity();
        if (activity instanceof UCBaseActivity) {
            UCBaseActivity ucActivity = (UCBaseActivity) activity;
            ucActivity.getTitleBarController().reset();
            ucActivity.getSearchBarController().reset();
            ucActivity.getStatusBarController().reset();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate because the activity result API requires registration before the
        // fragment is started. The first recognised phrase becomes the search input text.
        launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        ArrayList<String> matches = result.getData().
                                getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        if (matches != null && !matches.isEmpty()) {
                            mInputSearch.setText(matches.get(0));
                        }
                    }
                });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        View rootView = inflater.inflate(R.layout.fragment_voice_mail, container, false);
        // Bars are reset first and then configured, so the edit action and search listener set
        // here are not wiped.
        clearGlobalView();
        initialGlobalView();

        mVoicemailBottomRow = rootView.findViewById(R.id.voicemailBottomRow);

        mDeleteBtn = rootView.findViewById(R.id.voicemailDeleteBtn);
        String deleteBtnText = getString(R.string.voicemail_btn_delete, 0);

        mDeleteBtn.setText(deleteBtnText);
        mDeleteBtn.setVisibility(View.INVISIBLE);
        mDeleteBtn.setOnClickListener(this);
        mVoicemailBottomRow.setVisibility(View.GONE);

        mListView = rootView.findViewById(R.id.listview);
        mListView.setOnChildClickListener(this);

        mVoiceAdaper = new VoiceAdapter(context, "(%d/%d)");
        mListView.setAdapter(mVoiceAdaper);

        // Group 0 holds voicemail and group 1 recordings; each is expanded unless its collapsed
        // preference is set.
        boolean isVoicemailCollapsed = PreferencesUtil.isVoicemailGroupCollapsed(context);
        boolean isRecordCollapsed = PreferencesUtil.isRecordingGroupCollapsed(context);

        if (!isVoicemailCollapsed) mListView.expandGroup(0);
        if (!isRecordCollapsed) mListView.expandGroup(1);

        // Uses mListView, so it must run after the list is found above.
        updateIndicator();

        updateContent();
        // Registered after the first load and unregistered in onDestroyView.
        EventBus.getDefault().register(this);
        return rootView;
    }

    /**
     * After this, mVoiceAdaper is null, which reloadData checks for.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);

        if (mFilterTaskRunnder != null) {
            mFilterTaskRunnder.onDestroy();
            mFilterTaskRunnder = null;
        }

        if (mVoiceAdaper != null) {
            mVoiceAdaper.destroy();
            mVoiceAdaper = null;
        }
    }

    /**
     * Reload voicemail/recording list and unread counts from the database
     * and apply the current search filter.
     */
    public void updateContent() {
        // Voicemail unread count uses type 0, while the recording count adds types 1 and 2, e.g. 2
        // local and 3 remote unread give 5. The voice list is type 0 and the record list types 1
        // and 2, and the stored search key is applied afterwards.
        Log.i(this.getClass().getSimpleName(), "updateContent:");

        Activity activity = getActivity();

        int vmUnreadCount = UCDBVoiceMsg.getVoiceUnreadCount(activity, 0);
        int requestLocalVoiceUnreadCount = UCDBVoiceMsg.getVoiceUnreadCount(activity, 1);
        int remoteRequestVoiceUnreadCount = UCDBVoiceMsg.getVoiceUnreadCount(activity, 2);

        List<VoiceItem> voiceList = UCDBVoiceMsg.getVoiceRecordList(activity, 0);
        List<VoiceItem> recordList = UCDBVoiceMsg.getVoiceRecordList(activity, new int[]{1, 2});

        // Recording unread count is passed before the voicemail count.
        mVoiceAdaper.setContent(voiceList, recordList, (requestLocalVoiceUnreadCount + remoteRequestVoiceUnreadCount), vmUnreadCount);

        doFilter(mSearchKey);
    }

    /**
     * When expendable list item select, check what do we do.
     * <ul>
     * <li>If it is in 'delete' mode, toggle the delete mark of the list item.</li>
     * <li>If not, play the item unless a call is in progress.</li>
     * </ul>
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, final View v, int groupPosition,
                                int childPosition, long id) {
        // Logs the previous group position, before it is overwritten below.
        Log.i(this.getClass().getSimpleName(), "lastGroupPosition:" + lastGroupPosition);
        Activity activity = getActivity();
        lastGroupPosition = groupPosition;
        lastChildPosition = childPosition;

        VoiceItem item = (VoiceItem) parent.getExpandableListAdapter().getChild(lastGroupPosition, lastChildPosition);

        // In delete mode the click toggles the item's mark and moves the count by one, e.g. count
        // 2 and an unmarked item give 3, then the label is refreshed.
        if (mVoiceAdaper.isDeleteMode()) {
            boolean isDeleteItem = item.isDelete();

            if (isDeleteItem) {
                int deleteCount = mVoiceAdaper.getDeleteCount();
                --deleteCount;
                mVoiceAdaper.setDeleteCount(deleteCount);
            } else {
                int deleteCount = mVoiceAdaper.getDeleteCount();
                ++deleteCount;
                mVoiceAdaper.setDeleteCount(deleteCount);
            }

            item.setDelete(!isDeleteItem);
            // Redraws only the clicked row instead of the whole list.
            mVoiceAdaper.updateItem(v, item);
            updateBtn();
        } else {
            // No playback during a call; items in groups 1 or 2 get the recording notice, all
            // others the voicemail notice.
            if (getPhoneAgent().getCurrentCallLine().getState() != CallState.IDLE) {
                if (item.getGroup() != 2 && item.getGroup() != 1) {
                    ToastUtil.show(activity, getActivity().getString(R.string.chat_notice_incall_cannot_play_voicemail), Toast.LENGTH_SHORT);
                } else {
                    ToastUtil.show(activity, activity.getString(R.string.chat_notice_incall_cannot_play_record), Toast.LENGTH_SHORT);
                }
            } else {
                // Playing audio only in VoicemailRecordingActivity
                if (activity instanceof VoicemailRecordingActivity) {
                    VoicemailRecordingActivity recordingActivity = (VoicemailRecordingActivity) activity;
                    recordingActivity.playAudio(item);
                }
            }
        }

        // Returns false, so the click is not reported as handled to the list.
        return false;
    }

    private void cancelFilter() {
        if (mFilterTaskRunnder != null) {
            mFilterTaskRunnder.onDestroy();
            mFilterTaskRunnder = null;
        }
    }

    /**
     * Perform start filter voicemail list task. <br>
     * It will be called when search text is changed or content
     * (voice or record) is reloaded.
     *
     * @param prefix search text to filter by
     */
    private void doFilter(String prefix) {
        // Fragment may be detached. In such case, do nothing but return.
        Context context = getContext();
        // Fragment may be detached; nothing is filtered then.
        if (context == null) return;

        // The previous filter is stopped so only the newest runner is kept.
        cancelFilter();
        mFilterTaskRunnder = MyApplication.newTaskRunner();
        mFilterTaskRunnder.executeAsync(new FilterTask(this, prefix), result -> {

            // Preferences are read again because the adapter change can reset group expansion.
            boolean isVoicemailCollapsed = PreferencesUtil.isVoicemailGroupCollapsed(context);
            boolean isRecordCollapsed = PreferencesUtil.isRecordingGroupCollapsed(context);

            if (!isVoicemailCollapsed) mListView.expandGroup(0);
            if (!isRecordCollapsed) mListView.expandGroup(1);

            // Edit action visibility follows the filtered counts, then the list is redrawn.
            updateEditBtn();

            mVoiceAdaper.notifyDataSetChanged();
        });
    }

    /**
     * Perform delete voice and recording list items. It will be called
     * when the positive button to confirm to delete all selected items is clicked.
     */
    public void doDeleteList() {
        // Deletes every marked item through VoicemailManager. Only deleting a local recording
        // posts 8104, which onMessage turns into updateContent; voicemail deletes request no
        // reload here.
        Context context = getContext();

        if (context != null) {
            VoiceItem[] recordList = mVoiceAdaper.getRecordDelteList();
            VoiceItem[] voiceList = mVoiceAdaper.getVoiceDelteList();

            boolean isReloadRequest = false;

            // Either array may be null; that group is then skipped.
            if (recordList != null) {
                for (VoiceItem item : recordList) {
                    VoicemailManager.delete(context, item, true);

                    if (VoicemailManager.isLocalRecording(item)) {
                        isReloadRequest = true;
                    }
                }
            }

            if (voiceList != null) {
                for (VoiceItem item : voiceList) {
                    VoicemailManager.delete(context, item, true);
                }
            }

            if (isReloadRequest) {
                EventBus.getDefault().post(new EventBusMessage(8104));
            }
        }
    }


    @Override
    public void onClick(View view) {
        // The title action leaves delete mode, or enters it only when at least one group has
        // children.
        if (view.getId() == R.id.actionBtn) {
            if (mVoiceAdaper.isDeleteMode()) {
                switchMode(false);

            } else if (mVoiceAdaper.getChildrenCount(1) + mVoiceAdaper.getChildrenCount(0) > 0) {
                switchMode(true);
                mVoiceAdaper.notifyDataSetChanged();
            }
        } else if (view.getId() == R.id.voicemailDeleteBtn) {
            // The confirmation dialog opens only in delete mode with at least one marked item.
            if (mVoiceAdaper.isDeleteMode()) {
                if (mVoiceAdaper.getDeleteCount() > 0) {
                    FragmentManager fm = getParentFragmentManager();
                    final DeleteConfirmAll fragmentDeleteConfirmAll = new DeleteConfirmAll();
                    fragmentDeleteConfirmAll.show(fm, Tag.DELETEALLDIALOG);
                }
            }

        }
    }

    /**
     * Leaving delete mode also clears all marks through cancelDelete before the list and buttons
     * are refreshed.
     */
    public void switchMode(boolean flag) {
        if (flag) {
            mVoiceAdaper.setDeleteMode(true);
        } else {
            mVoiceAdaper.setDeleteMode(false);
            mVoiceAdaper.cancelDelete();
        }

        mVoiceAdaper.notifyDataSetChanged();

        updateBtn();
    }

    /**
     * The positive button deletes the marked items; any other button just dismisses. Both leave
     * delete mode.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            doDeleteList();
        } else {
            dialog.dismiss();
        }

        switchMode(false);
    }

    /**
     * Place the group indicator at the right edge of the screen.
     */
    private void updateIndicator() {
        // Puts the group indicator at the right edge, inset by voicemail_indicator_right. E.g.
        // width 1080, inset 40 and icon 48 give bounds 992 to 1040; a missing drawable counts as
        // width 0.
        Activity activity = getActivity();

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int iconRight = dm.widthPixels;

        Drawable voicemailIndicatorDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_fold);


        int boxLeft = iconRight - getActivity().getResources().getDimensionPixelSize(R.dimen.voicemail_indicator_right) - (voicemailIndicatorDrawable != null ? voicemailIndicatorDrawable.getIntrinsicWidth() : 0);
        int boxRight = iconRight - getActivity().getResources().getDimensionPixelSize(R.dimen.voicemail_indicator_right);
        mListView.setIndicatorBoundsRelative(boxLeft, boxRight);
    }


    /**
     * Filters group 0 and then group 1 on the runner; results stay in the adapter, so call returns
     * null.
     */
    private static class FilterTask implements Callable<Void> {
        private final FragmentVoiceMail fragmentVoiceMail;
        private final String mPrefix;

        public FilterTask(FragmentVoiceMail fragmentVoiceMail, String prefix) {
            this.fragmentVoiceMail = fragmentVoiceMail;
            this.mPrefix = prefix;
        }

        @Override
        public Void call() {
            fragmentVoiceMail.mVoiceAdaper.doFilter(mPrefix, 0);
            fragmentVoiceMail.mVoiceAdaper.doFilter(mPrefix, 1);
            return null;
        }
    }

    @Override
    public void searchAction(String key) {
        // Stores the key so reloads reapply it.
        mSearchKey = key;
        doFilter(key);
    }

    @Override
    public void deleteSearchAction() {
        // Re-filters with the stored key rather than an empty one.
        doFilter(mSearchKey);
    }

    @Override
    public void speakSearchAction() {
        // Asks for free-form speech in US English; the input is cleared first and the result
        // arrives through launcher. A device without a recognizer gets a toast.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        try {
            mInputSearch.setText("");
            launcher.launch(intent);
        } catch (ActivityNotFoundException ae) {
            Toast.makeText(getContext(), "Opps! Your device doesn't support Speech to Text",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Advances past the last position and plays the first unplayed child left in the same group,
     * e.g. last child 2 of 5 checks 3 and 4. If none is unplayed, nothing plays, but the position
     * has still moved on.
     */
    public void playNext() {

        lastChildPosition++;
        int iMaxPosition = mListView.getExpandableListAdapter().getChildrenCount(lastGroupPosition);

        if (lastChildPosition >= iMaxPosition) {
            return;
        }
        // Play the next item in the same group that has not been played yet
        for (int i = lastChildPosition; i < iMaxPosition; i++) {


            VoiceItem item = (VoiceItem) mListView.getExpandableListAdapter().getChild(lastGroupPosition, i);

            if (item.isPlayed()) {
                continue;
            }

            Activity activity = getActivity();
            // Playing audio only in VoicemailRecordingActivity
            if (activity instanceof VoicemailRecordingActivity) {
                VoicemailRecordingActivity recordingActivity = (VoicemailRecordingActivity) activity;
                recordingActivity.playAudio(item);
            }
            return;
        }
    }

    /**
     * Redraws rows from current adapter data without reading the database; does nothing after
     * onDestroyView.
     */
    public void reloadData() {
        if (mVoiceAdaper != null) {
            mVoiceAdaper.notifyDataSetChanged();
        }
    }
}
