package com.torbeto.mobile.ezuc.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.adapter.DropDownWechatMenuAdapter;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.audio.AudioWavRecordUtils;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.chat.action.WechatAction;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonCallback;
import com.torbeto.mobile.ezuc.chat.menu.DialBaseAction;
import com.torbeto.mobile.ezuc.manager.ChatEventManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.manager.action.PlayVoicemailRecordAction;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.ConferenceHelper;
import com.torbeto.mobile.ezuc.util.DropDownImageUtils;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarChatRoomController;
import com.torbeto.mobile.ezuc.voicemail.DeleteConfirm;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomActivity extends UCBaseActivity implements View.OnClickListener, EmoticonCallback, ConferenceHelper.VerifyComplete, View.OnTouchListener, AudioWavRecordUtils.IAudioWavRecordCallback, DeleteConfirm.DeleteConfirmListener, PlayVoicemailRecordAction.VoicemailDialogHolder {

    public static ArrayList<Message> customerHistoryList;

    private ImageView mDisableNoticeView;
    private ImageView mDatailInfoBtn;
    private ImageView mPhoneCallBtn;

    private TextView mDateHint;
    private TextView mBtnUnread;
    private String chatId;
    private boolean mRecordMode;
    private int mChatType;

    private TextView mTitleText;
    private TextView wechatViewHistory;
    private boolean wechatViewHistoryShow = false;

    private ListView historyListView;
    private RelativeLayout listviewOutside;
    private TitleBarChatRoomController mTitleBar;
    private CustomerHistoryLogAdapter customerHistoryLogAdapter;
    private View mInputPanel;

    private LinearLayout chatRoomFuncItemAudio;
    private LinearLayout chatRoomFuncItemFile;
    private LinearLayout chatRoomFuncItemLocation;
    private LinearLayout chatRoomFuncItemPhoto;
    private LinearLayout chatRoomFuncItemVideo;
    private LinearLayout chatRoomFuncItemVideoCall;

    private TextView mAudioHintText;
    private TextView mAudiohintTextView;
    private TextView mRecordButton;

    private void cancelDateLabel() {
        // The old listener is cleared before cancel(), because cancelling fires onAnimationEnd and
        // would otherwise run an earlier hide callback at the wrong moment.
        mDateHint.animate().setListener(null);
        mDateHint.animate().cancel();
        mDateHint.animate().alpha(0);
        mDateHint.animate().setDuration(3000);
        // The listener is attached after the alpha and duration calls; that works because
        // animate() returns the same animator and it only starts on the next frame. Alpha is reset
        // to 1 after hiding so the label is visible the next time it is shown.
        mDateHint.animate().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mDateHint.setVisibility(View.GONE);
                mDateHint.setAlpha(1);
            }
        });
    }

    private void handleFunBarBtns(boolean photo, boolean video, boolean file, boolean audio, boolean videoCall, boolean location) {
        checkEnableWithPermission(chatRoomFuncItemPhoto, "PERMISSION_CHAT_PHOTO_ACTION", photo);
        checkEnableWithPermission(chatRoomFuncItemVideo, "PERMISSION_CHAT_VIDEO_ACTION", video);
        checkEnableWithPermission(chatRoomFuncItemFile, "PERMISSION_CHAT_FILE_ACTION", file);
        checkEnable(chatRoomFuncItemAudio, audio);
        checkEnable(chatRoomFuncItemVideoCall, videoCall);
        // The location item is shown only when isApi9Later holds; otherwise it is always hidden.
        if (ApiVersion.isApi9Later(this))
            checkEnable(chatRoomFuncItemLocation, location);
        else
            checkEnable(chatRoomFuncItemLocation, false);
    }

    private void checkEnableWithPermission(View view, String permission, boolean enable) {
        if (enable) {
            // A missing permission preference counts as granted.
            boolean permissionOk = PreferencesUtil.getBoolean(this, permission, true);
            if (permissionOk) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void checkEnable(View view, boolean enable) {
        if (enable)
            view.setVisibility(View.VISIBLE);
        else
            view.setVisibility(View.GONE);
    }

    private void checkMoreFunBar() {
        boolean hasPermission = PreferencesUtil.hasChatActionPermission(this);

        // The jid checks run in order and the first match wins. An unrecognised jid hides every
        // function button.
        if (JidUtil.isLocationJid(chatId)) {
            handleFunBarBtns(false, false, false, false, PreferencesUtil.hasVideoCallLicense(this), false);
        } else if (JidUtil.isEmployeeJid(chatId)) {
            if (hasPermission) {
                handleFunBarBtns(true, true, true, true,
                        PreferencesUtil.hasVideoCallLicense(this), true);
            } else {
                handleFunBarBtns(false, false, false, false,
                        PreferencesUtil.hasVideoCallLicense(this), false);
            }
        } else if (JidUtil.isCustomerJid(chatId)) {
            LiteCustomer lCustomer = CustomerManager.getCustomerInfo(this, JidUtil.convertKey(chatId));
            // The location item is offered for a customer only when the record exists and its type
            // is nonzero.
            boolean canSpecail = lCustomer != null && lCustomer.getType() != 0;

            if (hasPermission) {
                handleFunBarBtns(true, true, true, true, false, canSpecail);
            } else {
                handleFunBarBtns(false, false, false, false, false, false);
            }
        } else if (JidUtil.isChatConfJid(chatId)) {
            if (hasPermission) {
                handleFunBarBtns(true, true, true, true, false, true);
            } else {
                handleFunBarBtns(false, false, false, false, false, false);
            }
        } else {
            handleFunBarBtns(false, false, false, false, false, false);
        }
    }

    private void showRecordingView() {
        mRecordButton.setTextColor(ContextCompat.getColor(this, R.color.chat_voice_inprogress));
        mRecordButton.setText(getString(R.string.chat_audio_release_to_stop_record));
        mRecordButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mic_click, 0, 0, 0);
    }

    private void showWaitRecordActionView() {
        mRecordButton.setTextColor(ContextCompat.getColor(this, R.color.White));
        mRecordButton.setText(getString(R.string.chat_audio_press_to_record));
        mRecordButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mic, 0, 0, 0);
    }

    private void showRecordTip(boolean show) {
        if (show) {
            mAudioHintText.setBackgroundResource(R.drawable.voice_record_tip);
            mAudioHintText.setText(getString(R.string.chat_audio_move_back_to_send_btn));
        } else {
            mAudioHintText.setBackgroundResource(R.drawable.voice_record_tipcancel);
            mAudioHintText.setText(getString(R.string.chat_audio_release_outside_cancel));
        }
    }

    public void onPhoneBtnClicked(View view) {
        if (!PreferencesUtil.hasPhoneCallLicense(this)) {
            ToastUtil.show(this, getString(R.string.permission_no_voice_license), Toast.LENGTH_SHORT);
            return;
        }
        onDialout(false);
    }

    public void onVideoBtnClicked(View view) {
        if (!PreferencesUtil.hasVideoCallLicense(this)) {
            ToastUtil.show(this, getString(R.string.permission_no_voice_license), Toast.LENGTH_SHORT);
            return;
        }
        onDialout(true);
    }

    public void onDialout(boolean video) {
        Log.i("ChatRoomActivity", "onClickPhoneButton ...  " + video);
        CallLine line = getPhoneAgent().getCurrentCallLine();

        // The call button dials only when the line is idle; on any other state it works as a
        // hang-up.
        if (line.getState() == CallState.IDLE) {
            // Any registration value other than 2 counts as not connected, and no call is
            // attempted.
            if (PhoneAgent.isRegistered != 2) {
                ToastUtil.show(this, super.getString(R.string.phone_notice_not_connected), Toast.LENGTH_SHORT);
                return;
            }

            if (chatId != null) {
                // The button is disabled for 3 seconds so repeated taps cannot start a second
                // dial-out; it comes back after 3000 ms whatever the dial result.
                mPhoneCallBtn.setEnabled(false);

                mPhoneCallBtn.postDelayed(() -> {
                    Log.i("ChatRoomActivity", "setEnabled  btnPhoneButton...  ");
                    mPhoneCallBtn.setEnabled(true);
                }, 3000);
                new DialBaseAction(this).doDialOut(chatId, video);
            }
        } else {
            // Any earlier confirm dialog is dismissed first, so only one hang-up prompt is ever
            // open.
            if (mPhoneDialog != null) {
                mPhoneDialog.dismiss();
                mPhoneDialog = null;
            }

            PhoneLineInfo phoneLineInfo = line.getLineInfo();
            if (phoneLineInfo != null) {
                // Only meetme lines ask for confirmation before hanging up. Other lines hang up at
                // once, and a line with no line info does nothing.
                if (phoneLineInfo.isMeetme()) {
                    mPhoneDialog = DialogUtil.showSimpleDialog(this, getString(R.string.call_title_meetme_hangup_confirm));
                    DialogUtil.setButton(mPhoneDialog, getString(R.string.common_btn_no), v -> {
                        // A null check is needed because the dialog may already have been
                        // dismissed or replaced by another tap.
                        if (mPhoneDialog != null) {
                            mPhoneDialog.dismiss();
                            mPhoneDialog = null;
                        }
                    }, getString(R.string.common_btn_yes), v -> {
                        if (mPhoneDialog != null) {
                            mPhoneDialog.dismiss();
                            mPhoneDialog = null;
                        }
                        getPhoneAgent().hangupCall(0);
                    });
                } else {
                    getPhoneAgent().hangupCall(0);
                }
            }
        }
    }

    private void onBackClicked() {
        hideSoftKeypad();
        leaveActivity(false);
    }

    private DropDownImageUtils mWechatDropDownMenu;
    private WechatAction mWechatAction;

    private void showCustomerHistoryLog() {
        // The list is static, so every instance of this activity shares it; it is created lazily
        // and then reused so the adapter keeps the same instance.
        if (customerHistoryList == null) {
            customerHistoryList = new ArrayList<>();
        }

        if (CustomerManager.historyLogTempData != null) {
            try {
                JSONArray list = CustomerManager.historyLogTempData;
                // The shared static list is cleared before refilling, so reopening the history
                // does not duplicate entries. If historyLogTempData is null, the previous contents
                // are kept and shown again.
                customerHistoryList.clear();

                for (int i = 0; i < list.length(); i++) {
                    JSONObject data = list.getJSONObject(i);

                    // getInt, and getLong for "id" and "time", throw when the key is missing. That
                    // ends the whole loop at the catch below, and entries added before the bad one
                    // stay in the list.
                    int type = data.getInt("type");
                    // entries of type 4 are skipped
                    if (type == 4)
                        continue;

                    String senderId = data.optString("sender", "");
                    String content = data.optString("content", "");
                    // optString without a fallback gives "" when the key is absent, so a missing
                    // name still gets the "image/" or "video/" prefix below.
                    String fileName = data.optString("fileName");
                    long fileSize = data.optLong("fileSize", 0);
                    String fileDownloadURL = data.optString("downloadURL");
                    long logId = data.getLong("id");
                    long duration = data.optLong("duration", -1);

                    if (type == 0) {
                        content = ChatEventManager.trimQuote(content);
                    }

                    long serverTime = data.getLong("time");

                    // Create Message instance
                    Message msg = new Message();
                    msg.setId(logId);
                    msg.setServerTime(serverTime);
                    msg.setMainType(1);
                    msg.setStatus("S");
                    msg.setContent(content);
                    msg.setRead(true);
                    msg.setPlayed(true);
                    msg.setFromJid(senderId);
                    msg.setDuration(duration);

                    // A new random packet id is made on every load, so the same log entry gets a
                    // different packet id each time the history is rebuilt.
                    String id = "SOCIALHISTORY-" + CommonUtil.randomString(15);
                    msg.setPacketId(id);

                    switch (type) {
                        case 0:
                            msg.setContentType(Message.ContentType.TEXT);
                            msg.setMsgType(0);
                            break;

                        case 1:
                            msg.setContentType(Message.ContentType.FILE);
                            msg.setMsgType(5);

                            fileName = "image/" + fileName;

                            msg.setFileName(fileName);
                            msg.setFileSize(fileSize);
                            msg.setFileDownloadURL(fileDownloadURL);
                            break;

                        case 2:
                            msg.setContentType(Message.ContentType.TEXT);
                            msg.setMsgType(6);
                            break;

                        case 3:
                            msg.setContentType(Message.ContentType.FILE);
                            msg.setMsgType(4);

                            fileName = "video/" + fileName;

                            msg.setFileName(fileName);
                            msg.setFileSize(fileSize);
                            msg.setFileDownloadURL(fileDownloadURL);
                            break;

                        case 5:
                            // A missing or unparsable coordinate becomes 0, so it cannot be told
                            // apart from a real 0 coordinate.
                            double latitude = 0, longitude = 0;

                            if (data.has("latitude")) {
                                String latStr = data.getString("latitude");
                                try {
                                    latitude = Double.parseDouble(latStr);
                                } catch (Throwable t) {
                                    latitude = 0;
                                }
                            }

                            if (data.has("longitude")) {
                                String lngStr = data.getString("longitude");
                                try {
                                    longitude = Double.parseDouble(lngStr);
                                } catch (Throwable t) {
                                    longitude = 0;
                                }
                            }

                            msg.setContentType(Message.ContentType.TEXT);
                            msg.setMsgType(8);

                            JSONObject props = new JSONObject();
                            props.put("latitude", latitude);
                            props.put("longitude", longitude);

                            msg.setProps(props.toString());
                            break;

                        // Types 6 and 99 keep the file name as sent, unlike types 1 and 3, which
                        // get a folder prefix.
                        case 6:
                        case 99:
                            msg.setContentType(Message.ContentType.FILE);
                            msg.setMsgType(11);
                            msg.setFileName(fileName);
                            msg.setFileSize(fileSize);
                            msg.setFileDownloadURL(fileDownloadURL);
                            break;

                        case 12:
                            msg.setContentType(Message.ContentType.TEXT);
                            msg.setMsgType(1);
                            break;

                        case 30:
                            msg.setContentType(Message.ContentType.TEXT);
                            msg.setMsgType(99);
                            break;

                        // Unknown types are still added, with only the common fields set and no
                        // content or message type.
                        default:
                            break;
                    }

                    customerHistoryList.add(msg);
                }
            } catch (JSONException e) {
                Log.e("ChatRoomActivity", "ERROR:" + e.getLocalizedMessage());
            }
        }

        hideSoftKeypad();
        mInputPanel.setVisibility(View.GONE);
        listviewOutside.setVisibility(View.GONE);
        wechatViewHistoryShow = true;
        wechatViewHistory.setText(R.string.wechat_present_chats);
        historyListView.destroyDrawingCache();
        historyListView.setVisibility(View.VISIBLE);

        // The adapter is created once and rebound to the refilled list on later calls.
        if (customerHistoryLogAdapter == null) {
            customerHistoryLogAdapter = new CustomerHistoryLogAdapter(this, getApplicationContext(),
                    customerHistoryList, chatId);
            historyListView.setAdapter(customerHistoryLogAdapter);
        } else {
            customerHistoryLogAdapter.setData(customerHistoryList);
        }

        customerHistoryLogAdapter.notifyDataSetChanged();
        // This scrolls to the newest entry, which is the last one added.
        historyListView.setSelection(customerHistoryLogAdapter.getCount() - 1);
    }

    private void onMoreBtnClicked() {
        // Chat types 5 and 6 are checked before the jid type, so they take priority over the
        // customer and default branches.
        if (mChatType == 5) {
            // Contact Detail
            LiteMyContact contact = ContactManager.getExternalContact(this, chatId);
            if (contact != null) {
                AppUtils.startViewContact(this, contact.getId());
            }
        } else if (mChatType == 6) {
            AppUtils.startPhoneAddressBook(this, chatId);
        } else if (JidUtil.isCustomerJid(chatId)) {
            LiteCustomer customer = CustomerManager.getCustomerInfo(this, JidUtil.convertKey(chatId));
            // The expired menu is the default and is swapped for the full menu only when the
            // customer is valid. Positions 0 to 2 map to info, close and transfer; any other
            // position does nothing.
            String[] menuItems = getResources().getStringArray(R.array.wechat_function_expire_menu);
            if (CustomerManager.isValid(this, customer)) {
                menuItems = getResources().getStringArray(R.array.wechat_function_menu);
            }

            // An open dropdown is dismissed before a new one is built, so repeated taps do not
            // stack menus.
            if (mWechatDropDownMenu != null) {
                mWechatDropDownMenu.dismiss();
                mWechatDropDownMenu = null;
            }

            mWechatDropDownMenu = new DropDownImageUtils(this, mDatailInfoBtn, menuItems,
                    (parent, view, position, id) -> {
                        if (mWechatDropDownMenu != null) {
                            mWechatDropDownMenu.dismiss();
                        }

                        switch (position) {
                            case 0:
                                mWechatAction.startInfo();
                                break;

                            case 1:
                                mWechatAction.startClose();
                                break;

                            case 2:
                                mWechatAction.startTransfer();
                                break;
                        }
                    }, false, new DropDownWechatMenuAdapter(menuItems));
            mWechatDropDownMenu.show();
        } else {
            showChatRoomInformation();
        }
    }

    private void initialGlobalView() {
        getSearchBarController().showSearch(false);

        mTitleBar = getTitleBarChatRoomController();
        mTitleBar.reset();
        mTitleBar.enableNaviBackGroup(v -> onBackClicked());

        // The unread counter in the title bar also leaves the room, the same as the back arrow.
        mBtnUnread = mTitleBar.enableUnreadBtn(v -> onBackClicked());

        mTitleText = mTitleBar.getRoomTitle();
        mDisableNoticeView = mTitleBar.getDisaleNoticeBtn(false);
        mDatailInfoBtn = mTitleBar.enableDetailInfoBtn(v -> onMoreBtnClicked());
        // The detail button is hidden right after it is enabled.
        mDatailInfoBtn.setVisibility(View.GONE);
    }

    private void circularImageBar(ImageView imageview, long duration) {
        //imageview display size in the layout
        int w = 400;
        int h = 400;

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap(w, h, conf);

        Canvas canvas = new Canvas(bitmap);
        Paint backgroundPaints = new Paint();
        backgroundPaints.setAntiAlias(true);
        backgroundPaints.setColor(Color.parseColor("#801C1C1C"));
        backgroundPaints.setStyle(Paint.Style.FILL);
        canvas.drawCircle(w / 2, h / 2, w / 2, backgroundPaints);

        Paint innerPaints = new Paint();
        innerPaints.setAntiAlias(true);
        innerPaints.setColor(Color.parseColor("#801C1C1C"));
        innerPaints.setStyle(Paint.Style.FILL);
        // This uses the same translucent colour as the outer disc and is drawn over it, so the
        // inner 150 px disc looks denser than the outer band.
        canvas.drawCircle(w / 2, h / 2, 150, innerPaints);

        Paint lineBase = new Paint();
        lineBase.setAntiAlias(true);
        lineBase.setColor(Color.parseColor("#FFFFFFFF"));
        lineBase.setStyle(Paint.Style.STROKE);
        lineBase.setStrokeWidth(12);
        RectF oval = new RectF();
        // This oval has a 288 px diameter centred at 200, so its radius is 144; with a 12 px
        // stroke the ring spans radius 138 to 150 and ends exactly at the inner disc's edge.
        oval.set(56, 56, 344, 344);
        // The sweep starts at the top of the ring (270 degrees) and loses 6 degrees per second of
        // duration, so the ring is full at 0 and empty at 60; for example, 15 seconds leaves a 270
        // degree arc.
        canvas.drawArc(oval, 270, 360 - duration * 6, false, lineBase);
        imageview.setImageBitmap(bitmap);

        String hintTime = "";
        // Single-digit seconds get a leading zero (7 gives "00:07", 42 gives "00:42"). The minute
        // part is fixed at "00", which matches the ring emptying at 60 seconds.
        if (duration < 10) {
            hintTime = "00:0" + duration;
        } else {
            hintTime = "00:" + duration;
        }

        mAudiohintTextView.setText(hintTime);
    }

    private void switchRecordMode() {
        // The flag is flipped before configureInputPanel so the panel is rebuilt for the new mode.
        mRecordMode = !mRecordMode;
        configureInputPanel();
    }

    private Dialog mPhoneDialog;
}
