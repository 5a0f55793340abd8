package com.torbeto.mobile.ezuc.chat;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.audio.AudioWavRecordUtils;
import com.torbeto.mobile.ezuc.bean.ChatDataItem;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageHeader;
import com.torbeto.mobile.ezuc.bean.MessageNotice;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonCallback;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonController;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonUtils;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.action.PlayVoicemailRecordAction;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.util.ConferenceHelper;
import com.torbeto.mobile.ezuc.util.ContactCardUtils;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PlayAudioUtils;
import com.torbeto.mobile.ezuc.util.PlayerListener;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.voicemail.DeleteConfirm;
import com.torbeto.mobile.view.DateTimeUtil;
import com.torbeto.mobile.view.FlowLayout;
import com.torbeto.mobile.view.PageIndicator;
import com.getbase.floatingactionbutton.FloatingActionButton;

/**
 * Chat room screen. It hosts the message list, text, emoticon and voice input, audio playback with
 * route hints, and the chat history view. It also acts as the callback target for the emoticon,
 * conference, recording, delete and voicemail helpers.
 */
public class ChatRoomActivity extends UCBaseActivity
        implements View.OnClickListener,
        EmoticonCallback,
        ConferenceHelper.VerifyComplete,
        View.OnTouchListener,
        AudioWavRecordUtils.IAudioWavRecordCallback,
        DeleteConfirm.DeleteConfirmListener, PlayVoicemailRecordAction.VoicemailDialogHolder {
    //The wechat history log feature
    private boolean wechatViewHistoryShow = false;
    private TextView wechatViewHistory;
    private ListView historyListView;
    private String wechatSessionId = null;

    private int mChatType;

    private RelativeLayout scrollDownLayout;
    private TextView scrollDownMsg;
    private FloatingActionButton scrollDownBtn;
    private LinearLayout countdownLayout;
    private TextView txtCountdown;
    private View mInputPanel;
    private View mReferenceOutPanel;
    private View mReferenceOutCancel;
    private TextView mReferenceOutText;
    private RelativeLayout chatRoomEmotions;
    private FlowLayout chatRoomMoreFuncMain;
    private LinearLayout chatRoomFuncItemPhoto;
    private LinearLayout chatRoomFuncItemVideo;
    private LinearLayout chatRoomFuncItemFile;
    private LinearLayout chatRoomFuncItemAudio;
    private LinearLayout chatRoomFuncItemVideoCall;
    private LinearLayout chatRoomFuncItemLocation;
    private RelativeLayout chatRoomMoreFuncArea;
    private TextView mHint;

    private EditText edtTxt;
    private TextView mRecordButton;
    private View mRecordbuttonpane;
    private TextView mAudioHintText;
    private TextView mAudiotimeouthinttext;
    private TextView mAudiohintTextView;
    private FrameLayout mAudiohintLayout;
    private ImageView mAudiohintProgress;
    private ImageView mKeyboardBtn;
    private String mRole;
    private ImageView mPhoneCallBtn;
    private ImageView mPopMoreBtn;
    private boolean lastMsgShown;
    private boolean mShowSite;
    private RecyclerView recyclerView;
    private EmoticonController mEmoticonController;
    private ImageView mEmoBtn;
    private TextView mEnterRoomBtn;

    private ContactCardUtils mContactCard;
    private AudioWavRecordUtils mAudioRecordUtils;
    private boolean mRecordMode;
    private boolean mNeedInitalUI;
    private ImageView mSubmitBtn;
    private ChatRoomMsgAdapter mMessageAdapter;
    private boolean mInitialed;
    private RelativeLayout listviewOutside;

    private PlayAudioUtils mPlayAudioUtils;
    private boolean isAtBottom;
    private boolean isAtTop;

    private String chatId;

    private TextView mDateHint;
    private String regex;
    private String targetPacketId;

    private ConferenceHelper conferenceHelper;

    private Toast mToast = null;
    private TextView chatMask;
    private long lastMsgTimestamp = -1;
    public final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads chatId, search key and target packet from the intent. It throws if the chat room
     * cannot be found, and only then builds the views and listeners.
     */
    @Override
    public void initialView(Bundle savedInstanceState) {
        Intent intent = getIntent();
        chatId = intent.getStringExtra("chatId");
        regex = intent.getStringExtra("searchKey");
        targetPacketId = intent.getStringExtra("targetPacketId");

        Message msg = ChatRoomManager.findLastMsg(this, chatId, -1L);
        // lastMsgTimestamp stays -1 when the chat has no messages yet.
        if (msg != null) lastMsgTimestamp = msg.getServerTime();
        Log.i(this.getClass().getSimpleName(), "open chat room chatId: " + chatId);
        ChatRoomInfo chatRoom = ChatRoomManager.getChatRoom(this, chatId);
        // Do not allow to continue if chat room is not found
        if (chatRoom == null) {
            throw new RuntimeException("chatroom " + chatId + " not exist");
        }

        // The site is shown only when more than one site is stored. Zero or one site gives false.
        mShowSite = UCDBSite.getAllSites(this).size() > 1;
        mNeedInitalUI = true;
        mRecordMode = false;

        // A role saved in the instance state takes precedence over the intent extra, so recreating
        // the activity keeps the role it had.
        if (savedInstanceState != null) {
            mRole = savedInstanceState.getString("role");
        } else {
            mRole = getIntent().getStringExtra("role");
        }

        mChatType = chatRoom.getType();
        Log.i("ChatRoomActivity", "====mChatType:" + mChatType);
        initialGlobalView();

        mHint = (TextView) findViewById(R.id.hint);
        mAudioRecordUtils = new AudioWavRecordUtils(this, getCacheDir());
        mPlayAudioUtils = new PlayAudioUtils(this, getCacheDir(), new PlayerListener() {

            @Override
            public void onRouteChanged(int newMode) {
                setHint(newMode);
            }

            // Route 2: bluetooth, 3: handset (earphone), 4: headset
            private void setHint(int newMode) {
                if (newMode == 2) {
                    String message = getString(R.string.chat_voice_bluetooth_mode);
                    int iconHeight = mHint.getLineHeight();
                    // The bracketed route token leads the text, with its icon height taken from
                    // the hint's line height.
                    SpannableString tmpSpanderMessage = EmoticonUtils.getEmotionsString(ChatRoomActivity.this, iconHeight, "[mode_bluetooth] " + message + " ", true, true);

                    mHint.setText(tmpSpanderMessage);
                    mHint.setVisibility(View.VISIBLE);
                } else if (newMode == 3) {
                    String message = getString(R.string.chat_voice_earphone_mode);
                    int iconHeight = mHint.getLineHeight();
                    SpannableString tmpSpanderMessage = EmoticonUtils.getEmotionsString(ChatRoomActivity.this, iconHeight, "[mode_handset] " + message + " ", true, true);

                    mHint.setText(tmpSpanderMessage);
                    mHint.setVisibility(View.VISIBLE);
                } else if (newMode == 4) {
                    String message = getString(R.string.chat_voice_headset_mode);
                    int iconHeight = mHint.getLineHeight();
                    SpannableString tmpSpanderMessage = EmoticonUtils.getEmotionsString(ChatRoomActivity.this, iconHeight, "[mode_headset] " + message + " ", true, true);

                    mHint.setText(tmpSpanderMessage);
                    mHint.setVisibility(View.VISIBLE);
                } else {
                    // Any route other than 2, 3 or 4 clears the hint and removes it from layout.
                    mHint.setText("");
                    mHint.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPlayerStart() {
                isPlayAudioNow = true;
                // The sensor stays registered for the whole playback. It is released on stop
                // unless a call is active.
                registerSensor();
            }

            @Override
            public boolean onPlayerStop(Message audioMsg, boolean shouldPlayNext) {
                isPlayAudioNow = false;

                if (getPhoneAgent().getCurrentCallLine().getState() == CallState.IDLE) {
                    // Only unregister sensor when there's no call
                    unregisterSensor();
                }

                mHint.setVisibility(View.GONE);
                String myJid = PreferencesUtil.getUserJid(ChatRoomActivity.this);
                // Auto-play of the next clip happens only when the caller allows it and the
                // finished clip was not sent by the current user. The sender comparison ignores
                // case.
                if (shouldPlayNext && !myJid.equalsIgnoreCase(audioMsg.getFromJid())) {
                    MessageHeader msgHeader = UCDBMessage
                            .findNextNoPlayedAudioMsg(ChatRoomActivity.this, chatId, audioMsg.getServerTime(), myJid);
                    if (msgHeader == null) {
                        // No further unplayed clip, so playback ends here.
                        return false;
                    }
                    // Returning true tells the player another clip is queued. It starts 500 ms
                    // later on the main looper.
                    mHandler.postDelayed(
                            () -> playNextMsg(msgHeader.getPacketId(), msgHeader), 500);
                    return true;
                }
                return false;
            }
        });

        countdownLayout = (LinearLayout) findViewById(R.id.countdownLayout);
        // The countdown row is shown only for customer chats.
        countdownLayout.setVisibility(JidUtil.isCustomerJid(chatId) ? View.VISIBLE : View.GONE);
        txtCountdown = (TextView) findViewById(R.id.txtCountdown);

        wechatViewHistory = (TextView) findViewById(R.id.wechatViewHistory);
        wechatViewHistory.setVisibility(View.GONE);

        historyListView = (ListView) findViewById(R.id.historyListView);
        historyListView.setVisibility(View.GONE);
        historyListView.setOnItemClickListener((parent, view, position, id) -> {
            hideSoftKeypad();
        });
        historyListView.setOnTouchListener((view, event) -> {
            hideSoftKeypad();
            return false;
        });

        scrollDownLayout = (RelativeLayout) findViewById(R.id.scrollDownLayout);
        scrollDownLayout.setOnClickListener(v -> {
            jumpToBottomFew();
        });

        scrollDownMsg = (TextView) findViewById(R.id.scrollDownMsg);
        scrollDownBtn = (FloatingActionButton) findViewById(R.id.scrollDownBtn);
        scrollDownBtn.setOnClickListener(v -> {
            jumpToBottomFew();
        });

        mInputPanel = (View) findViewById(R.id.chatRoomInputRow);
        mReferenceOutPanel = (View) findViewById(R.id.chatRoomReferenceOut);
        mReferenceOutCancel = (View) findViewById(R.id.referenceOutCancel);
        mReferenceOutCancel.setOnClickListener(v -> onReferenceRemoved(null));
        mReferenceOutText = (TextView) findViewById(R.id.referenceOutText);
        mReferenceOutText.setOnClickListener(v -> onClickReferenceOut());

        chatRoomEmotions = (RelativeLayout) findViewById(R.id.chatRoomEmotions);
        chatRoomMoreFuncMain = (FlowLayout) findViewById(R.id.chatRoomMoreFuncMain);
        chatRoomFuncItemPhoto = (LinearLayout) findViewById(R.id.chatRoomFuncItemPhoto);
        chatRoomFuncItemVideo = (LinearLayout) findViewById(R.id.chatRoomFuncItemVideo);
        chatRoomFuncItemFile = (LinearLayout) findViewById(R.id.chatRoomFuncItemFile);
        chatRoomFuncItemAudio = (LinearLayout) findViewById(R.id.chatRoomFuncItemAudio);
        chatRoomFuncItemVideoCall = (LinearLayout) findViewById(R.id.chatRoomFuncItemVideoCall);
        chatRoomFuncItemLocation = (LinearLayout) findViewById(R.id.chatRoomFuncItemLocation);
        // Called after all six function item views are assigned. chatRoomMoreFuncArea is only
        // assigned after this call.
        checkMoreFunBar();
        chatRoomMoreFuncArea = (RelativeLayout) findViewById(R.id.chatRoomMoreFuncArea);
        mRecordButton = (TextView) findViewById(R.id.recordbutton);
        mRecordbuttonpane = findViewById(R.id.recordbuttonpane);

        mKeyboardBtn = (ImageView) findViewById(R.id.btnKeyboardButton);
        mPhoneCallBtn = (ImageView) findViewById(R.id.btnPhoneButton);
        mPopMoreBtn = (ImageView) findViewById(R.id.btnPopMoreButton);

        mDateHint = (TextView) findViewById(R.id.dateHint);

        mAudioHintText = (TextView) findViewById(R.id.audiohinttext);
        mAudiotimeouthinttext = (TextView) findViewById(R.id.audiotimeouthinttext);
        mAudiohintLayout = (FrameLayout) findViewById(R.id.audiohintLayout);
        mAudiohintProgress = (ImageView) findViewById(R.id.audiohintProgress);
        mAudiohintTextView = (TextView) findViewById(R.id.audiohintTextView);
        mSubmitBtn = (ImageView) findViewById(R.id.btnSubmitChatMsg);
        mEmoBtn = (ImageView) findViewById(R.id.btnEmoButton);
        mEnterRoomBtn = (TextView) findViewById(R.id.btnEnterRoom);
        mEnterRoomBtn.setOnClickListener(v -> {
            // Only chat types 1 and 2 react to the enter button, and only when enterChatRoomCheck
            // returns false. The helper is created on first use and reused after that.
            if (mChatType == 2 || mChatType == 1) {
                if (!enterChatRoomCheck()) {
                    long userId = PreferencesUtil.getUserId(ChatRoomActivity.this);
                    if (ChatRoomActivity.this.conferenceHelper == null) {
                        conferenceHelper = new ConferenceHelper(ChatRoomActivity.this, ChatRoomActivity.this);
                    }
                    conferenceHelper.verifyChatRoomInfo(chatId, userId);
                }
            }
        });
        edtTxt = (EditText) findViewById(R.id.edtTxt);
        ViewPager viewPager = (ViewPager) findViewById(R.id.selectItemPager);
        PageIndicator pageIndicator = (PageIndicator) findViewById(R.id.pagerIndicator);

        ImageView emotionBtn = (ImageView) findViewById(R.id.emotion);
        ImageView stickerBtn = (ImageView) findViewById(R.id.sticker);
        ImageView loveBtn = (ImageView) findViewById(R.id.symbol);
        ImageView addressBtn = (ImageView) findViewById(R.id.sentance);

        recyclerView = (RecyclerView) findViewById(R.id.recycleview);
        listviewOutside = (RelativeLayout) findViewById(R.id.listviewOutside);
        final RelativeLayout chatRoot = findViewById(R.id.chatRoot);
        chatRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean isKeyboardVisible = false;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                chatRoot.getWindowVisibleDisplayFrame(r);
                int screenHeight = chatRoot.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                // The keypad counts as open when the part of the root view hidden below the
                // visible frame exceeds 15% of the root height. For a 2000 px root this is 300 px:
                // a frame bottom of 1200 (800 hidden) means open, while a bottom of 1900 (100
                // hidden) means closed.
                boolean isKeypadVisible = keypadHeight > screenHeight * 0.15;

                // Only a change of state acts. Repeated layouts with the keypad still open do not
                // scroll again, and closing the keypad only logs.
                if (isKeypadVisible != isKeyboardVisible) {
                    isKeyboardVisible = isKeypadVisible;
                    if (isKeypadVisible) {
                        Log.d("Keyboard", "Keyboard is open");
                        checkAndScrollToBottom();
                    } else {
                        Log.d("Keyboard", "Keyboard is closed");
                    }
                }
            }
        });
        chatMask = (TextView) findViewById(R.id.chatMask);

        setTitleButton();

        mRecordbuttonpane.setOnTouchListener(this);

        mContactCard = new ContactCardUtils(this, recyclerView);

        mEmoticonController = new EmoticonController(viewPager, pageIndicator, edtTxt, this, this, emotionBtn,
                stickerBtn, loveBtn, addressBtn, JidUtil.isCustomerJid(chatId));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Items are laid out from the top, not stacked from the end.
        linearLayoutManager.setStackFromEnd(false);
        recyclerView.setLayoutManager(linearLayoutManager);

        mMessageAdapter = new ChatRoomMsgAdapter(this, regex, targetPacketId, position -> {
            // A tap on a message closes the keypad first, then hides the more-functions area 200
            // ms later if it is still visible.
            hideSoftKeypad();
            mHandler.postDelayed(() -> {
                if(chatRoomMoreFuncArea.getVisibility() == View.VISIBLE){
                    chatRoomMoreFuncArea.setVisibility(View.GONE);
                }
            }, 200);
        });
        recyclerView.setAdapter(mMessageAdapter);

        //prepare emoticon images
        mInitialed = mEmoticonController.isReady();

        if (mInitialed) {
            updateEmoticon();
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(-1) being false means nothing lies above, so the list is at
                // the top. The +1 check does the same for the bottom.
                isAtTop = !recyclerView.canScrollVertically(-1);
                isAtBottom = !recyclerView.canScrollVertically(1);
                displayDateLabel();
                checkFloatingPanelDisp();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Scrolling has stopped, so the date label is dismissed before paging is
                        // checked.
                        cancelDateLabel();

                        LinearLayoutManager linearLayoutManager = convertLayoutManager();
                        // With a layout manager that is not linear, paging is skipped and only the
                        // floating panel is updated.
                        if (linearLayoutManager == null) {
                            checkFloatingPanelDisp();
                            break;
                        }

                        int firstVisibleItemPos = linearLayoutManager
                                .findFirstCompletelyVisibleItemPosition();
                        // The top check runs first and breaks. When the whole list fits on screen,
                        // only older messages are fetched on that idle event.
                        if (firstVisibleItemPos == 0) {
                            fetchPreviousMessages();
                            break;
                        }

                        int lastVisibleItemPos = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                        if (lastVisibleItemPos == linearLayoutManager.getItemCount() - 1) {
                            fetchNextPageMessages();
                            break;
                        }
                        checkFloatingPanelDisp();
                        break;
                }
            }
        });

        wechatViewHistory.setOnClickListener(v -> {
            Log.i("ChatRoomActivity", "wechatViewHistory.setOnClickListener");
            // Audio playback stops before switching between history and the live chat.
            stopAudioPlaying();
            if(!wechatViewHistoryShow){
                // History is requested only once a session id is known. Without one, the tap does
                // nothing.
                if(wechatSessionId != null){
                    getWebAgent().getCustomerHistoryLog(JidUtil.convertKey(chatId), wechatSessionId);
                    mToast = Toast.makeText(ChatRoomActivity.this, getString(R.string.common_notice_downloading), Toast.LENGTH_SHORT);
                    mToast.show();
                }
            } else {
                // A second tap while history is shown restores the message list and input panel
                // and resets the button text.
                wechatViewHistoryShow = false;
                wechatViewHistory.setText(R.string.wechat_history_log);
                historyListView.setVisibility(View.GONE);
                listviewOutside.setVisibility(View.VISIBLE);
                mInputPanel.setVisibility(View.VISIBLE);
            }
        });

        doCalculateBadgeCount();
    }

    private void checkAndScrollToBottom() {
        // Jumps to the newest item only when the last message was already on screen, so a user
        // reading older messages is not pulled down.
        if(lastMsgShown) {
            recyclerView.scrollToPosition(mMessageAdapter.getItemCount() -1);
        }
    }

    /**
     * Shows the date or notice text of the top visible item over the list. It returns early when
     * the list is empty or no position is available.
     */
    private void displayDateLabel() {
        LinearLayoutManager linearLayoutManager = convertLayoutManager();
        if (linearLayoutManager == null || linearLayoutManager.getItemCount() == 0) {
            return;
        }

        int count = linearLayoutManager.getItemCount();
        int index = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
        int indexFirst = linearLayoutManager.findFirstVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            // When no item is fully visible, the item after the first partly visible one is used,
            // or that item itself if it is the last. With the first partly visible item at 4, a
            // count of 10 gives 5 and a count of 5 gives 4.
            index = (indexFirst != RecyclerView.NO_POSITION) ?
                    (indexFirst + 1 < count) ? indexFirst + 1 : indexFirst
                    : RecyclerView.NO_POSITION;
        }

        if (index == RecyclerView.NO_POSITION) {
            return;
        }

        // Only Message and MessageNotice items change the label. Any other item type leaves the
        // previous text showing.
        ChatDataItem dataItem = mMessageAdapter.getItem(index);
        if (dataItem instanceof Message) {
            Message message = (Message) dataItem;
            mDateHint.setText(DateTimeUtil.getTimeStr(this, message.getServerTime()));
        } else if (dataItem instanceof MessageNotice) {
            MessageNotice irMsg = (MessageNotice) dataItem;
            mDateHint.setText(irMsg.getContent());
        }

        // Clears the listener and any running fade before forcing full alpha, so a pending hide
        // animation cannot hide the label again right after it is shown.
        mDateHint.animate().setListener(null);
        mDateHint.animate().cancel();
        mDateHint.setVisibility(View.VISIBLE);
        mDateHint.setAlpha(1f);
        mDateHint.bringToFront();
    }

}
