/*
 * Runs the app's main screen: a bottom tab bar swaps four fragments into one frame, a dial keypad
 * sits over it, and unread badges sit on the tabs. Incoming intents are read in initialView,
 * onNewIntent and onResume. Dial intents open the keypad, a tab extra picks the fragment, and
 * shared content is sorted into image, video and file lists that wait until a contact picker
 * returns through one of two result launchers. DTMF digits typed during a call are queued and sent
 * from a private HandlerThread. Delayed popups (site selection, chat import options, password
 * expiry) are posted on a main-looper handler and wait until the initial permission check has run.
 * EventBus messages delivered on the main thread trigger badge recounts and several of those
 * popups.
 */
package com.torbeto.mobile.ezuc;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torbeto.mobile.ezuc.action.DialPad;
import com.torbeto.mobile.ezuc.action.ImportStreamFileAction;
import com.torbeto.mobile.ezuc.action.ImportStreamFileListAction;
import com.torbeto.mobile.ezuc.action.ImportTextFileAction;
import com.torbeto.mobile.ezuc.action.MainInitAction;
import com.torbeto.mobile.ezuc.adapter.PickerDialogListAdapter;
import com.torbeto.mobile.ezuc.addressbook.FragmentAddressBook;
import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.agent.NetworkService;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.AuthOption;
import com.torbeto.mobile.ezuc.bulletin.FragmentBulletin;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.chat.MsgViewCache;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity;
import com.torbeto.mobile.ezuc.contacthistory.FragmentContactHistory;
import com.torbeto.mobile.ezuc.contacthistory.HistoryViewCache;
import com.torbeto.mobile.ezuc.event.ChagMsgPlayedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgChangedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgDeletedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgReadEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgRecallEvent;
import com.torbeto.mobile.ezuc.event.ChatRoomMsgClearEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.event.PasswordExpiredEvent;
import com.torbeto.mobile.ezuc.manager.action.SystemRecordingAction;
import com.torbeto.mobile.ezuc.manager.task.BadgeUnreadCountTask;
import com.torbeto.mobile.ezuc.manager.task.SyncChatHistoryTask;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.phone.SystemRecordingDialog;
import com.torbeto.mobile.ezuc.setting.FragmentSetting;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.ChoosePBXSiteUtils;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FetchUriResult;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.KeypadController;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.UriInfo;
import com.torbeto.mobile.ezuc.util.UriUtil;
import com.torbeto.mobile.ezuc.util.ViewUtils;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends UCBaseActivity implements DialogInterface.OnDismissListener, View.OnClickListener, SystemRecordingAction.SystemRecordingDialogHolder {

    /**
     * Values of Message.what for msgActionHandler: MSG_POPUP_SITE_SELECTION_LIST leads to
     * onSiteSelectionReady and MSG_POPUP_CHAT_IMPORT_OPTION_LIST to onImportOptionReady.
     */
    private static final int MSG_POPUP_SITE_SELECTION_LIST = 1;
    private static final int MSG_POPUP_CHAT_IMPORT_OPTION_LIST = 2;
    /**
     * Delay before passwordAlertTimer runs after showPasswordExpiredNotice. Each call removes the
     * pending run first, so several calls within this window collapse into one popup check.
     */
    private static final int PASSWORD_ALERT_DELAY_MILLIS = 2000;
    /**
     * Tag passed to DialogUtil.setButton for the size and no-valid-file dialogs.
     * PasswordOnClickListener compares a clicked positive button's tag with it to dismiss
     * mSizeOutofLimitDialog.
     */
    private static final String SIZETOLARGE = "sizetolarge";

    /* chat fwd */
    private ActivityResultLauncher<Intent> sendFilelauncher;
    /**
     * Both launchers are registered in onCreate and handed to showPickerDialog. sendFilelauncher
     * finishes a shared-media import, and sendLinklauncher sends the text kept in filePathStr.
     */
    private ActivityResultLauncher<Intent> sendLinklauncher;

    //for debug flag
    private static final boolean DEVELOPER_MODE = false;

    /**
     * Read and cleared only by the OFFLINE negative-button branch of onClick.
     */
    private Dialog alertDialog_network_offline = null;

    /**
     * The tab bar row; onResume makes it visible every time the activity comes back.
     */
    private TableRow tableRowMainToolBar;

    private TextView btn_uc_list;
    private RelativeLayout btn_uc_list_layout;
    private TextView btn_address_book;
    private TextView btn_bulletin;
    private RelativeLayout btn_bulletin_layout;
    private TextView btn_setting;
    private TextView btn_keyboard;
    /**
     * Badge views. doUpdateBadgeUnreadCount writes the first two and updateSettingUnreadContent
     * writes the settings one. Each write is null-checked, so a count delivered before initialView
     * binds them is dropped.
     */
    private TextView txtUnreadAmount, bulletin_txtUnreadAmount;
    private TextView setting_txtUnreadAmount;

    /* keypad components */
    private KeypadController mKeypadController;
    /**
     * Dial buttons; configureVideoBtn hides the video one and widens the phone one when there is
     * no video call license.
     */
    private Button mKeypadPhoneDialBtn;
    private Button mKeypadVideoDialBtn;

    /**
     * Digits waiting to be sent as DTMF. onClickKeypadNumberButton fills it on the main thread and
     * dtmfTimer drains it on dtmfThread, so it has to be a concurrent queue. onResume replaces it
     * with an empty one.
     */
    private ConcurrentLinkedQueue<Character> dtmfQueue;
    /**
     * True while a dtmfTimer run is scheduled or in progress, so a key press posts the runnable
     * only when no drain is active. It is volatile because the main thread and dtmfThread both
     * write it.
     */
    private volatile boolean dtmfRunning = false;
    /**
     * Started in onCreate and quit in onDestroy. dtmfHandler runs on its looper, so the sleep
     * inside dtmfTimer blocks this thread and not the UI.
     */
    private HandlerThread dtmfThread = null;
    private Handler dtmfHandler = null;

    /* system recording */
    private SystemRecordingDialog mSystemRecordingDialog;

    /**
     * Change prompt shown for a password warning. onDismiss clears this field, so
     * showPromtePwdDialog can show the prompt again later.
     */
    private Dialog mPromotePasswordDialog;
    private Dialog mChangePasswordDialog;

    /**
     * Expiry notice and sync option list; showExpiredDialog and initSyncOptionDialog check or
     * clear these before creating a new one.
     */
    private Dialog mExpiredDialog;
    private Dialog mSyncOptionListDialog;
    /**
     * The chat-forward target list built in showPickerDialog. It is cleared there, after a pick,
     * and when either launcher returns RESULT_OK.
     */
    private Dialog mPickerDialog;

    /**
     * Created lazily in onClick and reused for the change-password dialog buttons; set back to
     * null in onDestroy and onSaveInstanceState.
     */
    private PasswordOnClickListener mPasswordDialogListener;

    //begin the badge method
    private TaskRunner msgCountTaskRunner;
    /**
     * One listener shared by all five tab bar buttons, attached in initialView.
     */
    private TabButtonOnClickListener mTabClickListener;
    /**
     * The tab button currently highlighted; btnFocus reverts it to the gray look before
     * highlighting the next one.
     */
    private TextView btnLast;
    /**
     * Recreated on each showPbxSiteUtils call and dismissed in onDestroy.
     */
    private ChoosePBXSiteUtils pbxSiteUtils = null;

    /**
     * Text received through a shared text intent. handleImportText stores it and sendLinklauncher
     * sends it once contacts are chosen.
     */
    private String filePathStr = null;
    /**
     * Accepted shared items, one list per kind. handleImportStream and handleImportStreamList fill
     * them up to 20 images, 5 videos and 5 files. sendFilelauncher consumes them and
     * cleanImportList empties them.
     */
    private final List<FetchUriResult> selectedUriImgResultList = new ArrayList<FetchUriResult>();
    private final List<FetchUriResult> selectedUriVideoResultList = new ArrayList<FetchUriResult>();
    private final List<FetchUriResult> selectedUriFileResultList = new ArrayList<FetchUriResult>();

    /**
     * One slot each for the size or no-valid-file dialog and for the missing-license dialog. Every
     * show path dismisses the old instance before creating a new one.
     */
    private Dialog mSizeOutofLimitDialog;
    private Dialog mNoPermissionDialog;

    /**
     * Replaces the held recording dialog, dismissing any earlier one first so only one is kept.
     */
    @Override
    public void setSysRecordingDialog(SystemRecordingDialog vDialog) {
        closeSysVoiceDialog();
        mSystemRecordingDialog = vDialog;
    }

    @Override
    public void closeSysVoiceDialog() {
        // Safe to call repeatedly: it does nothing once the field is null.
        if (mSystemRecordingDialog != null) {
            mSystemRecordingDialog.dismiss();
            mSystemRecordingDialog = null;
        }
    }

    /**
     * Reports the held dialog's current button state, or 0 when no recording dialog is held.
     */
    @Override
    public int getSysPrevBtnState() {
        int btnState = 0;
        if (mSystemRecordingDialog != null) {
            btnState = mSystemRecordingDialog.getCurrentBtnState();
        }
        return btnState;
    }

    /**
     * Handles both buttons of the change-password dialog, and the positive button of the size
     * dialog when that button carries the SIZETOLARGE tag.
     */
    private class PasswordOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.positivebtn) {
                // The size-dialog check comes first. A positive button tagged SIZETOLARGE
                // therefore never reaches the password branch, even while a change-password dialog
                // is open.
                if (SIZETOLARGE.equals(v.getTag())) {
                    if (mSizeOutofLimitDialog != null) {
                        mSizeOutofLimitDialog.dismiss();
                        mSizeOutofLimitDialog = null;
                    }
                } else if (mChangePasswordDialog != null) {

                    // Both fields are looked up on the dialog itself, not the activity, because
                    // they live in the dialog's layout.
                    EditText pwd1 = (EditText) mChangePasswordDialog.findViewById(R.id.password);
                    EditText pwd2 = (EditText) mChangePasswordDialog.findViewById(R.id.retypepassword);
                    String p1 = pwd1.getEditableText().toString();
                    String p2 = pwd2.getEditableText().toString();

                    // isPwdValid decides whether the first field passes. The retyped field is
                    // compared only after that, and a mismatch puts the error on the second field
                    // and moves focus there.
                    boolean isReady = ViewUtils.isPwdValid(mChangePasswordDialog.getContext(), p1, pwd1);
                    if (isReady) {
                        //check two password.
                        if (!p1.equals(p2)) {
                            pwd2.setError(mChangePasswordDialog.getContext().getText(R.string.pw_validation_pw_not_match));
                            pwd2.requestFocus();
                        } else {
                            // The dialog stays open after the request; the EventBusMessage handler
                            // dismisses it when tag 5002 arrives.
                            getWebAgent().changePassword(p1);
                        }
                    }
                }
            } else if (v.getId() == R.id.negativebtn) {
                // Cancel closes the change-password dialog without any request.
                if (mChangePasswordDialog != null) {
                    mChangePasswordDialog.dismiss();
                    mChangePasswordDialog = null;
                }
            }
        }
    }

    /**
     * Routes tab bar clicks by view id. The history and bulletin tabs are matched by their
     * enclosing layouts, the other tabs by the buttons themselves.
     */
    private class TabButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final int id = v.getId();

            if (id == R.id.btn_uc_list_layout) {
                switchTab(TAB_HISTORY);
            } else if (id == R.id.btn_address_book) {
                switchTab(TAB_CONTACTS);
            } else if (id == R.id.btn_bulletin_layout) {
                switchTab(TAB_BULLETIN);
            } else if (id == R.id.btn_setting) {
                switchTab(TAB_SETTINGS);
            } else if (id == R.id.btn_keyboard) {
                // Without a phone call license the keypad is not toggled, and btnFocus(btnLast)
                // reapplies the highlight of the tab that was already selected.
                if (PreferencesUtil.hasPhoneCallLicense(MainActivity.this)) {
                    toggleKeyboard();
                } else {
                    ToastUtil.show(MainActivity.this, getString(R.string.permission_no_voice_license), Toast.LENGTH_SHORT);
                    btnFocus(btnLast);
                }
            }
        }
    }

    /**
     * Tags attached to dialog buttons so the activity-wide onClick can tell which dialog a
     * positive or negative button belongs to.
     */
    private static class DialogTag {
        static final String EXPIRED = "expired";
        static final String OFFLINE = "offline";
        static final String PASSWORD = "password";
        static final String SYNC_OPTION = "syncOption";
    }

    /**
     * Delivers delayed popup requests on the main looper. Because it holds the activity through a
     * WeakReference, a message still queued after the activity is gone is dropped instead of
     * keeping the activity alive.
     */
    private static class MsgActionHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        public MsgActionHandler(MainActivity vActivity) {
            super(Looper.getMainLooper());
            mActivity = new WeakReference<MainActivity>(vActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the activity has been collected, in which case the message is ignored.
            MainActivity vActivity = mActivity.get();
            if (vActivity != null) {
                switch (msg.what) {
                    case MSG_POPUP_SITE_SELECTION_LIST: {
                        vActivity.onSiteSelectionReady();
                        break;
                    }
                    case MSG_POPUP_CHAT_IMPORT_OPTION_LIST: {
                        vActivity.onImportOptionReady();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Used by initAfterwork, doHandleImportOption and the EventBus handler to post delayed popups,
     * and by showPasswordExpiredNotice to run passwordAlertTimer.
     */
    private final MsgActionHandler msgActionHandler = new MsgActionHandler(this);

    /**
     * Chooses the tab at start or on a new intent. When state is being restored, the
     * FragmentManager has already put back the previous fragment, so only the button highlight is
     * synced. Otherwise the tab extra wins, and a missing or blank extra falls back to whatever
     * fragment is current.
     */
    private void switchTab(Bundle savedInstanceState, Intent intent) {
        if (savedInstanceState != null) {
            toPreviousTab();
        } else {
            String showTab = intent.getStringExtra(TAB);

            if (StringUtils.isNotBlank(showTab)) {
                switchTab(showTab);
            } else { //Default Tab
                toPreviousTab();
            }
        }
    }

    /**
     * With no fragment in the frame yet, it opens history. Otherwise it highlights the button
     * matching the fragment's class and creates nothing.
     */
    private void toPreviousTab() { //focus the button of the fragment currently shown
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.MainActivity_MainFrame);
        if (fragment == null) {
            switchTab(TAB_HISTORY);
        } else {
            if (fragment instanceof FragmentContactHistory) {
                btnFocus(btn_uc_list);
            } else if (fragment instanceof FragmentAddressBook) {
                btnFocus(btn_address_book);
            } else if (fragment instanceof FragmentBulletin) {
                btnFocus(btn_bulletin);
            } else if (fragment instanceof FragmentSetting) {
                btnFocus(btn_setting);
            }
        }
    }

    /**
     * Keys read from the TAB extra. Any other value, including "2", falls to the default branch of
     * switchTab and opens history.
     */
    public static final String TAB_HISTORY = "0";
    public static final String TAB_CONTACTS = "1";
    public static final String TAB_BULLETIN = "3";
    public static final String TAB_SETTINGS = "4";
    public static final String TAB = "tab";

    /**
     * Selecting the tab already shown scrolls its fragment to the top instead of replacing it; a
     * different tab gets a new fragment instance. In every case the matching button is highlighted
     * afterwards.
     */
    private void switchTab(String tabIndex) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.MainActivity_MainFrame);
        if (TAB_CONTACTS.equals(tabIndex)) {
            if (fragment instanceof FragmentAddressBook) {
                ((FragmentAddressBook) fragment).scrollToTop();
            } else {
                switchFragment(new FragmentAddressBook());
            }
            btnFocus(btn_address_book);
        } else if (TAB_BULLETIN.equals(tabIndex)) {
            if (fragment instanceof FragmentBulletin) {
                ((FragmentBulletin) fragment).scrollToTop();
            } else {
                switchFragment(new FragmentBulletin());
            }

            btnFocus(btn_bulletin);
        } else if (TAB_SETTINGS.equals(tabIndex)) {
            if (fragment instanceof FragmentSetting) {
                ((FragmentSetting) fragment).scrollToTop();
            } else {
                switchFragment(new FragmentSetting());
            }

            btnFocus(btn_setting);
        } else { //default
            // The default branch covers TAB_HISTORY and every unrecognized key.
            if (fragment instanceof FragmentContactHistory) {
                ((FragmentContactHistory) fragment).scrollToTop();
            } else {
                switchFragment(new FragmentContactHistory());
            }

            btnFocus(btn_uc_list);
        }
    }

    /**
     * Hides the keypad before the swap so it does not remain over the new fragment.
     * commitAllowingStateLoss lets the swap go through even after the state has been saved, for
     * example from onNewIntent, at the cost that the change may not survive a recreation.
     */
    private void switchFragment(Fragment fragment) {
        if (mKeypadController != null) {
            mKeypadController.hideKeypad("switchFragment");
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.MainActivity_MainFrame, fragment);
        fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Works in two steps: undo the highlight of btnLast with its plain icon and gray text, then
     * give v the highlighted icon and white text. A view that is none of the four tab buttons
     * changes nothing, but it still becomes btnLast.
     */
    private void btnFocus(TextView v) {
        if (btnLast != null) {
            //recovery
            if (btnLast.equals(btn_uc_list)) {
                btn_uc_list.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_ic_button_uc_list, 0, 0);
                btn_uc_list.setTextColor(ContextCompat.getColor(this, R.color.DarkGray2));
            } else if (btnLast.equals(btn_address_book)) {
                btn_address_book.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_ic_button_address_book, 0, 0);
                btn_address_book.setTextColor(ContextCompat.getColor(this, R.color.DarkGray2));
            } else if (btnLast.equals(btn_bulletin)) {
                btn_bulletin.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_ic_button_bulletin, 0, 0);
                btn_bulletin.setTextColor(ContextCompat.getColor(this, R.color.DarkGray2));
            } else if (btnLast.equals(btn_setting)) {
                btn_setting.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_ic_button_setting, 0, 0);
                btn_setting.setTextColor(ContextCompat.getColor(this, R.color.DarkGray2));
            }
        }
        //focus
        if (v.equals(btn_uc_list)) {
            btn_uc_list.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_ic_button_uc_list2, 0, 0);
            btn_uc_list.setTextColor(Color.WHITE);
        } else if (v.equals(btn_address_book)) {
            btn_address_book.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_ic_button_address_book2, 0, 0);
            btn_address_book.setTextColor(Color.WHITE);
        } else if (v.equals(btn_bulletin)) {
            btn_bulletin.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_ic_button_bulletin2, 0, 0);
            btn_bulletin.setTextColor(Color.WHITE);
        } else if (v.equals(btn_setting)) {
            btn_setting.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_ic_button_setting2, 0, 0);
            btn_setting.setTextColor(Color.WHITE);
        }

        // Remembered so the next call can revert exactly this button.
        btnLast = v;
    }

    /**
     * Only the address book fragment can consume a dismiss. The result tells dispatchKeyEvent
     * whether something was closed.
     */
    private boolean dismissContent() {
        boolean isHandled = false;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.MainActivity_MainFrame);
        if (fragment instanceof FragmentAddressBook) {
            isHandled = ((FragmentAddressBook) fragment).dismiss();
        }
        return isHandled;
    }

    /**
     * Any open address book overlay is closed before the keypad is toggled.
     */
    private void toggleKeyboard() {
        dismissContent();
        mKeypadController.switchKeypad();
    }

    /**
     * Passes the pressed key to the keypad display and, during a call, also queues it as a DTMF
     * tone. Only the first key of a burst posts dtmfTimer; later keys are picked up by the drain
     * already running. Any throwable from the keypad or phone agent is caught and logged.
     */
    public void onClickKeypadNumberButton(View vButton) {
        try {
            char key = mKeypadController.handleNumberKey(vButton);

            if (getPhoneAgent().getCurrentCallLine().getState() == CallState.INCALL) {
                dtmfQueue.add(key);
                if (!dtmfRunning) {
                    dtmfRunning = true;
                    // The 1 ms delay just hands the run over to dtmfThread.
                    dtmfHandler.postDelayed(dtmfTimer, 1);
                }
            }
        } catch (Throwable e) {
            Log.e("MainActivity", "ERROR:" + e.getLocalizedMessage(), e);
        }
    }

    public void onClickKeypadBackspace(View vButton) {
        mKeypadController.handleBackspaceKey(vButton);
    }

    /**
     * A blank input does nothing. Otherwise the keypad closes and a voice-only DialPad is stored
     * as the pending action before the microphone permission is checked.
     */
    public void onClickKeypadPhoneDialButton(View vButton) {
        try {
            String number = mKeypadController.getInputAll();
            String linkId = mKeypadController.getLinkId();
            if (StringUtils.isNotBlank(number)) {
                mKeypadController.hideKeypad("onClickKeypadPhoneDialButton");
                //Dial out for phone action (voice only)
                permissionAction = new DialPad(this, number, linkId, false);
                checkMicPermission();
            }
        } catch (Throwable e) {
            Log.e("MainActivity", "ERROR:" + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Same as the voice button, except the DialPad is built for video and both microphone and
     * camera permission are checked.
     */
    public void onClickKeypadVideoDialButton(View vButton) {
        try {
            String number = mKeypadController.getInputAll();
            String linkId = mKeypadController.getLinkId();
            if (StringUtils.isNotBlank(number)) {
                mKeypadController.hideKeypad("onClickKeypadVideoDialButton");
                //Dial out for phone action (video call)
                permissionAction = new DialPad(this, number, linkId, true);
                checkMicAndCameraPermission();
            }
        } catch (Throwable e) {
            Log.e("MainActivity", "ERROR:" + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Drains dtmfQueue one digit per run on dtmfThread. Each digit is sent for 250 ms, the thread
     * sleeps whatever remains of 250 ms, and the next run is posted 50 ms later. Example: if
     * sendDTMF takes 40 ms, the sleep is 210 ms, so digits start about 300 ms apart.
     */
    private Runnable dtmfTimer = new Runnable() {
        long time;

        @Override
        public void run() {
            try {
                // Set again here so the flag reads true for the whole run, not only from the
                // moment a key press posted it.
                dtmfRunning = true;
                if (!dtmfQueue.isEmpty()) {
                    Character c = dtmfQueue.poll();
                    if (c != null) {
                        time = SystemClock.elapsedRealtime();
                        getPhoneAgent().sendDTMF(c, 250);
                        Log.d("MainActivity", "dtmf send:" + c);
                        // time now holds the remaining wait: 250 minus the elapsed milliseconds. A
                        // send slower than 250 ms gives a non-positive value and no sleep.
                        time = 250 - (SystemClock.elapsedRealtime() - time);
                        if (time > 0) {
                            try {
                                Thread.sleep(time);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
                // Reposting only while digits remain, and clearing dtmfRunning otherwise, lets the
                // next key press restart the drain.
                if (!dtmfQueue.isEmpty()) {
                    dtmfHandler.postDelayed(this, 50);
                } else {
                    dtmfRunning = false;
                }
            } catch (Throwable e) {
                Log.e("MainActivity", "ERROR:" + e.getLocalizedMessage(), e);
            }
        }
    };

    /**
     * Back and Home are first offered to dismissContent. If the address book closed something, the
     * key is consumed; otherwise normal dispatch continues.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.i("MainActivity", "dispatchKeyEvent");
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            if (dismissContent()) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Runs on every return to the screen: shows the tab bar, recounts badges, resets DTMF state
     * and refreshes the status bar. Shared content is imported only with the chat action
     * permission. The delayed popups are scheduled only after the initial permission check has run
     * at least once.
     */
    @Override
    public void onResume() {
        Log.i(getClass().getSimpleName(), "Main onResume.................");
        super.onResume();

        tableRowMainToolBar.setVisibility(View.VISIBLE);

        doCalculateBadgeCount();

        dtmfRunning = false;
        // The fresh queue drops any digits left from before the pause.
        dtmfQueue = new ConcurrentLinkedQueue<Character>();

        updateStatusBar();

        if (PreferencesUtil.hasChatActionPermission(MainActivity.this)) {
            handleFileImport();
        }

        if (PreferencesUtil.getInitialPermissionCheckDone(this) == 0) { //initial permission check did not yet done
            return;
        }
        initAfterwork();
    }

    /**
     * After a 1 s delay, requests the site selection list when old chat events are already synced;
     * otherwise it requests the chat import options first.
     */
    private void initAfterwork() {
        if (PreferencesUtil.isSyncOldChatEventDone(this)) {
            msgActionHandler.sendEmptyMessageDelayed(MSG_POPUP_SITE_SELECTION_LIST, 1000);
        } else {
            msgActionHandler.sendEmptyMessageDelayed(MSG_POPUP_CHAT_IMPORT_OPTION_LIST, 1000);
        }
    }

    /**
     * Runs from msgActionHandler. The import option dialog appears only if WebAgent still asks for
     * it, and the flag is cleared in the same locked block, so repeated messages show it once per
     * request.
     */
    private void onImportOptionReady() {
        if (PreferencesUtil.getInitialPermissionCheckDone(this) == 0) { //initial permission check did not yet done
            return;
        }

        synchronized (this) {
            if (WebAgent.chatDataImportOptionRequired) {
                initSyncOptionDialog();
                WebAgent.chatDataImportOptionRequired = false;
            }
        }
    }

    /**
     * Same pattern as onImportOptionReady, applied to the site selection list and
     * WebAgent.siteSelectionListRequired.
     */
    private void onSiteSelectionReady() {
        if (PreferencesUtil.getInitialPermissionCheckDone(this) == 0) { //initial permission check did not yet done
            return;
        }

        synchronized (this) {
            if (WebAgent.siteSelectionListRequired) {
                showPbxSiteUtils();
                WebAgent.siteSelectionListRequired = false;
            }
        }
    }

    /**
     * Turns the current intent into a pending import action. When both text and stream extras are
     * present, the text branch wins because it is tested first. Each branch stores its action in
     * permissionAction and then requests storage permission.
     */
    private void handleFileImport() {
        // Starts from empty lists so items from an earlier share are not sent again.
        cleanImportList();
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null && intent.hasExtra(Intent.EXTRA_TEXT)) {
            String importDataType = type;
            String vText = intent.getStringExtra(Intent.EXTRA_TEXT);
            permissionAction = new ImportTextFileAction(this, importDataType, vText);
            checkStoragePermission();
        } else if (Intent.ACTION_SEND.equals(action) && type != null && intent.hasExtra(Intent.EXTRA_STREAM)) {
            String importDataType = type;
            // When no stream Uri is attached, it tries to parse the text extra as one; a parse
            // failure leaves vUri null.
            Uri vUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (vUri == null) {
                String vUriStr = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (vUriStr != null) {
                    try {
                        vUri = Uri.parse(vUriStr);
                    } catch (Throwable ignore) {
                        //do nothing
                    }
                }
            }

            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            String title = intent.getStringExtra(Intent.EXTRA_TITLE);
            permissionAction = new ImportStreamFileAction(this, importDataType, vUri, subject, title);
            checkStoragePermission();
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null && intent.hasExtra(Intent.EXTRA_STREAM)) {
            String importDataType = type;
            // ACTION_SEND_MULTIPLE carries its Uris as a list under the same stream key.
            ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            String title = intent.getStringExtra(Intent.EXTRA_TITLE);
            permissionAction = new ImportStreamFileListAction(this, importDataType, uriList, subject, title);
            checkStoragePermission();
        }
        // Clearing the action stops a later onResume, which reads the same intent, from importing
        // it a second time.
        getIntent().setAction("");
        setResult(RESULT_OK);
    }

    private void cleanImportList() {
        selectedUriImgResultList.clear();
        selectedUriVideoResultList.clear();
        selectedUriFileResultList.clear();
    }

    /**
     * Keeps the shared text and opens the chat target picker; the text is sent when
     * sendLinklauncher gets RESULT_OK.
     */
    public void handleImportText(final String importDataType, final String filePathStr) {
        this.filePathStr = filePathStr;
        Log.i("MainActivity", "importDataType:" + importDataType + ", filePathStr:" + this.filePathStr);
        showPickerDialog(null, sendLinklauncher);
    }

    /**
     * Sorts each shared Uri into the image, video or file list. Items are skipped without being
     * counted when they are app-private, unreadable or of unknown type. They count as invalid when
     * larger than the upload limit or beyond 20 images, 5 videos or 5 files. A kind without a
     * license is dropped and recorded for one combined notice.
     */
    public void handleImportStreamList(final String importDataType, final ArrayList<Uri> uriList,
                                       String subject, String title) {
        try {
            // -1 means no upload limit, and every size check below is skipped for it.
            long sizeLimit = PreferencesUtil.getFileUploadUpperLimit(this);
            int vInvalidCount = 0;
            boolean hasImgNoPermission = false;
            boolean hasVideoNoPermission = false;
            boolean hasFileNoPermission = false;
            for (Uri uri : uriList) {
                String vSchema = uri.getScheme();
                FetchUriResult result = null;
                String vType = null;
                // For file Uris the size comes from File.length and the type from the file name.
                if ("file".equalsIgnoreCase(vSchema)) {
                    String vSrcPath = uri.getPath();
                    if (vSrcPath == null) {
                        continue;
                    }
                    File vSrcFile = new File(vSrcPath);
                    // Files inside the app's own data directory are ignored.
                    if (isAppPrivateFile(vSrcFile)) {
                        continue;
                    }
                    if (sizeLimit != -1L && vSrcFile.length() > sizeLimit) {
                        vInvalidCount++;
                        continue; //check next one
                    }
                    result = new FetchUriResult();
                    result.setFile(vSrcFile);
                    vType = FileUtil.getFileMimeType(vSrcFile.getName());
                } else if ("content".equalsIgnoreCase(vSchema)) {
                    // For content Uris, readFileFromUri yields the file and, where available, a
                    // UriInfo with size and MIME type. The type from the file name is the
                    // fallback.
                    result = UriUtil.readFileFromUri(this, uri, subject, title, sizeLimit);
                    if (result == null) {
                        continue;
                    }

                    UriInfo uriInfo = result.getUriInfo();
                    if (sizeLimit != -1L && uriInfo != null && uriInfo.getFileSize() > sizeLimit) {
                        vInvalidCount++;
                        continue; //check next one
                    }

                    if (uriInfo != null) {
                        vType = uriInfo.getMimeType();
                    }

                    if (vType == null) {
                        vType = FileUtil.getFileMimeType(result.getFile().getName());
                    }
                }

                // Uris with any other scheme, or whose type cannot be found, end up here and are
                // skipped.
                if (vType == null) {
                    continue;
                }

                if (vType.startsWith("image/")) {
                    if (!PreferencesUtil.hasChatPhotoActionPermission(this)) {
                        //image was selected, but no chat image send license
                        if (!hasImgNoPermission) {
                            hasImgNoPermission = true;
                        }
                    } else {
                        // Example: with 20 images already accepted, a 21st image only raises
                        // vInvalidCount.
                        if (selectedUriImgResultList.size() < 20) {
                            selectedUriImgResultList.add(result);
                        } else {
                            vInvalidCount++;
                        }
                    }
                } else if (vType.startsWith("video/")) {
                    if (!PreferencesUtil.hasChatVideoActionPermission(this)) {
                        //video was selected, but no chat video send license
                        if (!hasVideoNoPermission) {
                            hasVideoNoPermission = true;
                        }
                    } else {
                        if (selectedUriVideoResultList.size() < 5) {
                            selectedUriVideoResultList.add(result);
                        } else {
                            vInvalidCount++;
                        }
                    }
                } else {
                    if (!PreferencesUtil.hasChatFileActionPermission(this)) {
                        //other files was selected, but no chat file send license
                        if (!hasFileNoPermission) {
                            hasFileNoPermission = true;
                        }
                    } else {
                        if (selectedUriFileResultList.size() < 5) {
                            selectedUriFileResultList.add(result);
                        } else {
                            vInvalidCount++;
                        }
                    }
                }
            }

            // With every license present, the result goes straight to dosendFiles. Otherwise the
            // notice is shown first, and dosendFiles runs when the notice is closed.
            if (!hasImgNoPermission && !hasVideoNoPermission && !hasFileNoPermission) {
                dosendFiles(vInvalidCount);
            } else {
                if (mNoPermissionDialog != null) {
                    mNoPermissionDialog.dismiss();
                    mNoPermissionDialog = null;
                }

                // These seven branches cover every non-empty combination of the three
                // missing-license flags and pick the matching message. Example: images and files
                // without license, videos fine, gives the photo-and-file message.
                if (hasImgNoPermission && !hasVideoNoPermission && !hasFileNoPermission) {
                    mNoPermissionDialog = DialogUtil.showSimpleDialog(this,
                            getString(R.string.chat_validation_no_photo_permission));
                } else if (!hasImgNoPermission && hasVideoNoPermission && !hasFileNoPermission) {
                    mNoPermissionDialog = DialogUtil.showSimpleDialog(this,
                            getString(R.string.chat_validation_no_video_permission));
                } else if (!hasImgNoPermission && !hasVideoNoPermission && hasFileNoPermission) {
                    mNoPermissionDialog = DialogUtil.showSimpleDialog(this,
                            getString(R.string.chat_validation_no_file_permission));
                } else if (hasImgNoPermission && hasVideoNoPermission && !hasFileNoPermission) {
                    mNoPermissionDialog = DialogUtil.showSimpleDialog(this,
                            getString(R.string.chat_validation_no_photo_video_permission));
                } else if (hasImgNoPermission && !hasVideoNoPermission && hasFileNoPermission) {
                    mNoPermissionDialog = DialogUtil.showSimpleDialog(this,
                            getString(R.string.chat_validation_no_photo_file_permission));
                } else if (!hasImgNoPermission && hasVideoNoPermission && hasFileNoPermission) {
                    mNoPermissionDialog = DialogUtil.showSimpleDialog(this,
                            getString(R.string.chat_validation_no_video_file_permission));
                } else if (hasImgNoPermission && hasVideoNoPermission && hasFileNoPermission) {
                    mNoPermissionDialog = DialogUtil.showSimpleDialog(this,
                            getString(R.string.chat_validation_no_photo_video_file_permission));
                }

                // Copied into an effectively final local so the close lambda can pass the count
                // on.
                final int vInvalidCount2 = vInvalidCount;
                DialogUtil.setButton(null,
                        mNoPermissionDialog,
                        null,
                        null,
                        getString(R.string.common_btn_close), (v) -> {
                            if (mNoPermissionDialog != null) {
                                mNoPermissionDialog.dismiss();
                                mNoPermissionDialog = null;
                            }

                            dosendFiles(vInvalidCount2);
                        });
            }
        } catch (Throwable e) {
            Log.e("MainActivity", "ERROR:" + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Chooses the follow-up from two facts: were any items rejected, and is anything left to send.
     * Rejects with nothing left shows a size warning. Rejects with something left shows the limits
     * and offers share or cancel. No rejects and nothing left shows a no-valid-file notice.
     * Otherwise the picker opens at once. Example: 25 in-size images keep 20 and count 5 invalid,
     * which takes the second path.
     */
    private void dosendFiles(int vInvalidCount) {
        if (vInvalidCount > 0) {
            long sizeLimit = PreferencesUtil.getFileUploadUpperLimit(this);
            if (selectedUriImgResultList.isEmpty() && selectedUriVideoResultList.isEmpty() && selectedUriFileResultList.isEmpty()) {
                if (mSizeOutofLimitDialog != null) {
                    mSizeOutofLimitDialog.dismiss();
                    mSizeOutofLimitDialog = null;
                }

                mSizeOutofLimitDialog = DialogUtil.showSimpleDialog(this,
                        getString(R.string.chat_validation_no_valid_file_to_send_w_size_warning, FileUtil.convertFileSizeDisplay(sizeLimit)));
                DialogUtil.setButton(SIZETOLARGE,
                        mSizeOutofLimitDialog,
                        null,
                        null,
                        getString(R.string.common_btn_close), (v1) -> {
                            mSizeOutofLimitDialog.dismiss();
                            cleanImportList();
                        });
            } else {
                if (mSizeOutofLimitDialog != null) {
                    mSizeOutofLimitDialog.dismiss();
                    mSizeOutofLimitDialog = null;
                }

                // The numbers shown are fixed at 20 photos, 5 videos and 5 documents, matching the
                // caps in the import methods, followed by the formatted size limit.
                mSizeOutofLimitDialog = DialogUtil.showSimpleDialog(this,
                        getString(R.string.chat_validation_has_valid_file_to_send,
                                getResources().getQuantityString(R.plurals.photoCount,
                                        20, 20),
                                getResources().getQuantityString(R.plurals.videoCount,
                                        5, 5),
                                getResources().getQuantityString(R.plurals.documentCount,
                                        5, 5),
                                FileUtil.convertFileSizeDisplay(sizeLimit)));
                DialogUtil.setButton(SIZETOLARGE,
                        mSizeOutofLimitDialog,
                        getString(R.string.common_btn_cancel),
                        (v2) -> {
                            // Cancel drops the accepted items so nothing is sent later.
                            mSizeOutofLimitDialog.dismiss();
                            cleanImportList();
                        },
                        getString(R.string.common_btn_share),
                        (v3) -> {
                            // Share keeps the accepted items and opens the picker whose launcher
                            // sends them.
                            mSizeOutofLimitDialog.dismiss();
                            showPickerDialog(null, sendFilelauncher);
                        });
            }
        } else {
            if (selectedUriImgResultList.isEmpty() && selectedUriVideoResultList.isEmpty() && selectedUriFileResultList.isEmpty()) {
                if (mSizeOutofLimitDialog != null) {
                    mSizeOutofLimitDialog.dismiss();
                    mSizeOutofLimitDialog = null;
                }

                mSizeOutofLimitDialog = DialogUtil.showSimpleDialog(this,
                        getString(R.string.chat_validation_no_valid_file_to_send));
                DialogUtil.setButton(SIZETOLARGE,
                        mSizeOutofLimitDialog,
                        null,
                        null,
                        getString(R.string.common_btn_close), (v4) -> {
                            mSizeOutofLimitDialog.dismiss();
                            cleanImportList();
                        });
            } else {
                // Nothing was rejected and something was accepted, so no dialog is needed before
                // choosing targets.
                showPickerDialog(null, sendFilelauncher);
            }
        }
    }

    /**
     * Single-item version of handleImportStreamList. An oversized item shows the size dialog at
     * once and stops. A missing license shows the notice, after which the picker opens only if
     * something is already in the lists. Items over the 20/5/5 caps are dropped without a notice.
     */
    public void handleImportStream(final String importDataType, final Uri uri,
                                   String subject, String title) {
        try {
            String vSchema = uri.getScheme();
            FetchUriResult result = null;
            String vType = null;
            long sizeLimit = PreferencesUtil.getFileUploadUpperLimit(this);
            if ("file".equalsIgnoreCase(vSchema)) {
                String vSrcPath = uri.getPath();
                if (vSrcPath != null) {
                    File vSrcFile = new File(vSrcPath);
                    // A file inside the app's data directory ends the import with no dialog.
                    if (isAppPrivateFile(vSrcFile)) {
                        return;
                    }

                    if (sizeLimit != -1L && vSrcFile.length() > sizeLimit) {
                        showSizeToBigDialog(sizeLimit);
                        return;
                    }

                    result = new FetchUriResult();
                    result.setFile(vSrcFile);
                    vType = FileUtil.getFileMimeType(vSrcFile.getName());
                }
            } else if ("content".equalsIgnoreCase(vSchema)) {
                result = UriUtil.readFileFromUri(this, uri, subject, title, sizeLimit);
                if (result != null) {
                    UriInfo vUriInfo = result.getUriInfo();
                    if (sizeLimit != -1L && vUriInfo != null && vUriInfo.getFileSize() > sizeLimit) {
                        showSizeToBigDialog(sizeLimit);
                        return;
                    }

                    if (vUriInfo != null) {
                        vType = vUriInfo.getMimeType();
                    }

                    if (vType == null) {
                        vType = FileUtil.getFileMimeType(result.getFile().getName());
                    }
                }
            }

            boolean hasImgNoPermission = false;
            boolean hasVideoNoPermission = false;
            boolean hasFileNoPermission = false;

            // vType stays null for other schemes, a missing file path or an unreadable content
            // Uri. In that case nothing is added and no dialog appears.
            if (vType != null) {
                if (vType.startsWith("image/")) {
                    if (!PreferencesUtil.hasChatPhotoActionPermission(this)) {
                        //image was selected, but no chat image send license
                        hasImgNoPermission = true;
                    } else {
                        if (selectedUriImgResultList.size() < 20) {
                            selectedUriImgResultList.add(result);
                        }
                    }
                } else if (vType.startsWith("video/")) {
                    if (!PreferencesUtil.hasChatVideoActionPermission(this)) {
                        //video was selected, but no chat video send license
                        hasVideoNoPermission = true;
                    } else {
                        if (selectedUriVideoResultList.size() < 5) {
                            selectedUriVideoResultList.add(result);
                        }
                    }
                } else {
                    if (!PreferencesUtil.hasChatFileActionPermission(this)) {
                        //other files was selected, but no chat file send license
                        hasFileNoPermission = true;
                    } else {
                        if (selectedUriFileResultList.size() < 5) {
                            selectedUriFileResultList.add(result);
                        }
                    }
                }
            }

            // With all licenses present, the picker opens only when something was accepted.
            if (!hasImgNoPermission && !hasVideoNoPermission && !hasFileNoPermission) {
                if (!selectedUriImgResultList.isEmpty() || !selectedUriVideoResultList.isEmpty() || !selectedUriFileResultList.isEmpty()) {
                    showPickerDialog(null, sendFilelauncher);
                }
            } else {
                if (mNoPermissionDialog != null) {
                    mNoPermissionDialog.dismiss();
                    mNoPermissionDialog = null;
                }

                if (hasImgNoPermission && !hasVideoNoPermission && !hasFileNoPermission) {
                    mNoPermissionDialog = DialogUtil.showSimpleDialog(this,
                            getString(R.string.chat_validation_no_photo_permission));
                } else if (!hasImgNoPermission && hasVideoNoPermission && !hasFileNoPermission) {
                    mNoPermissionDialog = DialogUtil.showSimpleDialog(this,
                            getString(R.string.chat_validation_no_video_permission));
                } else if (!hasImgNoPermission && !hasVideoNoPermission && hasFileNoPermission) {
                    mNoPermissionDialog = DialogUtil.showSimpleDialog(this,
                            getString(R.string.chat_validation_no_file_permission));
                } else if (hasImgNoPermission && hasVideoNoPermission && !hasFileNoPermission) {
                    mNoPermissionDialog = DialogUtil.showSimpleDialog(this,
                            getString(R.string.chat_validation_no_photo_video_permission));
                } else if (hasImgNoPermission && !hasVideoNoPermission && hasFileNoPermission) {
                    mNoPermissionDialog = DialogUtil.showSimpleDialog(this,
                            getString(R.string.chat_validation_no_photo_file_permission));
                } else if (!hasImgNoPermission && hasVideoNoPermission && hasFileNoPermission) {
                    mNoPermissionDialog = DialogUtil.showSimpleDialog(this,
                            getString(R.string.chat_validation_no_video_file_permission));
                } else if (hasImgNoPermission && hasVideoNoPermission && hasFileNoPermission) {
                    mNoPermissionDialog = DialogUtil.showSimpleDialog(this,
                            getString(R.string.chat_validation_no_photo_video_file_permission));
                }

                if (mNoPermissionDialog != null) {
                    DialogUtil.setButton(null,
                            mNoPermissionDialog,
                            null,
                            null,
                            getString(R.string.common_btn_close), (v5) -> {
                                if (mNoPermissionDialog != null) {
                                    mNoPermissionDialog.dismiss();
                                    mNoPermissionDialog = null;
                                }

                                // On close, anything accepted before the notice still goes on to
                                // the picker.
                                if (!selectedUriImgResultList.isEmpty() || !selectedUriVideoResultList.isEmpty() || !selectedUriFileResultList.isEmpty()) {
                                    showPickerDialog(null, sendFilelauncher);
                                }
                            });
                }
            }
        } catch (Throwable e) {
            Log.e("MainActivity", "ERROR:" + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Replaces any open size dialog with the single-file maximum-size notice for the given limit.
     */
    private void showSizeToBigDialog(long sizeLimit) {
        if (mSizeOutofLimitDialog != null) {
            mSizeOutofLimitDialog.dismiss();
            mSizeOutofLimitDialog = null;
        }

        mSizeOutofLimitDialog = DialogUtil.showSimpleDialog(this,
                getString(R.string.chat_validation_doc_maxsize, FileUtil.convertFileSizeDisplay(sizeLimit)));
        DialogUtil.setButton(SIZETOLARGE,
                mSizeOutofLimitDialog,
                null,
                null,
                getString(R.string.common_btn_close), (v) -> mSizeOutofLimitDialog.dismiss());
    }

    /**
     * Resolves both paths canonically, so forms with ".." or symbolic links are compared by their
     * real location. A file counts as private when it is the data directory itself or lies below
     * it. Appending the separator keeps a sibling whose name only starts with the same text from
     * matching. If either path cannot be resolved, the file is treated as private.
     */
    private boolean isAppPrivateFile(File vFile) {
        try {
            String vPath = vFile.getCanonicalPath();
            String vDataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return vPath.equals(vDataDir) || vPath.startsWith(vDataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }


    /**
     * Opens the keypad from a dial intent and reports whether it did, clearing the action so the
     * same intent is not handled again. Two sources are accepted: ACTION_CALL with a Uri, and the
     * main or custom page action with phoneAction "sipDial".
     */
    private boolean handleDial() {
        Intent intent = getIntent();
        String action = intent.getAction();

        if (Intent.ACTION_CALL.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                String phoneNumber = uri.getSchemeSpecificPart();
                dismissContent();
                // Example: a scheme-specific part of " 02-1234-5678" becomes "0212345678".
                phoneNumber = phoneNumber.trim().replace("-", "");
                mKeypadController.showKeypad(phoneNumber, null);
                intent.setAction("");
                return true;
            }
        } else if (Intent.ACTION_MAIN.equals(action) || "com.torbeto.mobileapp.ezuc.mainpage".equals(action)) {
            String vPhoneAction = intent.getStringExtra("phoneAction");
            String vPhoneNumber = intent.getStringExtra("phoneNumber");
            String linkId = intent.getStringExtra("linkId");

            // Any other phoneAction falls through to false, so the caller switches tabs instead.
            if ("sipDial".equals(vPhoneAction)) {
                dismissContent();
                mKeypadController.showKeypad(vPhoneNumber, linkId);
                intent.setAction("");

                return true;
            }
        }
        return false;
    }

    /**
     * A logged-out user finishes the activity before anything else. Otherwise the new intent
     * replaces the old one, and handleDial, handleFileImport and switchTab all read it. A non-dial
     * intent switches tab and schedules the password notice. A chatId extra opens that chat with
     * the history tab highlighted.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("MainActivity", " ............... onNewIntent:" + intent);
        if (AppUtils.isNotLogin(this)) {
            Log.i("MainActivity", "onNewIntent not login finish main activity");
            finish();
            return;
        }

        super.onNewIntent(intent);
        // Must come before handleDial, which reads getIntent.
        setIntent(intent);

        if (!handleDial()) {
            switchTab(null, intent);
            showPasswordExpiredNotice();
        }

        String chatId = intent.getStringExtra("chatId");
        if (StringUtils.isNotBlank(chatId)) {
            // Defaults to true when the extra is absent.
            boolean chatEnterLeftRight = intent.getBooleanExtra("chatEnterLeftRight", true);
            btnFocus(btn_uc_list);
            AppUtils.doNaviChat(MainActivity.this, chatId, null, chatEnterLeftRight);
        } else {
            dumpIntent(intent);
        }
    }

    /**
     * Maps the display density to the usual bucket name using descending thresholds. Example:
     * 2.625 is below 3.0 but at least 2.0, giving "xhdpi".
     */
    private String getDensityName(Context context) {
        double density = context.getResources().getDisplayMetrics().density;
        if (density >= 4.0) {
            return "xxxhdpi";
        }
        if (density >= 3.0) {
            return "xxhdpi";
        }
        if (density >= 2.0) {
            return "xhdpi";
        }
        if (density >= 1.5) {
            return "hdpi";
        }
        if (density >= 1.0) {
            return "mdpi";
        }
        return "ldpi";
    }

    /**
     * Logs screen height in dp, the density bucket and the layout size. Small and undefined layout
     * sizes produce no size line.
     */
    private void printDeviceDimension() {
        Log.i("MainActivity", "UCDensity: screenHeightDp:" + getResources().getConfiguration().screenHeightDp);
        Log.i("MainActivity", "UCDensity: density:" + getDensityName(this));

        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            Log.i("MainActivity", "UCDensity: layoutSize: large");
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            Log.i("MainActivity", "UCDensity: layoutSize: xlarge");
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            Log.i("MainActivity", "UCDensity: layoutSize: normal");
        }
    }

    /**
     * Registers both result launchers first, because registerForActivityResult must be called
     * before the activity is started. It then starts the DTMF thread, picks the full or basic
     * permission path from the stored counter, and creates the two view caches.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("MainActivity", "Main onCreate ............");
        super.onCreate(savedInstanceState);

        // On RESULT_OK with data: closes the picker, sends every accepted item to every chosen
        // jid, empties the lists and opens the chat room of the first jid. Nothing is sent when
        // the lists are empty or no jid came back.
        sendFilelauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                if (result.getData() != null) {
                    final Intent data = result.getData();
                    if (mPickerDialog != null) {
                        mPickerDialog.dismiss();
                        mPickerDialog = null;
                    }

                    if (!selectedUriImgResultList.isEmpty() || !selectedUriVideoResultList.isEmpty() || !selectedUriFileResultList.isEmpty()) {
                        File importDataDir = MediaFileUtil.getImportSharedMediaFileDir(this);

                        Bundle extras = data.getExtras();
                        // The contact picker returns the chosen chat ids under "jidList".
                        ArrayList<String> contactList = extras.getStringArrayList("jidList");
                        if (contactList != null && !contactList.isEmpty()) {

                            for (FetchUriResult fur : selectedUriImgResultList) {
                                handleUriResult(contactList, fur, importDataDir);
                            }

                            for (FetchUriResult fur : selectedUriVideoResultList) {
                                handleUriResult(contactList, fur, importDataDir);
                            }

                            for (FetchUriResult fur : selectedUriFileResultList) {
                                handleUriResult(contactList, fur, importDataDir);
                            }

                            // Cleared right after sending, because handleUriResult has already
                            // moved or copied each file. The next import then starts empty.
                            cleanImportList();

                            String chatId = contactList.get(0);
                            Intent i = new Intent(this, ChatRoomActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("chatId", chatId);
                            i.putExtras(bundle);
                            startActivity(i);
                        }
                    }
                }
            }
        });

        // On RESULT_OK with data: closes the picker and sends the stored text as one message to
        // all chosen jids. When sendMessage reports success, the chat room of the first receiver
        // opens. A null filePathStr sends nothing.
        sendLinklauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                if (result.getData() != null) {
                    final Intent data = result.getData();
                    if (mPickerDialog != null) {
                        mPickerDialog.dismiss();
                        mPickerDialog = null;
                    }
                    Log.i("MainActivity", "file:" + filePathStr);
                    if (filePathStr != null) {
                        Bundle extras = data.getExtras();
                        ArrayList<String> contactList = extras.getStringArrayList("jidList");

                        List<ChatReceiver> toReceivers = new ArrayList<ChatReceiver>();
                        if (contactList != null) {
                            for (String to : contactList) {
                                toReceivers.add(new ChatReceiver(to));
                            }
                        }

                        boolean status = ChatActionUtil.sendMessage(this, null, toReceivers, filePathStr);
                        if (status) {
                            if (!toReceivers.isEmpty()) {
                                ChatReceiver chatRoomReceiver = toReceivers.get(0);
                                Intent i = new Intent(this, ChatRoomActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("chatId", chatRoomReceiver.getReceiverJid());
                                i.putExtras(bundle);
                                startActivity(i);
                            }
                        }
                    }
                }
            }
        });

        printDeviceDimension();

        // The thread is started before its looper is read, since dtmfHandler needs a running
        // looper.
        dtmfThread = new HandlerThread("uc_main");
        dtmfThread.start();
        dtmfHandler = new Handler(dtmfThread.getLooper());

        // The same MainInitAction is the pending action on both paths. A counter below 3 runs the
        // full initial permission check.
        permissionAction = new MainInitAction(this);
        if (PreferencesUtil.getInitialPermissionCheckDone(this) < 3) {
            checkInitialPermission();
        } else {
            applyBasicPermission();
        }

        // Both caches are created with the application context, not the activity.
        MsgViewCache.getInstance(getApplicationContext());
        HistoryViewCache.getInstance(getApplicationContext());
    }

    /**
     * Called when the initial permission check ends. It records the check through
     * addInitialPermissionCheckDone, whose counter onResume and the popup handlers compare with
     * zero, then schedules the password notice and the delayed popups.
     */
    public void initialPermissionDone() {
        PreferencesUtil.addInitialPermissionCheckDone(this);

        //show password expired hint.
        showPasswordExpiredNotice();
        initAfterwork();
    }

    /**
     * Logs every extra key and value at error level; onNewIntent calls it for intents without a
     * chatId.
     */
    public static void dumpIntent(Intent i) {
        Bundle bundle = i.getExtras();
        if (bundle != null) {
            Iterator<String> keys = bundle.keySet().iterator();
            Log.e("MainActivity", "Dumping Intent start");
            while (keys.hasNext()) {
                String key = keys.next();
                Log.e("MainActivity", "[" + key + "=" + bundle.get(key) + "]");
            }
            Log.e("MainActivity", "Dumping Intent end");
        }
    }

    /**
     * Closes the keypad without animation and releases its tone resources before the activity
     * leaves the foreground.
     */
    @Override
    public void onPause() {
        Log.i("MainActivity", "Main onPause.......................");
        if (mKeypadController != null) {
            mKeypadController.hideKeypadWithoutAnimation();
            mKeypadController.releaseTone();
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        Log.i("MainActivity", "Main onStart.......................");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("MainActivity", "Main onStop.......................");
        super.onStop();
    }

    /**
     * Tears down in this order: the badge task, the site list and password dialogs, listeners,
     * pending fragment transactions, the keypad, queued DTMF and password runs, and finally the
     * DTMF thread.
     */
    @Override
    protected void onDestroy() {
        Log.i("MainActivity", "Main  activity .................... onDestroy");

        if (msgCountTaskRunner != null) {
            msgCountTaskRunner.onDestroy();
            msgCountTaskRunner = null;
        }

        if (pbxSiteUtils != null) {
            pbxSiteUtils.dismiss();
            pbxSiteUtils = null;
        }

        if (mExpiredDialog != null) {
            mExpiredDialog.dismiss();
            mExpiredDialog = null;
        }

        if (mChangePasswordDialog != null) {
            mChangePasswordDialog.dismiss();
            mChangePasswordDialog = null;
        }

        if (mPromotePasswordDialog != null) {
            mPromotePasswordDialog.dismiss();
            mPromotePasswordDialog = null;
        }

        mTabClickListener = null;
        mPasswordDialogListener = null;

        // Runs transactions still queued, such as a replace committed with state loss allowed.
        getSupportFragmentManager().executePendingTransactions();

        if (btn_uc_list_layout != null) {
            btn_uc_list_layout.setOnClickListener(null);
        }

        if (btn_address_book != null) {
            btn_address_book.setOnClickListener(null);
        }

        if (btn_uc_list_layout != null) {
            btn_uc_list_layout.setOnClickListener(null);
        }

        if (btn_setting != null) {
            btn_setting.setOnClickListener(null);
        }

        if (btn_keyboard != null) {
            btn_keyboard.setOnClickListener(null);
        }

        if (mKeypadController != null) {
            mKeypadController.release();
            mKeypadController = null;
        }

        // Callbacks are removed before the thread is quit, so no queued drain is left behind.
        if (dtmfTimer != null) {
            dtmfHandler.removeCallbacks(dtmfTimer);
            dtmfTimer = null;
        }

        // Removes a password check still waiting on msgActionHandler, since that handler's looper
        // outlives the activity.
        if (passwordAlertTimer != null) {
            msgActionHandler.removeCallbacks(passwordAlertTimer);
            passwordAlertTimer = null;
        }

        if (dtmfThread != null) {
            dtmfThread.quit();
            dtmfThread = null;
        }
        super.onDestroy();
    }

    /**
     * Lets the current fragment add its state, then dismisses the three password dialogs and drops
     * the listeners, so none of them is shown again in a recreated activity.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(getClass().getSimpleName(), "onSaveInstanceState");
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.MainActivity_MainFrame);
        if (fragment != null) {
            fragment.onSaveInstanceState(outState);
        }

        if (mExpiredDialog != null) {
            mExpiredDialog.dismiss();
            mExpiredDialog = null;
        }

        if (mChangePasswordDialog != null) {
            mChangePasswordDialog.dismiss();
            mChangePasswordDialog = null;
        }

        if (mPromotePasswordDialog != null) {
            mPromotePasswordDialog.dismiss();
            mPromotePasswordDialog = null;
        }

        mTabClickListener = null;
        mPasswordDialogListener = null;
        super.onSaveInstanceState(outState);
    }

    /**
     * Only logs, and only when the user stays logged in and the network service reports no access;
     * it changes no state.
     */
    private void checkLoginProcess(Context activity) {
        if (PreferencesUtil.isRemainLoggedIn(this)) {
            if (NetworkService.getInstance(activity).hasNoNetworkAccess()) {
                Log.i("MainActivity", "no network .... skip ");
            }
        }
    }

    /**
     * Sends one accepted item to every chosen jid. The file is moved into the import media
     * directory, or copied when the move fails or on releases below Android O. It is then sent by
     * MIME type: TIFF and SVG images as plain files, other images as images, video as video, and
     * an octet-stream ending in .3g2 as video/3gpp2. Everything else goes as a file.
     */
    private void handleUriResult(ArrayList<String> contactList, final FetchUriResult fur, final File importDataDir) {
        File fromFile = fur.getFile();
        String filename = fromFile.getName();
        List<ChatReceiver> toReceivers = new ArrayList<ChatReceiver>();
        for (String to : contactList) {
            toReceivers.add(new ChatReceiver(to));
        }

        String vType = null;
        UriInfo vUriInfo = fur.getUriInfo();

        if (vUriInfo != null) {
            vType = vUriInfo.getMimeType();
        }

        if (vType == null) {
            vType = FileUtil.getFileMimeType(filename);
        }

        // The target keeps the source name, so an existing file of the same name there is replaced
        // on the move path.
        final File toFile = new File(importDataDir, fromFile.getName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Files.move(fromFile.toPath(), toFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
                FileUtil.copyFile(fromFile, toFile);
            }
        } else {
            FileUtil.copyFile(fromFile, toFile);
        }

        if (vType.startsWith("image/tiff") || vType.startsWith("image/svg")) { //sent as plain file
            ChatActionUtil.uploadFile(this, toReceivers, toFile, 11, vType);
        } else if (vType.startsWith("image/")) {
            ChatActionUtil.uploadImage(this, toReceivers, toFile, vType);
        } else if (vType.startsWith("video/")) {
            ChatActionUtil.uploadVideo(this, toReceivers, toFile, vType);
        } else { //undefined type
            // Files with the generic octet-stream type are checked by extension, because the type
            // alone tells nothing.
            if (vType.equalsIgnoreCase("application/octet-stream")) {
                if (filename.endsWith(".3g2")) {
                    vType = "video/3gpp2";
                    ChatActionUtil.uploadVideo(this, toReceivers, toFile, vType);
                } else {
                    ChatActionUtil.uploadFile(this, toReceivers, toFile, 11, vType);
                }
            } else {
                ChatActionUtil.uploadFile(this, toReceivers, toFile, 11, vType);
            }
        }
    }

    /**
     * Forwards the selected item to the fragment in the frame and reports it handled whatever the
     * fragment returns. Without a fragment, the default handling applies.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.MainActivity_MainFrame);
        if (fragment != null) {
            fragment.onContextItemSelected(item);
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Lets the current fragment add its own entries after the default menu has been built.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.MainActivity_MainFrame);
        if (fragment != null) {
            fragment.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    /**
     * Registered on the expiry and prompt dialogs. Clearing the fields lets showExpiredDialog and
     * showPromtePwdDialog open a new dialog later, since both refuse while their field is set.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dialog == mPromotePasswordDialog) {
            mPromotePasswordDialog = null;
        }

        // The expiry field is cleared whenever it is no longer showing, whichever registered
        // dialog triggered the callback.
        if (mExpiredDialog != null && !mExpiredDialog.isShowing()) {
            mExpiredDialog = null;
        }
    }

    /**
     * Shows at most one expiry dialog at a time. Its OK button carries the EXPIRED tag and is
     * handled by onClick.
     */
    private void showExpiredDialog(String vMessage) {
        if (mExpiredDialog != null) {
            return;
        }

        mExpiredDialog = DialogUtil.showSimpleDialog(this, vMessage);
        DialogUtil.setButton(DialogTag.EXPIRED, mExpiredDialog,
                null,
                null,
                getString(R.string.common_btn_ok),
                this);

        mExpiredDialog.setOnDismissListener(this);
    }

    /**
     * Shows at most one change prompt at a time. Both buttons carry the PASSWORD tag, and the
     * positive one leads onClick to open the change-password dialog.
     */
    private void showPromtePwdDialog(String vMessage) {
        if (mPromotePasswordDialog != null) {
            return;
        }

        mPromotePasswordDialog = DialogUtil.showSimpleDialog(this, vMessage);

        DialogUtil.setButton(DialogTag.PASSWORD, mPromotePasswordDialog,
                getString(R.string.common_btn_cancel),
                this,
                getString(R.string.common_btn_version_update),
                this);

        mPromotePasswordDialog.setOnDismissListener(this);
    }

    /**
     * Guards passwordAlertTimer so reading the popup-done flag and writing it back happen as one
     * step.
     */
    private final Object expiredLock = new Object();

    /**
     * Shows at most one popup until the stored done flag is reset elsewhere. Status 2 shows the
     * expiry dialog, with the remaining days when positive and the today message otherwise. Status
     * 1 shows the change prompt. Example: status 2 with 3 days left formats the day plural for 3.
     */
    private Runnable passwordAlertTimer = () -> {
        synchronized (expiredLock) {
            if (!PreferencesUtil.isPasswordExpiredPopupDone(MainActivity.this)) {
                int expiredStatus = PreferencesUtil.getPasswordExpiredType(this);
                if (expiredStatus == 2) {
                    int daysRemain = PreferencesUtil.getPasswordExpiredDays(MainActivity.this);
                    if (daysRemain > 0) {
                        String msg = getString(R.string.pw_notice_pw_expired_soon,
                                getResources().getQuantityString(R.plurals.dayCount, daysRemain, daysRemain));
                        showExpiredDialog(msg);
                    } else {
                        String msg = getString(R.string.pw_notice_pw_expired_today);
                        showExpiredDialog(msg);
                    }
                } else if (expiredStatus == 1) {
                    showPromtePwdDialog(getString(R.string.pw_notice_pw_warning));
                }
                // Marked done for every status, including one that showed nothing.
                PreferencesUtil.setPasswordExpiredPopupDone(this, true);
            }
        }
    };

    /**
     * Skips when old chat events are not yet synced or the auth option is AD_ONLY. Removing before
     * posting restarts the 2 s delay, so only the last of several quick calls runs
     * passwordAlertTimer.
     */
    public void showPasswordExpiredNotice() {
        if (!PreferencesUtil.isSyncOldChatEventDone(this)
                || PreferencesUtil.getAuthOption(this) == AuthOption.AD_ONLY) {
            return;
        }

        msgActionHandler.removeCallbacks(passwordAlertTimer);
        msgActionHandler.postDelayed(passwordAlertTimer, PASSWORD_ALERT_DELAY_MILLIS);
    }

    /**
     * Shared click handler for dialogs whose buttons carry a DialogTag: the id picks the button,
     * and the tag picks the dialog.
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();

        final int id = v.getId();
        if (id == R.id.positivebtn) {
            if (DialogTag.EXPIRED.equals(tag)) {
                if (mExpiredDialog != null) {
                    mExpiredDialog.dismiss();
                    mExpiredDialog = null;
                }
            } else if (DialogTag.PASSWORD.equals(tag)) {

                if (mPromotePasswordDialog != null) {
                    mPromotePasswordDialog.dismiss();
                    mPromotePasswordDialog = null;
                }

                // The listener is created once, and the change dialog only when none is open, so
                // repeated taps do not stack dialogs.
                if (mPasswordDialogListener == null) {
                    mPasswordDialogListener = new PasswordOnClickListener();
                }

                if (mChangePasswordDialog == null) {
                    mChangePasswordDialog = ViewUtils.showPromoteChangePasswordDialog(this, mPasswordDialogListener);
                }
            }
        } else if (id == R.id.negativebtn) {
            if (DialogTag.PASSWORD.equals(tag)) {
                if (mPromotePasswordDialog != null) {
                    mPromotePasswordDialog.dismiss();
                    mPromotePasswordDialog = null;
                }
            } else if (DialogTag.OFFLINE.equals(tag)) {
                if (alertDialog_network_offline != null) {
                    alertDialog_network_offline.dismiss();
                    alertDialog_network_offline = null;
                }
            }
        }
    }

    @Override
    public int getViewLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * These subscribers are delivered on the main thread, so they can update views directly; every
     * chat message change recounts all badges.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatMsgChangedEvent event) {
        doCalculateBadgeCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatMsgReadEvent event) {
        doCalculateBadgeCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatMsgDeletedEvent event) {
        doCalculateBadgeCount();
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
    }

    /**
     * Shows the change prompt with the warning text when expiry is now, and with the no-days
     * message otherwise. showPromtePwdDialog ignores the event if a prompt is already open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(PasswordExpiredEvent event) {
        boolean expiredNow = event.isNow();
        Log.i(getClass().getSimpleName(), "expiredNow :" + expiredNow);

        if (expiredNow) {
            showPromtePwdDialog(getString(R.string.pw_notice_pw_warning));
        } else {
            showPromtePwdDialog(getString(R.string.pw_notice_pw_expired_soon_no_days));
        }
    }

    /**
     * Dispatches on the numeric tag of each EventBusMessage; tags not listed here are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage event) {
        switch (event.getTag()) {

            case 2001:
                Log.d("MainActivity", "WEB_LOGIN_DONE");
                break;

            case 1008:
                Log.i("MainActivity", "Receive UC_NETWORK_DISCONNECTED_EVENT");
                // Has an effect only through checkLoginProcess, which just logs.
                checkLoginProcess(this);
                break;
            // Closes the change-password dialog left open after PasswordOnClickListener sent the
            // change request.
            case 5002: {
                if (mChangePasswordDialog != null) {
                    mChangePasswordDialog.dismiss();
                    mChangePasswordDialog = null;
                }
                break;
            }

            // Re-reads the video call license so the dial buttons match it.
            case 4006: {
                configureVideoBtn();
                break;
            }

            //events that change the unread badge counts
            case 2016:
            case 6101:
            case 6104:
            case 8104:
            case 8300:
            case 8301:
            case 8302:
            case 9054:
            case 9055:
                doCalculateBadgeCount();
                break;

            // Requests the site selection list after 500 ms and reschedules the password notice.
            case 8102: {
                msgActionHandler.sendEmptyMessageDelayed(MSG_POPUP_SITE_SELECTION_LIST, 500);
                showPasswordExpiredNotice();
                break;
            }

            // Requests the chat import options after 1 s, going through the same permission and
            // flag checks as initAfterwork.
            case 8103: {
                msgActionHandler.sendEmptyMessageDelayed(MSG_POPUP_CHAT_IMPORT_OPTION_LIST, 1000);
                break;
            }

            case 8506: {
                showPasswordExpiredNotice();
                break;
            }

            // Both tags only refresh the settings dot.
            case 2005:
            case 2006: {
                updateSettingUnreadContent();
                break;
            }
        }
    }

    /**
     * Ends any earlier runner through onDestroy, then runs BadgeUnreadCountTask on a new one. The
     * chat badge adds result[2] when fax is on and result[3] when punch is on. Example: result {5,
     * 2, 3, 1} with fax on and punch off gives a chat badge of 8 and a bulletin badge of 2.
     */
    private void doCalculateBadgeCount() {
        if (msgCountTaskRunner != null) {
            msgCountTaskRunner.onDestroy();
        }

        msgCountTaskRunner = MyApplication.newTaskRunner();
        msgCountTaskRunner.executeAsync(new BadgeUnreadCountTask(this), (result) -> {
            boolean isFaxEnabled = PreferencesUtil.isFaxEnabled(this);
            boolean isPunchEnabled = PreferencesUtil.isPunchEnabled(this);

            int unreadAmountCount = result[0];
            int bulletinUnreadCount = result[1];

            //add fax unread count to total unread amount
            if (isFaxEnabled) {
                unreadAmountCount += result[2];
            }

            //add punch unread count to total unread amount
            if (isPunchEnabled) {
                unreadAmountCount += result[3];
            }

            doUpdateBadgeUnreadCount(unreadAmountCount, bulletinUnreadCount);
        });
    }

    /**
     * A logged-out user finishes the activity before any view is bound. Otherwise views are bound,
     * the keypad controller is built, listeners are attached and badges counted. The tab is chosen
     * before handleDial, which needs mKeypadController and may open the keypad over that tab.
     */
    @Override
    public void initialView(Bundle savedInstanceState) {
        if (AppUtils.isNotLogin(this)) {
            Log.i("MainActivity", "initialView not login finish main activity");
            finish();
            return;
        }

        tableRowMainToolBar = findViewById(R.id.tableRowMainToolBar);
        btn_uc_list = findViewById(R.id.btn_uc_list);
        btn_uc_list_layout = findViewById(R.id.btn_uc_list_layout);
        btn_address_book = findViewById(R.id.btn_address_book);
        btn_bulletin = findViewById(R.id.btn_bulletin);
        btn_bulletin_layout = findViewById(R.id.btn_bulletin_layout);
        btn_setting = findViewById(R.id.btn_setting);

        txtUnreadAmount = findViewById(R.id.txtUnreadAmount);
        bulletin_txtUnreadAmount = findViewById(R.id.bulletin_txtUnreadAmount);
        setting_txtUnreadAmount = findViewById(R.id.setting_txtUnreadAmount);

        btn_keyboard = findViewById(R.id.btn_keyboard);

        /* init keypad component */
        mKeypadPhoneDialBtn = findViewById(R.id.keypad_phone_dial_btn);
        mKeypadVideoDialBtn = findViewById(R.id.keypad_video_dial_btn);
        configureVideoBtn();

        // Built after btn_keyboard is bound, because the controller swaps that button between the
        // two keyboard drawables.
        mKeypadController = new KeypadController(this, btn_keyboard,
                R.drawable.bg_ic_button_keyboard2,
                R.drawable.bg_ic_button_keyboard,
                AnimationUtils.loadAnimation(this, R.anim.in_from_down_phone),
                AnimationUtils.loadAnimation(this, R.anim.out_to_down_phone),
                null, true, true);

        if (mTabClickListener == null) {
            mTabClickListener = new TabButtonOnClickListener();
        }

        btn_uc_list_layout.setOnClickListener(mTabClickListener);
        btn_address_book.setOnClickListener(mTabClickListener);
        btn_bulletin_layout.setOnClickListener(mTabClickListener);
        btn_setting.setOnClickListener(mTabClickListener);
        btn_keyboard.setOnClickListener(mTabClickListener);

        doCalculateBadgeCount();
        switchTab(savedInstanceState, getIntent());
        handleDial();
    }

    /**
     * Without a video call license, the phone button is widened to 170 dp and the video button
     * hidden; with the license, the video button is shown.
     */
    private void configureVideoBtn() {
        if (!PreferencesUtil.hasVideoCallLicense(this)) {
            mKeypadPhoneDialBtn.setWidth(CommonUtil.convertDpToPixel(this, 170.0F));
            mKeypadVideoDialBtn.setVisibility(View.GONE);
        } else {
            mKeypadVideoDialBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a new site chooser anchored on the history button on every call, and shows it if it
     * is not already showing.
     */
    public void showPbxSiteUtils() {
        this.pbxSiteUtils = new ChoosePBXSiteUtils(this, btn_uc_list, 2, null);

        if (!pbxSiteUtils.isShowing()) {
            this.pbxSiteUtils.show();
        }
    }

    /**
     * Builds two parallel lists, labels and day values, so a tapped position maps directly to its
     * value: -1 for no import, -2 for a custom count, then 14, 30, 90 and 365 when the available
     * days exceed them, and finally all available days. Example: 45 days gives no import, custom,
     * two weeks, one month and all 45 days.
     */
    public void initSyncOptionDialog() {
        // Any list already open is dismissed first, because Cancel in the follow-up dialogs calls
        // this method again.
        syncOptionListDialotCleanUp();
        final long daysCount = PreferencesUtil.getSyncDaysCount(this);
        List<String> sourceList = new ArrayList<String>();
        final List<Long> daysCountList = new ArrayList<Long>();

        sourceList.add(getString(R.string.init_data_option_noimport));
        daysCountList.add(-1L);

        if (daysCount > 0) {
            sourceList.add(getString(R.string.init_data_option_days_specific));
            daysCountList.add(-2L);
        }

        if (daysCount > 14) {
            sourceList.add(getString(R.string.init_data_option_two_weeks));
            daysCountList.add(14L);
        }

        if (daysCount > 30) {
            sourceList.add(getString(R.string.init_data_option_one_month));
            daysCountList.add(30L);
        }

        // The one-year entry appears under the same condition as three months, so it is offered
        // even when fewer than 365 days are available.
        if (daysCount > 90) {
            sourceList.add(getString(R.string.init_data_option_three_month));
            daysCountList.add(90L);

            sourceList.add(getString(R.string.init_data_option_one_year));
            daysCountList.add(365L);
        }

        // The last label: zero days has its own text; otherwise the count is split into years and
        // leftover days. Example: 400 gives 1 year and 35 days.
        if (daysCount == 0) {
            sourceList.add(getString(R.string.init_data_option_all_less_one_day));
        } else {
            long vYear = daysCount / 365;
            long vPureDay = daysCount % 365;
            if (vYear == 0) {
                sourceList.add(getString(R.string.init_data_option_all,
                        getResources().getQuantityString(R.plurals.dayCount, (int) daysCount,
                                (int) daysCount)));
            } else {
                sourceList.add(getString(R.string.init_data_option_all_with_year,
                        getResources().getQuantityString(R.plurals.yearCount, (int) vYear, (int) vYear),
                        getResources().getQuantityString(R.plurals.dayCount, (int) vPureDay, (int) vPureDay)));
            }
        }

        // Value for the all-days entry, added last to match the label added last.
        daysCountList.add(daysCount);

        mSyncOptionListDialog = DialogUtil.createSimpleListViewDialog(
                this, getString(R.string.init_data_option_title),
                sourceList, (parent, view, position, id) -> {
                    syncOptionListDialotCleanUp();
                    long selectedDaysCount = daysCountList.get(position);
                    // -2 opens an input prefilled with 14. Its OK button is enabled only while the
                    // text is non-blank, and Cancel reopens the option list.
                    if (selectedDaysCount == -2) {
                        final Dialog dialog = DialogUtil.createSimpleDialog(this,
                                getString(R.string.init_data_option_days_specific_info,
                                        getResources().getQuantityString(R.plurals.dayCount,
                                                (int) daysCount, (int) daysCount)), R.layout.simpledialog_import_days);
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);

                        final EditText daysInput = (EditText) dialog.findViewById(R.id.edit);
                        // Enter or D-pad center submits a non-blank value; key-up events are not
                        // handled.
                        daysInput.setOnKeyListener((v, keyCode, event) -> {
                            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                                return false;
                            }
                            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                                    || keyCode == KeyEvent.KEYCODE_ENTER) {
                                if (StringUtils.isNotBlank(daysInput.getText().toString())) {
                                    doSpecificDaysAgo(daysCount, dialog, daysInput);
                                }
                                return true;
                            }
                            return false;
                        });

                        daysInput.setText(String.valueOf(14));
                        TextView positivebtn = (TextView) dialog.findViewById(R.id.positivebtn);

                        daysInput.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                if (StringUtils.isNotBlank(daysInput.getText().toString())) {
                                    positivebtn.setEnabled(true);
                                    positivebtn.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.DodgerBlue));
                                } else {
                                    positivebtn.setEnabled(false);
                                    positivebtn.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.DimGray));
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });

                        DialogUtil.setButton(null, dialog,
                                getString(R.string.common_btn_cancel), (v) -> {
                                    dialog.dismiss();
                                    initSyncOptionDialog();
                                },
                                getString(R.string.common_btn_ok),
                                (v1) -> doSpecificDaysAgo(daysCount, dialog, daysInput));
                    } else if (selectedDaysCount == daysCount && daysCount > 90) {
                        // Importing everything when more than 90 days are available asks for
                        // confirmation first; Cancel returns to the option list.
                        final Dialog dialog = DialogUtil.showSimpleDialog(this,
                                getString(R.string.init_data_confirm_all),
                                false);
                        DialogUtil.setButton(null, dialog,
                                getString(R.string.common_btn_cancel), (v) -> {
                                    dialog.dismiss();
                                    initSyncOptionDialog();
                                },
                                getString(R.string.common_btn_ok),
                                (v1) -> {
                                    dialog.dismiss();
                                    doHandleImportOption(selectedDaysCount);
                                });
                    } else {
                        // Every other choice, including all days when 90 or fewer are available,
                        // is applied at once.
                        doHandleImportOption(selectedDaysCount);
                    }
                }, DialogTag.SYNC_OPTION, false);
    }

    /**
     * Parses the typed days. A value that does not parse shows a toast and stops. A blank input
     * stays -1, which means no import. A value above the available days is clamped. Example: 60
     * typed with 45 available imports 45.
     */
    private void doSpecificDaysAgo(long daysCount, Dialog dialog, EditText daysInput) {
        dialog.dismiss();
        long valueOfInput = -1;
        String inputValue = daysInput.getText().toString();
        if (StringUtils.isNotBlank(inputValue)) {
            try {
                valueOfInput = Long.parseLong(inputValue);
            } catch (Throwable e) {
                ToastUtil.show(this, R.string.init_data_option_invalid, Toast.LENGTH_SHORT);
                return;
            }
        }
        if (valueOfInput > daysCount) {
            valueOfInput = daysCount;
        }
        doHandleImportOption(valueOfInput);
    }

    /**
     * -1 skips the import: it resets the oldest chat event id with 0 and requests the site list
     * after 1 s. Any other value is stored, flagged in WebAgent.isSyncData, announced with
     * EventBusMessage 8100, registered with TaskController and then started.
     */
    private void doHandleImportOption(long valueOfInput) {
        if (valueOfInput == -1) { //no import
            WebAgent.isSyncData = false;
            getWebAgent().calculateOldestChatEventId(0);
            msgActionHandler.sendEmptyMessageDelayed(MSG_POPUP_SITE_SELECTION_LIST, 1000);
        } else {
            PreferencesUtil.setSyncDaysCount(this, valueOfInput);
            //start import task
            WebAgent.isSyncData = true;
            EventBus.getDefault().post(new EventBusMessage(8100));
            SyncChatHistoryTask task = new SyncChatHistoryTask(this, valueOfInput);
            TaskController vTaskService = TaskController.getInstance();
            vTaskService.addTask(task);
            task.start();
        }
    }

    private void syncOptionListDialotCleanUp() {
        if (mSyncOptionListDialog != null) {
            mSyncOptionListDialog.dismiss();
            mSyncOptionListDialog = null;
        }
    }

    /**
     * Any open picker is replaced. Each position opens the contact picker in a different mode with
     * the given launcher, which decides what is sent on return. The list dialog closes after a
     * pick.
     */
    public void showPickerDialog(String chatId, ActivityResultLauncher<Intent> launcher) {
        if (mPickerDialog != null) {
            mPickerDialog.dismiss();
            mPickerDialog = null;
        }

        String[] options = getResources().getStringArray(R.array.picker_options_chat_forward);

        PickerDialogListAdapter adapter = new PickerDialogListAdapter(R.layout.simpledialog_listitem, 1);
        adapter.setContent(new ArrayList<>(Arrays.asList(options)));
        mPickerDialog = DialogUtil.createSimpleListViewDialog(
                this, getString(R.string.chat_contact_selection),
                (parent, view, position, id) -> {
                    switch (position) {
                        case 0: //ucplus list
                            AppUtils.showContactsPicker(MainActivity.this,
                                    "xxx", SelectContactsActivity.PickerMode.UCPlusList.name(), false, 1,
                                    launcher);
                            break;
                        case 1: //Favoirte
                            AppUtils.showContactsPicker(MainActivity.this,
                                    "xxxx", SelectContactsActivity.PickerMode.Favoirte.name(), false, 1,
                                    launcher);
                            break;
                        case 2: //My Chat Room
                            AppUtils.showContactsPicker(MainActivity.this,
                                    "xxxx", SelectContactsActivity.PickerMode.MyChatRoom.name(), false,
                                    1, launcher);
                            break;
                        case 3: //Meeting Room
                            AppUtils.showContactsPicker(MainActivity.this,
                                    "xxxx", SelectContactsActivity.PickerMode.ConferenceRoom.name(), false, 1,
                                    launcher);
                            break;
                        case 4: //Empolyee
                            AppUtils.showContactsPicker(MainActivity.this,
                                    "xxxx", SelectContactsActivity.PickerMode.Empolyee.name(), false, 1,
                                    launcher);
                            break;
                    }

                    // Positions outside the five cases open nothing but still close the dialog.
                    if (mPickerDialog != null) {
                        mPickerDialog.dismiss();
                        mPickerDialog = null;
                    }

                }, adapter, chatId);
    }

    /**
     * Each badge is hidden with text 0 when its count is 0 or less, shows the number up to 99, and
     * shows "99+" above that. Example: 150 unread shows "99+".
     */
    private void doUpdateBadgeUnreadCount(int unreadAmountCount, int bulletinUnreadCount) {
        if (unreadAmountCount > 0) {
            if (unreadAmountCount > 99) {
                unreadAmountCount = 99;
                if (txtUnreadAmount != null) {
                    txtUnreadAmount.setVisibility(View.VISIBLE);
                    txtUnreadAmount.setText(unreadAmountCount + "+");
                }
            } else {
                if (txtUnreadAmount != null) {
                    txtUnreadAmount.setVisibility(View.VISIBLE);
                    txtUnreadAmount.setText(String.valueOf(unreadAmountCount));
                }
            }
        } else {

            if (txtUnreadAmount != null) {
                txtUnreadAmount.setText(String.valueOf(0));
                txtUnreadAmount.setVisibility(View.INVISIBLE);
            }
        }

        if (bulletinUnreadCount > 0) {
            if (bulletinUnreadCount > 99) {
                bulletinUnreadCount = 99;
                if (bulletin_txtUnreadAmount != null) {
                    bulletin_txtUnreadAmount.setVisibility(View.VISIBLE);
                    bulletin_txtUnreadAmount.setText(bulletinUnreadCount + "+");
                }
            } else {
                if (bulletin_txtUnreadAmount != null) {
                    bulletin_txtUnreadAmount.setVisibility(View.VISIBLE);
                    bulletin_txtUnreadAmount.setText(String.valueOf(bulletinUnreadCount));
                }
            }
        } else {
            if (bulletin_txtUnreadAmount != null) {
                bulletin_txtUnreadAmount.setText(String.valueOf(0));
                bulletin_txtUnreadAmount.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the settings dot with no text when the multi-login alert is on or a new app version is
     * ready, and hides it otherwise.
     */
    public void updateSettingUnreadContent() {
        if (setting_txtUnreadAmount != null) {
            setting_txtUnreadAmount.setText("");
            boolean multiLoginAlert = PreferencesUtil.isMultiLoginAlertFlagOn(this);
            boolean hasVersionToUpdate = PreferencesUtil.hasVersionReady(this);
            if (multiLoginAlert || hasVersionToUpdate) { //multi-device login flag on or new app version arrived
                setting_txtUnreadAmount.setVisibility(View.VISIBLE);
            } else {
                setting_txtUnreadAmount.setVisibility(View.INVISIBLE);
            }
        }
    }
}
