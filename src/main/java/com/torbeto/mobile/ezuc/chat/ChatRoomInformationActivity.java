/*
 * Shows the settings screen for one chat room, chosen by the "chatId" intent extra: its title, a
 * participant grid, and switches for favorites, saved rooms, notifications and a local show list.
 * initialView wires the views and listeners, reads the room type once, and fills the first state
 * through setChatRoomTitle and the refresh methods. After that, onResume reloads participants on
 * the calling thread, while event-bus messages start background reloads through
 * refreshParticipants and handleLoadFinishResult. Tapping an action item in the grid sets the
 * adapter's current action, and that action decides what a later tap on a member does: mute, kick
 * or open the contact. Dialog buttons come back through onClick, sorted by their DialogTag, and
 * the exit paths that call setResult add the doSwitchShowHideFlag extra.
 */
package com.torbeto.mobile.ezuc.chat;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteConferenceRoomType;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.adapter.PickerDialogListAdapter;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ChatRoomAction;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.ChatRoomItem;
import com.torbeto.mobile.ezuc.bean.ChatRoomMember;
import com.torbeto.mobile.ezuc.bean.DeletedContact;
import com.torbeto.mobile.ezuc.chat.task.ChatRoomInfoDataTask;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.event.ChatRemoveFromChatRoomEvent;
import com.torbeto.mobile.ezuc.event.ContactPhotoChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.manager.DeletedContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.ChatRoomUtil;
import com.torbeto.mobile.ezuc.util.ConferenceHelper;
import com.torbeto.mobile.ezuc.util.ContactCardUtils;
import com.torbeto.mobile.ezuc.util.CustomerUtils;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.MobileAddressBookUtil;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarChatRoomController;
import com.torbeto.mobile.ezuc.util.ViewUtils;
import com.torbeto.mobile.ezuc.util.WaitDialogFragment;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the View.OnClickListener for the buttons of every tagged dialog, and as the
 * AdapterView.OnItemClickListener for the invite picker list only; the participant grid has its
 * own lambda listener set in initialView.
 */
public class ChatRoomInformationActivity extends UCBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Holds the grid items and the current action mode ("[none]", "[mute]", "[minus]" and others),
     * plus the lock, mute-all and admin state. It is created in initialView, so it is null before
     * that method runs.
     */
    private ChatRoomItemAdapter participantsAdapter;
    private GridView gridview_participants;
    private Switch mChatroomInfoAddMyFavorite;
    private Switch mSaveToMyChatRoom;
    private RelativeLayout mChatroomInfoAddMyChatRoomLayout;
    private Button chatroomInfoExitChatRoom;
    private Button chatroomInfoCloseChatRoom;
    private Button mRenameGroupButton;
    private Switch mChatroomEnablenotify;
    /**
     * The three switch listeners are kept in fields so that the refresh methods can detach them,
     * call setChecked, and attach them again. Without that, a programmatic refresh would reach the
     * onCheck handlers and send server requests.
     */
    private CompoundButton.OnCheckedChangeListener mChatroomInfoAddMyFavoriteListener;
    private CompoundButton.OnCheckedChangeListener mSaveToMyChatRoomListener;
    private CompoundButton.OnCheckedChangeListener mChatRoomEnableListener;
    private RelativeLayout mChatroomInfoAddToMeetmeShowListLayout;
    private Switch mChatroomInfoAddToMeetmeShowList;
    private CompoundButton.OnCheckedChangeListener mChatroomInfoAddToMeetmeShowListListener;

    /**
     * At most one waiting dialog is tracked at a time; closeProgressDialog dismisses it and clears
     * the field before a new one is shown.
     */
    private WaitDialogFragment mProgressDialog;
    /**
     * Each dialog is kept in a field so that opening it again can dismiss the earlier one first,
     * and so that the button handlers can close it.
     */
    private Dialog mRemoveDialog;
    private Dialog mRenameDialog;
    private Dialog mExitDialog;
    private Dialog mEndConfDialog;
    private Dialog mKickoutDialog;
    private Dialog mPickerDialog;

    /**
     * Room JID read from the "chatId" extra in initialView; almost every lookup, server call and
     * event filter in the class is keyed on it.
     */
    private String chatId;
    /**
     * Room type from ChatRoomInfo. The title, favorite, invite and visibility logic branch on
     * values 0 to 6, and types 1 and 2 are handled together throughout.
     */
    private int mChatType;
    /**
     * Set when the user confirms leaving the room, so that the ChatRemoveFromChatRoomEvent that
     * follows closes the screen and does not show the "kicked out by other" notice.
     */
    private boolean selfExit = false;

    private TitleBarChatRoomController mTitleBar;
    private TextView mTitleText;
    private ImageView mDisableNoticeView;
    private ImageView img_kick;
    private ImageView img_mute;
    /**
     * Plays the short kick and mute sounds; the two ids are returned by load in initialView and
     * passed to play.
     */
    private SoundPool soundPool;
    private int soundKickId;
    private int soundMuteId;
    /**
     * JIDs of the conference manager, the chairmen and, when the role check says "admin", the
     * current user. It is passed to the adapter and decides whether the rename button is visible
     * in static conference rooms.
     */
    private HashSet<String> meetmeRoomManagerJidSet = new HashSet<>();
    /**
     * Runner of the latest background refresh; refreshParticipants destroys the previous runner
     * before replacing it, and onDestroy destroys the last one.
     */
    private TaskRunner mUpdateTaskRunner;
    private ContactCardUtils mContactCard;
    /**
     * Becomes true once the show-list membership really changes, and is never reset while the
     * activity lives. Every setResult in this class sends it back, so the caller can tell whether
     * its list needs updating.
     */
    private boolean doSwitchShowHideFlag = false;

    /**
     * Launches the contact picker; the callback registered in onCreate receives the picked JIDs.
     */
    private ActivityResultLauncher<Intent> launcher;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // Both registrations happen in onCreate because AndroidX requires result launchers to be
        // registered before the activity reaches STARTED.
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first tries to close the contact card. Only when dismiss returns false, or
                // no card exists, is this callback disabled for a moment while back is dispatched
                // again. That lets the next handler, or the default finish, take it instead of
                // this callback receiving the event again.
                if (mContactCard != null) {
                    if (!mContactCard.dismiss()) {
                        this.setEnabled(false);
                        getOnBackPressedDispatcher().onBackPressed();
                        this.setEnabled(true);
                    }
                } else {
                    this.setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    this.setEnabled(true);
                }
            }
        });

        // Only a RESULT_OK result that carries extras is used; the "jidList" string list is passed
        // to addParticipants, and a cancelled pick does nothing.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                if (result.getData() != null) {
                    Intent data = result.getData();
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        ArrayList<String> newJids = extras.getStringArrayList("jidList");
                        addParticipants(newJids);
                    }
                }
            }
        });
    }

    /**
     * Kicking takes two steps. If the room has a conference and the member is on it with a user
     * number, the member is removed from the conference, passing the employee id when the JID
     * belongs to a known employee contact. The member is then removed from the chat room's
     * membership whether or not a conference took part.
     */
    private void kickUser(ChatRoomMember member) {
        LiteConferenceRoom meetme = MeetmeManager.getMeetme(this, chatId);
        if (meetme != null && member.isMeetmeOn()) {
            if (StringUtils.isNotBlank(member.getMeetmeUserNo())) {
                LiteContact contact = null;
                if (JidUtil.isEmployeeJid(member.getJid())) {
                    contact = ContactManager.getContact(this, member.getJid());
                }
                if (contact != null) {
                    getWebAgent().kickUser(meetme.getRoomId(), member.getMeetmeUserNo(), contact.getId());

                } else {
                    getWebAgent().kickUser(meetme.getRoomId(), member.getMeetmeUserNo());
                }

            }
        }

        // removeRoomMembers takes a collection, so the single JID is wrapped in a one-element
        // list.
        if (chatId != null && member.getJid() != null) {
            Collection<String> userIds = new ArrayList<>(1);
            userIds.add(member.getJid());
            getWebAgent().removeRoomMembers(chatId, userIds);
        }

        // Keeps the grid in "[minus]" mode after the kick, so the user can remove further members
        // without tapping the minus action again.
        participantsAdapter.setCurrentAction("[minus]");

        if (img_kick != null) {
            img_kick.setVisibility(View.VISIBLE);
            Animation operatingAnim = AnimationUtils.loadAnimation(img_kick.getContext(), R.anim.zoom_enter);
            // The overlay plays the zoom animation for 1500 ms, and the listener hides it when the
            // animation ends, so it is visible only while it animates.
            operatingAnim.setDuration(1500L);
            operatingAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    img_kick.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            img_kick.startAnimation(operatingAnim);
            // Plays the kick sound at 0.2 volume on both channels, with priority 0, no loop (0)
            // and normal rate (1).
            soundPool.play(soundKickId, 0.2f, 0.2f, 0, 0, 1);
        }
    }

    /**
     * Rebuilds the manager set and shows the rename button only when the current user's JID is in
     * it, even if initialView made the button visible earlier. It is called for static conference
     * rooms, from initialView and from the 4201 message handler.
     */
    private void initMeetmeRoomManagerJidData() {
        meetmeRoomManagerJidSet = getMeetmeRoomManagerJidSet();
        if (meetmeRoomManagerJidSet.contains(PreferencesUtil.getUserJid(this))) {
            mRenameGroupButton.setVisibility(View.VISIBLE);
        } else {
            mRenameGroupButton.setVisibility(View.GONE);
        }
    }

    /**
     * Collects employee ids from the room's manager, its chairmen and, if ConferenceHelper reports
     * the role "admin", the current user. They are resolved to contacts with one database query
     * and their JIDs are returned. With no conference the set is empty, and ids with no stored
     * contact add nothing.
     */
    private HashSet<String> getMeetmeRoomManagerJidSet() {
        HashSet<String> jidSet = new HashSet<>();
        LiteConferenceRoom room = MeetmeManager.getMeetme(this, chatId);
        if (room != null) {
            HashSet<Long> employeeIds = new HashSet<>();
            if (room.getManagerId() != null) {
                employeeIds.add(room.getManagerId());
            }
            if (room.getChairmanIds() != null) {
                employeeIds.addAll(room.getChairmanIds());
            }
            if ("admin".equals(ConferenceHelper.getRole(room, this, PreferencesUtil.getUserId(this)))) {
                employeeIds.add(PreferencesUtil.getUserId(this));
            }

            Map<Long, LiteContact> emps = UCDBContact.findAllContactsByEmpIdsWithoutNumber(this, employeeIds);
            for (LiteContact e : emps.values()) {
                jidSet.add(e.getJid());
            }
        }

        return jidSet;
    }

    /**
     * Sets the title text for the current mChatType and shows the muted-notification icon when
     * notifications are disabled for this room.
     */
    private void setChatRoomTitle() {
        if (UserDatabaseManager.isDisableNotification(this, chatId)) {
            mDisableNoticeView.setVisibility(View.VISIBLE);
        } else {
            mDisableNoticeView.setVisibility(View.GONE);
        }
        // Clears any trailing icon first, so that a customer icon from an earlier call does not
        // stay on a title of another kind.
        mTitleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        if (mChatType == 3) {
            // Type 3 ids can hold two parts joined by "_@@_": "A_@@_B" splits into "A" and "B",
            // which go to getPhoneNumDisp. An id without the separator is shown as it is.
            if (chatId != null && chatId.contains("_@@_")) {
                String[] valueInput = chatId.split("_@@_");
                String phoneNumDisp = PhoneNoUtil.getPhoneNumDisp(this, valueInput[0], valueInput[1]);
                mTitleText.setText(phoneNumDisp);
            } else if (chatId != null) {
                mTitleText.setText(chatId);
            }
        } else if (mChatType == 4) {
            LiteContact contact = ContactManager.getContact(this, chatId);
            ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(this, chatId);
            mTitleText.setText(ChatRoomUtil.getLocationRoomTitle(this, roomInfo, contact, chatId));
        } else if (mChatType == 5) {
            LiteMyContact user = ContactManager.getExternalContact(this, chatId);
            ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(this, chatId);
            mTitleText.setText(ChatRoomUtil.getMyContactRoomTitle(this, roomInfo, user));
            mChatType = 5;
        } else if (mChatType == 6) {
            long contactId = JidUtil.trimMobileContactId(chatId);
            ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(this, chatId);
            String name = MobileAddressBookUtil.getName(this, contactId);
            mTitleText.setText(ChatRoomUtil.getMobileContactRoomTitle(this, roomInfo, name));
            mChatType = 6;
        } else if (mChatType == 0) {
            // The announcer JID always gets the app name and returns early, skipping the contact
            // and customer lookups below.
            if (JidUtil.isBcAnnouncerJid(chatId)) {
                mTitleText.setText(getString(R.string.app_name));
                return;
            }

            if (!JidUtil.isCustomerJid(chatId)) {
                // With no stored participants, the contact is looked up by chatId itself;
                // otherwise the first participant JID is used.
                List<String> jids = UCDBChatRoom.findChatRoomParticipants(this, chatId);
                LiteContact contact = null;
                if (jids.isEmpty()) {
                    contact = ContactManager.getContact(this, chatId);
                } else if (jids.size() > 0) {
                    contact = ContactManager.getContact(this, jids.get(0)); // just get the first one
                }

                if (contact != null) {
                    mTitleText.setText(ContactManager.getContactShortName(this, contact));
                } else {    // Chat of deleted contacts still exists.
                    // When no contact is found, the name comes from the deleted-contact record, or
                    // else from the JID's name part, and is shown with the "not exist" note.
                    DeletedContact deletedContact = DeletedContactManager.getDeletedContact(this, chatId);
                    String logoutJidName = deletedContact != null ? DeletedContactManager.getContactShortName(this, deletedContact) : JidUtil.getJidName(chatId);
                    mTitleText.setText(getString(R.string.chat_title_with_note, logoutJidName, getString(R.string.common_msg_not_exist)));
                }
            } else {
                // Customer rooms take their title from CustomerUtils and get a trailing icon for
                // customer types 0, 1 or 2; any other type shows no icon.
                LiteCustomer customer = CustomerManager.getCustomerInfo(this, JidUtil.convertKey(chatId));
                String title = CustomerUtils.getCustomerTitleString(this, chatId, customer);
                mTitleText.setText(title);
                if (customer.getType() == 0) {
                    mTitleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.customer_title_wechat, 0);
                } else if (customer.getType() == 1) {
                    mTitleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.customer_title_line, 0);
                } else if (customer.getType() == 2) {
                    mTitleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.customer_title_webchat, 0);
                }
            }
        } else if (mChatType == 1 || mChatType == 2) {
            ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(this, chatId);
            // Conference JIDs are titled from the static conference record; other rooms are titled
            // from the chat room info. In both cases an existing conference shrinks the title text
            // and shows the room number with the outbound prefix in front: prefix "9" and room
            // number "123" show as "9123".
            if (JidUtil.isConfJid(chatId)) {
                LiteConferenceRoom room =  MeetmeManager.getStaticMeetme(this, chatId);
                mTitleText.setText(ChatRoomUtil.getConfRoomTitle(this, roomInfo, room, false));
                if (room != null) {
                    mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_activity_title_with_roomno));
                    TextView textViewMeetmeRoomNo = mTitleBar.getRoomNoView();
                    String meetmeNo = OutboundPrefixManager.getMeetmePrefix(this) + room.getRoomNo();
                    textViewMeetmeRoomNo.setText(meetmeNo);
                    textViewMeetmeRoomNo.setVisibility(View.VISIBLE);
                }
            } else {
                LiteConferenceRoom room =  MeetmeManager.getMeetme(this, chatId);
                mTitleText.setText(ChatRoomUtil.getChatRoomTitle(this, roomInfo));
                if (room != null) {
                    mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize_activity_title_with_roomno));
                    TextView textViewMeetmeRoomNo = mTitleBar.getRoomNoView();
                    String meetmeNo = OutboundPrefixManager.getMeetmePrefix(this) + room.getRoomNo();
                    textViewMeetmeRoomNo.setText(meetmeNo);
                    textViewMeetmeRoomNo.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads participants on the calling thread, so the grid is up to date as soon as the
        // screen is visible again, for example after the contact picker closes.
        refreshParticipantsNoDelay();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * For type 0 a new room is created with the picked JIDs and the subject "-subject-". When
     * chatId resolves to a contact, it is inserted at index 0, so the other party of the chat
     * joins too. Types 1 and 2 invite the picked JIDs into this room; other types send nothing.
     */
    private void addParticipants(ArrayList<String> jids) {
        if (mChatType == 0) {
            LiteContact user = ContactManager.getContact(this, chatId);
            if (user != null) {
                jids.add(0, chatId);
            }
            Log.i("ChatRoomInformationActivity", "SELECTED JIDS ........ " + jids);
            getWebAgent().createChatRoom("-subject-", jids);
        } else if (mChatType == 1 || mChatType == 2) {
            getWebAgent().inviteRoomParticipants(chatId, jids);
        }
    }

    /**
     * Returns the room id and its type to the caller with RESULT_OK and closes the screen; it is
     * reached from the 8504 message with a non-blank room id.
     */
    private void createChatRoomResult(String _chatId) {
        ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(this, _chatId);

        Intent intent = new Intent();
        intent.putExtra("chatRoomId", _chatId);
        intent.putExtra("callType", roomInfo.getType());
        intent.putExtra("doSwitchShowHideFlag", doSwitchShowHideFlag);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Can be called any number of times; clearing the field lets the next showWaitingDialog start
     * from nothing.
     */
    private void closeProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Applies a loaded snapshot to the adapter, together with the current conference and manager
     * set. The close button is shown when the adapter reports the user as admin, and both room
     * buttons are hidden when the participant list is null or empty.
     */
    private void handleLoadFinishResult(ChatRoomInfoData result) {
        Log.i("ChatRoomInformationActivity", "refreshParticipants ......................... finish");
        if (participantsAdapter != null) {
            participantsAdapter.setContent(mChatType, chatId, MeetmeManager.getMeetme(this, chatId), meetmeRoomManagerJidSet, result);
            if (participantsAdapter.loginUserIsAdminFlag) {
                chatroomInfoCloseChatRoom.setVisibility(View.VISIBLE);
            }
        }

        List<String> jids = result.getChatParticipants();
        if (jids == null || jids.isEmpty()) {
            chatroomInfoExitChatRoom.setVisibility(View.GONE);
            chatroomInfoCloseChatRoom.setVisibility(View.GONE);
        }
        // Gives the grid an explicit height computed from its item count, so the layout height
        // follows the number of participants after each load.
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) gridview_participants.getLayoutParams();
        linearParams.height = ViewUtils.measureGridViewRealHeight(this, participantsAdapter.getCount());
        Log.i("ChatRoomInformationActivity", "participantsDataList h:" +linearParams.height);
        gridview_participants.setLayoutParams(linearParams);
    }

    private void refreshParticipants() {
        // 當之前有啟動的工作就取消，只做最後一次的資料更新
        if (mUpdateTaskRunner != null) {
            // The callback from the newest runner calls handleLoadFinishResult on completion; each
            // refresh gets a fresh runner from MyApplication.
            mUpdateTaskRunner.onDestroy();
        }
        mUpdateTaskRunner = MyApplication.newTaskRunner();
        mUpdateTaskRunner.executeAsync(new ChatRoomInfoDataTask(this, chatId), result -> handleLoadFinishResult(result));
    }

    /**
     * Runs the same ChatRoomInfoDataTask through call() on the current thread and applies the
     * result at once, with no runner and no cancellation.
     */
    private void refreshParticipantsNoDelay() {
        final ChatRoomInfoData result = new ChatRoomInfoDataTask(this, chatId).call();
        handleLoadFinishResult(result);
    }

    /**
     * Returns -1 when the contact or its id is missing; refreshFavoirteView then looks up the
     * favorite key "-1".
     */
    private Long getEmpId(LiteContact contact) {
        if (contact == null || contact.getId() == null) {
            return -1L;
        }

        return contact.getId();
    }

    private void terminateConferenceRoom() {
        // Result code 200 sets this exit apart from RESULT_OK (-1) and RESULT_CANCELED (0), so the
        // caller can tell that the conference was ended.
        Intent intent = new Intent();
        intent.putExtra("doSwitchShowHideFlag", doSwitchShowHideFlag);
        setResult(200, intent);
        finish();
    }

    /**
     * Tells the caller, through the "EXIT" extra, that the user is no longer in this room.
     */
    private void exitRoom() {
        Intent intent = new Intent();
        intent.putExtra("EXIT", true);
        intent.putExtra("doSwitchShowHideFlag", doSwitchShowHideFlag);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            // A back key while the adapter is in any mode other than "[none]" leaves that mode and
            // redraws the grid. Returning false stops this event from reaching the normal back
            // handling. Any error is logged and the event then goes to the default dispatch.
            if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                    && (!participantsAdapter.getCurrentAction().equals("[none]"))) {
                participantsAdapter.setCurrentAction("[none]");
                refreshParticipants();

                return false;
            }
        } catch (Throwable t)

        {
            Log.e("ChatRoomInformationActivity", "ERROR:" + t.getLocalizedMessage(), t);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The switch shows "notifications on", which is the inverse of the stored disable flag; the
     * listener is detached so the update sends nothing to the server.
     */
    private void updateDisableNotifyButton() {
        boolean isChecked = UserDatabaseManager.isDisableNotification(this, chatId);
        mChatroomEnablenotify.setOnCheckedChangeListener(null);
        mChatroomEnablenotify.setChecked(!isChecked);
        mChatroomEnablenotify.setOnCheckedChangeListener(mChatRoomEnableListener);
    }

    /**
     * Needs a login. A request is sent only when the switch state differs from the stored flag, so
     * a repeated toggle to the same state sends nothing.
     */
    public void onCheckEnableNotify(boolean isChecked) {
        Log.i("ChatRoomInformationActivity", "enable notification ....chatId:" + chatId + " isChecked:" + isChecked);
        if (!WebAgent.isLogin) {
            showUnableConnectAlert();
            return;
        }

        boolean isNotifyDisable = UserDatabaseManager.isDisableNotification(this, chatId);
        if (isChecked) {
            if (isNotifyDisable) {
                getWebAgent().enableChatRoomNotice(chatId, false);
            }
        } else {
            if (!isNotifyDisable) {
                getWebAgent().disableChatRoomNotice(chatId);
            }
        }
    }

    /**
     * Types 1 and 2 check the room id as favorite kind 3. Other types check the contact's employee
     * id as kind 1, and show unchecked when chatId is not a known contact.
     */
    private void refreshFavoirteView() {
        boolean isInMyFavorite = false;
        if (mChatType == 2 || mChatType == 1) {
            isInMyFavorite = ContactManager.isInMyFavorite(this, chatId, 3);
        } else {
            LiteContact contact = ContactManager.getContact(this, chatId);
            if (contact != null) {
                isInMyFavorite = ContactManager.isInMyFavorite(this, String.valueOf(getEmpId(contact)), 1);
            }
        }

        mChatroomInfoAddMyFavorite.setOnCheckedChangeListener(null);
        mChatroomInfoAddMyFavorite.setChecked(isInMyFavorite);
        mChatroomInfoAddMyFavorite.setOnCheckedChangeListener(mChatroomInfoAddMyFavoriteListener);
    }

    /**
     * Works like refreshFavoirteView, using the same keys and kinds, and sends add or remove only
     * when the request would change the stored membership. For non-room types with no contact,
     * nothing is sent.
     */
    public void onCheckAddMyFavorite(boolean isChecked) {
        Log.i("ChatRoomInformationActivity", "add to my favoriate ....chatId:" + chatId + " isChecked:" + isChecked);
        if (!WebAgent.isLogin) {
            showUnableConnectAlert();
            return;
        }

        if (mChatType == 2 || mChatType == 1) {
            boolean isInMyFavorite = ContactManager.isInMyFavorite(this, chatId, 3);
            if (isChecked) {
                if (!isInMyFavorite) {
                    getWebAgent().addFavorite(chatId, 3);
                }
            } else {
                if (isInMyFavorite) {
                    getWebAgent().removeFavorite(chatId, 3);
                }
            }
        } else {
            LiteContact contact = ContactManager.getContact(this, chatId);
            if (contact != null) {
                String empId = String.valueOf(getEmpId(contact));
                boolean isInMyFavorite = ContactManager.isInMyFavorite(this, empId, 1);
                if (isChecked) {
                    if (!isInMyFavorite) {
                        getWebAgent().addFavorite(empId, 1);
                    }
                } else {
                    if (isInMyFavorite) {
                        getWebAgent().removeFavorite(empId, 1);
                    }
                }
            }
        }
    }

    /**
     * The show list is stored in local preferences, so it needs no login, unlike the other
     * switches.
     */
    private void refreshAddToShowListView() {
        boolean isInList = PreferencesUtil.isMeetmeShowEnabled(this, chatId);
        mChatroomInfoAddToMeetmeShowList.setOnCheckedChangeListener(null);
        mChatroomInfoAddToMeetmeShowList.setChecked(isInList);
        mChatroomInfoAddToMeetmeShowList.setOnCheckedChangeListener(mChatroomInfoAddToMeetmeShowListListener);
    }

    /**
     * Changes the list and sets doSwitchShowHideFlag only on a real change, then reads the
     * preference again and redraws the switch from it.
     */
    public void onCheckAddToMeetmeShowList(boolean isChecked) {
        boolean inList = PreferencesUtil.isMeetmeShowEnabled(this, chatId);
        if (isChecked) {
            if (!inList) {
                doSwitchShowHideFlag = true;
                PreferencesUtil.addToMeetmeShowList(this, chatId);
            }
        } else {
            if (inList) {
                doSwitchShowHideFlag = true;
                PreferencesUtil.removeFromMeetmeShowList(this, chatId);
            }

        }
        refreshAddToShowListView();
    }

    /**
     * The dialog title depends on whether the conference is STATIC. Only an OK button is created,
     * tagged RENAME, and onClick handles it.
     */
    public void onClickRename(View v) {
        Log.i("ChatRoomInformationActivity", "rename chat room ...." + chatId);
        if (!WebAgent.isLogin) {
            showUnableConnectAlert();
            return;
        }

        if (mRenameDialog != null) {
            mRenameDialog.dismiss();
        }

        LiteConferenceRoom room = MeetmeManager.getMeetme(this, chatId);
        if (room != null && room.getType() == LiteConferenceRoomType.STATIC) {
            mRenameDialog = DialogUtil.createSingleEditDialog(this, getString(R.string.conference_title_name));
        } else {
            mRenameDialog = DialogUtil.createSingleEditDialog(this, getString(R.string.chatroom_title_name));
        }
        DialogUtil.setButton(DialogTag.RENAME, mRenameDialog, null, null, getString(R.string.common_btn_ok), this);
        EditText edit = mRenameDialog.findViewById(R.id.edit);
        ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(this, chatId);
        String title = "";
        // Conference JIDs take the editable name from the static conference record; other rooms
        // take it from the chat room info.
        if (JidUtil.isConfJid(chatId)) {
            title =ChatRoomUtil.getConfRoomTitleForEdit(roomInfo, MeetmeManager.getStaticMeetme(this, chatId));
        } else {
            title = ChatRoomUtil.getChatRoomTitleForEdit(this, roomInfo);
        }
        // When a current name exists, it is pre-filled and fully selected so that typing replaces
        // it, and the keyboard is asked to appear; a blank name leaves the field empty.
        if (StringUtils.isNotBlank(title)) {
            edit.setText(title);
            edit.setSelectAllOnFocus(true);
            if (mRenameDialog.getWindow() != null)
                mRenameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Only types 1 and 2 can be saved rooms; any other type always shows unchecked.
     */
    private void refreshMyChatRoomView() {
        boolean isInMyChatRoom = false;
        if (mChatType == 2 || mChatType == 1) {
            isInMyChatRoom = ContactManager.isInMyChatRoom(this, chatId);
        }
        mSaveToMyChatRoom.setOnCheckedChangeListener(null);
        mSaveToMyChatRoom.setChecked(isInMyChatRoom);
        mSaveToMyChatRoom.setOnCheckedChangeListener(mSaveToMyChatRoomListener);
    }

    /**
     * Sends add or remove only for types 1 and 2, and only when the request would change the
     * stored membership.
     */
    public void onCheckAddMyChatRoom(boolean isChecked) {
        Log.i("ChatRoomInformationActivity", "add to my favoriate ....chatId:" + chatId + " isChecked:" + isChecked);
        if (!WebAgent.isLogin) {
            showUnableConnectAlert();
            return;
        }

        if (mChatType == 2 || mChatType == 1) {
            boolean isInMyChatRoom = ContactManager.isInMyChatRoom(this, chatId);
            if (isChecked) {
                if (!isInMyChatRoom) {
                    getWebAgent().addMyChatRoom(chatId);
                }
            } else {
                if (isInMyChatRoom) {
                    getWebAgent().removeMyChatRoom(chatId);
                }
            }
        }
    }

    public void onClickCloseChatRoom(View v) {
        Log.i("ChatRoomInformationActivity", "end meeting ...." + chatId);
        // The previous dialog is dismissed before the login check, so a stale confirmation never
        // stays open after a failed attempt. Both buttons are tagged ENDCONF and handled in
        // onClick.
        if (mEndConfDialog != null) {
            mEndConfDialog.dismiss();
            mEndConfDialog = null;
        }
        if (!WebAgent.isLogin) {
            showUnableConnectAlert();
            return;
        }

        mEndConfDialog = DialogUtil.showSimpleDialog(this, getString(R.string.conference_title_end_confirm));
        DialogUtil.setButton(DialogTag.ENDCONF, mEndConfDialog, getString(R.string.common_btn_cancel), this,
                getString(R.string.common_btn_ok), this);
    }

    public void onClickExitChatRoom(View v) {
        Log.i("ChatRoomInformationActivity", "exit room ...." + chatId);
        if (mExitDialog != null) {
            mExitDialog.dismiss();
            mExitDialog = null;
        }
        if (!WebAgent.isLogin) {
            showUnableConnectAlert();
            return;
        }

        // Static conferences use the conference exit message; other rooms use the delete-room
        // message. Both buttons are tagged EXITROOM.
        LiteConferenceRoom room = MeetmeManager.getMeetme(this, chatId);
        String message = "";
        if (room != null && room.getType() == LiteConferenceRoomType.STATIC) {
            message = getString(R.string.conference_title_exit_confirm);
        } else {
            message = getString(R.string.chatroom_title_delete_confirm);
        }
        mExitDialog = DialogUtil.showSimpleDialog(this, message);
        DialogUtil.setButton(DialogTag.EXITROOM, mExitDialog, getString(R.string.common_btn_cancel), this,
                getString(R.string.common_btn_ok), this);
    }

    public void showUnableConnectAlert() {
        ToastUtil.show(this, getString(R.string.network_server_connect_fail_try_later, getString(R.string.app_name)),
                Toast.LENGTH_SHORT);
    }

    /**
     * Tag strings given to dialog buttons through DialogUtil.setButton and compared with
     * v.getTag() in onClick to tell the dialogs apart. The KICKOUT positive button uses its own
     * lambda, so onClick sees only its negative button.
     */
    private static class DialogTag {
        static final String RENAME = "rename";
        static final String EXITROOM = "exitroom";
        static final String ENDCONF = "endconf";
        static final String KICKOUT = "kickout";
        static final String REMOVE = "remove";
    }

    @Override
    protected void onDestroy() {
        // Closes the dialogs and destroys the pending refresh runner, so a late result does not
        // update views of a destroyed activity. It also releases the SoundPool; any error is
        // logged.
        try {
            closeProgressDialog();
            if (mRemoveDialog != null) {
                mRemoveDialog.dismiss();
                mRemoveDialog = null;
            }
            if (mUpdateTaskRunner != null) {
                mUpdateTaskRunner.onDestroy();
                mUpdateTaskRunner = null;
            }
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }

            if (participantsAdapter != null) {
                participantsAdapter.destroy();
            }
            mContactCard.dismiss();
            super.onDestroy();
        } catch (Throwable t) {
            Log.e("ChatRoomInformationActivity", "ERROR:" + t.getLocalizedMessage(), t);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Dismisses the contact card before the state is saved, so the card is not left open while
        // the activity may be recreated.
        mContactCard.dismiss();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // Dispatches first on the button id (positive or negative), then on the dialog tag carried
        // by the button.
        Object tag = v.getTag();
        int id = v.getId();
        if (id == R.id.positivebtn) {
            if (DialogTag.RENAME.equals(tag)) {
                Log.i("ChatRoomInformationActivity", "rename chat room ...onClick.");
                EditText edit = mRenameDialog.findViewById(R.id.edit);
                // A name that is blank after trimming puts an error on the field and returns, so
                // the rename dialog stays open.
                String value = edit.getText().toString().trim();
                if (!StringUtils.isNotBlank(value)) {
                    if (JidUtil.isConfJid(chatId)) {
                        edit.setError(getString(R.string.conference_validation_empty));
                    } else {
                        edit.setError(getString(R.string.chatroom_validation_empty));
                    }
                    return;
                }
                Log.i("ChatRoomInformationActivity", "rename chat room ...." + value);
                // Renames the chat room subject, and the linked conference too when one exists,
                // using the same value.
                getWebAgent().changeRoomSubject(chatId, value);

                LiteConferenceRoom room = MeetmeManager.getMeetme(this, chatId);
                if (room != null) {

                    getWebAgent().changeConferenceRoomName(room.getRoomId(), value);
                }

                if (mRenameDialog != null) {
                    mRenameDialog.dismiss();
                    mRenameDialog = null;
                }
            } else if (DialogTag.ENDCONF.equals(tag)) {
                // Kicks everyone from the conference, removes all other participants in one call,
                // then removes the current user in a separate call after them. It clears both
                // selection modes and finishes with result 200.
                LiteConferenceRoom conf = MeetmeManager.getMeetme(this, chatId);
                if (conf != null) {
                    getWebAgent().kickAll(conf.getRoomId());
                }

                if (chatId != null) {
                    String userJid = PreferencesUtil.getUserJid(this);
                    List<String> participants = UCDBChatRoom.findChatRoomParticipants(this, chatId);
                    // Takes the current user out of the list, so the bulk removal covers only the
                    // others and the user's own removal is always the last request.
                    participants.remove(userJid);
                    if (!participants.isEmpty())
                        getWebAgent().removeRoomMembers(chatId, participants);

                    List<String> userIds = new ArrayList<>(1);
                    userIds.add(userJid);
                    getWebAgent().removeRoomMembers(chatId, userIds);
                }
                participantsAdapter.setMuteSelection(false);
                participantsAdapter.setMinusSelection(false);
                terminateConferenceRoom();
            } else if (DialogTag.EXITROOM.equals(tag)) {
                // selfExit is set before any request is made, so the removal event that follows is
                // handled as the user's own leave.
                selfExit = true;
                closeProgressDialog();
                mProgressDialog = AppUtils.showWaitingDialog(this);
                // During an active call, the call is hung up first, and the room exit and
                // conference leave are delayed by 1000 ms through the WebAgent scheduler.
                // Otherwise they run at once. Both paths delete the stored conference role before
                // leaving the conference.
                if (getPhoneAgent().getCurrentCallLine().getState() == CallState.INCALL) {
                    getPhoneAgent().hangupCall(0);
                    getWebAgent().schedule(() -> {
                        getWebAgent().exitRoom(chatId);

                        LiteConferenceRoom myconf = MeetmeManager.getMeetme(this, chatId);
                        if (myconf != null) {
                            UserDatabaseManager.deleteConferenceRoleInfo(this, myconf.getRoomId());
                            getWebAgent().leaveConference(myconf.getRoomId());
                        }
                    }, 1000L);

                } else {
                    getWebAgent().exitRoom(chatId);

                    LiteConferenceRoom myconf = MeetmeManager.getMeetme(this, chatId);
                    if (myconf != null) {
                        UserDatabaseManager.deleteConferenceRoleInfo(this, myconf.getRoomId());
                        getWebAgent().leaveConference(myconf.getRoomId());
                    }
                }
                if (mExitDialog != null) {
                    mExitDialog.dismiss();
                    mExitDialog = null;
                }
            } else if (DialogTag.REMOVE.equals(tag)) {
                // OK on the "kicked out" notice closes the screen with the "EXIT" result.
                exitRoom();
            }
        } else if (id == R.id.negativebtn) {
            if (DialogTag.EXITROOM.equals(tag)) {
                if (mExitDialog != null) {
                    mExitDialog.dismiss();
                    mExitDialog = null;
                }
            } else if (DialogTag.ENDCONF.equals(tag)) {
                if (mEndConfDialog != null) {
                    mEndConfDialog.dismiss();
                    mEndConfDialog = null;
                }
            } else if (DialogTag.KICKOUT.equals(tag)) {
                if (mKickoutDialog != null) {
                    mKickoutDialog.dismiss();
                    mKickoutDialog = null;
                }
            }
        }
    }

    /**
     * The options come from a string array and are shown in a list dialog; a tap on an item
     * reaches onItemClick, because this activity is passed as the listener.
     */
    private void showPickerDialog() {
        if (mPickerDialog != null) {
            mPickerDialog.dismiss();
            mPickerDialog = null;
        }

        String[] array = getResources().getStringArray(R.array.picker_options_chat_invite);
        PickerDialogListAdapter adapter = new PickerDialogListAdapter(R.layout.simpledialog_listitem, 2);
        ArrayList<String> list = new ArrayList<>(Arrays.asList(array));
        adapter.setContent(list);
        mPickerDialog = DialogUtil.createSimpleListViewDialog(this, getString(R.string.abook_title_invite_contacts), this, adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int viewpostion, long id) {
        // Position 0 opens the favorites picker and position 1 the employee picker; both deliver
        // the picked JIDs to the launcher. Any other position only closes the dialog.
        switch (viewpostion) {
            case 0:
                AppUtils.showContactsPicker(this, chatId, SelectContactsActivity.PickerMode.Favoirte.name(), false, 2, launcher);
                break;
            case 1:
                AppUtils.showContactsPicker(this, chatId, SelectContactsActivity.PickerMode.Empolyee.name(), false, 2, launcher);
                break;
        }

        if (mPickerDialog != null) {
            mPickerDialog.dismiss();
            mPickerDialog = null;
        }
    }

    @Override
    public int getViewLayoutId() {
        return R.layout.activity_chatroom_information;
    }

    @Override
    protected int getTitleBarLayoutId() {
        return R.layout.view_titlebar_chatroom;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatRemoveFromChatRoomEvent event) {
        // Ignores events for other rooms. When neither this screen started the exit nor the event
        // marks a self leave, a notice is shown and its OK leads to exitRoom. Otherwise the screen
        // exits at once. The waiting dialog is closed in both cases.
        String chatRoomJid = event.getChatRoomJid();
        boolean self = event.isSelfLeave();
        if (chatId.equals(chatRoomJid)) {
            closeProgressDialog();
            if (!selfExit && !self) {
                if (JidUtil.isConfJid(chatId)) {
                    mRemoveDialog = DialogUtil.createSimpleMessageDialog(this, getString(R.string.common_message),
                            getString(R.string.conference_notice_kicked_out_by_other));
                } else {
                    mRemoveDialog = DialogUtil.createSimpleMessageDialog(this, getString(R.string.common_message),
                            getString(R.string.chatroom_notice_kicked_out_by_other));
                }
                DialogUtil.setButton(DialogTag.REMOVE, mRemoveDialog, null, null, getString(android.R.string.ok), this);
            } else {
                exitRoom();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ContactPhotoChangedEvent event) {
        // Photos appear in the grid, so any photo change triggers a background reload.
        refreshParticipants();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage msg) {
        // Each tag selects a refresh: favorite and saved-room switches, the notification switch
        // and icon, the participant grid, the title, or the adapter lock flag. Tag 8504 finishes
        // the screen with a room id.
        switch (msg.getTag()) {
            case 6106: {
                refreshFavoirteView();
                refreshMyChatRoomView();
                break;
            }
            case 8501: {
                String chatroomId = msg.getStringData();
                // The notification switch is re-read only when the message names this room.
                if (chatroomId != null && chatroomId.equals(chatId)) {
                    updateDisableNotifyButton();
                }
                // The title icon is re-read for every 8501 message, whichever room it names.
                if (UserDatabaseManager.isDisableNotification(this, chatId)) {
                    mDisableNoticeView.setVisibility(View.VISIBLE);
                } else {
                    mDisableNoticeView.setVisibility(View.GONE);
                }
                break;
            }
            case 8001: {
                refreshParticipants();
                break;
            }
            case 8202: {
                String roomId = msg.getStringData();
                // 8202 reloads only when its string data equals this room's id.
                if (roomId != null && roomId.equals(chatId)) {
                    refreshParticipants();
                }
                break;
            }
            case 8503:
            case 4203: {
                setChatRoomTitle();
                break;
            }
            case 4206:
            case 4208: {
                // Conference tags with no long data are ignored, and so are tags whose room id
                // does not match this room's conference.
                if (msg.noLongData())
                    return;
                Long roomId = msg.getLongData();
                if (!isConfRoomMatched(roomId))
                    return;

                setChatRoomTitle();
                // 4206 and 4208 set the adapter's lock flag to true, and 4207 and 4209 set it to
                // false; in this class the flag is changed only here, not when the lock action is
                // tapped.
                participantsAdapter.setLockFlag(true);
                refreshParticipants();
                break;
            }
            case 4201: {
                if (msg.noLongData())
                    return;
                Long roomId = msg.getLongData();
                if (!isConfRoomMatched(roomId))
                    return;

                // Static rooms re-read their manager set before the reload, so rename visibility
                // and admin state follow the change. The reload on the current thread applies the
                // new state at once, and a background reload follows it.
                if (MeetmeManager.getMeetme(this, chatId).getType() == LiteConferenceRoomType.STATIC) {
                    initMeetmeRoomManagerJidData();
                }
                refreshParticipantsNoDelay();
                setChatRoomTitle();
                refreshParticipants();
                break;
            }
            case 4202: {
                if (msg.noLongData())
                    return;
                Long roomId = msg.getLongData();
                if (!isConfRoomMatched(roomId))
                    return;

                refreshParticipants();
                break;
            }
            case 4207:
            case 4209: {
                if (msg.noLongData())
                    return;
                Long roomId = msg.getLongData();
                if (!isConfRoomMatched(roomId))
                    return;

                setChatRoomTitle();
                participantsAdapter.setLockFlag(false);
                refreshParticipants();
                break;
            }
            case 8504: {
                String resultChatId = msg.getStringData();
                if (StringUtils.isNotBlank(resultChatId)) {
                    createChatRoomResult(resultChatId);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * False when there is no conference or it has no id. The ids are compared as long values, so
     * 42 matches 42 even when the two Long objects are distinct instances, which == would not
     * ensure.
     */
    private boolean isConfRoomMatched(Long roomId) {
        LiteConferenceRoom conf = MeetmeManager.getMeetme(this, chatId);
        return !(conf == null || conf.getRoomId() == null || conf.getRoomId().longValue() != roomId.longValue());
    }

    @Override
    public void initialView(Bundle savedInstanceState) {
        // Two streams let the kick and mute sounds overlap; load returns the sound ids at once,
        // while loading itself finishes in the background.
        AudioAttributes attribute = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build();
        soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attribute).build();
        soundKickId = soundPool.load(this, R.raw.kick, 1);
        soundMuteId = soundPool.load(this, R.raw.mute, 1);

        initialGlobalView();
        gridview_participants = findViewById(R.id.gridview_participants);

        mChatroomInfoAddMyFavorite = findViewById(R.id.chatroomInfoAddMyFavorite);
        mChatroomInfoAddMyFavoriteListener = (buttonView, isChecked) -> onCheckAddMyFavorite(isChecked);
        mChatroomInfoAddMyFavorite.setOnCheckedChangeListener(mChatroomInfoAddMyFavoriteListener);

        mChatroomInfoAddMyChatRoomLayout = findViewById(R.id.chatroomInfoAddMyChatRoomLayout);
        mSaveToMyChatRoom = findViewById(R.id.chatroomInfoAddMyChatRoom);
        mSaveToMyChatRoomListener = (buttonView, isChecked) -> onCheckAddMyChatRoom(isChecked);
        mSaveToMyChatRoom.setOnCheckedChangeListener(mSaveToMyChatRoomListener);

        chatroomInfoExitChatRoom = findViewById(R.id.chatroomInfoExitChatRoom);
        chatroomInfoCloseChatRoom = findViewById(R.id.chatroomInfoCloseChatRoom);

        mRenameGroupButton = findViewById(R.id.chatroomInfoRenameButton);
        mChatroomEnablenotify = findViewById(R.id.chatroomenablenotify);
        mChatRoomEnableListener = (buttonView, isChecked) -> onCheckEnableNotify(isChecked);
        mChatroomEnablenotify.setOnCheckedChangeListener(mChatRoomEnableListener);

        mChatroomInfoAddToMeetmeShowListLayout = findViewById(R.id.chatroomInfoAddToMeetmeShowListLayout);
        mChatroomInfoAddToMeetmeShowList = findViewById(R.id.chatroomInfoAddToMeetmeShowList);
        mChatroomInfoAddToMeetmeShowListListener = (buttonView, isChecked) -> onCheckAddToMeetmeShowList(isChecked);
        mChatroomInfoAddToMeetmeShowList.setOnCheckedChangeListener(mChatroomInfoAddToMeetmeShowListListener);

        img_kick = findViewById(R.id.img_kick);
        img_mute = findViewById(R.id.img_mute);
        // The contact card is tied to the participant grid and is shown for employee members who
        // are not the current user.
        mContactCard = new ContactCardUtils(this, gridview_participants);
        final Intent intent = getIntent();
        chatId = intent.getStringExtra("chatId");
        ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(this, chatId);
        // The type is read only once here; setChatRoomTitle, the refresh methods and the handlers
        // below depend on it and on chatId being set first.
        mChatType = roomInfo.getType();
        LiteConferenceRoom myMeetme = MeetmeManager.getMeetme(this, chatId);
        // Rooms of type 1 or 2 that have stored participants show exit, rename and show-list
        // controls, with labels chosen by whether the conference is STATIC.
        if ((mChatType == 2 || mChatType == 1) && UCDBChatRoom.hasParticipants(this, chatId)) {

            chatroomInfoExitChatRoom.setVisibility(View.VISIBLE);
            if (myMeetme != null && myMeetme.getType() == LiteConferenceRoomType.STATIC) {
                chatroomInfoExitChatRoom.setText(R.string.conference_btn_exit_s);
                mRenameGroupButton.setText(R.string.conference_fun_update_name);
            } else {
                chatroomInfoExitChatRoom.setText(R.string.chatroom_btn_exit);
                mRenameGroupButton.setText(R.string.chatroom_fun_update_name);
            }
            mRenameGroupButton.setVisibility(View.VISIBLE);
            mChatroomInfoAddToMeetmeShowListLayout.setVisibility(View.VISIBLE);

            // The saved-room switch is shown only for type 1, and only when a "My chat rooms"
            // group exists, since getGroupIdByName returns -1 when it does not.
            long ctcGid = ContactManager.getGroupIdByName(getBaseContext(), "My chat rooms");
            if (ctcGid != -1 && mChatType == 1) {
                mChatroomInfoAddMyChatRoomLayout.setVisibility(View.VISIBLE);
            } else {
                mChatroomInfoAddMyChatRoomLayout.setVisibility(View.GONE);
            }
        } else {
            // Any other room hides every room control, and a debug toast shows the chatId.
            chatroomInfoCloseChatRoom.setVisibility(View.GONE);
            chatroomInfoExitChatRoom.setVisibility(View.GONE);
            mRenameGroupButton.setVisibility(View.GONE);
            mChatroomInfoAddToMeetmeShowListLayout.setVisibility(View.GONE);
            mChatroomInfoAddMyChatRoomLayout.setVisibility(View.GONE);
            ToastUtil.debug(getBaseContext(), "未參與:"+chatId, Toast.LENGTH_SHORT);
        }

        // For static conferences, the manager set decides rename visibility and may hide the
        // button shown above; other rooms keep an empty set.
        if (myMeetme != null && myMeetme.getType() == LiteConferenceRoomType.STATIC) {
            initMeetmeRoomManagerJidData();
        }

        participantsAdapter = new ChatRoomItemAdapter(this);
        gridview_participants.setAdapter(participantsAdapter);

        gridview_participants.setOnItemClickListener((parent, view, position, id) -> {
            Log.i("ChatRoomInformationActivity", "onItemClick():");
            // Every grid tap needs a login; otherwise only the connection toast is shown.
            if (!WebAgent.isLogin) {
                showUnableConnectAlert();
                return;
            }

            try {
                ChatRoomItem item = (ChatRoomItem) participantsAdapter.getItem(position);
                // Action items first set the adapter's current action. Mute and minus then
                // overwrite it with their toggle result, while plus, lock and all-mute leave it
                // set to their own name.
                if (item instanceof ChatRoomAction) {
                    ChatRoomAction action = (ChatRoomAction) item;
                    participantsAdapter.setCurrentAction(action.action());
                    LiteConferenceRoom conf = MeetmeManager.getMeetme(this, chatId);
                    switch (action.action()) {
                        case "[plus]": {
                            // add a participant
                            showPickerDialog();
                            participantsAdapter.setMuteSelection(false);
                            participantsAdapter.setMinusSelection(false);
                        }
                        break;
                        case "[lock]": {
                            if (conf != null) {
                                // Sends the opposite of the adapter's current lock state; the flag
                                // itself changes only when a lock message arrives.
                                if (participantsAdapter.isLocked()) {
                                    getWebAgent().unLock(conf.getRoomId());
                                } else {
                                    getWebAgent().lock(conf.getRoomId());
                                }
                            }
                            participantsAdapter.setMuteSelection(false);
                            participantsAdapter.setMinusSelection(false);
                        }
                        break;
                        case "[mute]": {
                            if (conf != null) {
                                // The mute mode can be toggled only when a conference exists.
                                // Minus mode is cleared, so the two selection modes are never both
                                // on, and the grid is redrawn.
                                if (participantsAdapter.getMuteSelection()) {
                                    participantsAdapter.setMuteSelection(false);
                                    participantsAdapter.setCurrentAction("[none]");
                                } else {
                                    participantsAdapter.setMuteSelection(true);
                                    participantsAdapter.setCurrentAction("[mute]");
                                }
                            }
                            participantsAdapter.setMinusSelection(false);
                            refreshParticipants();
                        }
                        break;
                        case "[minus]": {
                            // The minus mode toggles without needing a conference; it clears mute
                            // mode and redraws the grid.
                            if (participantsAdapter.getMinusSelection()) {
                                participantsAdapter.setMinusSelection(false);
                                participantsAdapter.setCurrentAction("[none]");
                            } else {
                                participantsAdapter.setMinusSelection(true);
                                participantsAdapter.setCurrentAction("[minus]");
                            }
                            participantsAdapter.setMuteSelection(false);
                            refreshParticipants();
                        }
                        break;
                        case "[allmute]": {
                            if (conf != null) {
                                // Sends the opposite of the adapter's current mute-all state, and
                                // only when a conference exists.
                                if (participantsAdapter.isMuteAll()) {
                                    getWebAgent().unMuteAll(conf.getRoomId());
                                } else {
                                    getWebAgent().muteAll(conf.getRoomId());
                                }
                            }
                            participantsAdapter.setMuteSelection(false);
                            participantsAdapter.setMinusSelection(false);
                        }
                        break;
                        default:
                            break;
                    }
                } else if (item instanceof ChatRoomMember) {
                    ChatRoomMember member = (ChatRoomMember) item;
                    String currentAction = participantsAdapter.getCurrentAction();
                    // In mute mode, only members on the conference are affected. A muted member is
                    // unmuted; an unmuted member is muted unless it is the current user or an
                    // admin. The overlay and sound play only when muting.
                    if ("[mute]".equals(currentAction)) {
                        LiteConferenceRoom conf = MeetmeManager.getMeetme(this, chatId);
                        if (conf != null && member.isMeetmeOn()) {
                            String meetmeUserNo = member.getMeetmeUserNo();
                            if (member.isMeetmeIsMute()) {
                                ToastUtil.debug(this, "取消靜音 jid:" + member.getJid(), Toast.LENGTH_SHORT);
                                getWebAgent().unMuteUser(conf.getRoomId(), meetmeUserNo);
                            } else {
                                if (!PreferencesUtil.getUserJid(ChatRoomInformationActivity.this).equals(member.getJid())) {
                                    if (!member.isAdmin()) {
                                        ToastUtil.debug(this, "靜音 jid:" + member.getJid(), Toast.LENGTH_SHORT);
                                        getWebAgent().muteUser(conf.getRoomId(), meetmeUserNo);

                                        if (img_mute != null) {
                                            img_mute.setVisibility(View.VISIBLE);
                                            Animation operatingAnim = AnimationUtils.loadAnimation(img_mute.getContext(), R.anim.zoom_enter);
                                            operatingAnim.setDuration(1500L);
                                            operatingAnim.setAnimationListener(new Animation.AnimationListener() {
                                                @Override
                                                public void onAnimationStart(Animation animation) {
                                                }

                                                @Override
                                                public void onAnimationEnd(Animation animation) {
                                                    img_mute.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animation animation) {
                                                }
                                            });
                                            img_mute.startAnimation(operatingAnim);
                                            soundPool.play(soundMuteId, 0.2f, 0.2f, 0, 0, 1);
                                        }
                                    }
                                }
                            }
                        }

                    } else if ("[minus]".equals(currentAction)) {
                        // In minus mode, only members with the kick flag can be removed, after a
                        // confirmation that cannot be cancelled by back. Yes runs kickUser through
                        // its own lambda, and No goes to onClick with KICKOUT. Other members do
                        // nothing.
                        if (member.isKickFlag()) {
                            if (mKickoutDialog != null) {
                                mKickoutDialog.dismiss();
                                mKickoutDialog = null;
                            }

                            mKickoutDialog = DialogUtil.showSimpleDialog(this, getString(R.string.conference_title_kicked_out_user));
                            mKickoutDialog.setCancelable(false);

                            DialogUtil.setButton(DialogTag.KICKOUT, mKickoutDialog, getString(R.string.common_btn_no), this,
                                    getString(R.string.common_btn_yes),
                                    v -> {
                                        if (mKickoutDialog != null) {
                                            mKickoutDialog.dismiss();
                                            mKickoutDialog = null;
                                        }

                                        kickUser(member);
                                    });
                            return;
                        }
                    } else if (StringUtils.isNotBlank(member.getJid())) {
                        // With no mode, the member's JID kind decides what opens. Another employee
                        // in a room whose type is not 0 gets the contact card; the current user,
                        // or any employee in a type 0 chat, opens the full contact screen.
                        if (JidUtil.isEmployeeJid(member.getJid())) {
                            String userJid = PreferencesUtil.getUserJid(ChatRoomInformationActivity.this);
                            if (!member.getJid().equals(userJid) && mChatType != 0) {
                                mContactCard.show(member.getJid());
                            } else {
                                AppUtils.startContactInfo(this, member.getJid());
                            }
                        } else if (JidUtil.isLocationJid(member.getJid())) {
                            AppUtils.startContactInfo(this, member.getJid());
                        } else if (JidUtil.isMyContactJid(member.getJid())) {
                            LiteMyContact contact = ContactManager.getExternalContact(this, member.getJid());
                            if (contact != null) {
                                AppUtils.startViewContact(this, contact.getId());
                            }
                        } else if (JidUtil.isMobileContactJid(member.getJid())) {
                            AppUtils.startPhoneAddressBook(this, member.getJid());
                        }
                    }
                }
            } catch (Throwable t) {
                Log.e("ChatRoomInformationActivity", "ERROR:" + t.getLocalizedMessage(), t);
            }
        });

        // The switches and title are filled only after the listeners and the adapter exist; each
        // refresh detaches its listener, so this first fill sends no requests.
        setChatRoomTitle();
        refreshFavoirteView();
        refreshMyChatRoomView();
        updateDisableNotifyButton();
        refreshAddToShowListView();
    }

    private void initialGlobalView() {
        // Hides the search bar, resets the chat room title bar, and routes its back arrow to
        // onBackClicked.
        getSearchBarController().showSearch(false);
        mTitleBar = getTitleBarChatRoomController();
        mTitleBar.reset();
        mTitleBar.enableNaviBackGroup(v -> onBackClicked());

        mTitleText = mTitleBar.getRoomTitle();
        mDisableNoticeView = mTitleBar.getDisaleNoticeBtn(false);
    }

    /**
     * Unlike the system back, the title bar's back sets RESULT_CANCELED with doSwitchShowHideFlag,
     * and after finish it plays a slide-out transition to the right.
     */
    private void onBackClicked() {
        Intent intent = new Intent();
        intent.putExtra("doSwitchShowHideFlag", doSwitchShowHideFlag);
        setResult(RESULT_CANCELED, intent);
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

}
