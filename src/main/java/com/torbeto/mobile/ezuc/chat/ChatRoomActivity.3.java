package com.torbeto.mobile.ezuc.chat;
import android.text.Editable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.audio.AudioWavRecordUtils;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonCallback;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonUtils;
import com.torbeto.mobile.ezuc.chat.task.ChatRoomMsgAppendLastDataTask;
import com.torbeto.mobile.ezuc.chat.task.ChatRoomMsgAppendPrevDataTask;
import com.torbeto.mobile.ezuc.chat.task.ChatRoomMsgFetchLastNewOne;
import com.torbeto.mobile.ezuc.chat.task.ChatRoomMsgInitDataTask;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;
import com.torbeto.mobile.ezuc.manager.action.PlayVoicemailRecordAction;
import com.torbeto.mobile.ezuc.util.ConferenceHelper;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.MsgUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.QuoteItem;
import com.torbeto.mobile.ezuc.voicemail.DeleteConfirm;
import com.getbase.floatingactionbutton.FloatingActionButton;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class ChatRoomActivity extends UCBaseActivity implements View.OnClickListener, EmoticonCallback, ConferenceHelper.VerifyComplete, View.OnTouchListener, AudioWavRecordUtils.IAudioWavRecordCallback, DeleteConfirm.DeleteConfirmListener, PlayVoicemailRecordAction.VoicemailDialogHolder {

    private String chatId = null;
    private String targetPacketId = null;

    private TaskRunner msgCountTaskRunner;
    private TaskRunner mLoadMsgTaskRunner;

    private ChatRoomMsgAdapter mMessageAdapter;
    private boolean mInit;

    private TextView chatMask;

    private FrameLayout mAudiohintLayout;

    private int mInputType;
    private boolean mRecordMode;

    private Message mLastMsg;

    private long startMsgTimestamp = -1;
    private long endMsgTimestamp = -1;
    private long lastMsgTimestamp = -1;

    private boolean wechatViewHistoryShow = false;

    private View mInputPanel;
    private EditText edtTxt;
    private ImageView mPopMoreBtn;
    private ImageView mEmoBtn;
    private ImageView mKeyboardBtn;
    private ImageView mPhoneCallBtn;
    private ImageView mSubmitBtn;
    private ImageView mDatailInfoBtn;
    private View mRecordbuttonpane;
    private RelativeLayout scrollDownLayout;
    private TextView scrollDownMsg;

    private int mChatType;

    private TextView mEnterRoomBtn;

    private boolean isAtBottom;

    private boolean lastMsgShown;

    private FloatingActionButton scrollDownBtn;

    private boolean isPause = false;
    private void cleanAllTask() {
        if (msgCountTaskRunner != null) {
            msgCountTaskRunner.onDestroy();
            msgCountTaskRunner = null;
        }

        if (mLoadMsgTaskRunner != null) {
            mLoadMsgTaskRunner.onDestroy();
            mLoadMsgTaskRunner = null;
        }
    }

    /**
     * Resets the loaded range to "nothing loaded". lastMsgTimestamp is not reset here.
     */
    private void cleanUpTimestamp() {
        lastMsgShown = false;
        startMsgTimestamp = -1;
        endMsgTimestamp = -1;
    }

    private void onSelfSendOut() {
        jumpToBottomFew();
    }

    /**
     * The first show loads around targetPacketId when one is set, otherwise the initial page with
     * the unread tag. Every later show only loads what arrived since.
     */
    private void onShow() {
        if (!mInit) {
            mInit = true;
            if(StringUtils.isNotBlank(targetPacketId)) {
                loadAndJumpToPacket(targetPacketId);
            } else {
                loadInitWithUnreadTag();
            }
        } else {
            loadNewMessages();
        }
    }


    /**
     * Picks one of three states. If the newest message is loaded and the list is at the bottom, no
     * floating control is shown. If a newest message exists outside the list, a text preview is
     * shown. Otherwise only the scroll-down button is shown.
     */
    private void checkFloatingPanelDisp() {
        if (isAtBottom && lastMsgShown) {
            scrollDownBtn.setVisibility(View.GONE);
            scrollDownLayout.setVisibility(View.GONE);
            scrollDownMsg.setText("");
        } else if (mLastMsg != null && mMessageAdapter.getMessagePos(mLastMsg.getPacketId()) == -1 ) {
            scrollDownBtn.setVisibility(View.GONE);
            QuoteItem quoteItem = MsgUtil.getQuoteItem(this, mLastMsg);
            if (quoteItem != null) {
                StringBuilder txt = new StringBuilder();
                if (StringUtils.isNotBlank(quoteItem.getShortName())) {
                    txt.append(quoteItem.getShortName()).append(" ");
                }
                txt.append(quoteItem.getTimeShort()).append(" ").append(quoteItem.getMsgContent());

                SpannableString emotions = EmoticonUtils.getEmotionsString(this,
                        scrollDownMsg.getLineHeight(), txt.toString(), true, true);
                scrollDownMsg.setText(emotions);

            }
            scrollDownLayout.setVisibility(View.VISIBLE);
        } else {
            scrollDownBtn.setVisibility(View.VISIBLE);
            scrollDownBtn.bringToFront();
            scrollDownLayout.setVisibility(View.GONE);
            scrollDownMsg.setText("");
        }
    }

    private void loadNewMessages() {
        // Messages are marked read only while the activity is not paused, so loads that finish in
        // the background leave them unread.
        if (!isPause) {
            markAllUnreadMsg();
        }

        // With nothing loaded yet (end timestamp -1), or with the newest message loaded and the
        // list at the bottom, newer messages are appended directly. Otherwise only the single
        // newest one is fetched, so the floating panel can preview it without moving the user's
        // scroll position.
        if (endMsgTimestamp == -1 || (lastMsgShown ==true && isAtBottom == true)) {
            appendRestMessages();
        } else {
            fetchLastNewIncomingMsg();
        }
    }

    private void fetchLastNewIncomingMsg() {
        // Each load destroys the previous runner and replaces it, so message loads share this
        // single runner slot.
        if (mLoadMsgTaskRunner != null) {
            mLoadMsgTaskRunner.onDestroy();
        }

        mLoadMsgTaskRunner = MyApplication.newTaskRunner();
        // The result may be null; it is stored as-is, and checkFloatingPanelDisp treats null as
        // "no newest message to preview".
        mLoadMsgTaskRunner.executeAsync(new ChatRoomMsgFetchLastNewOne(this, chatId, lastMsgTimestamp), message -> {
            fetchLastNewIncomeDone(message);
        });
    }

    private void fetchLastNewIncomeDone(Message msg) {
        mLastMsg = msg;
        checkFloatingPanelDisp();
    }

    private void loadInitWithUnreadTag() {
        if(mLoadMsgTaskRunner != null) {
            mLoadMsgTaskRunner.onDestroy();
        }

        mLoadMsgTaskRunner = MyApplication.newTaskRunner();

        mLoadMsgTaskRunner.executeAsync(new ChatRoomMsgInitDataTask(this, chatId), msgGroup -> {
            refreshInitMsgList(msgGroup);
        });
    }

    private void refreshInitMsgList(ChatRoomMsgGroup msgGroup) {
        if (!isPause) {
            markAllUnreadMsg();
        }

        // Results that arrive after chatId or the adapter is gone are ignored, and so are empty
        // results. The timestamps and lastMsgShown are then left unchanged.
        if (chatId == null || mMessageAdapter == null) {
        } else {
            List<Message> msgList = msgGroup.getChatMsgList();
            if (msgList == null || msgList.isEmpty()) {

            } else {
                List<Message> toShowList = new Vector<Message>();
                for(int i=0; i< msgList.size(); i++) {
                    Message msg = msgList.get(i);
                    handleMsgTimestamp(msg.getServerTime());
                    // Inserting at index 0 reverses the task's order, so the last element of
                    // msgList becomes the first row passed to the adapter.
                    toShowList.add(0, msg);
                }

                // A last-one flag of 1 means the newest message is now in the list. mLastMsg is
                // cleared so the floating panel cannot preview a message that is already shown.
                if (msgGroup.getLastOne() == 1) {
                    lastMsgShown = true;
                    mLastMsg = null;

                } else {
                    lastMsgShown = false;
                }

                int bottomPos = mMessageAdapter.initLastFew(toShowList, msgGroup.getPacketIdToMoveTo());
                if (bottomPos != -1) {
                    LinearLayoutManager layoutManager = convertLayoutManager();
                    if (layoutManager != null) {
                        // Scrolls the returned row to 200 pixels below the top edge of the list,
                        // not flush against it. Nothing scrolls when the adapter returns -1.
                        layoutManager.scrollToPositionWithOffset(bottomPos, 200);
                    }
                }

                checkFloatingPanelDisp();
            }
        }

    }

    private void appendRestMessages() {
        if (mLoadMsgTaskRunner != null) {
            mLoadMsgTaskRunner.onDestroy();
        }

        mLoadMsgTaskRunner = MyApplication.newTaskRunner();
        mLoadMsgTaskRunner.executeAsync(new ChatRoomMsgAppendLastDataTask(this, chatId,
                endMsgTimestamp, -1), msgGroup -> {
            appendRestMsgList(msgGroup);
        });
    }

    private void appendRestMsgList(ChatRoomMsgData msgGroup) {
        if (chatId == null || mMessageAdapter == null) {

        } else {
            List<Message> msgList = msgGroup.getChatMsgList();
            if (msgList == null || msgList.isEmpty()) {

            } else {
                List<Message> toShowList = new Vector<Message>();
                for(int i=0; i< msgList.size(); i++) {
                    Message msg = msgList.get(i);
                    handleMsgTimestamp(msg.getServerTime());
                    toShowList.add(0, msg);
                }


                if (msgGroup.getLastOne() == 1) {
                    lastMsgShown = true;
                    mLastMsg = null;
                } else {
                    lastMsgShown = false;
                }

                int bottomPos = mMessageAdapter.appendNewMsgs(toShowList);

                if (bottomPos != -1) {
                    LinearLayoutManager layoutManager = convertLayoutManager();
                    if (layoutManager != null) {
                        layoutManager.scrollToPosition(bottomPos);
                    }
                }

                checkFloatingPanelDisp();
            }
        }
    }

    private void fetchNextPageMessages() {
        if (!isPause) {
            markAllUnreadMsg();
        }

        if (mLoadMsgTaskRunner != null) {
            mLoadMsgTaskRunner.onDestroy();
        }

        mLoadMsgTaskRunner = MyApplication.newTaskRunner();
        mLoadMsgTaskRunner.executeAsync(new ChatRoomMsgAppendLastDataTask(this, chatId,
                endMsgTimestamp, 30), msgGroup -> {
            appendNextPageMsgs(msgGroup);
        });

    }

    private void appendNextPageMsgs(ChatRoomMsgData msgGroup) {
        if (mMessageAdapter == null || chatId == null) {

        } else {
            List<Message> msgList = msgGroup.getChatMsgList();
            if (msgList != null && !msgList.isEmpty()) {
                List<Message> toShowList = new Vector<Message>();
                for(int i=0; i< msgList.size(); i++) {
                    Message msg = msgList.get(i);
                    handleMsgTimestamp(msg.getServerTime());
                    toShowList.add(0, msg);
                }

                LinearLayoutManager layoutManager = convertLayoutManager();


                // The first fully visible position is captured before appending, so the list can
                // be scrolled back to it and does not jump when rows are added.
                int firstVisiblePos = 0;
                if(layoutManager != null) {
                    firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
                }

                if (msgGroup.getLastOne() == 1) {
                    lastMsgShown = true;
                    mLastMsg = null;
                } else {
                    lastMsgShown = false;
                }

                mMessageAdapter.appendNewMsgs(toShowList);

                // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible;
                // in that case the scroll is not restored.
                if(firstVisiblePos!= -1 && layoutManager != null) {
                    layoutManager.scrollToPositionWithOffset(firstVisiblePos, -50);
                }

                checkFloatingPanelDisp();
            }
        }
    }

    private void fetchPreviousMessages() {
        if (mLoadMsgTaskRunner != null) {
            mLoadMsgTaskRunner.onDestroy();
        }

        mLoadMsgTaskRunner = MyApplication.newTaskRunner();
        mLoadMsgTaskRunner.executeAsync(new ChatRoomMsgAppendPrevDataTask(this, chatId,
                startMsgTimestamp), msgGroup -> {
            prependPreviousPageMsgs(msgGroup);
        });
    }



    /**
     * Each input type sets every control explicitly, because the same views are reused across
     * types and would otherwise keep the state set by a previous call.
     */
    private void configureInputPanel() {
        // Type 0 hides the whole input panel as well as each control.
        switch (mInputType) {
            case 0:
                mInputPanel.setVisibility(View.GONE);
                hideView(edtTxt);
                hideView(mPopMoreBtn);
                hideView(mEmoBtn);
                hideView(mRecordbuttonpane);
                hideView(mKeyboardBtn);
                hideView(mPhoneCallBtn);
                hideView(mSubmitBtn);
                hideView(mEnterRoomBtn);
                break;

            case 1:
                mInputPanel.setVisibility(View.VISIBLE);
                hideView(edtTxt);
                hideView(mPopMoreBtn);
                hideView(mEmoBtn);
                hideView(mRecordbuttonpane);
                hideView(mKeyboardBtn);
                hideView(mEnterRoomBtn);
                hideSendBtnShowPhoneBtn();
                break;

            case 3: {
                // When not in the room, the text box stays visible but disabled and shows a hint.
                // Chat type 2 offers the enter-room button only while the static meetme still
                // exists.
                boolean inRoom = enterChatRoomCheck();

                if (inRoom) {
                    showView(mDatailInfoBtn);
                } else {
                    hideView(mDatailInfoBtn);
                }

                mInputPanel.setVisibility(View.VISIBLE);
                if (inRoom) {
                    if (mRecordMode) {
                        hideView(edtTxt);
                        hideView(mPopMoreBtn);
                        hideView(mEmoBtn);
                        showView(mRecordbuttonpane);
                        showWaitRecordActionView();
                        showView(mKeyboardBtn);
                        hideView(mPhoneCallBtn);
                        hideView(mSubmitBtn);
                        hideView(mEnterRoomBtn);
                    } else {
                        showNormalInputArea();
                        mInputPanel.setFocusableInTouchMode(false);
                        showView(mPopMoreBtn);
                        showView(mEmoBtn);
                        hideView(mRecordbuttonpane);
                        hideView(mKeyboardBtn);
                        Editable text = edtTxt.getText();
                        if (StringUtils.isNotBlank(text.toString())) {
                            showSendBtnHidePhoneBtn();
                        } else {
                            hideSendBtnShowPhoneBtn();
                        }
                        hideView(mEnterRoomBtn);
                    }
                } else {
                    hideView(mPopMoreBtn);
                    hideView(mEmoBtn);
                    hideView(mRecordbuttonpane);
                    hideView(mKeyboardBtn);
                    hideView(mEnterRoomBtn);
                    hideView(mPhoneCallBtn);
                    hideView(mSubmitBtn);
                    if (mChatType == 1) {
                        displayHint(R.string.chat_leave_chat_room_you_self);
                    } else if (mChatType == 2) {
                        if (MeetmeManager.getStaticMeetme(this, chatId) == null) {
                            displayHint(R.string.conference_notice_room_deleted);
                        } else {
                            displayHint(R.string.chat_leave_conf_room_you_self);
                            showView(mEnterRoomBtn);
                        }
                    }
                }

                // The mask and audio hint stay visible only in record mode. Outside it they are
                // always hidden here.
                if (!mRecordMode) {
                    chatMask.setVisibility(View.GONE);
                    mAudiohintLayout.setVisibility(View.GONE);
                }

            }
            break;

            case 5:
                mInputPanel.setVisibility(View.VISIBLE);
                displayHint(R.string.abook_notice_account_deleted);
                hideView(mPopMoreBtn);
                hideView(mEmoBtn);
                hideView(mRecordbuttonpane);
                hideView(mKeyboardBtn);
                hideView(mPhoneCallBtn);
                hideView(mSubmitBtn);
                hideView(mEnterRoomBtn);
                break;

            case 4: {
                // While the history view flag is set, the whole panel is hidden and the
                // per-control state is left untouched.
                if (wechatViewHistoryShow) {
                    mInputPanel.setVisibility(View.GONE);
                } else {
                    mInputPanel.setVisibility(View.VISIBLE);

                    if (mRecordMode) {
                        hideView(edtTxt);
                        hideView(mPopMoreBtn);
                        hideView(mEmoBtn);
                        showView(mRecordbuttonpane);
                        showWaitRecordActionView();
                        showView(mKeyboardBtn);
                        hideView(mPhoneCallBtn);
                        hideView(mSubmitBtn);
                        hideView(mEnterRoomBtn);
                    } else {
                        // Normal input is offered only while the customer info for this chat is
                        // valid; otherwise a service-closed hint replaces it.
                        if (CustomerManager.isValid(this,
                                CustomerManager.getCustomerInfo(this, JidUtil.convertKey(chatId)))) {
                            showNormalInputArea();
                            mInputPanel.setFocusableInTouchMode(false);
                            showView(mPopMoreBtn);
                            showView(mEmoBtn);
                            hideView(mRecordbuttonpane);
                            hideView(mKeyboardBtn);
                            hideView(mEnterRoomBtn);
                            Editable text = edtTxt.getText();
                            if (StringUtils.isNotBlank(text.toString())) {
                                showSendBtnHidePhoneBtn();
                            } else {
                                hideSendBtnShowPhoneBtn();
                            }
                        } else {
                            displayHint(R.string.wechat_service_is_closed);
                            hideView(mPopMoreBtn);
                            hideView(mEmoBtn);
                            hideView(mRecordbuttonpane);
                            hideView(mKeyboardBtn);
                            hideView(mEnterRoomBtn);
                            hideView(mPhoneCallBtn);
                            hideView(mSubmitBtn);
                        }
                    }
                }

                if (!mRecordMode) {
                    chatMask.setVisibility(View.GONE);
                    mAudiohintLayout.setVisibility(View.GONE);
                }

            }
            break;

            case 2:
                // The more button for type 2 depends only on the video call license.
                boolean isVdLicensed = PreferencesUtil.hasVideoCallLicense(this);
                mInputPanel.setVisibility(View.VISIBLE);
                hideView(edtTxt);
                if (isVdLicensed) {
                    showView(mPopMoreBtn);
                } else {
                    hideView(mPopMoreBtn);
                }
                hideView(mEmoBtn);
                hideView(mRecordbuttonpane);
                hideView(mKeyboardBtn);
                hideView(mEnterRoomBtn);
                hideSendBtnShowPhoneBtn();
                break;
        }
    }

    private void hideSendBtnShowPhoneBtn() {
        // Types 0 and 5 never show either button. Type 4 has no phone button and instead shows the
        // send button disabled while the text is blank.
        if (mInputType == 0 || mInputType == 5) {
            hideView(mSubmitBtn);
            hideView(mPhoneCallBtn);
        } else if (mInputType == 4) {
            showView(mSubmitBtn);
            hideView(mPhoneCallBtn);
            mSubmitBtn.setEnabled(false);
        } else {
            hideView(mSubmitBtn);
            showView(mPhoneCallBtn);
        }
    }

    private void showSendBtnHidePhoneBtn() {
        if (mInputType == 0 || mInputType == 5) {
            hideView(mSubmitBtn);
            hideView(mPhoneCallBtn);
        } else if (mInputType == 4) {
            showView(mSubmitBtn);
            hideView(mPhoneCallBtn);
        } else {
            showView(mSubmitBtn);
            hideView(mPhoneCallBtn);
        }
    }

    private void showNormalInputArea() {
        edtTxt.setVisibility(View.VISIBLE);
        edtTxt.setEnabled(true);
        // Restores the look that displayHint changes: gravity, background and an empty hint.
        edtTxt.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        edtTxt.setBackgroundResource(R.drawable.chat_input_border);
        edtTxt.setHint("");
    }

    /**
     * Turns the text box into a read-only notice and clears any typed text, so a draft is lost
     * once a hint replaces the input.
     */
    private void displayHint(int id) {
        edtTxt.setVisibility(View.VISIBLE);
        edtTxt.setEnabled(false);
        edtTxt.setGravity(Gravity.CENTER_HORIZONTAL);
        edtTxt.setBackgroundResource(R.drawable.chat_room_edittext_disable_bg);
        edtTxt.setHint(id);
        edtTxt.setText("");
        edtTxt.setHintTextColor(ContextCompat.getColor(this, R.color.DarkGray));
    }

    /**
     * Visibility and enabled state change together. A view hidden here but later shown with plain
     * setVisibility would stay disabled, so use showView to bring it back.
     */
    private void hideView(View v) {
        v.setEnabled(false);
        v.setVisibility(View.GONE);
    }

    private void showView(View v) {
        v.setEnabled(true);
        v.setVisibility(View.VISIBLE);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Set before the draft is saved and recording is stopped, so loads that finish from now on
        // skip marking messages read.
        isPause = true;

        // A non-blank draft is saved for this chat on pause. A blank one deletes any saved draft,
        // so clearing the box also clears what was stored.
        String tmpStr = edtTxt.getEditableText().toString();
        if(StringUtils.isNotBlank(tmpStr.trim())) {
            UserDatabaseManager.savePendingMessage(this, chatId, tmpStr);
        } else {
            UserDatabaseManager.deletePendingMessage(this, chatId);
        }

        checkAndStopRecording();
    }

}
