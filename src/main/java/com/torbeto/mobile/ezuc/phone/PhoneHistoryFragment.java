/*
 * Shows one category of call history as a list, with paging, per-entry actions and a multi-select
 * delete mode. The category comes from the fragment argument "type" and becomes a list of call
 * type codes that every query uses. loadData either starts a full reload through
 * PhoneHistoryInitDataTask or appends from the newest loaded server time. Reaching the list's end
 * fetches entries before the oldest loaded time. Every result passes through
 * round1HandleMsgTimeStamp, which widens the startMsgTimestamp/endMsgTimestamp window that the
 * next fetches start from. The search key and the new-message id set are read from the hosting
 * PhoneHistoryActivity on every loadData call.
 */
package com.torbeto.mobile.ezuc.phone;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.phone.menu.CopyNumberMenuItem;
import com.torbeto.mobile.ezuc.phone.menu.DeleteOnMenuItem;
import com.torbeto.mobile.ezuc.phone.menu.DeleteVoiceMailMenuAction;
import com.torbeto.mobile.ezuc.phone.menu.DialBackMenuItem;
import com.torbeto.mobile.ezuc.phone.menu.ExportAudioMenuItem;
import com.torbeto.mobile.ezuc.phone.menu.ForwardAudioMenuItem;
import com.torbeto.mobile.ezuc.phone.menu.InboundBlockMenuItem;
import com.torbeto.mobile.ezuc.phone.menu.OutboundBlockMenuItem;
import com.torbeto.mobile.ezuc.phone.menu.PhoneHistoryMenuItem;
import com.torbeto.mobile.ezuc.phone.menu.PhoneHistoryMenuResultHandler;
import com.torbeto.mobile.ezuc.phone.menu.PlayMenuItem;
import com.torbeto.mobile.ezuc.phone.menu.PlaySystemRecording;
import com.torbeto.mobile.ezuc.phone.menu.SearchNumberMenuItem;
import com.torbeto.mobile.ezuc.phone.number.PhoneNumberUtil;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PhoneHistoryFragment extends BaseFragment implements AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener, View.OnClickListener {

  /**
   * Holds the fragment-manager tags used when showing dialogs from this fragment.
   */
  public static class Tag {

    static final String DELETEALLDIALOG = "deletealldialog";
  }

  /**
   * Reload codes for loadData. NONE, SEARCH and DELETE always force a full reload. INFO only
   * redraws while the search key is unchanged. Any other code appends from endMsgTimestamp once
   * one is known.
   */
  static final int RELOAD_TYPE_NONE = 0;
  static final int RELOAD_TYPE_FETCH_NEW = 1;
  static final int RELOAD_TYPE_DELETE = 2;
  static final int RELOAD_TYPE_INFO = 3;
  static final int RELOAD_TYPE_SEARCH = 4;

  private TextView mNoDataView;
  private RelativeLayout mNoDataViewLayout;
  private ListView mListView;
  private PhoneHistoryAdapter mAdapter;

  /**
   * True while the list was last seen at its first row; checkNoDataView jumps to row 0 only while
   * this holds, so a user reading further down is not moved.
   */
  private boolean scrollTop = true;
  /**
   * Smallest and largest server time of the loaded entries, -1 until an entry arrives; both reset
   * to -1 on every full reload.
   */
  private long startMsgTimestamp = -1;
  private long endMsgTimestamp = -1;
  /**
   * Replaced from the activity on each loadData and handed to the adapter with every batch of
   * data.
   */
  private Set<Long> newMsgIdSet = new HashSet<>();
  private String numberToSearch;

  /**
   * Each runner carries at most one task of its kind: a new task destroys the previous runner
   * first, so only the latest callback of that kind delivers.
   */
  private TaskRunner mInitTaskRunner;

  private TaskRunner mLoadPrevTaskRunner;
  private TaskRunner mLoadLastTaskRunner;

  private int mType = -1;
  /**
   * Codes passed to every data task. Type 1 holds all codes of types 2 and 3 plus 221, 222 and
   * 223; any other type leaves the list empty.
   */
  private List<Integer> callTypeList;

  /**
   * Rebuilt on every long click; the dialog's click handler indexes into it, so its order must
   * match the order of the names shown.
   */
  private List<PhoneHistoryMenuItem> menuList = null;

  private Button mDeleteBtn;

  private TextView mEditClearBtn = null;

  private RelativeLayout mPhoneHistoryBottomRow = null;

  private Dialog mMultiItemDialog;

  private ActivityResultLauncher<Intent> launcher;

  /**
   * Menu item last chosen in the dialog; an activity result is routed to it only if it implements
   * PhoneHistoryMenuResultHandler.
   */
  private PhoneHistoryMenuItem mTargetMenuItem = null;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getInt returns 0 when the key is absent, which matches none of the branches below and leaves
    // the code list empty.
    mType = getArguments().getInt("type");
    // Filled only once per instance, so a repeated onCreate does not add duplicate codes.
    if (callTypeList == null) {
      callTypeList = new ArrayList<>();
      if (mType == 1) {
        callTypeList.add(221);
        callTypeList.add(222);
        callTypeList.add(223);

        callTypeList.add(225);
        callTypeList.add(1006);
        callTypeList.add(13);
        callTypeList.add(1005);
        callTypeList.add(12);
      } else if (mType == 2) {
        callTypeList.add(225);
        callTypeList.add(1005);
        callTypeList.add(12);
      } else if (mType == 3) {
        callTypeList.add(1006);
        callTypeList.add(13);

        callTypeList.add(1005);
        callTypeList.add(12);
      }
    }

    // The hosting activity must be a PhoneHistoryActivity, or this cast throws ClassCastException.
    mAdapter = new PhoneHistoryAdapter(R.layout.phone_history_list_item,
        (PhoneHistoryActivity) getActivity());

    // The Activity Result API requires registration during creation, so the launcher is made here
    // and later given to ForwardAudioMenuItem.
    launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        result->{
          if (mTargetMenuItem != null && mTargetMenuItem instanceof PhoneHistoryMenuResultHandler) {
            PhoneHistoryMenuResultHandler handler = ((PhoneHistoryMenuResultHandler) mTargetMenuItem);
            handler.onActivityResult(result.getResultCode(),
                result.getData());
          }
        });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View rootview = inflater.inflate(R.layout.fragment_phone_history, container, false);

    // Sets mEditClearBtn only when the activity is a UCBaseActivity; updateBtn writes to that
    // button.
    initialGlobalView();

    mNoDataView = rootview.findViewById(R.id.phone_history_no_data_view);
    mNoDataViewLayout = rootview.findViewById(R.id.phone_history_no_data_view_layout);
    mPhoneHistoryBottomRow = rootview.findViewById(R.id.phoneHistoryBottomRow);

		mDeleteBtn = rootview.findViewById(R.id.phoneHistoryDeleteBtn);
		// The delete label is formatted with a count of 0 while delete mode is off; updateBtn sets
		// the real count.
		String text = getString(R.string.generic_history_btn_delete, 0);
		mDeleteBtn.setText(text);
		mDeleteBtn.setVisibility(View.INVISIBLE);
		mDeleteBtn.setOnClickListener(this);

		mPhoneHistoryBottomRow.setVisibility(View.GONE);

    mListView = rootview.findViewById(R.id.phone_history_listview);
    mListView.setAdapter(mAdapter);
    mListView.setOnItemClickListener(this);
    mListView.setOnItemLongClickListener(this);
    mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
          case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            // Whether idle or flinging, reaching the last row fetches older entries. For example,
            // with 30 rows and row 29 visible, the fetch starts, and scrollTop turns false so the
            // appended rows do not jump the list to the top.
            if (mListView.getLastVisiblePosition() == (mAdapter.getCount() - 1)) {
              fetchPreviousMessages();
              scrollTop = false;
            } else {
              scrollTop = mListView.getFirstVisiblePosition() == 0;
            }
            break;
          case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            if (mListView.getLastVisiblePosition() == (mAdapter.getCount() - 1)) {
              fetchPreviousMessages();
              scrollTop = false;
            }
            break;
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {
      }
    });

    // First display always takes the full-reload path.
    loadData(RELOAD_TYPE_NONE);

    return rootview;
  }

  private void initialGlobalView() {
    final FragmentActivity activity = getActivity();
    if (activity instanceof UCBaseActivity) {
      UCBaseActivity _activity = (UCBaseActivity) activity;
      mEditClearBtn = _activity.getTitleBarController()
          .enableActionBtn(R.string.common_btn_edit, this);
    }
  }


  public void scrollOnTop() {
    if (mListView == null || mAdapter.getCount() == 0) {
      return;
    } else {
      mListView.smoothScrollToPosition(0);
    }
  }

  private void fetchPreviousMessages() {
    Context ctx = getContext();
    if (ctx == null) {
      return;
    }
    // Destroying the earlier runner keeps two overlapping older-page results from being appended
    // twice.
    if (mLoadPrevTaskRunner != null) {
      mLoadPrevTaskRunner.onDestroy();
    }
    mLoadPrevTaskRunner = MyApplication.newTaskRunner();
    // startMsgTimestamp is the oldest server time loaded so far and serves as the base for the
    // older page.
    mLoadPrevTaskRunner.executeAsync(
        new PhoneHistoryAppendPrevDataTask(ctx, callTypeList, numberToSearch, startMsgTimestamp),
        this::appendPrevDataTaskDone);
  }

  /**
   * Null-safe equality: two nulls are equal, while null and any string differ, so null against
   * "12" returns false.
   */
  private boolean compareTwoString(String one, String two) {
    if (one == null && two != null) {
      return false;
    }
    if (one != null && two == null) {
      return false;
    }
    if (one != null) {
      return one.equals(two);
    } else {
      return true;
    }
  }


  public void updateStatus(String principle) {
    if (mAdapter == null) {
      return;
    }
    boolean rc = mAdapter.updateMessageStatus(getContext(), principle);
    if (rc) {
      mAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Synchronized with the three result callbacks, so the timestamp window and the adapter are not
   * changed by them at the same time.
   */
  synchronized public void loadData(int reloadType) {

    if (mAdapter == null) {
      // in case that this method would be invoked by some external events from another thread
      // let's check the mAdapter is alive to make sure whether this fragment is destroyed yet
      return;
    }

    PhoneHistoryActivity phoneHistoryActivity = (PhoneHistoryActivity) getActivity();

    // A changed search key forces a full reload whatever reloadType says, because the loaded
    // window belongs to the old key.
    String previousOne = numberToSearch;
    numberToSearch = phoneHistoryActivity.getSearchKey();
    newMsgIdSet = phoneHistoryActivity.getNewMsgIdSet();

    boolean reloadAll = !compareTwoString(previousOne, numberToSearch);
    // INFO with an unchanged key only redraws the rows; no query runs.
    if (!reloadAll && reloadType == RELOAD_TYPE_INFO) {
      mAdapter.notifyDataSetChanged();
      return;
    }
    if (reloadType == RELOAD_TYPE_NONE || reloadType == RELOAD_TYPE_SEARCH
        || reloadType == RELOAD_TYPE_DELETE) {
      reloadAll = true;
    } else if (endMsgTimestamp == -1) {
      reloadAll = true;
    }

    if (reloadAll) {
      // Resetting the window lets the new results set it from scratch; the pending append runners
      // are destroyed so pages for the old state are not merged in.
      startMsgTimestamp = -1;
      endMsgTimestamp = -1;
      if (mLoadPrevTaskRunner != null) {
        mLoadPrevTaskRunner.onDestroy();
        mLoadPrevTaskRunner = null;
      }
      if (mLoadLastTaskRunner != null) {
        mLoadLastTaskRunner.onDestroy();
        mLoadLastTaskRunner = null;
      }
      if (mInitTaskRunner != null) {
        mInitTaskRunner.onDestroy();
      }
      mInitTaskRunner = MyApplication.newTaskRunner();
      mInitTaskRunner.executeAsync(
          new PhoneHistoryInitDataTask(phoneHistoryActivity, callTypeList, numberToSearch),
          this::refreshListInit);
    } else {
      if (mLoadLastTaskRunner != null) {
        mLoadLastTaskRunner.onDestroy();
      }

      mLoadLastTaskRunner = MyApplication.newTaskRunner();
      // Appends from endMsgTimestamp, the newest server time loaded so far.
      mLoadLastTaskRunner.executeAsync(new PhoneHistoryAppendLastDataTask(phoneHistoryActivity,
          callTypeList, numberToSearch, endMsgTimestamp), this::refreshListContinueFetch);
    }
  }

  /**
   * Unlike the two append callbacks, this calls setData (mode 1) even when the list is null or
   * empty, so a reload that finds nothing still reaches the adapter.
   */
  private synchronized void refreshListInit(PhoneHistoryMsgData msgData) {
    if (mAdapter == null) {
      return;
    }
    List<Message> list = msgData.getChatMsgList();
    if (list != null && !list.isEmpty()) {
      for (int i = 0; i < list.size(); i++) {
        round1HandleMsgTimeStamp(list.get(i).getServerTime());
      }
    }
    mAdapter.setData(1, list, newMsgIdSet);
    checkNoDataView();
  }

  /**
   * With no rows the empty view shows, and its text depends on whether a search key is set;
   * otherwise the view hides and the list may jump to row 0.
   */
  private void checkNoDataView() {
    if (mAdapter != null) {
      if (mAdapter.getCount() == 0) {
        mNoDataViewLayout.setVisibility(View.VISIBLE);
        mNoDataView.setVisibility(View.VISIBLE);
        if (StringUtils.isBlank(numberToSearch)) {
          mNoDataView.setText(R.string.common_no_item_all);
        } else {
          mNoDataView.setText(R.string.common_no_item_search);
        }
      } else {
        mNoDataViewLayout.setVisibility(View.GONE);
        mNoDataView.setVisibility(View.GONE);
        if (scrollTop) {
          mListView.setSelection(0);
        }
      }
    }
  }

  private synchronized void refreshListContinueFetch(PhoneHistoryMsgData msgData) {
    if (mAdapter == null) {
      return;
    }
    List<Message> list = msgData.getChatMsgList();
    if (list != null && !list.isEmpty()) {
      for (int i = 0; i < list.size(); i++) {
        round1HandleMsgTimeStamp(list.get(i).getServerTime());
      }
      // Mode 2 marks rows fetched after endMsgTimestamp; an empty result leaves the adapter
      // untouched.
      mAdapter.setData(2, list, newMsgIdSet);
    }
    checkNoDataView();
  }

  private synchronized void appendPrevDataTaskDone(PhoneHistoryMsgData msgData) {
    if (mAdapter == null) {
      return;
    }
    List<Message> list = msgData.getChatMsgList();
    if (list != null && !list.isEmpty()) {
      for (int i = 0; i < list.size(); i++) {
        round1HandleMsgTimeStamp(list.get(i).getServerTime());
      }
      // Mode 3 marks rows fetched before startMsgTimestamp.
      mAdapter.setData(3, list, newMsgIdSet);
    }
    checkNoDataView();
  }

  /**
   * Widens the window to cover serverTime. Starting from -1/-1, the times 500, 300 and 800 leave
   * start at 300 and end at 800.
   */
  private void round1HandleMsgTimeStamp(long serverTime) {
    if (this.startMsgTimestamp == -1) {
      this.startMsgTimestamp = serverTime;
    } else {
      if (serverTime < this.startMsgTimestamp) {
        this.startMsgTimestamp = serverTime;
      }
    }

    if (this.endMsgTimestamp == -1) {
      this.endMsgTimestamp = serverTime;
    } else {
      if (serverTime > this.endMsgTimestamp) {
        this.endMsgTimestamp = serverTime;
      }
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Destroying the runners stops late results from reaching views that are gone.
    // switchMode(false) leaves delete mode and clears any marks.
    if (mLoadPrevTaskRunner != null) {
      mLoadPrevTaskRunner.onDestroy();
      mLoadPrevTaskRunner = null;
    }
    if (mLoadLastTaskRunner != null) {
      mLoadLastTaskRunner.onDestroy();
      mLoadLastTaskRunner = null;
    }

    if (mInitTaskRunner != null) {
      mInitTaskRunner.onDestroy();
      mInitTaskRunner = null;
    }

    switchMode(false);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, final View itemView, int position, long id) {
    Context ctx = getContext();
    if (ctx == null) {
      return;
    }
    // In delete mode a tap toggles the mark and moves the count by one, so the count always equals
    // the number of marked rows.
    final Message message = (Message) parent.getItemAtPosition(position);
    boolean isDeleteMode = mAdapter.isDeleteMode();
    if (isDeleteMode) {
      boolean isDeleted = message.isMarkDeleted();
      if (isDeleted) {
        mAdapter.setDeleteCount(mAdapter.getDeleteCount() - 1);
      } else {
        mAdapter.setDeleteCount(mAdapter.getDeleteCount() + 1);
      }
      message.setMarkDeleted(!isDeleted);
      mAdapter.updateItem(itemView, message);
      updateBtn();
    } else {
      // Outside delete mode, playback is refused while the current call line is not idle.
      if (getPhoneAgent().getCurrentCallLine().getState() != CallState.IDLE) {
        String msg = ctx.getString(R.string.chat_notice_incall_cannot_play_record);
        ToastUtil.show(ctx, msg, Toast.LENGTH_SHORT);
        return;
      }
      itemView.findViewById(R.id.markDeletedCheck).setVisibility(View.GONE);
      PhoneHistoryActivity activity = (PhoneHistoryActivity) getActivity();
      // A result of 1 plays with PlayMenuItem and 2 plays with PlaySystemRecording; any other
      // result does nothing.
      if (Objects.requireNonNull(activity).canPlayAndDownload(message) == 1) {
        PlayMenuItem playMenu = new PlayMenuItem(this, message);
        playMenu.execute();
      } else if (activity.canPlayAndDownload(message) == 2) {
        PlaySystemRecording systemPlayMenu = new PlaySystemRecording(this, message);
        systemPlayMenu.execute();
      }
    }
  }


  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
    final Message message = (Message) parent.getItemAtPosition(position);
    menuList = new ArrayList<>();
    String number = PhoneNumberUtil.convertToPhoneNumber(getContext(),
        message).getNumberToDisp();
    int chatType = message.getMsgType();

    // Number-based actions are offered only when a display number exists and contains no '*'.
    if (number != null && !number.contains("*")) {
      CopyNumberMenuItem copyMenuItem = new CopyNumberMenuItem(this, message);
      menuList.add(copyMenuItem);

      SearchNumberMenuItem searchNumberMenu = new SearchNumberMenuItem(this, message);
      menuList.add(searchNumberMenu);

      // The outbound block appears only when that preference is on; the inbound block needs both
      // the API check and the permission.
      if (PreferencesUtil.isRemoteCheckOutboundNumber(getContext())) {
        OutboundBlockMenuItem outboundBlockNumberMenu = new OutboundBlockMenuItem(this,
            message);
        menuList.add(outboundBlockNumberMenu);
      }

      if (ApiVersion.isApi25Later(getContext())
          && PreferencesUtil.hasAddToInboundBlacklistPermission(getContext())) {
        InboundBlockMenuItem addToBlockListMenu = new InboundBlockMenuItem(this, message);
        menuList.add(addToBlockListMenu);
      }
      DialBackMenuItem dialback = new DialBackMenuItem(this, message, false);
      menuList.add(dialback);
    }

    // Same codes as in onItemClick; code 1 also adds export and forward, and forward gets the
    // launcher so its result returns here.
    int cando = Objects.requireNonNull(((PhoneHistoryActivity) getActivity()))
        .canPlayAndDownload(message);
    if (cando == 1) {
      PlayMenuItem playMenu = new PlayMenuItem(this, message);
      menuList.add(playMenu);
      ExportAudioMenuItem exportAudioMenu = new ExportAudioMenuItem(this, message);
      menuList.add(exportAudioMenu);

      ForwardAudioMenuItem forwardAudioMenu = new ForwardAudioMenuItem(this, message,launcher);
      menuList.add(forwardAudioMenu);
    } else if (cando == 2) {
      PlaySystemRecording sysPlay = new PlaySystemRecording(this, message);
      menuList.add(sysPlay);
    }

    // Voice-message and personal-record types use DeleteVoiceMailMenuAction and every other type
    // uses DeleteOnMenuItem; doDeleteList makes the same split.
    if (chatType == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD
        || chatType == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD_SERVER
        || chatType == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE
        || chatType == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE_SERVER) {
      DeleteVoiceMailMenuAction dvm = new DeleteVoiceMailMenuAction(this, message);
      menuList.add(dvm);
    } else {
      DeleteOnMenuItem deleteMenu = new DeleteOnMenuItem(this, message);
      menuList.add(deleteMenu);
    }

    showMutiItemDialog();
    // Returning true consumes the long click, so onItemClick does not also fire for it.
    return true;
  }

  public void showMutiItemDialog() {
    // Any earlier dialog is dismissed first, so at most one menu dialog is open at a time.
    if (mMultiItemDialog != null) {
      mMultiItemDialog.dismiss();
      mMultiItemDialog = null;
    }
    List<String> strings = new ArrayList<String>();
    for (PhoneHistoryMenuItem menuItem : menuList) {
      strings.add(menuItem.getName());
    }
    mMultiItemDialog = DialogUtil.createSimpleListViewDialog(getActivity(),
        getString(R.string.common_title_selection), strings, (adapterView, view, i, l) -> {
          PhoneHistoryMenuItem menuItem = menuList.get(i);
          // Set before execute, so an activity result started by this item reaches it through the
          // launcher callback.
          mTargetMenuItem = menuItem;
          menuItem.execute();
          if (mMultiItemDialog != null) {
            mMultiItemDialog.dismiss();
            mMultiItemDialog = null;
          }
        });
  }

  public void deleteMsgFromCache(long guid) {
    if (mAdapter != null) {
      mAdapter.deleteMessage(guid);
    }
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    // The title-bar button toggles delete mode, and it enters delete mode only when the list has
    // rows.
    if (id == R.id.actionBtn) {
      if (mAdapter.isDeleteMode()) {
        switchMode(false);
      } else {
        if (mAdapter.getCount() > 0) {
          switchMode(true);
          mAdapter.notifyDataSetChanged();
        }
      }
    } else if (id == R.id.phoneHistoryDeleteBtn) {
      // The confirmation dialog opens only in delete mode with at least one row marked.
      if (mAdapter.isDeleteMode() && mAdapter.getDeleteCount() > 0) {
        FragmentManager fm = getParentFragmentManager();
        PhoneHistoryDeleteConfirmAll deleteAllDialog = new PhoneHistoryDeleteConfirmAll();
        deleteAllDialog.setPhoneHistoryFragment(this);
        deleteAllDialog.show(fm, Tag.DELETEALLDIALOG);
      }
    }
  }

  public void switchMode(boolean switchTo) {
    if (switchTo) {
      mAdapter.setDeleteMode(true);
    } else {
      // Leaving delete mode also cancels the marks before the rows and buttons redraw.
      mAdapter.setDeleteMode(false);
      mAdapter.cancelDelete();
    }
    mAdapter.notifyDataSetChanged();
    updateBtn();
  }

  private void updateBtn() {
    if (mAdapter.isDeleteMode()) {
      // In delete mode the label carries the marked count, for example 3 when three rows are
      // marked. The bottom row shows, and the title button reads cancel.
      String text = getString(R.string.generic_history_btn_delete, mAdapter.getDeleteCount());
      mDeleteBtn.setText(text);
      mDeleteBtn.setVisibility(View.VISIBLE);
      mPhoneHistoryBottomRow.setVisibility(View.VISIBLE);
      String editText = getString(R.string.generic_history_btn_cancel);
      mEditClearBtn.setText(editText);
    } else {
      String text = getString(R.string.generic_history_btn_delete, 0);
      mDeleteBtn.setText(text);
      mDeleteBtn.setVisibility(View.INVISIBLE);
      mPhoneHistoryBottomRow.setVisibility(View.GONE);
      mEditClearBtn.setText(R.string.common_btn_edit);
    }
  }

  /**
   * Deletes each marked message one by one through the same classes the single-delete menu uses; a
   * null list deletes nothing.
   */
  public void doDeleteList() {
    final List<Message> list = mAdapter.getDelteList();
    if (list != null) {
      for (Message msg : list) {
        int chatType = msg.getMsgType();
        if (chatType == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD
            || chatType == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD_SERVER
            || chatType == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE
            || chatType == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE_SERVER) {
          DeleteVoiceMailMenuAction dvm = new DeleteVoiceMailMenuAction(this, msg);
          dvm.doDelete();
        } else {
          DeleteOnMenuItem delete = new DeleteOnMenuItem(this, msg);
          delete.doDelete();
        }
      }
    }
  }

}
