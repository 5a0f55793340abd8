/*
 * Drives one conversation screen. It reads the room from the intent extra "chatId" and sets the
 * title and the input mode in mInputType from the room type. It then loads messages page by page
 * through background TaskRunner jobs, whose results go to ChatRoomMsgAdapter. The loaded range is
 * tracked by startMsgTimestamp, endMsgTimestamp and lastMsgShown; scroll callbacks and EventBus
 * handlers read these to choose between loading older pages, loading newer pages, or fetching only
 * the newest message for the floating preview. Each loader calls onDestroy on the current
 * mLoadMsgTaskRunner and creates a fresh one before it starts. Text input, press-and-hold voice
 * recording, audio and voicemail playback, message menus and customer history logs share mHandler,
 * which is bound to the main looper, for their delayed UI steps.
 */
package com.torbeto.mobile.ezuc.chat;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.audio.AudioWavRecordUtils;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.action.CameraAction;
import com.torbeto.mobile.ezuc.chat.action.ChooseFileAction;
import com.torbeto.mobile.ezuc.chat.action.LocationStartAction;
import com.torbeto.mobile.ezuc.chat.action.MsgReadUnreadAction;
import com.torbeto.mobile.ezuc.chat.action.OpenGalleryPhotoAction;
import com.torbeto.mobile.ezuc.chat.action.OpenGalleryVideoAction;
import com.torbeto.mobile.ezuc.chat.action.PreviewImageAction;
import com.torbeto.mobile.ezuc.chat.action.SelectionAction;
import com.torbeto.mobile.ezuc.chat.action.ShowInfoAction;
import com.torbeto.mobile.ezuc.chat.action.VideoAction;
import com.torbeto.mobile.ezuc.chat.action.WechatAction;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonCallback;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonController;
import com.torbeto.mobile.ezuc.chat.menu.ChatMenuResultHandler;
import com.torbeto.mobile.ezuc.chat.menu.MenuAction;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.manager.action.PlayVoicemailRecordAction;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.ConferenceHelper;
import com.torbeto.mobile.ezuc.util.ContactCardUtils;
import com.torbeto.mobile.ezuc.util.CustomerUtils;
import com.torbeto.mobile.ezuc.util.DropDownImageUtils;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PlayAudioUtils;
import com.torbeto.mobile.ezuc.util.TitleBarChatRoomController;
import com.torbeto.mobile.ezuc.voicemail.DeleteConfirm;
import com.torbeto.mobile.ezuc.voicemail.VoiceDialog;
import com.torbeto.mobile.view.FlowLayout;
import com.getbase.floatingactionbutton.FloatingActionButton;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import android.net.Uri;
import android.text.Spanned;
import android.util.TypedValue;
import androidx.core.content.ContextCompat;
import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.DeletedContact;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.chat.picker.Picture;
import com.torbeto.mobile.ezuc.chat.task.SendOutFileTask;
import com.torbeto.mobile.ezuc.chat.task.SendOutMediaTask;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.DeletedContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;
import com.torbeto.mobile.ezuc.util.ChatRoomUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.MobileAddressBookUtil;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.ToastUtil;
import java.util.List;
import android.text.SpannableString;
import android.view.Gravity;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonUtils;
import com.torbeto.mobile.ezuc.chat.task.ChatRoomMsgAppendLastDataTask;
import com.torbeto.mobile.ezuc.chat.task.ChatRoomMsgAppendPrevDataTask;
import com.torbeto.mobile.ezuc.chat.task.ChatRoomMsgFetchLastNewOne;
import com.torbeto.mobile.ezuc.chat.task.ChatRoomMsgInitDataTask;
import com.torbeto.mobile.ezuc.util.MsgUtil;
import com.torbeto.mobile.ezuc.util.QuoteItem;
import java.util.Vector;
import com.torbeto.mobile.ezuc.action.AudioAction;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.chat.task.ChatRoomMsgJumpToBottomDataTask;
import com.torbeto.mobile.ezuc.manager.task.MarkRemoteReadTask;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.view.DialogUtil;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import com.torbeto.mobile.ezuc.chat.menu.CopyMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.DeleteMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.EmailMediaAction;
import com.torbeto.mobile.ezuc.chat.menu.EmailTextAction;
import com.torbeto.mobile.ezuc.chat.menu.ExportMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.FaxMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.ForwardMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.MyVoiceCallbackMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.OtherVoiceCallbackMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.RecallMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.ReplyMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.ShowReadDetailsMenuAction;
import com.torbeto.mobile.ezuc.chat.task.ChatRoomMsgJumpToXMsgTask;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.manager.task.MarkSpecificReadTask;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import java.util.HashSet;
import java.util.Set;
import android.widget.ProgressBar;
import com.torbeto.mobile.ezuc.event.ChagMsgPlayedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgChangedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgContentChangedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgDeletedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgReadEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgRecallEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgStatusChangedEvent;
import com.torbeto.mobile.ezuc.event.ChatRemoveFromChatRoomEvent;
import com.torbeto.mobile.ezuc.event.ChatRoomMsgClearEvent;
import com.torbeto.mobile.ezuc.event.ContactPhotoChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.event.MeetmeJoinEvent;
import com.torbeto.mobile.ezuc.event.MsgProgressingEvent;
import com.torbeto.mobile.ezuc.event.PhoneStateChangedEvent;
import com.torbeto.mobile.ezuc.manager.task.BadgeMsgUnreadCountTask;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import androidx.viewpager.widget.ViewPager;
import com.torbeto.mobile.ezuc.bean.ChatDataItem;
import com.torbeto.mobile.ezuc.bean.MessageHeader;
import com.torbeto.mobile.ezuc.bean.MessageNotice;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.util.PlayerListener;
import com.torbeto.mobile.view.DateTimeUtil;
import com.torbeto.mobile.view.PageIndicator;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import com.torbeto.mobile.ezuc.adapter.DropDownWechatMenuAdapter;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.chat.menu.DialBaseAction;
import com.torbeto.mobile.ezuc.manager.ChatEventManager;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.chat.menu.DeleteVoiceMailMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.ExportRecordingFileMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.ForwardVoicemailRecordMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.PlayVoiceRecordMenuAction;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;

/**
 * Besides being the screen, the activity is the callback target for several collaborators:
 * emoticon input, conference verification, touches on the record pane, the WAV recorder's
 * end-of-recording call, voicemail delete confirmation and the voicemail dialog holder. Each of
 * them calls back into methods declared here.
 */
public class ChatRoomActivity extends UCBaseActivity implements View.OnClickListener, EmoticonCallback,
								      ConferenceHelper.VerifyComplete, View.OnTouchListener,
								      AudioWavRecordUtils.IAudioWavRecordCallback, DeleteConfirm.DeleteConfirmListener,
								      PlayVoicemailRecordAction.VoicemailDialogHolder {

	/**
	 * Remaining customer session time, in milliseconds, below which the countdown badge switches
	 * to the red style.
	 */
	private static final long FIVE_MINUTES = 300000L;
	/**
	 * Recording limit and refresh period of the customer countdown, in milliseconds. The recording
	 * countdown also derives its remaining seconds from it.
	 */
	private static final int ONE_MINUTE = 60000;
	private static final long THREE_SECONDS = 3000L;

	private EditText edtTxt;
	public static final int HIDE_DELAY = 200;
	/**
	 * Static, so it is shared by every instance of this activity. showCustomerHistoryLog clears
	 * and refills it, and onDestroy sets it to null, so readers must expect null.
	 */
	public static ArrayList<Message> customerHistoryList;
	/**
	 * Main-looper handler used for every delayed UI step here: the 200 ms panel toggles, the
	 * recording timers and the countdowns. onDestroy removes only the customer countdown and the
	 * forced-completion callbacks from it.
	 */
	public final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Maps a packet id to an update timestamp. onResume passes each stored timestamp to
	 * ChatRoomManager.checkLazyLoad. The delete, content-change and recall handlers drop the
	 * packet's entry.
	 */
	public final ConcurrentHashMap<String, Long> lazyContentMap = new ConcurrentHashMap<>();
	/**
	 * True when the room's newest message is in the adapter. Together with isAtBottom, it decides
	 * whether new messages are appended directly or only announced in the floating preview.
	 */
	private boolean lastMsgShown;

	private ConferenceHelper conferenceHelper;
	private ActivityResultLauncher<Intent> launcher;

	/**
	 * The menu action last chosen from a message menu. The activity-result callback forwards
	 * results to it when it is a ChatMenuResultHandler, so it has to stay set until that result
	 * arrives.
	 */
	private MenuAction mActivityResultAction;
	private SelectionAction mSelectionAction;

	private String chatId;
	private TextView chatMask;
	private RelativeLayout chatRoomEmotions;
	private LinearLayout chatRoomFuncItemAudio;
	private LinearLayout chatRoomFuncItemFile;
	private LinearLayout chatRoomFuncItemLocation;
	private LinearLayout chatRoomFuncItemPhoto;
	private LinearLayout chatRoomFuncItemVideo;
	private LinearLayout chatRoomFuncItemVideoCall;
	private RelativeLayout chatRoomMoreFuncArea;
	private FlowLayout chatRoomMoreFuncMain;
	private TextView mAudioHintText;
	private AudioWavRecordUtils mAudioRecordUtils;
	private FrameLayout mAudiohintLayout;
	private ImageView mAudiohintProgress;
	private TextView mAudiohintTextView;
	private TextView mAudiotimeouthinttext;
	/**
	 * Size of the record pane, captured on ACTION_DOWN. Touch coordinates outside it on move or up
	 * count as outside, which switches the tip and cancels the recording instead of sending it.
	 */
	private int mBoundHeight;
	private int mBoundWidth;
	private TextView mBtnUnread;
	private CameraAction mCameraAction;
	/**
	 * Room type read from ChatRoomInfo in initialView. updateChatRoomStatus, enterChatRoomCheck,
	 * onMoreBtnClicked and the hint logic branch on its numeric value.
	 */
	private int mChatType;
	private ChooseFileAction mChooseFileAction;
	private TaskRunner mChooseFileTaskRunner;
	private ContactCardUtils mContactCard;
	private ImageView mDetailInfoBtn;
	private TextView mDateHint;
	private ImageView mDisableNoticeView;
	private ImageView mEmoBtn;
	private EmoticonController mEmoticonController;
	private TextView mEnterRoomBtn;
	private TextView mHint;
	/**
	 * Set on the first onShow, so the initial load (to the target packet or with the unread tag)
	 * runs once. Later resumes only load new messages.
	 */
	private boolean mInit;
	private boolean mInitialed;
	private View mInputPanel;
	/**
	 * Input panel mode, chosen by updateChatRoomStatus and applied by configureInputPanel. Its
	 * values match the InputType constants. The send/phone button helpers and the reply menu
	 * condition check it too.
	 */
	private int mInputType;
	private ImageView mKeyboardBtn;
	private LocationStartAction mLocationStartAction;
	private Dialog mMenuDialog;
	private ChatRoomMsgAdapter mMessageAdapter;
	private MsgReadUnreadAction mMsgReadUnreadAction;
	/**
	 * Makes onWindowFocusChanged run configureInputPanel once, on the first focus change after
	 * initialView.
	 */
	private boolean mNeedInitalUI;
	private OpenGalleryPhotoAction mOpenGalleryPhotoAction;
	private OpenGalleryVideoAction mOpenGalleryVideoAction;
	/**
	 * True while the finger is outside the record pane. endRecordAudio sends the clip only when
	 * this flag is false at the end.
	 */
	private boolean mOutSide;
	private ImageView mPhoneCallBtn;
	private Dialog mPhoneDialog;
	private Dialog mPhotoDialog;
	private PlayAudioUtils mPlayAudioUtils;
	private ImageView mPopMoreBtn;
	private PreviewImageAction mPreviewImageAction;
	/**
	 * Packet id of the message being replied to, or null. sendMessage and handleStickerEvent pass
	 * it along with the message and then clear it through onReferenceRemoved.
	 */
	private String mQuotePackageId;
	private TextView mRecordButton;
	/**
	 * When true, configureInputPanel shows the hold-to-record pane instead of the text box for
	 * modes 3 and 4. switchRecordMode flips it.
	 */
	private boolean mRecordMode;
	private View mRecordbuttonpane;
	private View mReferenceOutCancel;
	private View mReferenceOutPanel;
	private TextView mReferenceOutText;
	private String mRole;
	private ShowInfoAction mShowInfoAction;
	private boolean mShowSite;
	private ImageView mSubmitBtn;
	private TitleBarChatRoomController mTitleBar;
	private TextView mTitleText;
	private VideoAction mVideoAction;
	private VoiceDialog mVoicemailDialog;
	private WechatAction mWechatAction;
	private DropDownImageUtils mWechatDropDownMenu;
	private TaskRunner msgCountTaskRunner;
	private String regex;
	private String targetPacketId;

	/**
	 * Keeps emoticon images and coloured mentions whole: a backspace that would cut into one
	 * removes the whole token. In rooms where JidUtil.isChatConfJid is true, a typed @ also opens
	 * the participant picker.
	 */
	private final TextWatcher edtTxtWacher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			Log.d("ChatRoomActivity",
					"beforeTextChangedText 改變前:" + charSequence.toString() + " 改變開始位置:" + start + " 刪除長度:" + count + " 插入長度:" + after);

			// Edits that start at index 0 are left alone, so spans are never trimmed for a change
			// at the very start of the text.
			if (start == 0) {
				return;
			}

			// Only deletions (more characters removed than added) can cut into a span. The span
			// must end exactly where the removed range ends.
			if (count > after) {
				ImageSpan[] span1 = edtTxt.getText().getSpans(start + count, (start + count), ImageSpan.class);
				if (span1 != null) {
					for (ImageSpan imageSpan : span1) {
						int start1 = edtTxt.getText().getSpanStart(imageSpan);
						int end1 = edtTxt.getText().getSpanEnd(imageSpan);
						if (end1 == (start + count)) {
							// length is the part of the span that remains after the deletion.
							// Example: an ImageSpan over 3..10 and a backspace with start 9, count
							// 1. end 10 equals 9+1, length is 10-3-1 = 6, and 1 < 6, so 6 is
							// stored and the span is dropped. onTextChanged then deletes 3..9, the
							// rest of the token.
							int length = end1 - start1 - 1;
							if (count < length) {
								spanLength = length;
								Log.d("ChatRoomActivity", "beforeTextChanged set spanLength:" + spanLength);
								edtTxt.getText().removeSpan(imageSpan);
							}
						}
					}
				}
				// Applies the same rule to the coloured mentions set by addFromNameToMsg and
				// updateEmoticon. It is kept in spanLength2, so an image span and a colour span
				// ending at the same point are both handled.
				ForegroundColorSpan[] span2 = edtTxt.getText().getSpans((start + count), (start + count), ForegroundColorSpan.class);
				if (span2 != null && span2.length != 0) {
					Log.d("ChatRoomActivity", "beforeTextChanged span2 size:" + span2.length);

					for (ForegroundColorSpan foregroundColorSpan : span2) {
						int start1 = edtTxt.getText().getSpanStart(foregroundColorSpan);
						int end1 = edtTxt.getText().getSpanEnd(foregroundColorSpan);
						if (end1 == (start + count)) {
							int length = end1 - start1 - 1;
							if (count < length) {
								spanLength2 = length;
								Log.d("ChatRoomActivity", "beforeTextChanged set spanLength2:" + spanLength2);
								edtTxt.getText().removeSpan(foregroundColorSpan);
							}
						}
					}
				}
			}
		}

		// Characters still to delete in onTextChanged, for a cut image span and for a cut colour
		// span; -1 means nothing is pending.
		private int spanLength = -1;
		private int spanLength2 = -1;

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			Log.d("ChatRoomActivity",
					"onTextChangedText 改變後:" + charSequence.toString() + " 改變開始位置:" + start + " 替換或刪除長度:" + before + " 新插入長度:" + count);
			try {
				if (spanLength > -1) {
					Log.d("ChatRoomActivity", "onTextChangedText spanLength:" + spanLength);
					int length = spanLength;
					// Reset before replace, because replace fires this watcher again; a value left
					// pending would delete text a second time.
					spanLength = -1;
					Log.d("ChatRoomActivity", "onTextChangedText set spanLength:-1");
					// After the deletion, start is where the removed range began, so start-length
					// up to start is the rest of the token.
					edtTxt.getText().replace(start - length, start, "");
				}
			} catch (Throwable e) {
				spanLength = -1;
				Log.e("ChatRoomActivity", "ERROR:" + e.getMessage(), e);
			}
			try {
				if (spanLength2 > -1) {
					Log.d("ChatRoomActivity", "onTextChangedText spanLength2:" + spanLength2);
					int length2 = spanLength2;
					spanLength2 = -1;
					Log.d("ChatRoomActivity", "onTextChangedText set spanLength2:-1");
					edtTxt.getText().replace(start - length2, start, "");
				}
			} catch (Throwable e) {
				spanLength2 = -1;
				Log.e("ChatRoomActivity", "ERROR:" + e.getMessage(), e);
			}
			// The picker opens only when exactly one character, an @, was inserted with nothing
			// replaced, and the character before it is not a letter or digit, so text such as a@b
			// stays plain. Example: an @ typed at index 5 after a space checks text[4], a space,
			// and opens the picker.
			if (JidUtil.isChatConfJid(chatId)) {
				String text = charSequence.toString();
				if (!text.isEmpty() && count == 1 && before == 0 && "@".equals(text.substring(start, start + count))) {
					if (start < 1 || !Pattern.compile("^[\\da-zA-Z]+$").matcher(text.substring(start - 1, start)).matches()) {
						AppUtils.showContactsPicker(ChatRoomActivity.this, chatId,
								SelectContactsActivity.PickerMode.ChatRoomParticipantList.name(), false, 6,
								mSelectionAction.getLauncher());
					}
				}
			}
		}

		@Override
		public void afterTextChanged(Editable editable) {
			Log.d("ChatRoomActivity", "afterTextChanged text:" + editable.toString());
			String editString = editable.toString();
			boolean isValid;
			// The send/phone button is toggled only when the room can take input. Customer rooms
			// need a valid customer record; other rooms must pass enterChatRoomCheck. Otherwise
			// the buttons keep their state.
			if (JidUtil.isCustomerJid(chatId)) {
				LiteCustomer customerInfo = CustomerManager.getCustomerInfo(ChatRoomActivity.this, JidUtil.convertKey(chatId));
				isValid = CustomerManager.isValid(ChatRoomActivity.this, customerInfo);
			} else {
				isValid = enterChatRoomCheck();
			}
			if (isValid) {
				if (StringUtils.isBlank(editString)) {
					hideSendBtnShowPhoneBtn();
				} else {
					showSendBtnHidePhoneBtn();
				}
			}
		}
	};
	/**
	 * While recording, reposts itself every 200 ms until checkAndStopRecording, onTouch or
	 * endRecordAudio removes it. Each run redraws the ring with the seconds left.
	 */
	private final Runnable recordingCountdownTimer = new Runnable() {
		@Override
		public void run() {
			long recordingTime = System.currentTimeMillis() - mAudioRecordUtils.getStartTime();
			// Example: 7.3 s into a recording, recordingTime is 7300, waitCountdown is 52700 and
			// secondCountdown is 52.
			long waitCountdown = ONE_MINUTE - recordingTime;
			long secondCountdown = waitCountdown / 1000;
			// The time-limit notice shown at the start is hidden once more than 5 seconds have
			// been recorded, that is, when less than 55000 ms are left.
			if (waitCountdown < 55000) {
				mAudiotimeouthinttext.setVisibility(View.GONE);
				mAudiotimeouthinttext.setText("");
			}

			// Posted before the limit check, so the timer keeps running past one minute; only the
			// redraw stops.
			mHandler.postDelayed(recordingCountdownTimer, 200);

			if (recordingTime < ONE_MINUTE) {
				circularImageBar(mAudiohintProgress, secondCountdown);
			}
		}
	};
	/**
	 * True from the moment startRecordTimer starts the recorder. The up handler and
	 * checkAndStopRecording stop the recorder only when it is set.
	 */
	private boolean startRrcording = false;
	/**
	 * Posted 100 ms after ACTION_DOWN. A finger lifted sooner removes it in ACTION_UP, so a short
	 * tap never starts a recording.
	 */
	private final Runnable startRecordTimer = new Runnable() {
		@Override
		public void run() {
			try {
				startRrcording = true;
				// mOutSide is reset here so that a previous gesture that ended outside does not
				// block sending this one.
				mOutSide = false;
				mAudioRecordUtils.startRecordAudio(ChatRoomActivity.this);
				showRecordTip(false);
				showRecordingView();
				chatMask.setVisibility(View.VISIBLE);

				// Draws the full 60-second ring and shows the limit text before the first
				// countdown tick, which is posted 500 ms later.
				circularImageBar(mAudiohintProgress, 60);
				mAudiohintLayout.setVisibility(View.VISIBLE);
				mAudioHintText.setVisibility(View.VISIBLE);
				mAudiotimeouthinttext.setText(getString(R.string.chat_audio_record_time_limit,
						getResources().getQuantityString(R.plurals.secondCount, 60, 60)));
				mAudiotimeouthinttext.setVisibility(View.VISIBLE);
				mHandler.postDelayed(recordingCountdownTimer, 500);
			} catch (Throwable e) {
				Log.e("ChatRoomActivity", "ERROR:" + e.getLocalizedMessage(), e);
			}
		}
	};
	/**
	 * Hides the recording timeout notice; endRecordAudio posts it 3000 ms after showing that
	 * notice.
	 */
	private final Runnable forceCompleteCountdownTimer = new Runnable() {
		@Override
		public void run() {
			mAudiotimeouthinttext.setVisibility(View.GONE);
			mAudiotimeouthinttext.setText("");
		}
	};
	/**
	 * Customer session countdown. It refreshes once a minute while time remains; after that it
	 * hides the badge and stops reposting.
	 */
	private final Runnable wechatCountdownTimer = new Runnable() {
		@Override
		public void run() {
			long now = System.currentTimeMillis();
			long countdown = wechatExpireTime - now;
			if (countdown > 0) {
				countdownLayout.setVisibility(View.VISIBLE);
				txtCountdown.setText(CustomerUtils.getExpireTime(ChatRoomActivity.this, countdown));
				mHandler.postDelayed(this, ONE_MINUTE);

				// Example: with 240000 ms left, which is under FIVE_MINUTES, the red style is
				// used; with 600000 ms the normal style is used.
				if (countdown < FIVE_MINUTES) {
					countdownLayout.setBackgroundResource(R.drawable.countdown_style_red);
				} else {
					countdownLayout.setBackgroundResource(R.drawable.countdown_style);
				}
			} else {
				countdownLayout.setVisibility(View.GONE);
			}
		}
	};

	private RecyclerView recyclerView;
	private Message mLastMsg;
	private LinearLayout countdownLayout;
	private TextView txtCountdown;

	private FloatingActionButton scrollDownBtn;
	private TextView scrollDownMsg;
	private RelativeLayout scrollDownLayout; //按鈕最外層
	private ListView historyListView;
	private RelativeLayout listviewOutside;
	/**
	 * Updated only by onScrolled, from canScrollVertically, so both flags keep their last value
	 * until the list scrolls.
	 */
	private boolean isAtTop;
	private boolean isAtBottom;
	private TextView wechatViewHistory;
	/**
	 * True while the customer history list replaces the message list. configureInputPanel hides
	 * the input panel for mode 4 in that state.
	 */
	private boolean wechatViewHistoryShow = false;
	/**
	 * Absolute expiry time in milliseconds, copied from the customer record. The countdown
	 * subtracts the current time from it.
	 */
	private long wechatExpireTime = 0;
	private CustomerHistoryLogAdapter customerHistoryLogAdapter;
	/**
	 * Session id from the customer record, set only for a valid, transferred session. The history
	 * button sends no request while it is null.
	 */
	private String wechatSessionId = null;

	/**
	 * The "downloading" toast shown by the history button; it is cancelled when the history-log
	 * event arrives.
	 */
	private Toast mToast = null;
	/**
	 * Shared by every message loader. Each loader calls onDestroy on it and assigns a new runner
	 * before starting its task.
	 */
	private TaskRunner mLoadMsgTaskRunner;
	/**
	 * Oldest and newest server times among the loaded messages, or -1 when nothing is loaded.
	 * Older pages are requested from startMsgTimestamp and newer ones from endMsgTimestamp.
	 */
	private long startMsgTimestamp = -1;
	private long endMsgTimestamp = -1;
	/**
	 * Newest server time seen so far, seeded from the room's last stored message. cleanUpTimestamp
	 * does not reset it, and fetchLastNewIncomingMsg queries with it.
	 */
	private long lastMsgTimestamp = -1;
	/**
	 * Set in onPause and cleared in onResume. While it is set, the loaders skip marking messages
	 * as read.
	 */
	private boolean isPause = false;

	/**
	 * Registers the activity-result launcher and the back handling, and builds the action objects
	 * that menus and input buttons run later.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		enableAutoKeyboardOff = false;
		super.onCreate(savedInstanceState);

		// Results are delivered 200 ms late, then passed to the menu action that launched the
		// activity, if that action handles results.
		launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
			mHandler.postDelayed(() -> {
				if (mActivityResultAction != null && mActivityResultAction instanceof ChatMenuResultHandler) {
					((ChatMenuResultHandler) mActivityResultAction).onActivityResult(result.getResultCode(), result.getData());
				}
			}, 200);
		});
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// Back first closes an open contact card. Only when dismiss returns false does the
				// default back run. This callback is disabled for that one call so it is not
				// re-entered, then enabled again for later presses.
				if (mContactCard != null) {
					if (!mContactCard.dismiss()) {
						setEnabled(false);
						getOnBackPressedDispatcher().onBackPressed();
						setEnabled(true);
					}
				} else {
					setEnabled(false);
					getOnBackPressedDispatcher().onBackPressed();
					setEnabled(true);
				}
			}
		});
		mLocationStartAction = new LocationStartAction(this);
		mChooseFileAction = new ChooseFileAction(this);
		mPreviewImageAction = new PreviewImageAction(this);
		mVideoAction = new VideoAction(this);
		mCameraAction = new CameraAction(this);
		mOpenGalleryPhotoAction = new OpenGalleryPhotoAction(this);
		mOpenGalleryVideoAction = new OpenGalleryVideoAction(this);
		mMsgReadUnreadAction = new MsgReadUnreadAction(this);
		mShowInfoAction = new ShowInfoAction(this);
		mSelectionAction = new SelectionAction(this);
		mWechatAction = new WechatAction(this);
	}

	/**
	 * Returns null when the RecyclerView has another kind of layout manager, so every caller
	 * checks for null before scrolling or looking up views.
	 */
	private LinearLayoutManager convertLayoutManager() {
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		if (layoutManager instanceof LinearLayoutManager) {
			return (LinearLayoutManager) layoutManager;
		}
		return null;
	}

	@Override
	protected void adjustRoute() {
		if (mPlayAudioUtils != null) {
			mPlayAudioUtils.adjustRoute();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The volume keys change playback volume only while a voice message is playing; otherwise
		// they fall through to the default handling.
		if (mPlayAudioUtils != null && mPlayAudioUtils.isPlaying()) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				mPlayAudioUtils.volumeDown();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				mPlayAudioUtils.volumeUp();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}


    /**
     * Shows the muted icon when notifications are disabled for this room, and hides the audio
     * route hint.
     */
    private void setTitleButton() {
        if (UserDatabaseManager.isDisableNotification(this, chatId)) {
            mDisableNoticeView.setVisibility(View.VISIBLE);
        } else {
            mDisableNoticeView.setVisibility(View.GONE);
        }

        mHint.setVisibility(View.GONE);
    }

    public String getChatId() {
        return chatId;
    }

    public int getChatType() {
        return mChatType;
    }

    public boolean isShowSite() {
        return mShowSite;
    }

    public void addFromNameToMsg(final String name) {
        if (edtTxt.isEnabled()) {
            edtTxt.removeTextChangedListener(edtTxtWacher);

            int start = edtTxt.getSelectionStart();
            Editable edit = edtTxt.getText();

            edit.insert(start, "@" + name + " ");
            edit.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.DodgerBlue)), start,
                    start + name.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            edtTxt.addTextChangedListener(edtTxtWacher);

            showSendBtnHidePhoneBtn();
        }
    }

    public void addFromNameToMsgNoAt(final List<String> nameList) {
        if (edtTxt.isEnabled()) {
            edtTxt.removeTextChangedListener(edtTxtWacher);

            Editable edit = edtTxt.getText();

            for (int idx = 0; idx < nameList.size(); idx++) {
                String name = nameList.get(idx);

                int start = edtTxt.getSelectionStart();

                if (idx == 0) {
                    edit.insert(start, name);
                    edit.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.DodgerBlue)),
                            start - 1, start + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    edit.insert(start, " @" + name);
                    edit.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.DodgerBlue)),
                            start + 1, start + 2 + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            // A trailing space is added only when at least one name was inserted.
            if (!nameList.isEmpty()) {
                edit.insert(edtTxt.getSelectionStart(), " ");
            }

            edtTxt.addTextChangedListener(edtTxtWacher);

            showSendBtnHidePhoneBtn();
        }
    }


    /**
     * Sends the box text as one message to this room, quoting mQuotePackageId if set. It
     * synchronizes on the activity, as handleStickerEvent does, so two sends do not interleave.
     */
    protected void sendMessage() {
        synchronized (this) {
            long startTime = System.currentTimeMillis();
            String msg = edtTxt.getText().toString();

            // Whitespace-only text is never sent, and the box is left unchanged.
            if (StringUtils.isBlank(msg.trim())) {
                return;
            }

            Log.d("ChatRoomActivity", "======SEND_MSG:" + msg);
            List<ChatReceiver> receivers = new ArrayList<>();
            receivers.add(new ChatReceiver(this.chatId));
            // Only a successful send clears the box, the quote bar and the saved draft; after a
            // failure the text stays for another try.
            if (ChatActionUtil.sendMessage(this, mQuotePackageId, receivers, msg)) {
                edtTxt.setText("");
                onReferenceRemoved(mQuotePackageId);

                UserDatabaseManager.deletePendingMessage(this, chatId);
            }
            Log.d("ChatRoomActivity", "======SEND_MSG Time Spend:" + (System.currentTimeMillis() - startTime));
        }
    }

    private void showChatRoomInformation() {
        hideSoftKeypad();
        mShowInfoAction.execute();
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    public void showMsgReadUnreadInformation(Message msg) {
        hideSoftKeypad();
        mMsgReadUnreadAction.setMessage(msg);
        mMsgReadUnreadAction.execute();
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Handles the room-information screen's result. "EXIT" leaves and empties the list; otherwise
     * a non-blank "chatRoomId" opens that room.
     */
    public void processChatRoomInfoResult(Bundle extras) {
        if (extras != null) {
            boolean isExit = extras.getBoolean("EXIT", false);
            String newChatroomId = extras.getString("chatRoomId");
            extras.getInt("callType");

            if (isExit) {
                Log.i("ChatRoomActivity", "exit chatroom!");
                leaveActivity(true);
            } else if (StringUtils.isNotBlank(newChatroomId)) {
                AppUtils.startChat(this, newChatroomId, null);
            }
        }
    }

    /**
     * With isClearData, the adapter's data is emptied before finishing; the back button passes
     * false.
     */
    private void leaveActivity(boolean isClearData) {
        if (isClearData) {
            mMessageAdapter.cleanData();
        }
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * Runs SendOutFileTask on a fresh runner after destroying the previous one. When the
     * callback's counter is above zero, a toast shows that count with the upload size limit from
     * preferences.
     */
    public void onFileSelectionBack(ArrayList<Uri> checkedItems) {
        if (mChooseFileTaskRunner != null) {
            mChooseFileTaskRunner.onDestroy();
        }
        mChooseFileTaskRunner = MyApplication.newTaskRunner();
        mChooseFileTaskRunner.executeAsync(new SendOutFileTask(getApplicationContext(), chatId,
                        checkedItems),
                counter -> {
                    if (counter > 0) {
                        ToastUtil.show(this,
                                getString(R.string.chat_validation_doc_maxsize_omitted,
                                        getResources().getQuantityString(R.plurals.fileCount, counter, counter),
                                        FileUtil.convertFileSizeDisplay(PreferencesUtil
                                                .getFileUploadUpperLimit(getApplicationContext()))), Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * Same flow as onFileSelectionBack, but with SendOutMediaTask; original and typePrefix are
     * passed through to the task.
     */
    public void onImageSelectionBack(ArrayList<Picture> checkedItems, boolean original, String typePrefix) {
        if (mChooseFileTaskRunner != null) {
            mChooseFileTaskRunner.onDestroy();
        }
        mChooseFileTaskRunner = MyApplication.newTaskRunner();
        mChooseFileTaskRunner.executeAsync(new SendOutMediaTask(getApplicationContext(),
                        chatId, checkedItems, original, typePrefix),
                counter -> {
                    if (counter > 0) {
                        ToastUtil.show(this,
                                getString(R.string.chat_validation_doc_maxsize_omitted,
                                        getResources().getQuantityString(R.plurals.fileCount, counter, counter),
                                        FileUtil.convertFileSizeDisplay(PreferencesUtil
                                                .getFileUploadUpperLimit(getApplicationContext()))), Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * Video picks always go through SendOutMediaTask with original set to true and the "video"
     * prefix.
     */
    public void onVideoSelectionBack(ArrayList<Picture> checkedItems) {
        if (mChooseFileTaskRunner != null) {
            mChooseFileTaskRunner.onDestroy();
        }
        mChooseFileTaskRunner = MyApplication.newTaskRunner();
        mChooseFileTaskRunner.executeAsync(new SendOutMediaTask(getApplicationContext(),
                        chatId, checkedItems, true,
                        "video"),
                counter -> {
                    if (counter > 0) {
                        ToastUtil.show(this,
                                getString(R.string.chat_validation_doc_maxsize_omitted,
                                        getResources().getQuantityString(R.plurals.fileCount, counter, counter),
                                        FileUtil.convertFileSizeDisplay(PreferencesUtil
                                                .getFileUploadUpperLimit(getApplicationContext()))), Toast.LENGTH_SHORT);
                    }
                });
    }

    public void onPreviewImage(ArrayList<Picture> checkedItems) {
        mPreviewImageAction.setPictureList(checkedItems);
        mPreviewImageAction.execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        updateChatRoomStatus("ONSTART ...");
    }

    /**
     * Types 1 and 2 require the room to have participants in the local database; every other type
     * passes.
     */
    private boolean enterChatRoomCheck() {
        if (mChatType == 1) {
            return UCDBChatRoom.hasParticipants(this, this.chatId);
        } else if (mChatType == 2) {
            return UCDBChatRoom.hasParticipants(this, this.chatId);
        } else {
            return true;
        }
    }

    /**
     * Recomputes the title and mInputType from mChatType, the kind of jid and the chat-action
     * permission, then reapplies the input panel. It runs on start, after verification and on many
     * events, and each run clears the title drawable first.
     */
    public void updateChatRoomStatus(String info) {
        Log.i("ChatRoomActivity", "updateChatRoomStatus"
                + " ===================================> " + info
                + " mChatType:" + mChatType);
        boolean enabledActionPermission = PreferencesUtil
                .hasChatActionPermission(this);
        mTitleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        if (mChatType == 3) {
            mInputType = 1;
            hideView(mDetailInfoBtn);
            if (this.chatId != null) {
                // An id containing "_@@_" is split, and its two parts go to PhoneNoUtil for
                // display; any other id is shown as it is.
                if (this.chatId.contains("_@@_")) {
                    final String[] splitCid = this.chatId.split("_@@_");
                    mTitleText.setText(PhoneNoUtil.getPhoneNumDisp(this,
                            splitCid[0], splitCid[1]));
                } else {
                    mTitleText.setText(this.chatId);
                }
            }
        } else if (mChatType == 4) {
            mInputType = 2;
            hideView(mDetailInfoBtn);
            LiteContact saContact = ContactManager.getContact(this, this.chatId);
            ChatRoomInfo chatroom = ChatRoomManager.getChatRoom(this, this.chatId);
            String title = ChatRoomUtil.getLocationRoomTitle(this, chatroom, saContact, this.chatId);
            mTitleText.setText(title);
        } else if (mChatType == 5) {
            mInputType = 1;

            LiteMyContact contact = ContactManager.getExternalContact(this, this.chatId);
            if (contact != null) {
                showView(mDetailInfoBtn);
            } else {
                hideView(mDetailInfoBtn);
            }

            ChatRoomInfo chatroom = ChatRoomManager.getChatRoom(this, this.chatId);
            String title = ChatRoomUtil.getMyContactRoomTitle(this, chatroom, contact);
            mTitleText.setText(title);
            mChatType = 5;
        } else if (mChatType == 6) {
            mInputType = 1;
            String name = MobileAddressBookUtil.getName(this, JidUtil.trimMobileContactId(this.chatId));
            if (name != null) {
                showView(mDetailInfoBtn);
            } else {
                hideView(mDetailInfoBtn);
            }

            ChatRoomInfo chatroom = ChatRoomManager.getChatRoom(this, this.chatId);
            String title = ChatRoomUtil.getMobileContactRoomTitle(this, chatroom, name);
            mTitleText.setText(title);
            mChatType = 6;
        } else if (mChatType == 7) {
            mInputType = 0;
            hideView(mDetailInfoBtn);

            ChatRoomInfo chatroom = ChatRoomManager.getChatRoom(this, this.chatId);
            MessageChannel messageChannel = UCDBMessageChannel.getMessageChannelByJid(this, this.chatId);
            String title = ChatRoomUtil.getMessageChannelRoomTitle(this, chatroom, messageChannel, this.chatId);
            mTitleText.setText(title);
        } else if (mChatType == 0) {
            // Within type 0, JidUtil tells the id kinds apart. Ids for which isBcAnnouncerJid is
            // true get mode 0, with no input at all, and the app name as title.
            if (JidUtil.isBcAnnouncerJid(this.chatId)) {
                mInputType = 0;
                hideView(mDetailInfoBtn);
                mTitleText.setText(getString(R.string.app_name));
            } else if (JidUtil.isCustomerJid(this.chatId)) {
                // Customer rooms get mode 4 with permission, else 0. The title icon depends on the
                // customer record's type: 0, 1 or 2 each selects its own drawable, and a missing
                // record gets none.
                if (enabledActionPermission) {
                    mInputType = 4;
                } else {
                    mInputType = 0;
                }
                showView(mDetailInfoBtn);

                LiteCustomer customerInfo = CustomerManager.getCustomerInfo(this,
                        JidUtil.convertKey(this.chatId));
                String title = CustomerUtils.getCustomerTitleString(
                        this, this.chatId, customerInfo);
                mTitleText.setText(title);
                if (customerInfo == null) {
                    // No stored customer record, so the title stays without an icon.
                } else if (customerInfo.getType() == 0) {
                    mTitleText.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.customer_title_wechat, 0);
                } else if (customerInfo.getType() == 1) {
                    mTitleText.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.customer_title_line, 0);

                } else if (customerInfo.getType() == 2) {
                    mTitleText.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.customer_title_webchat, 0);
                }

                // The old countdown is removed before a new one is posted, so repeated status
                // updates keep a single timer running.
                mHandler.removeCallbacks(wechatCountdownTimer);
                if (CustomerManager.isValid(this, customerInfo)) {
                    wechatExpireTime = customerInfo.getExpireTime();
                    long timeLeft = wechatExpireTime - System.currentTimeMillis();
                    txtCountdown.setText(CustomerUtils.getExpireTime(this,
                            timeLeft));
                    mHandler.postDelayed(wechatCountdownTimer, 100);
                    // The history button appears only for a valid, transferred session. Its label
                    // follows whether the history is already on screen.
                    if (customerInfo.isTransferred()) {
                        wechatViewHistory.setVisibility(View.VISIBLE);
                        if (wechatViewHistoryShow) {
                            wechatViewHistory
                                    .setText(R.string.wechat_present_chats);
                        } else {
                            wechatViewHistory
                                    .setText(R.string.wechat_history_log);
                        }
                        wechatSessionId = customerInfo.getSessionId();
                    }
                } else {
                    wechatViewHistory.setVisibility(View.GONE);
                    wechatViewHistory.setText(R.string.wechat_history_log);
                    txtCountdown.setText(getString(R.string.common_default_time_short));
                    countdownLayout.setVisibility(View.GONE);
                }
            } else {
                // Title and mode come from the first participant's contact, or from the room id
                // itself when there are no participants. With no contact, the room becomes mode 5,
                // and the title adds a not-exist note to the deleted-contact name or the jid name.
                List<String> participants = UCDBChatRoom.findChatRoomParticipants(this, this.chatId);
                LiteContact contact = null;
                if (participants.isEmpty()) {
                    contact = ContactManager.getContact(this, this.chatId);
                } else {
                    contact = ContactManager.getContact(this, participants.get(0));
                }

                if (contact != null) {
                    if (enabledActionPermission) {
                        mInputType = 3;
                    } else {
                        mInputType = 2;
                    }
                    showView(mDetailInfoBtn);
                    mTitleText.setText(ContactManager.getContactShortName(this,
                            contact));
                } else {
                    DeletedContact delContact = DeletedContactManager
                            .getDeletedContact(this, this.chatId);
                    String name;
                    if (delContact != null) {
                        name = DeletedContactManager.getContactShortName(this, delContact);
                    } else {
                        name = JidUtil.getJidName(this.chatId);
                    }

                    mInputType = 5;
                    hideView(mDetailInfoBtn);
                    String noContactInfo = getString(R.string.chat_title_with_note,
                            name,
                            getString(R.string.common_msg_not_exist));
                    mTitleText.setText(noContactInfo);
                }
            }
        } else if (mChatType == 1 || mChatType == 2) {
            // Types 1 and 2 get mode 3 with permission, else 1. A room tied to a conference shows
            // its room number after the meetme prefix, with a smaller title size.
            if (enabledActionPermission)
                mInputType = 3;
            else
                mInputType = 1;
            showView(mDetailInfoBtn);

            ChatRoomInfo chatroom = ChatRoomManager.getChatRoom(this, this.chatId);

            // Static conferences are looked up with getStaticMeetme, the others with getMeetme.
            // The number row appears only when a conference record exists.
            if (JidUtil.isConfJid(this.chatId)) {
                LiteConferenceRoom staticMeetmeInfo = MeetmeManager.getStaticMeetme(this, this.chatId);
                mTitleText.setText(ChatRoomUtil.getConfRoomTitle(this, chatroom, staticMeetmeInfo, false));
                if (staticMeetmeInfo != null) {
                    mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.textsize_activity_title_with_roomno));
                    TextView roomNoView = mTitleBar.getRoomNoView();
                    roomNoView.setText(getString(R.string.chat_room_number_display,
                            OutboundPrefixManager.getMeetmePrefix(this),
                            staticMeetmeInfo.getRoomNo()));
                    roomNoView.setVisibility(View.VISIBLE);
                }
            } else {
                LiteConferenceRoom meetmeInfo = MeetmeManager.getMeetme(this, this.chatId);
                mTitleText.setText(ChatRoomUtil.getChatRoomTitle(this, chatroom));
                if (meetmeInfo != null) {
                    mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.textsize_activity_title_with_roomno));
                    TextView roomNoView = mTitleBar.getRoomNoView();
                    roomNoView.setText(getString(R.string.chat_room_number_display,
                            OutboundPrefixManager.getMeetmePrefix(this),
                            meetmeInfo.getRoomNo()));
                    roomNoView.setVisibility(View.VISIBLE);
                }
            }
        }

        // Applied last, so the panel always matches the mInputType set above.
        configureInputPanel();
    }


    /**
     * Stops the badge-count and message-load runners and drops them, so the next load creates a
     * new runner.
     */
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
     * Called before a jump replaces the adapter's contents, so only the new page sets the range.
     * lastMsgTimestamp is kept because it tracks the newest time seen overall.
     */
    private void cleanUpTimestamp() {
        lastMsgShown = false;
        startMsgTimestamp = -1;
        endMsgTimestamp = -1;
    }

    /**
     * After this user sends, the bottom page is reloaded so the new message shows.
     */
    private void onSelfSendOut() {
        jumpToBottomFew();
    }

    /**
     * The first call loads around targetPacketId when the intent gave one, or else the first page
     * with the unread marker. Later calls only load what is new.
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
     * Three states. At the bottom with the newest message loaded, both the button and the preview
     * are hidden. With a newest message that is not in the adapter, a preview bar shows its
     * sender, time and text. In every other case, only the scroll-down button shows.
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

    /**
     * Marks the room read unless paused. It appends the rest directly when nothing is loaded yet,
     * or when the user is at the bottom with the newest message shown. Otherwise it only fetches
     * the newest message, so the preview can announce it without moving the list.
     */
    private void loadNewMessages() {
        if (!isPause) {
            markAllUnreadMsg();
        }

        if (endMsgTimestamp == -1 || (lastMsgShown ==true && isAtBottom == true)) {
            appendRestMessages();
        } else {
            fetchLastNewIncomingMsg();
        }
    }

    /**
     * Queries the newest message using lastMsgTimestamp. The result only updates mLastMsg and the
     * floating panel.
     */
    private void fetchLastNewIncomingMsg() {
        if (mLoadMsgTaskRunner != null) {
            mLoadMsgTaskRunner.onDestroy();
        }

        mLoadMsgTaskRunner = MyApplication.newTaskRunner();
        mLoadMsgTaskRunner.executeAsync(new ChatRoomMsgFetchLastNewOne(this, chatId, lastMsgTimestamp), message -> {
            fetchLastNewIncomeDone(message);
        });
    }

    private void fetchLastNewIncomeDone(Message msg) {
        mLastMsg = msg;
        checkFloatingPanelDisp();
    }

    /**
     * Starts the first page load. The group returned by ChatRoomMsgInitDataTask also names a
     * packet id that initLastFew positions on.
     */
    private void loadInitWithUnreadTag() {
        if(mLoadMsgTaskRunner != null) {
            mLoadMsgTaskRunner.onDestroy();
        }

        mLoadMsgTaskRunner = MyApplication.newTaskRunner();

        mLoadMsgTaskRunner.executeAsync(new ChatRoomMsgInitDataTask(this, chatId), msgGroup -> {
            refreshInitMsgList(msgGroup);
        });
    }

    /**
     * The task's list is reversed by inserting each message at index 0, and every server time
     * widens the loaded range. getLastOne() == 1 means the newest message is loaded, so the
     * preview message is cleared.
     */
    private void refreshInitMsgList(ChatRoomMsgGroup msgGroup) {
        if (!isPause) {
            markAllUnreadMsg();
        }

        // Nothing changes when the room id or the adapter is gone, as after onDestroy, or when the
        // list is empty.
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

                // initLastFew returns the row to show, or -1; that row is placed 200 px from the
                // top.
                int bottomPos = mMessageAdapter.initLastFew(toShowList, msgGroup.getPacketIdToMoveTo());
                if (bottomPos != -1) {
                    LinearLayoutManager layoutManager = convertLayoutManager();
                    if (layoutManager != null) {
                        layoutManager.scrollToPositionWithOffset(bottomPos, 200);
                    }
                }

                checkFloatingPanelDisp();
            }
        }

    }

    /**
     * Loads the messages from endMsgTimestamp, passing -1 as the count argument where
     * fetchNextPageMessages passes 30.
     */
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

                // appendNewMsgs returns the row to scroll to, or -1 to leave the position as it
                // is.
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

    /**
     * Runs when the last row is fully visible after a scroll. It marks the room read unless
     * paused, and requests messages from endMsgTimestamp with a count of 30.
     */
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

    /**
     * Keeps the user's place: the first fully visible row is read before appending and restored
     * afterwards, 50 px above the top edge.
     */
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


                // Stays 0 without a LinearLayoutManager. A -1 from the lookup means no row was
                // fully visible, and the restore is skipped.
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

                if(firstVisiblePos!= -1 && layoutManager != null) {
                    layoutManager.scrollToPositionWithOffset(firstVisiblePos, -50);
                }

                checkFloatingPanelDisp();
            }
        }
    }

    /**
     * Runs when the first row is fully visible after a scroll, and loads older messages from
     * startMsgTimestamp.
     */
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
     * Shows or hides the input widgets for mInputType. hideView also disables each widget, so
     * hidden widgets take no clicks. A mode value with no case leaves the panel untouched.
     */
    private void configureInputPanel() {
        switch (mInputType) {
            // Mode 0: the whole input row is gone.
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

            // Mode 1: an input row with only the call button.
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

            // Mode 3: full chat input when enterChatRoomCheck passes, as text or as the record
            // pane depending on mRecordMode. Otherwise the box is disabled with a hint, and type 2
            // rooms whose static conference still exists also get the enter-room button.
            case 3: {
                boolean inRoom = enterChatRoomCheck();

                if (inRoom) {
                    showView(mDetailInfoBtn);
                } else {
                    hideView(mDetailInfoBtn);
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

                // Outside record mode, the recording mask and ring are always hidden.
                if (!mRecordMode) {
                    chatMask.setVisibility(View.GONE);
                    mAudiohintLayout.setVisibility(View.GONE);
                }

            }
            break;

            // Mode 5: only a disabled box with the account-deleted hint.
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

            // Mode 4: the panel is hidden while the history list is shown. Otherwise it shows the
            // record pane, or full text input when the customer record is valid, or a
            // closed-service hint.
            case 4: {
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

            // Mode 2: no text box; the extra-function button shows only with a video-call license.
            case 2:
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

    /**
     * In mode 4 the send button stays visible but disabled while the box is empty, instead of
     * giving way to the call button. Modes 0 and 5 show neither button.
     */
    private void hideSendBtnShowPhoneBtn() {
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

    /**
     * Mode 4 and the other chat modes both show an enabled send button, because showView
     * re-enables it. Modes 0 and 5 show neither button.
     */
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
        edtTxt.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        edtTxt.setBackgroundResource(R.drawable.chat_input_border);
        edtTxt.setHint("");
    }

    /**
     * Turns the box into a read-only notice: disabled, centred, with a grey hint and the text
     * cleared.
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

    private void hideView(View v) {
        v.setEnabled(false);
        v.setVisibility(View.GONE);
    }

    private void showView(View v) {
        v.setEnabled(true);
        v.setVisibility(View.VISIBLE);
    }


    /**
     * Saves non-blank text as the room's draft, or deletes the draft, then stops any recording
     * that is still in progress.
     */
    @Override
    public void onPause() {
        super.onPause();
        isPause = true;

        String tmpStr = edtTxt.getEditableText().toString();
        if(StringUtils.isNotBlank(tmpStr.trim())) {
            UserDatabaseManager.savePendingMessage(this, chatId, tmpStr);
        } else {
            UserDatabaseManager.deletePendingMessage(this, chatId);
        }

        checkAndStopRecording();
    }




    /**
     * Older messages are added in the order received, unlike the other loaders, which reverse. The
     * row returned by prependPrevMsgs is placed 200 px from the top.
     */
    private void prependPreviousPageMsgs(final ChatRoomMsgData data) {
        if (mMessageAdapter == null || chatId == null) {
            return;
        }

        List<Message> chatMsgList = data.getChatMsgList();
        if (chatMsgList == null || chatMsgList.isEmpty()) {
            return;
        }

        List<Message> tmpAppendChatMsgList = new Vector<>();
        for (int i = 0; i < chatMsgList.size(); i++) {
            Message msg = chatMsgList.get(i);
            handleMsgTimestamp(msg.getServerTime());
            tmpAppendChatMsgList.add(msg);
        }

        // 提供給adapter抓取畫面
        int newLastFirstScreenPos = mMessageAdapter.prependPrevMsgs(tmpAppendChatMsgList);
        if (newLastFirstScreenPos != -1) {
            LinearLayoutManager layoutManager = convertLayoutManager();
            if (layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(newLastFirstScreenPos, 200);
            }
        }
        checkFloatingPanelDisp();
    }

    /**
     * Reloads the newest page and smooth-scrolls to it. It is used by the floating button, the
     * preview bar, the self-sent event, tag 900, and status events for messages that are not
     * loaded.
     */
    public void jumpToBottomFew() {
        if (mLoadMsgTaskRunner != null) {
            mLoadMsgTaskRunner.onDestroy();
        }
        mLoadMsgTaskRunner = MyApplication.newTaskRunner();
        mLoadMsgTaskRunner.executeAsync(new ChatRoomMsgJumpToBottomDataTask(this, chatId), this::jumToBottomTaskDone);

    }

    private void jumToBottomTaskDone(final ChatRoomMsgGroup data) {
        if (chatId == null || mMessageAdapter == null) {
            return;
        }

        // The loaded range is reset first, so only this page's times set the start and end.
        cleanUpTimestamp();

        List<Message> chatMsgList = data.getChatMsgList();
        if (chatMsgList == null || chatMsgList.isEmpty()) {
            return;
        }

        List<Message> tmpAppendChatMsgList = new Vector<>();
        for (int i = 0; i < chatMsgList.size(); i++) {
            Message msg = chatMsgList.get(i);
            handleMsgTimestamp(msg.getServerTime());
            tmpAppendChatMsgList.add(0, msg);
        }
        //判斷tmpAppendChatMsgList是否已經最後一筆，這樣就要鎖住最後一筆
        if (data.getLastOne() == 1) {
            lastMsgShown = true;
            mLastMsg = null;
        } else {
            lastMsgShown = false;
        }

        // 提供給adapter抓取畫面
        int latestReqPos = mMessageAdapter.loadLastFew(tmpAppendChatMsgList, null);
        // loadLastFew returns the row to scroll to; -1 leaves the list where it is.
        if (latestReqPos != -1) {
            // 捲到最新
            recyclerView.smoothScrollToPosition(latestReqPos);
        }
        checkFloatingPanelDisp();

    }


    /**
     * Widens the loaded range to include msgTime. Example: with start 1000 and end 5000, msgTime
     * 800 makes start 800, and msgTime 7000 makes end 7000 (and lastMsgTimestamp 7000 if it was
     * lower). A -1 is always replaced by the first time seen.
     */
    private void handleMsgTimestamp(long msgTime) {
        if (startMsgTimestamp == -1) {
            startMsgTimestamp = msgTime;
        } else {
            if (msgTime < startMsgTimestamp) {
                startMsgTimestamp = msgTime;
            }
        }

        if (endMsgTimestamp == -1) {
            endMsgTimestamp = msgTime;
        } else {
            if (msgTime > endMsgTimestamp) {
                endMsgTimestamp = msgTime;
            }
        }

        if (lastMsgTimestamp == -1) {
            lastMsgTimestamp = msgTime;
        } else {
            if (msgTime > lastMsgTimestamp) {
                lastMsgTimestamp = msgTime;
            }
        }
    }


    /**
     * Sets the call button by call state: dial when idle, hang-up for outgoing, in-call and hold;
     * any other state leaves it as it was. It then rechecks lazily loaded contents, loads
     * messages, refreshes the conference member list and updates the mute icon.
     */
    @Override
    public void onResume() {
        super.onResume();
        isPause = false;
        CallLine callLine = getPhoneAgent().getCurrentCallLine();
        Log.i("ChatRoomActivity", "ChatRoomActivity onResume phone state:" + callLine.getState());
        switch (callLine.getState()) {
            case IDLE: {
                mPhoneCallBtn.setEnabled(true);
                mPhoneCallBtn.setBackgroundResource(R.drawable.chat_room_btn_dial);
            }
            break;
            case OUTGOING_CALL:
            case INCALL:
            case HOLD: {
                mPhoneCallBtn.setEnabled(true);
                mPhoneCallBtn.setBackgroundResource(R.drawable.chat_room_btn_hangup);
            }
            break;
        }

        // Only the stored timestamps are passed on; the packet-id keys are not.
        for (String id : lazyContentMap.keySet()) {
            Long updateTimestamp = lazyContentMap.get(id);
            if (updateTimestamp != null) {
                ChatRoomManager.checkLazyLoad(this, updateTimestamp);
            }
        }
        onShow();
        LiteConferenceRoom lightMeetme = MeetmeManager.getMeetme(this, chatId);
        if (lightMeetme != null) {
            getWebAgent().queryMeetMeListUser(lightMeetme.getRoomId());
        }
        setTitleButton();
    }


    /**
     * The task is registered with TaskController before it is started.
     */
    private void markAllUnreadMsg() {
        MarkRemoteReadTask markRemoteReadTask = new MarkRemoteReadTask(this, chatId);
        TaskController.getInstance().addTask(markRemoteReadTask);
        markRemoteReadTask.start();
    }


    /**
     * Releases the runners, dialogs, player, pending countdown callbacks and adapters. It also
     * clears the static history data held in customerHistoryList and
     * CustomerManager.historyLogTempData.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();


        if (mChooseFileTaskRunner != null) {
            mChooseFileTaskRunner.onDestroy();
            mChooseFileTaskRunner = null;
        }

        if (conferenceHelper != null) {
            conferenceHelper.destroy();
        }

        cleanAllTask();

        if (mContactCard != null) {
            mContactCard.dismiss();
            mContactCard = null;
        }

        if (mEmoticonController != null) {
            mEmoticonController.destroy();
            mEmoticonController = null;
        }
        if (mPhoneDialog != null) {
            mPhoneDialog.dismiss();
            mPhoneDialog = null;
        }

        dismissMenuDialog();
        dismissPhotoDialog();
        if (mWechatDropDownMenu != null) {
            mWechatDropDownMenu.dismiss();
            mWechatDropDownMenu = null;
        }

        if (mPlayAudioUtils != null) {
            mPlayAudioUtils.onDestroy();
            mPlayAudioUtils = null;
        }

        mHandler.removeCallbacks(wechatCountdownTimer);
        mHandler.removeCallbacks(forceCompleteCountdownTimer);

        customerHistoryList = null;

        if (mMessageAdapter != null) {
            mMessageAdapter.destroy();
            mMessageAdapter = null;
        }

        if (customerHistoryLogAdapter != null) {
            customerHistoryLogAdapter.destroy();
            customerHistoryLogAdapter = null;
        }

        CustomerManager.historyLogTempData = null;


    }

    /**
     * Runs 200 ms after the keypad is hidden. A tap closes the area only when it already shows the
     * function grid; when it shows emoticons, the tap switches it to the grid.
     */
    public void onClickPopMoreButton(View view) {
        hideSoftKeypad();
        mHandler.postDelayed(() -> {
            if (chatRoomMoreFuncArea.getVisibility() == View.VISIBLE) {
                if (chatRoomMoreFuncMain.getVisibility() == View.VISIBLE)
                    chatRoomMoreFuncArea.setVisibility(View.GONE);
            } else {
                chatRoomMoreFuncArea.setVisibility(View.VISIBLE);
                chatRoomMoreFuncArea.setBackgroundColor(ContextCompat.getColor(this, R.color.chat_room_more_func_area));
                checkAndScrollToBottom();
            }
            chatRoomMoreFuncMain.setVisibility(View.VISIBLE);
            chatRoomEmotions.setVisibility(View.GONE);
        }, 200);
    }

    /**
     * Mirror of the more-button toggle. With emoticons showing, a tap closes the area; with the
     * grid showing, it switches to emoticons; a closed area opens on emoticons and scrolls to the
     * bottom.
     */
    public void onClickEmoBtn(View view) {
        hideSoftKeypad();
        mHandler.postDelayed(() -> {
            if (chatRoomMoreFuncArea.getVisibility() == View.VISIBLE) {
                if (chatRoomEmotions.getVisibility() == View.VISIBLE) {
                    chatRoomMoreFuncArea.setVisibility(View.GONE);
                    chatRoomMoreFuncArea.setBackgroundColor(ContextCompat.getColor(this, R.color.chat_room_more_func_area));
                    chatRoomMoreFuncMain.setVisibility(View.VISIBLE);
                    chatRoomEmotions.setVisibility(View.GONE);
                } else {
                    chatRoomMoreFuncArea.setBackgroundColor(ContextCompat.getColor(this, R.color.chat_room_emotions_area));
                    chatRoomMoreFuncMain.setVisibility(View.GONE);
                    chatRoomEmotions.setVisibility(View.VISIBLE);
                }
            } else {
                chatRoomMoreFuncArea.setVisibility(View.VISIBLE);
                chatRoomMoreFuncArea.setBackgroundColor(ContextCompat.getColor(this, R.color.chat_room_emotions_area));
                chatRoomMoreFuncMain.setVisibility(View.GONE);
                chatRoomEmotions.setVisibility(View.VISIBLE);
                checkAndScrollToBottom();
            }
        }, 200);
    }

    public void onClickSendFile(View view) {
        mHandler.postDelayed(() -> mChooseFileAction.execute(), 200);
    }

    /**
     * A dialog already on screen blocks a second one. Both buttons are tagged "photorequire";
     * onClick maps the negative button to the gallery and the positive one to the camera, each
     * behind its permission check.
     */
    public void onClickSendImage(View view) {
        if (mPhotoDialog != null) {
            if (mPhotoDialog.isShowing()) {
                return;
            } else {
                mPhotoDialog.dismiss();
                mPhotoDialog = null;
            }
        }

        mPhotoDialog = DialogUtil.showSimpleDialog(ChatRoomActivity.this, getString(R.string.chat_title_image_source));
        DialogUtil.setButton("photorequire", mPhotoDialog, getString(R.string.chat_media_source_albrm), this, getString(R.string.chat_media_source_image_camera), this);
    }

    public void onClickSendVideo(View view) {
        if (mPhotoDialog != null) {
            if (mPhotoDialog.isShowing()) {
                return;
            } else {
                mPhotoDialog.dismiss();
                mPhotoDialog = null;
            }
        }

        // Video can be chosen only with no active call; otherwise a toast says it is disabled
        // during a call.
        CallLine currentCallLine = getPhoneAgent().getCurrentCallLine();
        if (currentCallLine.getState() == CallState.IDLE) {
            mPhotoDialog = DialogUtil.showSimpleDialog(ChatRoomActivity.this, getString(R.string.chat_title_video_source));
            DialogUtil.setButton("videorequire", mPhotoDialog, getString(R.string.chat_media_source_albrm), this, getString(R.string.chat_media_source_video_camera), this);
        } else {
            ToastUtil.show(view.getContext(), getString(R.string.chat_notice_incall_video_disabled), Toast.LENGTH_SHORT);
        }

    }

    /**
     * Stores an AudioAction as the pending permission action; checkVoiceRecordPermission then
     * decides whether it runs.
     */
    public void onClickSendAudio(View view) {
        permissionAction = new AudioAction(this);
        checkVoiceRecordPermission();
    }

    /**
     * Cancels any recording and its countdown, then toggles record mode when no call is active.
     * During a call it shows a toast and, if record mode is on, switches back to text input and
     * reopens the function area.
     */
    public void doRunSendAudioAction() {
        mAudioRecordUtils.cancelRecordAudio();
        mAudiotimeouthinttext.setVisibility(View.GONE);
        mHandler.removeCallbacks(recordingCountdownTimer);
        CallLine currentCallLine = getPhoneAgent().getCurrentCallLine();
        if (currentCallLine.getState() == CallState.IDLE) {
            switchRecordMode();
            chatRoomMoreFuncArea.setVisibility(View.GONE);
        } else {
            ToastUtil.show(this, getString(R.string.chat_notice_incall_audio_disabled), Toast.LENGTH_SHORT);
            if (mRecordMode) {
                switchRecordMode();
                chatRoomMoreFuncArea.setVisibility(View.VISIBLE);
                checkAndScrollToBottom();
            }
        }
    }

    public void onClickSendButton(View view) {
        sendMessage();
    }

    /**
     * The location action is stored as the pending permission action before the permission check,
     * 200 ms after the keypad is hidden.
     */
    public void onClickStartLocation(View view) {
        hideSoftKeypad();
        mHandler.postDelayed(() -> {
            setPermissionAction(mLocationStartAction);
            checkLocationPermission();
        }, 200);
    }


    public void stopAudioPlaying() {
        if (getPlayAudioUtils().isPlaying()) {
            getPlayAudioUtils().stop(false);
        }
    }


    /**
     * Closes the emoticon dialogs and the contact card before state is saved, and keeps the
     * verified role so initialView can restore it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mEmoticonController != null) {
            mEmoticonController.dismissAllDialog();
        }

        if (mContactCard != null) {
            mContactCard.dismiss();
        }

        if (StringUtils.isNotBlank(mRole)) {
            outState.putString("role", mRole);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles the buttons of the photo/video source dialogs, and views whose tag is a jid.
     */
    @Override
    public void onClick(View view) {
        Log.i("ChatRoomActivity", "onClick:" + view.getTag());
        int id = view.getId();
        if (id == R.id.negativebtn) {
            Object o = view.getTag();


            if ("photorequire".equals(o)) {
                dismissPhotoDialog();
                setPermissionAction(mOpenGalleryPhotoAction);
                checkImageVideoPermission();
                return;
            } else if ("videorequire".equals(o)) {
                dismissPhotoDialog();
                setPermissionAction(mOpenGalleryVideoAction);
                checkImageVideoPermission();
                return;
            }

        } else if (id == R.id.positivebtn) {
            Object o = view.getTag();
            if ("photorequire".equals(o)) {
                dismissPhotoDialog();
                setPermissionAction(mCameraAction);
                checkCameraAndStoragePermission();
                return;

            } else if ("videorequire".equals(o)) {
                dismissPhotoDialog();
                setPermissionAction(mVideoAction);
                checkCameraRecordAndStoragePermission();
                return;
            }
        } else {
            // The user's own jid opens their contact info. In conference chats a contact card pops
            // up, and in customer chats the customer info opens. API-user and location rooms do
            // nothing. In any other room, contact info opens only for known contacts.
            Object o = view.getTag();
            String userJid = PreferencesUtil.getUserJid(this);
            if (o != null) {
                // open contact_info or contact_card / conference
                String jid = (String) o;
                if (o.equals(userJid)) {
                    AppUtils.startContactInfo(ChatRoomActivity.this, jid);
                    return;
                }

                if (JidUtil.isChatConfJid(chatId)) {
                    mContactCard.show(jid);
                } else if (JidUtil.isCustomerJid(chatId)) {
                    mWechatAction.startInfo();
                } else if (JidUtil.isAPIUserJid(chatId) || JidUtil.isLocationJid(chatId)) {
                    return;
                } else {
                    if (ContactManager.getContact(this, jid) != null) {
                        AppUtils.startContactInfo(ChatRoomActivity.this, jid);
                    }
                }
            }
        }
    }

    private void dismissPhotoDialog() {
        if (mPhotoDialog != null) {
            mPhotoDialog.dismiss();
            mPhotoDialog = null;
        }
    }




    public void updateEmoticon(){
        String pending = UserDatabaseManager.getPendingMessage(this, chatId);
        if(StringUtils.isNotBlank(pending)){
            SpannableString spanString = EmoticonUtils.getEmotionsInput(this, edtTxt.getLineHeight(), pending);
            edtTxt.append(spanString == null ? pending : spanString);
            String mString = edtTxt.getText().toString();
            int index = mString.indexOf("@All");
            if(index != -1){
                ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.DodgerBlue));
                edtTxt.getText().setSpan(fcs, index, index + "@All".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            List<LiteContact> contacts = new ArrayList<>();
            Set<String> participants = new HashSet<>();
            ChatRoomInfo info = UCDBChatRoom.getChatRoom(this, chatId);
            if(info != null) {
                participants.addAll(UCDBChatRoom.findChatRoomParticipants(this, chatId));
            }
            contacts.addAll(UCDBContact.getContactsByJids(this, participants));
            // Only the first occurrence of each name is coloured; indexOf searches the text as
            // read before any colour span was added.
            for(LiteContact mc : contacts){
                String target = "@"+ContactManager.getContactShortName(this, mc);
                index = mString.indexOf(target);
                if(index != -1){
                    ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.DodgerBlue));
                    edtTxt.getText().setSpan(fcs, index, index + target.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            showSendBtnHidePhoneBtn();
        } else {
            edtTxt.setText("");
            hideSendBtnShowPhoneBtn();
        }
        edtTxt.addTextChangedListener(edtTxtWacher);
        edtTxt.setOnClickListener(view -> hideMoreFunction());
        edtTxt.setOnFocusChangeListener((view, b) -> {
            if(b){
                hideMoreFunction();
            }
        });
    }

    /**
     * Emoticon data became ready after initialView. mInitialed prevents a second restore, which
     * would append the draft twice.
     */
    @Override
    public void initialCompleted() {
        if(!mInitialed) {
            updateEmoticon();
            mInitialed = true;
        }
    }

    /**
     * Does nothing until emoticon setup has finished.
     */
    private void hideMoreFunction(){
        if(mInitialed) {
            if (chatRoomMoreFuncArea.getVisibility() == View.VISIBLE) {
                chatRoomMoreFuncArea.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Scrolls the row to 100 px below the top. After the RecyclerView lays out, it shakes the row
     * and refreshes the date label and floating panel; the post is needed because the row's view
     * may not exist before layout.
     */
    private void shakeItemView(int pos){
        if(pos == -1) return;
        LinearLayoutManager llm = convertLayoutManager();
        if(llm != null) {
            llm.scrollToPositionWithOffset(pos, 100);
        }
        recyclerView.post(() -> {
            if(llm != null) {
                View view = llm.findViewByPosition(pos);
                if (view != null) {
                    Animation ani = AnimationUtils.loadAnimation(this, R.anim.shake);
                    view.startAnimation(ani);
                }
                displayDateLabel();
                cancelDateLabel();
                checkFloatingPanelDisp();
            }
        });
    }

    /**
     * Scrolls to the message with the given packet id, loading it first if it is not in the message list.
     * @param packetId message packet id.
     */
    public void scrollOnPacketId(String packetId) {
        if(recyclerView == null) return;
        int pos = mMessageAdapter.getMessagePos(packetId);
        if(pos != -1) {
            shakeItemView(pos);
            return;
        }
        loadAndJumpToPacket(packetId);
    }

    /**
     * Loads a page around packetId and highlights it. Used for the intent's target and for quotes
     * whose message is not loaded.
     */
    private void loadAndJumpToPacket(String packetId){
        if(mLoadMsgTaskRunner != null){
            mLoadMsgTaskRunner.onDestroy();
        }
        mLoadMsgTaskRunner = MyApplication.newTaskRunner();
        mLoadMsgTaskRunner.executeAsync(
                new ChatRoomMsgJumpToXMsgTask(this, chatId, packetId),
                this::jumpToXMsgTaskDone);
    }

    /**
     * Resets the range and reverses the messages as the other loaders do. While the screen is not
     * paused, unread messages are marked read one by one, by message id and chat event id.
     */
    private void jumpToXMsgTaskDone(ChatRoomMsgGroup group) {
        if(mMessageAdapter == null || chatId == null) return;

        cleanUpTimestamp();
        List<Message> msgs = group.getChatMsgList();
        if(msgs != null && !msgs.isEmpty()) {
            final List<Message> msgList = new Vector<>();
            List<Long[]> unreadIds = new ArrayList<>();
            for(int i = 0; i < msgs.size(); i++) {
                Message message = msgs.get(i);
                handleMsgTimestamp(message.getServerTime());
                msgList.add(0, message);
                if(!message.isRead()){
                    Long[] ids = {message.getId(), message.getChatEventId()};
                    unreadIds.add(ids);
                }
            }

            if(!isPause){
                MarkSpecificReadTask higherMarkReadTask =
                        new MarkSpecificReadTask(this, chatId, unreadIds);
                TaskController.getInstance().addTask(higherMarkReadTask);
                higherMarkReadTask.start();
            }

            if(group.getLastOne() == 1){
                lastMsgShown = true;
                mLastMsg = null;
            } else {
                lastMsgShown = false;
            }
            int pos = mMessageAdapter.jumpTo(msgList, group.getPacketIdToMoveTo());
            shakeItemView(pos);
        }
    }

    /**
     * A sticker is sent as a message whose body is the sticker uri, with the current quote. The
     * draft is deleted even when the uri is blank.
     */
    @Override
    public void handleStickerEvent(String uri) {
        synchronized(this){
            long start_time = System.currentTimeMillis();

            // Clear message draft
            UserDatabaseManager.deletePendingMessage(this, chatId);
            if(StringUtils.isNotBlank(uri)) {
                List<ChatReceiver> members = new ArrayList<>();
                members.add(new ChatReceiver(chatId));
                ChatActionUtil.sendMessage(this, mQuotePackageId, members, uri);
                onReferenceRemoved(mQuotePackageId);
                Log.d("ChatRoomActivity", "======SEND_MSG Time Spend:" + (System.currentTimeMillis() - start_time));
            }
        }
    }

    public void deleteMsgFromCache(long msgId){
        if(mMessageAdapter != null) {
            mMessageAdapter.deleteMessage(msgId);
        }
    }

    /**
     * Deletes a message locally and from the adapter. If it has a chat event id, a remote delete
     * mark is stored and the server is asked to delete that event too.
     */
    void deleteForResend(Message message) {
        Log.i("ChatRoomActivity", "刪除訊息 " + chatId +"," +  message.getId());
        ChatRoomManager.clearSpecificChatMsg(this, message, true);
        if(mMessageAdapter != null) {
            mMessageAdapter.deleteMessage(message.getId());
        }
        if (message.getChatEventId() > 0) {
            UCDBRemoteMark.addRemoteMark(this, UCDBRemoteMark.TYPE_DELETE_EVENT_ID_EVENT, message.getChatEventId());
            getWebAgent().deleteChatEvent(message.getChatEventId());
        }
    }

    /**
     * Dispatches by message type to a menu builder; types not listed show no menu. DOCUMENT shares
     * the file/video/image menu.
     */
    void showMyMessageMenu(Message message) {
        switch (message.getMsgType()){
            case ChatRoomDBConst.MSG_TYPE_TEXT:
                handleTextMsgAction(message, R.string.chat_title_my_msgs, true);
                break;
            case ChatRoomDBConst.MSG_TYPE_AUDIO:
            case ChatRoomDBConst.MSG_TYPE_AUDIO_MP3:
                handleAudioMsgAction(message, R.string.chat_title_my_msgs, true);
                break;
            case ChatRoomDBConst.MSG_TYPE_FILE:
            case ChatRoomDBConst.MSG_TYPE_VIDEO:
            case ChatRoomDBConst.MSG_TYPE_IMAGE:
                handleBigMsgAction(message, R.string.chat_title_my_msgs, true);
                break;
            case ChatRoomDBConst.MSG_TYPE_LOCATION:
                handleLocationMsgAction(message, R.string.chat_title_my_msgs, true);
                break;
            case ChatRoomDBConst.MSG_TYPE_PUNCHCARD:
                handlePunchcardMsgAction(message, R.string.chat_title_my_msgs, true);
                break;
            case ChatRoomDBConst.MSG_TYPE_DOCUMENT:
                handleBigMsgAction(message, R.string.chat_title_my_msgs, true);
                break;
            default:
        }
    }

    private void dismissMenuDialog(){
        if(mMenuDialog != null){
            mMenuDialog.dismiss();
            mMenuDialog = null;
        }
    }

    /**
     * Menu for a call-history entry from this user: voice callback, a video callback when licensed
     * in employee or location rooms, and delete. The chosen action is kept in
     * mActivityResultAction before it runs, so a returned result reaches it.
     */
    void showMyVoiceMenu(Message message) {
        dismissMenuDialog();
        final List<MenuAction> actions = new ArrayList<>(5);
        actions.add(new MyVoiceCallbackMenuAction(this, message, false));
        if (PreferencesUtil.hasVideoCallLicense(this)
                && (JidUtil.isEmployeeJid(chatId) || JidUtil.isLocationJid(chatId))) {
            actions.add(new MyVoiceCallbackMenuAction(this, message, true));
        }
        actions.add(new DeleteMenuAction(this, message));
        mMenuDialog = DialogUtil.createMenuActionListViewDialog(
                this, getString(R.string.chat_title_my_call_history), actions, (adapterView, view, pos, id) -> {
                    mActivityResultAction = actions.get(pos);
                    mActivityResultAction.execute();
                    dismissMenuDialog();
                });
    }

    void showOtherVoiceMenu(Message message) {
        dismissMenuDialog();
        final List<MenuAction> actions = new ArrayList<>(5);
        actions.add(new OtherVoiceCallbackMenuAction(this, message, false));
        if (PreferencesUtil.hasVideoCallLicense(this)
                && (JidUtil.isEmployeeJid(chatId) || JidUtil.isLocationJid(chatId))) {
            actions.add(new OtherVoiceCallbackMenuAction(this, message, true));
        }
        actions.add(new DeleteMenuAction(this, message));
        mMenuDialog = DialogUtil.createMenuActionListViewDialog(
                this, getString(R.string.chat_title_received_call_history), actions, (adapterView, view, pos, id) -> {
                    mActivityResultAction = actions.get(pos);
                    mActivityResultAction.execute();
                    dismissMenuDialog();
                });
    }

    /**
     * Same dispatch as showMyMessageMenu, with the received-messages title and isMyMsg false.
     */
    void showOtherMessageMenu(Message message) {
        switch (message.getMsgType()){
            case ChatRoomDBConst.MSG_TYPE_TEXT:
                handleTextMsgAction(message, R.string.chat_title_received_msgs, false);
                break;
            case ChatRoomDBConst.MSG_TYPE_AUDIO:
            case ChatRoomDBConst.MSG_TYPE_AUDIO_MP3:
                handleAudioMsgAction(message, R.string.chat_title_received_msgs, false);
                break;
            case ChatRoomDBConst.MSG_TYPE_FILE:
            case ChatRoomDBConst.MSG_TYPE_VIDEO:
            case ChatRoomDBConst.MSG_TYPE_IMAGE:
                handleBigMsgAction(message, R.string.chat_title_received_msgs, false);
                break;
            case ChatRoomDBConst.MSG_TYPE_LOCATION:
                handleLocationMsgAction(message, R.string.chat_title_received_msgs, false);
                break;
            case ChatRoomDBConst.MSG_TYPE_PUNCHCARD:
                handlePunchcardMsgAction(message, R.string.chat_title_received_msgs, false);
                break;
            case ChatRoomDBConst.MSG_TYPE_DOCUMENT:
                handleBigMsgAction(message, R.string.chat_title_received_msgs, false);
                break;
            default:
        }
    }

    /**
     * Builds the file/image/video/document menu in a fixed order: reply, recall, read details,
     * copy, forward, export, fax, email, delete. Each item is added only when its condition holds.
     */
    private void handleBigMsgAction(Message message, int title, boolean isMyMsg) {
        dismissMenuDialog();
        final List<MenuAction> actions = new ArrayList<>();
        boolean chatEnabled = PreferencesUtil.hasChatActionPermission(this);
        // Reply needs chat permission, input mode 3 and ApiVersion.isApi29Later.
        if (chatEnabled && mInputType == 3
                && ApiVersion.isApi29Later(this)) {
            actions.add(new ReplyMenuAction(this, message));
        }
        // Recall is offered for own messages outside customer rooms while the whole minutes since
        // the server time are within the recall deadline. Example: a message sent 150 s ago gives
        // 150000/60000 = 2, which is allowed when the deadline is 2 or more.
        if (!JidUtil.isCustomerJid(chatId)
                && isMyMsg
                && ApiVersion.isApi11Later(this)
                && ((System.currentTimeMillis() - message.getServerTime()) / 60000)
                <= PreferencesUtil.getMsgRecallDeadline(this)) {
            actions.add(new RecallMenuAction(this, message));
        }
        if (isMyMsg) {
            actions.add(new ShowReadDetailsMenuAction(this, message));
        }
        // Copy appears only when the message has extra info.
        if (!TextUtils.isEmpty(message.getExtraMsgInfo())) {
            actions.add(new CopyMenuAction(this, message));
        }
        if (chatEnabled) {
            actions.add(new ForwardMenuAction(this, message, launcher));
        }
        actions.add(new ExportMenuAction(this, message));
        if (PreferencesUtil.isFaxEnabled(this)) {
            actions.add(new FaxMenuAction(this, message));
        }
        actions.add(new EmailMediaAction(this, message));
        actions.add(new DeleteMenuAction(this, message));
        mMenuDialog = DialogUtil.createMenuActionListViewDialog(
                this, getString(title), actions, (adapterView, view, pos, id) -> {
                    mActivityResultAction = actions.get(pos);
                    mActivityResultAction.execute();
                    dismissMenuDialog();
                });
    }

    /**
     * Audio menu: reply, recall, read details, forward and delete, with the same conditions as the
     * file menu.
     */
    private void handleAudioMsgAction(Message message, int title, boolean isMyMsg) {
        dismissMenuDialog();
        final List<MenuAction> actions = new ArrayList<>();
        boolean chatEnabled = PreferencesUtil.hasChatActionPermission(this);
        if (chatEnabled && mInputType == 3
                && ApiVersion.isApi29Later(this)) {
            actions.add(new ReplyMenuAction(this, message));
        }
        if (!JidUtil.isCustomerJid(chatId)
                && isMyMsg
                && ApiVersion.isApi11Later(this)
                && ((System.currentTimeMillis() - message.getServerTime()) / 60000)
                <= PreferencesUtil.getMsgRecallDeadline(this)) {
            actions.add(new RecallMenuAction(this, message));
        }
        if (isMyMsg) {
            actions.add(new ShowReadDetailsMenuAction(this, message));
        }
        if (chatEnabled) {
            actions.add(new ForwardMenuAction(this, message, launcher));
        }
        actions.add(new DeleteMenuAction(this, message));
        mMenuDialog = DialogUtil.createMenuActionListViewDialog(
                this, getString(title), actions, (adapterView, view, pos, id) -> {
                    mActivityResultAction = actions.get(pos);
                    mActivityResultAction.execute();
                    dismissMenuDialog();
                });
    }

    private void handleTextMsgAction(Message message, int title, boolean isMyMsg) {
        dismissMenuDialog();
        // Copy and email are left out for stickers and for a message that is a single emoticon.
        boolean showCopyBtn = !(EmoticonUtils.isStickerContent(this, message.getContent())
                || StringUtils.isNotBlank(EmoticonUtils.isSingleEmotionContent(this, message.getContent())));
        final List<MenuAction> actions = new ArrayList<>();
        boolean chatEnabled = PreferencesUtil.hasChatActionPermission(this);
        if (chatEnabled && mInputType == 3
                && ApiVersion.isApi29Later(this)) {
            actions.add(new ReplyMenuAction(this, message));
        }
        if (!JidUtil.isCustomerJid(chatId) && isMyMsg
                && ApiVersion.isApi11Later(this)
                && ((System.currentTimeMillis() - message.getServerTime()) / 60000)
                <= PreferencesUtil.getMsgRecallDeadline(this)) {
            actions.add(new RecallMenuAction(this, message));
        }
        if (isMyMsg) {
            actions.add(new ShowReadDetailsMenuAction(this, message));
        }
        if (showCopyBtn) {
            actions.add(new CopyMenuAction(this, message));
        }
        if (chatEnabled) {
            actions.add(new ForwardMenuAction(this, message, launcher));
        }
        if (showCopyBtn) {
            actions.add(new EmailTextAction(this, message));
        }
        actions.add(new DeleteMenuAction(this, message));
        mMenuDialog = DialogUtil.createMenuActionListViewDialog(
                this, getString(title), actions, (adapterView, view, pos, id) -> {
                    mActivityResultAction = actions.get(pos);
                    mActivityResultAction.execute();
                    dismissMenuDialog();
                });
    }

    /**
     * Location menu: the same reply, recall, read-details and forward rules, followed by email and
     * delete, which are always present.
     */
    private void handleLocationMsgAction(Message message, int title, boolean isMyMsg){
        dismissMenuDialog();
        final List<MenuAction> actions = new ArrayList<>(5);
        boolean chatEnabled = PreferencesUtil.hasChatActionPermission(this);
        if (chatEnabled && mInputType == 3
                && ApiVersion.isApi29Later(this)) {
            actions.add(new ReplyMenuAction(this, message));
        }
        if (!JidUtil.isCustomerJid(chatId) &&
                isMyMsg && ApiVersion.isApi11Later(this) &&
                ((System.currentTimeMillis() - message.getServerTime()) / 60000) <= PreferencesUtil.getMsgRecallDeadline(this)) {
            actions.add(new RecallMenuAction(this, message));
        }
        if (isMyMsg) {
            actions.add(new ShowReadDetailsMenuAction(this, message));
        }
        if (chatEnabled) {
            actions.add(new ForwardMenuAction(this, message, launcher));
        }
        actions.add(new EmailTextAction(this, message));
        actions.add(new DeleteMenuAction(this, message));
        mMenuDialog = DialogUtil.createMenuActionListViewDialog(
                this, getString(title), actions, (adapterView, view, pos, id) -> {
                    mActivityResultAction = actions.get(pos);
                    mActivityResultAction.execute();
                    dismissMenuDialog();
                });
    }


    private final static String TAG = "ChatRoomActivity";

    /**
     * Callers pass isMyMsg as hasManagerCap, so recall and read details appear only for own
     * messages; email and delete always appear.
     */
    private void handlePunchcardMsgAction(Message message, int titleResId, boolean hasManagerCap) {

        dismissMenuDialog();

        List<MenuAction> menuList = new ArrayList<>(5);
        if (!JidUtil.isCustomerJid(chatId) && hasManagerCap && ApiVersion.isApi11Later(this)) {
            // minutes elapsed since the message reached the server
            long prevAllowCurrentLength = ((System.currentTimeMillis() - message.getServerTime()) / 60000L);

            if (prevAllowCurrentLength <= PreferencesUtil.getMsgRecallDeadline(this)) {
                menuList.add(new RecallMenuAction(this, message));
            }
        }

        if (hasManagerCap) {
            menuList.add(new ShowReadDetailsMenuAction(this, message));
        }

        menuList.add(new EmailTextAction(this, message));
        menuList.add(new DeleteMenuAction(this, message));

        mMenuDialog = DialogUtil.createMenuActionListViewDialog(this, getString(titleResId), menuList, (parent, view, position, id) -> {

            MenuAction action = menuList.get(position);
            mActivityResultAction = action;
            action.execute();
            dismissMenuDialog();
        });
    }


    /**
     * Stores the role returned by conference verification, which onSaveInstanceState keeps across
     * recreation, and refreshes the room.
     */
    @Override
    public void verifyComplete(String role, long meetmeRoomId, String jid) {
        mRole = role;
        /* ok, verify complete, now update chatroom status */
        updateChatRoomStatus("VERIFY COMPLETE");
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_chat_room;
    }

    @Override
    protected int getTitleBarLayoutId() {
        return R.layout.view_titlebar_chatroom;
    }


    /**
     * Reloads the list only when a loaded message comes from jid.
     */
    private void updatePhoto(final String jid) {
        if (jid == null) {
            return;
        }

        if (mMessageAdapter != null && mMessageAdapter.containMsgJid(jid)) {
            mMessageAdapter.reload();
        }
    }


    public void refreshView() {
        mMessageAdapter.reload();
    }


    /**
     * Every change updates the unread badge. A message this user sent jumps to the bottom; other
     * messages load only when the event's jid list is empty or contains this room.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(final ChatMsgChangedEvent event) {


        //更新badge
        doCalculateBadgeCount();

        if (event.isSelfSentOut()) {
            // the message was sent by this user
            onSelfSendOut();
            return;
        }

        if (!event.getJidList().isEmpty() && !event.hasJid(chatId)) {
            return;
        }


        loadNewMessages();
    }


    /**
     * Deletes by packet id, only for this room, and drops the packet's lazy-load entry.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatMsgDeletedEvent event) {
        doCalculateBadgeCount();

        if (!chatId.equals(event.getRoomJid())) {
            return;
        }

        String packetId = event.getPacketId();
        if (StringUtils.isNotBlank(packetId)) {
            lazyContentMap.remove(packetId);

            if (mMessageAdapter != null) {
                mMessageAdapter.deleteMessage(packetId);
            }
        }
    }


    /**
     * Clearing this room's messages closes the screen and empties the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatRoomMsgClearEvent event) {
        doCalculateBadgeCount();

        String roomJid = event.getRoomJid();
        if (roomJid != null && roomJid.equals(chatId)) {
            leaveActivity(true);
        }
    }

    /**
     * A read receipt reloads that one message, by packet id, or by message id when no packet id is
     * given.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatMsgReadEvent event) {
        doCalculateBadgeCount();

        if (!chatId.equals(event.getRoomJid())) {
            return;
        }

        if (event.getPacketId() != null) {
            mMessageAdapter.reloadMessageByPacketId(event.getPacketId());
        } else if (event.getMsgId() != null) {
            mMessageAdapter.reloadMessageById(event.getMsgId());
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatMsgContentChangedEvent event) {

        // Whether the list was at the bottom is read before the reload, and the list re-scrolls
        // only in that case, so a user reading older messages is not moved.
        boolean wasAtBottom = isAtBottom;

        String packetId = event.getPacketId();
        if (StringUtils.isNotBlank(packetId)) {
            lazyContentMap.remove(packetId);

            if (mMessageAdapter != null) {
                mMessageAdapter.reloadMessageByPacketId(packetId);
            }
        }

        if (wasAtBottom) {
            checkAndScrollToBottom();
        }

    }

    /**
     * A recall reloads the message. If it was the one in the floating preview, the newest message
     * is fetched again to replace it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatMsgRecallEvent event) {
        doCalculateBadgeCount();

        String packetId = event.getPacketId();
        if (StringUtils.isNotBlank(packetId)) {
            lazyContentMap.remove(packetId);

            if (mMessageAdapter != null) {
                mMessageAdapter.reloadMessageByPacketId(packetId);
            }

            if (mLastMsg != null && mLastMsg.getPacketId().equals(packetId)) {
                fetchLastNewIncomingMsg();
            }
        }
    }

    /**
     * Hides the played marks only on a row that is fully visible at that moment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChagMsgPlayedEvent event) {
        doCalculateBadgeCount();

        //otherPLayMark
        String packetId = event.getPacketId();
        final int index = mMessageAdapter.getMessagePos(packetId);

        if (index != -1) {

            LinearLayoutManager layoutManager = convertLayoutManager();

            View view = null;

            if (layoutManager != null) {
                int first = layoutManager.findFirstCompletelyVisibleItemPosition();
                int last = layoutManager.findLastCompletelyVisibleItemPosition();
                // Only rows that are completely visible are updated. The row view is looked up
                // by its adapter position.
                if (index >= first && index <= last) {
                    view = layoutManager.findViewByPosition(index);
                }
            }

            if (view != null) {

                View otherPlayMark = view.findViewById(R.id.otherPlayMark);
                if (otherPlayMark != null) {
                    otherPlayMark.setVisibility(View.GONE);
                }

                View myPlayMark = view.findViewById(R.id.myPlayMark);
                if (myPlayMark != null) {
                    myPlayMark.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A general status change reloads the whole list. For this room, a failed upload shows its
     * error text only when the message was found and reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatMsgStatusChangedEvent event) {
        String jid = event.getChatRoomJid();
        String packetId = event.getPacketId();


        if (event.isGeneral()) {
            mMessageAdapter.reload();
            return;
        }

        if (jid.equals(chatId)) {
            // A status that comes before the load of a message just sent has shown it: load the bottom again.
            if (mMessageAdapter.getMessagePos(packetId) == -1) {
                jumpToBottomFew();
            }

            if (mMessageAdapter.reloadMessageByPacketId(packetId) && "UPLOAD_FAILED".equals(event.getMsgStatus())) {

                String errorMsg = event.getErrorMsg();

                if (StringUtils.isNotBlank(errorMsg)) {
                    ToastUtil.show(this, errorMsg, Toast.LENGTH_SHORT);
                }
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatRemoveFromChatRoomEvent event) {

        if (!chatId.equals(event.getChatRoomJid())) {
            return;
        }

        // chat rooms are left directly, others only refresh their status
        if (JidUtil.isChatJid(chatId)) {
            leaveActivity(true);
        } else {
            updateChatRoomStatus("CHAT_REMOVEFROMCHATROOM_ACTION");
        }
    }


    /**
     * Upload progress sets the progress bar of the message row directly, only for FILE messages of
     * this room whose row is laid out.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(MsgProgressingEvent event) {
        int percent = event.getPercent();
        String receiverJid = event.getReceiverJid();
        String packetId = event.getPacketId();
        if (receiverJid == null || !receiverJid.equals(chatId)) {
            return;
        }


        final Message message = mMessageAdapter.getMessage(packetId);
        if (message != null && message.getContentType() == Message.ContentType.FILE) {
            int messageIdx = mMessageAdapter.getMessagePos(packetId);

            LinearLayoutManager layoutManager = convertLayoutManager();
            View view = null;
            if (layoutManager != null) {
                view = layoutManager.findViewByPosition(messageIdx);
            }

            if (view != null) {

                ProgressBar pb = view.findViewById(R.id.progressBarMyImageProgress);

                pb.setProgress(percent);
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ContactPhotoChangedEvent event) {
        updatePhoto(event.getJid());
    }


    /**
     * A join event reloads new messages only when its room id matches this room's conference.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(MeetmeJoinEvent event) {
        final LiteConferenceRoom meetme = MeetmeManager.getMeetme(this, chatId);
        if (meetme != null) {
            Long roomId = event.getRoomId();
            if (roomId != null && roomId.longValue() == meetme.getRoomId().longValue()) {
                loadNewMessages();
            }
        }
    }

    /**
     * A call being placed or ringing stops voice playback. An active call shows hang-up; idle
     * shows dial and leaves record mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(PhoneStateChangedEvent event) {
        Log.i(TAG, "ChatRoomActivity==========> line:" + event.getLine());

        CallLine crtLine = getPhoneAgent().getCurrentCallLine();
        switch (crtLine.getState()) {
            case OUTGOING_CALL:
            case INCOMING_CALL:
                stopAudioPlaying();
                break;
            case INCALL:
            case HOLD:
                mPhoneCallBtn.setBackgroundResource(R.drawable.chat_room_btn_hangup);
                break;
            case IDLE:
                mPhoneCallBtn.setBackgroundResource(R.drawable.chat_room_btn_dial);
                if (mRecordMode) {
                    switchRecordMode();
                }
                break;
        }
    }


    /**
     * Dispatches app-wide tagged events. The numeric tags are matched as given; the strings passed
     * to updateChatRoomStatus only label the log line.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(final EventBusMessage event) {

        MessageChannel msgCha;

        switch (event.getTag()) {
            case 900:
                jumpToBottomFew();
                break;
            case 8300:
            case 8301:
            case 8302:
            case 9054:
            case 9055:
                doCalculateBadgeCount();
                break;
            case 2001:
                updateChatRoomStatus("LOGIN_SUCCEED_ACTION");
                break;
            case 4006:
                checkMoreFunBar();
                break;
            case 4201:
                updateChatRoomStatus("meetme event update");
                break;
            case 4203:
                updateChatRoomStatus("meetme phone prefix changed");
                break;
            case 6000:
                // An event without a long value is ignored. The value is a message channel id, and
                // the photos of that channel's jid are refreshed.
                if (event.noLongData()) {
                    break;
                }

                // a media channel icon is changed
                msgCha = UCDBMessageChannel.getMessageChannelById(this, event.getLongData());
                if (msgCha != null) {
                    updatePhoto(msgCha.getJid());
                }
                break;

            case 2016:
                updateChatRoomStatus("permission changed");
                checkMoreFunBar();
                doCalculateBadgeCount();
                break;
            case 2013:
                updateChatRoomStatus("CHAT_DISCONNECTED_ACTION");
                break;
            // Lock, unlock and tag 4205 carry a conference room id, and each acts only when that
            // id matches this room's conference.
            case 4206:
                Log.i(TAG, "LOCK EVENT ");
                if (event.noLongData()) {
                    break;
                }

                long meetmeRoomId = event.getLongData();
                LiteConferenceRoom meetme = MeetmeManager.getMeetme(this, chatId);
                if (meetme == null) {
                    break;
                }
                if (meetmeRoomId == meetme.getRoomId()) {
                    updateChatRoomStatus("WEB_MEET_ME_LOCK_EVENT");
                }
                break;

            case 4207:
                Log.i(TAG, "UNLOCK EVENT ");
                if (event.noLongData()) {
                    break;
                }
                meetmeRoomId = event.getLongData();
                meetme = MeetmeManager.getMeetme(this, chatId);
                if (meetme == null) {
                    break;
                }
                if (meetmeRoomId == meetme.getRoomId()) {
                    updateChatRoomStatus("WEB_MEET_ME_UNLOCK_EVENT");
                }
                break;
            case 4205:
                if (event.noLongData()) {
                    break;
                }
                meetmeRoomId = event.getLongData();
                meetme = MeetmeManager.getMeetme(this, chatId);
                if (meetme == null) {
                    break;
                }
                if (meetmeRoomId == meetme.getRoomId()) {
                    loadNewMessages();
                }
                break;
            // Expiry changes matter only in customer rooms.
            case 8000:
                if (!JidUtil.isCustomerJid(chatId)) {
                    break;
                }
                updateChatRoomStatus("EXPIRED_TIME_CHANGED");
                break;
            case 8001:
                mMessageAdapter.reload();
                break;
            // The customer history log has arrived: the downloading toast is cancelled and the
            // history list is built.
            case 8004:
                Log.i(TAG, "wechat WEB_CUSTOMER_HISTORY_LOG ");
                if (mToast != null) {
                    mToast.cancel();
                    mToast = null;
                }
                showCustomerHistoryLog();
                break;
            case 8202:
                String chatRoomJid = event.getStringData();
                if (chatRoomJid != null && chatRoomJid.equals(chatId)) {
                    updateChatRoomStatus("CHAT_PARTICIPANT_CHANGED_ACTION");
                }
                break;

            case 8501:
                String chatRoomId = event.getStringData();

                if (chatRoomId != null && chatRoomId.equals(chatId)) {
                    setTitleButton();
                }
                break;

            case 8503:
                updateChatRoomStatus("chat room event update");
                break;
        }
    }

    /**
     * Destroys the previous badge runner before starting a new count task for this room.
     */
    private void doCalculateBadgeCount() {

        if (msgCountTaskRunner != null) {
            msgCountTaskRunner.onDestroy();
        }

        msgCountTaskRunner = MyApplication.newTaskRunner();

        BadgeMsgUnreadCountTask task = new BadgeMsgUnreadCountTask(this, chatId);
        msgCountTaskRunner.executeAsync(task, this::doUpdateBadgeUnreadCount);
    }

    /**
     * Counts above 99 show as "99+"; null or 0 hides the badge. Example: 120 shows "99+" and 7
     * shows "7".
     */
    private void doUpdateBadgeUnreadCount(Integer result) {
        if (result != null && result > 0) {
            String strCount = result > 99 ? "99+" : String.valueOf(result);

            if (mBtnUnread != null) {
                mBtnUnread.setVisibility(View.VISIBLE);
                mBtnUnread.setText(strCount);
            }
        } else {
            if (mBtnUnread != null) {
                mBtnUnread.setText(String.valueOf(0));
                mBtnUnread.setVisibility(View.GONE);
            }
        }
    }



    /**
     * Reads the room id, search key and target packet from the intent, and throws a
     * RuntimeException when the room is not stored. It then binds the views, players and
     * listeners.
     */
    @Override
    public void initialView(Bundle savedInstanceState) {
        Intent intent = getIntent();
        chatId = intent.getStringExtra("chatId");
        regex = intent.getStringExtra("searchKey");
        targetPacketId = intent.getStringExtra("targetPacketId");

        // Seeds lastMsgTimestamp with the newest stored message, so the first preview query starts
        // from it.
        Message msg = ChatRoomManager.findLastMsg(this, chatId, -1L);
        if (msg != null) lastMsgTimestamp = msg.getServerTime();
        Log.i(this.getClass().getSimpleName(), "open chat room chatId: " + chatId);
        ChatRoomInfo chatRoom = ChatRoomManager.getChatRoom(this, chatId);
        // Do not allow to continue if chat room is not found
        if (chatRoom == null) {
            throw new RuntimeException("chatroom " + chatId + " not exist");
        }

        // mShowSite is true only when more than one site is stored.
        mShowSite = UCDBSite.getAllSites(this).size() > 1;
        mNeedInitalUI = true;
        mRecordMode = false;

        // A recreated activity takes the role from its saved state; a new one takes it from the
        // intent.
        if (savedInstanceState != null) {
            mRole = savedInstanceState.getString("role");
        } else {
            mRole = getIntent().getStringExtra("role");
        }

        mChatType = chatRoom.getType();
        Log.i("ChatRoomActivity", "====mChatType:" + mChatType);
        initialGlobalView();

        mHint = findViewById(R.id.hint);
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
                    mHint.setText("");
                    mHint.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPlayerStart() {
                isPlayAudioNow = true;
                registerSensor();
            }

            // Unregisters the sensor only when no call is active. Auto-play continues with the
            // next unplayed audio after the finished one, only for messages not sent by this user;
            // it is played 500 ms later and true is returned.
            @Override
            public boolean onPlayerStop(Message audioMsg, boolean shouldPlayNext) {
                isPlayAudioNow = false;

                if (getPhoneAgent().getCurrentCallLine().getState() == CallState.IDLE) {
                    // Only unregister sensor when there's no call
                    unregisterSensor();
                }

                mHint.setVisibility(View.GONE);
                String myJid = PreferencesUtil.getUserJid(ChatRoomActivity.this);
                if (shouldPlayNext && !myJid.equalsIgnoreCase(audioMsg.getFromJid())) {
                    MessageHeader msgHeader = UCDBMessage
                            .findNextNoPlayedAudioMsg(ChatRoomActivity.this, chatId, audioMsg.getServerTime(), myJid);
                    if (msgHeader == null) {
                        return false;
                    }
                    mHandler.postDelayed(
                            () -> playNextMsg(msgHeader.getPacketId(), msgHeader), 500);
                    return true;
                }
                return false;
            }
        });

        countdownLayout = findViewById(R.id.countdownLayout);
        countdownLayout.setVisibility(JidUtil.isCustomerJid(chatId) ? View.VISIBLE : View.GONE);
        txtCountdown = findViewById(R.id.txtCountdown);

        wechatViewHistory = findViewById(R.id.wechatViewHistory);
        wechatViewHistory.setVisibility(View.GONE);

        historyListView = findViewById(R.id.historyListView);
        historyListView.setVisibility(View.GONE);
        historyListView.setOnItemClickListener((parent, view, position, id) -> {
            hideSoftKeypad();
        });
        historyListView.setOnTouchListener((view, event) -> {
            hideSoftKeypad();
            return false;
        });

        // The preview bar and the floating button both reload the newest page.
        scrollDownLayout = findViewById(R.id.scrollDownLayout);
        scrollDownLayout.setOnClickListener(v -> {
            jumpToBottomFew();
        });

        scrollDownMsg = findViewById(R.id.scrollDownMsg);
        scrollDownBtn = findViewById(R.id.scrollDownBtn);
        scrollDownBtn.setOnClickListener(v -> {
            jumpToBottomFew();
        });

        mInputPanel = findViewById(R.id.chatRoomInputRow);
        mReferenceOutPanel = findViewById(R.id.chatRoomReferenceOut);
        mReferenceOutCancel = findViewById(R.id.referenceOutCancel);
        mReferenceOutCancel.setOnClickListener(v -> onReferenceRemoved(null));
        mReferenceOutText = findViewById(R.id.referenceOutText);
        mReferenceOutText.setOnClickListener(v -> onClickReferenceOut());

        chatRoomEmotions = findViewById(R.id.chatRoomEmotions);
        chatRoomMoreFuncMain = findViewById(R.id.chatRoomMoreFuncMain);
        chatRoomFuncItemPhoto = findViewById(R.id.chatRoomFuncItemPhoto);
        chatRoomFuncItemVideo = findViewById(R.id.chatRoomFuncItemVideo);
        chatRoomFuncItemFile = findViewById(R.id.chatRoomFuncItemFile);
        chatRoomFuncItemAudio = findViewById(R.id.chatRoomFuncItemAudio);
        chatRoomFuncItemVideoCall = findViewById(R.id.chatRoomFuncItemVideoCall);
        chatRoomFuncItemLocation = findViewById(R.id.chatRoomFuncItemLocation);
        checkMoreFunBar();
        chatRoomMoreFuncArea = findViewById(R.id.chatRoomMoreFuncArea);
        mRecordButton = findViewById(R.id.recordbutton);
        mRecordbuttonpane = findViewById(R.id.recordbuttonpane);

        mKeyboardBtn = findViewById(R.id.btnKeyboardButton);
        mPhoneCallBtn = findViewById(R.id.btnPhoneButton);
        mPopMoreBtn = findViewById(R.id.btnPopMoreButton);

        mDateHint = findViewById(R.id.dateHint);

        mAudioHintText = findViewById(R.id.audiohinttext);
        mAudiotimeouthinttext = findViewById(R.id.audiotimeouthinttext);
        mAudiohintLayout = findViewById(R.id.audiohintLayout);
        mAudiohintProgress = findViewById(R.id.audiohintProgress);
        mAudiohintTextView = findViewById(R.id.audiohintTextView);
        mSubmitBtn = findViewById(R.id.btnSubmitChatMsg);
        mEmoBtn = findViewById(R.id.btnEmoButton);
        mEnterRoomBtn = findViewById(R.id.btnEnterRoom);
        // Acts only for types 1 and 2, and only when the room has no participants. It verifies the
        // room with ConferenceHelper, whose verifyComplete refreshes the status.
        mEnterRoomBtn.setOnClickListener(v -> {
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
        edtTxt = findViewById(R.id.edtTxt);
        ViewPager viewPager = findViewById(R.id.selectItemPager);
        PageIndicator pageIndicator = findViewById(R.id.pagerIndicator);

        ImageView emotionBtn = findViewById(R.id.emotion);
        ImageView stickerBtn = findViewById(R.id.sticker);
        ImageView loveBtn = findViewById(R.id.symbol);
        ImageView addressBtn = findViewById(R.id.sentance);

        recyclerView = findViewById(R.id.recycleview);
        listviewOutside = findViewById(R.id.listviewOutside);
        final RelativeLayout chatRoot = findViewById(R.id.chatRoot);
        // Detects the keypad by comparing the visible frame with the root height: it is open when
        // more than 15 percent is covered. Example: a 2000 px root with the visible bottom at 1200
        // gives 800 > 300, so open. Only a change of state scrolls to the bottom.
        chatRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean isKeyboardVisible = false;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                chatRoot.getWindowVisibleDisplayFrame(r);
                int screenHeight = chatRoot.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                boolean isKeypadVisible = keypadHeight > screenHeight * 0.15;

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
        chatMask = findViewById(R.id.chatMask);

        setTitleButton();

        mRecordbuttonpane.setOnTouchListener(this);

        mContactCard = new ContactCardUtils(this, recyclerView);

        mEmoticonController = new EmoticonController(viewPager, pageIndicator, edtTxt, this, this, emotionBtn,
                stickerBtn, loveBtn, addressBtn, JidUtil.isCustomerJid(chatId));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setStackFromEnd(false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // A tap on a row hides the keypad and closes the function area 200 ms later.
        mMessageAdapter = new ChatRoomMsgAdapter(this, regex, targetPacketId, position -> {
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

        // If emoticons are not ready yet, initialCompleted restores the draft later.
        if (mInitialed) {
            updateEmoticon();
        }

        // Scrolling updates the edge flags, the date label and the floating panel. When the list
        // settles, a fully visible first row loads older messages, and a fully visible last row
        // loads the next page.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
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
                        cancelDateLabel();

                        LinearLayoutManager linearLayoutManager = convertLayoutManager();
                        if (linearLayoutManager == null) {
                            checkFloatingPanelDisp();
                            break;
                        }

                        int firstVisibleItemPos = linearLayoutManager
                                .findFirstCompletelyVisibleItemPosition();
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

        // The first tap requests the history log for this session and shows a downloading toast;
        // the list appears when the history event arrives. The second tap returns to the live
        // messages and the input panel.
        wechatViewHistory.setOnClickListener(v -> {
            Log.i("ChatRoomActivity", "wechatViewHistory.setOnClickListener");
            stopAudioPlaying();
            if(!wechatViewHistoryShow){
                if(wechatSessionId != null){
                    getWebAgent().getCustomerHistoryLog(JidUtil.convertKey(chatId), wechatSessionId);
                    mToast = Toast.makeText(ChatRoomActivity.this, getString(R.string.common_notice_downloading), Toast.LENGTH_SHORT);
                    mToast.show();
                }
            } else {
                wechatViewHistoryShow = false;
                wechatViewHistory.setText(R.string.wechat_history_log);
                historyListView.setVisibility(View.GONE);
                listviewOutside.setVisibility(View.VISIBLE);
                mInputPanel.setVisibility(View.VISIBLE);
            }
        });

        doCalculateBadgeCount();
    }

    /**
     * Scrolls to the last row only when the newest message is loaded.
     */
    private void checkAndScrollToBottom() {
        if(lastMsgShown) {
            recyclerView.scrollToPosition(mMessageAdapter.getItemCount() -1);
        }
    }

    /**
     * Shows the date of the top row. When no row is fully visible, it uses the row after the first
     * partly visible one, if that row exists. Example: first visible row 4 with 10 rows gives row
     * 5.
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
            index = (indexFirst != RecyclerView.NO_POSITION) ?
                    (indexFirst + 1 < count) ? indexFirst + 1 : indexFirst
                    : RecyclerView.NO_POSITION;
        }

        if (index == RecyclerView.NO_POSITION) {
            return;
        }

        ChatDataItem dataItem = mMessageAdapter.getItem(index);
        if (dataItem instanceof Message) {
            Message message = (Message) dataItem;
            mDateHint.setText(DateTimeUtil.getTimeStr(this, message.getServerTime()));
        } else if (dataItem instanceof MessageNotice) {
            MessageNotice irMsg = (MessageNotice) dataItem;
            mDateHint.setText(irMsg.getContent());
        }

        mDateHint.animate().setListener(null);
        mDateHint.animate().cancel();
        mDateHint.setVisibility(View.VISIBLE);
        mDateHint.setAlpha(1f);
        mDateHint.bringToFront();
    }




    /**
     * Fades the label out over 3 s, then hides it and restores full alpha so the next display
     * starts visible. The listener is cleared first, so an earlier fade does not hide a label
     * shown again.
     */
    private void cancelDateLabel() {
        mDateHint.animate().setListener(null);
        mDateHint.animate().cancel();
        mDateHint.animate().alpha(0);
        mDateHint.animate().setDuration(3000);
        mDateHint.animate().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mDateHint.setVisibility(View.GONE);
                mDateHint.setAlpha(1);
            }
        });
    }

    /**
     * Photo, video and file items also need their preference flag. Location appears only when
     * ApiVersion.isApi9Later.
     */
    private void handleFunBarBtns(boolean photo, boolean video, boolean file, boolean audio, boolean videoCall, boolean location) {
        checkEnableWithPermission(chatRoomFuncItemPhoto, "PERMISSION_CHAT_PHOTO_ACTION", photo);
        checkEnableWithPermission(chatRoomFuncItemVideo, "PERMISSION_CHAT_VIDEO_ACTION", video);
        checkEnableWithPermission(chatRoomFuncItemFile, "PERMISSION_CHAT_FILE_ACTION", file);
        checkEnable(chatRoomFuncItemAudio, audio);
        checkEnable(chatRoomFuncItemVideoCall, videoCall);
        if (ApiVersion.isApi9Later(this))
            checkEnable(chatRoomFuncItemLocation, location);
        else
            checkEnable(chatRoomFuncItemLocation, false);
    }

    /**
     * A missing preference counts as granted.
     */
    private void checkEnableWithPermission(View view, String permission, boolean enable) {
        if (enable) {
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

    /**
     * Chooses the function items by room kind. Location rooms offer only a licensed video call,
     * and employee rooms everything with permission. Customer rooms get all but video call, with
     * location only for customer types other than 0. Chat conferences get all but video call;
     * other rooms get nothing.
     */
    private void checkMoreFunBar() {
        boolean hasPermission = PreferencesUtil.hasChatActionPermission(this);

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

    /**
     * true shows the outside tip; false shows the normal in-recording tip.
     */
    private void showRecordTip(boolean show) {
        if (show) {
            mAudioHintText.setBackgroundResource(R.drawable.voice_record_tip);
            mAudioHintText.setText(getString(R.string.chat_audio_move_back_to_send_btn));
        } else {
            mAudioHintText.setBackgroundResource(R.drawable.voice_record_tipcancel);
            mAudioHintText.setText(getString(R.string.chat_audio_release_outside_cancel));
        }
    }

    /**
     * Voice calls need the phone-call license and video calls the video license; both show the
     * same no-license toast.
     */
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

    /**
     * When idle, dials this room only if PhoneAgent.isRegistered equals 2, and disables the button
     * for 3 seconds against repeated taps. With a call active, the button hangs up instead.
     * Conference calls ask for confirmation first, other calls hang up at once, and without line
     * info nothing happens.
     */
    public void onDialout(boolean video) {
        Log.i("ChatRoomActivity", "onClickPhoneButton ...  " + video);
        CallLine line = getPhoneAgent().getCurrentCallLine();

        if (line.getState() == CallState.IDLE) {
            if (PhoneAgent.isRegistered != 2) {
                ToastUtil.show(this, super.getString(R.string.phone_notice_not_connected), Toast.LENGTH_SHORT);
                return;
            }

            if (chatId != null) {
                mPhoneCallBtn.setEnabled(false);

                mPhoneCallBtn.postDelayed(() -> {
                    Log.i("ChatRoomActivity", "setEnabled  btnPhoneButton...  ");
                    mPhoneCallBtn.setEnabled(true);
                }, 3000);
                new DialBaseAction(this).doDialOut(chatId, video);
            }
        } else {
            if (mPhoneDialog != null) {
                mPhoneDialog.dismiss();
                mPhoneDialog = null;
            }

            PhoneLineInfo phoneLineInfo = line.getLineInfo();
            if (phoneLineInfo != null) {
                if (phoneLineInfo.isMeetme()) {
                    mPhoneDialog = DialogUtil.showSimpleDialog(this, getString(R.string.call_title_meetme_hangup_confirm));
                    DialogUtil.setButton(mPhoneDialog, getString(R.string.common_btn_no), v -> {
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

    /**
     * Builds Message objects from the JSON history held in CustomerManager.historyLogTempData and
     * shows them in place of the live list, scrolled to the last entry. A JSONException stops
     * parsing, and the entries already added are kept.
     */
    private void showCustomerHistoryLog() {
        if (customerHistoryList == null) {
            customerHistoryList = new ArrayList<>();
        }

        if (CustomerManager.historyLogTempData != null) {
            try {
                JSONArray list = CustomerManager.historyLogTempData;
                customerHistoryList.clear();

                for (int i = 0; i < list.length(); i++) {
                    JSONObject data = list.getJSONObject(i);

                    int type = data.getInt("type");
                    // entries of type 4 are skipped
                    if (type == 4)
                        continue;

                    String senderId = data.optString("sender", "");
                    String content = data.optString("content", "");
                    String fileName = data.optString("fileName");
                    long fileSize = data.optLong("fileSize", 0);
                    String fileDownloadURL = data.optString("downloadURL");
                    long logId = data.getLong("id");
                    long duration = data.optLong("duration", -1);

                    // Text entries have their quote part trimmed by ChatEventManager.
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

                    // Each entry gets a fresh random packet id with a fixed prefix.
                    String id = "SOCIALHISTORY-" + CommonUtil.randomString(15);
                    msg.setPacketId(id);

                    // Maps the history type to content and message types. Image and video file
                    // names get an "image/" or "video/" prefix; unknown types keep only the common
                    // fields.
                    switch (type) {
                        case 0:
                            msg.setContentType(Message.ContentType.TEXT);
                            msg.setMsgType(ChatRoomDBConst.MSG_TYPE_TEXT);
                            break;

                        case 1:
                            msg.setContentType(Message.ContentType.FILE);
                            msg.setMsgType(ChatRoomDBConst.MSG_TYPE_IMAGE);

                            fileName = "image/" + fileName;

                            msg.setFileName(fileName);
                            msg.setFileSize(fileSize);
                            msg.setFileDownloadURL(fileDownloadURL);
                            break;

                        case 2:
                            msg.setContentType(Message.ContentType.TEXT);
                            msg.setMsgType(ChatRoomDBConst.MSG_TYPE_AUDIO_MP3);
                            break;

                        case 3:
                            msg.setContentType(Message.ContentType.FILE);
                            msg.setMsgType(ChatRoomDBConst.MSG_TYPE_VIDEO);

                            fileName = "video/" + fileName;

                            msg.setFileName(fileName);
                            msg.setFileSize(fileSize);
                            msg.setFileDownloadURL(fileDownloadURL);
                            break;

                        case 5:
                            // Coordinates that are missing or not numbers become 0, and both are
                            // stored as JSON props.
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
                            msg.setMsgType(ChatRoomDBConst.MSG_TYPE_LOCATION);

                            JSONObject props = new JSONObject();
                            props.put("latitude", latitude);
                            props.put("longitude", longitude);

                            msg.setProps(props.toString());
                            break;

                        case 6:
                        case 99:
                            msg.setContentType(Message.ContentType.FILE);
                            msg.setMsgType(ChatRoomDBConst.MSG_TYPE_DOCUMENT);
                            msg.setFileName(fileName);
                            msg.setFileSize(fileSize);
                            msg.setFileDownloadURL(fileDownloadURL);
                            break;

                        case 12:
                            msg.setContentType(Message.ContentType.TEXT);
                            msg.setMsgType(ChatRoomDBConst.MSG_TYPE_AUDIO);
                            break;

                        case 30:
                            msg.setContentType(Message.ContentType.TEXT);
                            msg.setMsgType(ChatRoomDBConst.MSG_TYPE_NOTICE);
                            break;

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

        // The adapter is created once; after that it is only given the new list.
        if (customerHistoryLogAdapter == null) {
            customerHistoryLogAdapter = new CustomerHistoryLogAdapter(this, getApplicationContext(),
                    customerHistoryList, chatId);
            historyListView.setAdapter(customerHistoryLogAdapter);
        } else {
            customerHistoryLogAdapter.setData(customerHistoryList);
        }

        customerHistoryLogAdapter.notifyDataSetChanged();
        historyListView.setSelection(customerHistoryLogAdapter.getCount() - 1);
    }

    /**
     * Detail button in the title bar. Type 5 opens the external contact and type 6 the phone
     * address-book entry. Customer rooms get a drop-down with info, close and transfer, or the
     * expire menu for an expired session. Other rooms open the room information.
     */
    private void onMoreBtnClicked() {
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
            String[] menuItems = getResources().getStringArray(R.array.wechat_function_expire_menu);
            if (CustomerManager.isValid(this, customer)) {
                menuItems = getResources().getStringArray(R.array.wechat_function_menu);
            }

            if (mWechatDropDownMenu != null) {
                mWechatDropDownMenu.dismiss();
                mWechatDropDownMenu = null;
            }

            mWechatDropDownMenu = new DropDownImageUtils(this, mDetailInfoBtn, menuItems,
                    (parent, view, position, id) -> {
                        if (mWechatDropDownMenu != null) {
                            mWechatDropDownMenu.dismiss();
                        }

                        // Positions match the WechatMenu constants: 0 info, 1 close, 2 transfer.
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

    /**
     * Hides search, resets the chat title bar, and wires the back and unread buttons to leave
     * without clearing data.
     */
    private void initialGlobalView() {
        getSearchBarController().showSearch(false);

        mTitleBar = getTitleBarChatRoomController();
        mTitleBar.reset();
        mTitleBar.enableNaviBackGroup(v -> onBackClicked());

        mBtnUnread = mTitleBar.enableUnreadBtn(v -> onBackClicked());

        mTitleText = mTitleBar.getRoomTitle();
        mDisableNoticeView = mTitleBar.getDisaleNoticeBtn(false);
        mDetailInfoBtn = mTitleBar.enableDetailInfoBtn(v -> onMoreBtnClicked());
        mDetailInfoBtn.setVisibility(View.GONE);
    }

    /**
     * Draws a 400 by 400 bitmap: two filled circles, a white arc starting at the top that grows 6
     * degrees per elapsed second, and mm:ss text. Example: 45 seconds left gives 360 - 270 = 90
     * degrees and "00:45"; 5 seconds left gives "00:05".
     */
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
        canvas.drawCircle(w / 2, h / 2, 150, innerPaints);

        Paint lineBase = new Paint();
        lineBase.setAntiAlias(true);
        lineBase.setColor(Color.parseColor("#FFFFFFFF"));
        lineBase.setStyle(Paint.Style.STROKE);
        lineBase.setStrokeWidth(12);
        RectF oval = new RectF();
        oval.set(56, 56, 344, 344);
        canvas.drawArc(oval, 270, 360 - duration * 6, false, lineBase);
        imageview.setImageBitmap(bitmap);

        String hintTime = "";
        if (duration < 10) {
            hintTime = "00:0" + duration;
        } else {
            hintTime = "00:" + duration;
        }

        mAudiohintTextView.setText(hintTime);
    }

    /**
     * Flips record mode and reapplies the panel.
     */
    private void switchRecordMode() {
        mRecordMode = !mRecordMode;
        configureInputPanel();
    }



    /**
     * Hides the recording overlay and cancels a pending start. If recording had begun, it also
     * stops the recorder and its countdown.
     */
    private void checkAndStopRecording() {
        chatMask.setVisibility(View.GONE);
        mAudiohintLayout.setVisibility(View.GONE);

        mHandler.removeCallbacks(startRecordTimer);

        if (startRrcording) {
            showWaitRecordActionView();
            mAudioHintText.setVisibility(View.GONE);
            mAudioRecordUtils.stopRecordAudio();
            mAudiotimeouthinttext.setVisibility(View.GONE);
            mHandler.removeCallbacks(recordingCountdownTimer);
            startRrcording = false;
        }
    }

    /**
     * Press and hold to record. Down schedules the start after 100 ms, move switches the outside
     * tip, and up stops and sends, or cancels when released outside the pane. The event is always
     * consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.i(this.getClass().getSimpleName(), "onTouch down (" + event.getX() + "," + event.getY() + ")");
                mBoundWidth = mRecordbuttonpane.getWidth();
                mBoundHeight = mRecordbuttonpane.getHeight();
                mHandler.postDelayed(startRecordTimer, 100);
                break;
            case MotionEvent.ACTION_UP:
                Log.i(this.getClass().getSimpleName(), "onTouch up (" + event.getX() + "," + event.getY() + ")");

                chatMask.setVisibility(View.GONE);
                mAudiohintLayout.setVisibility(View.GONE);
                circularImageBar(mAudiohintProgress,60);

                mHandler.removeCallbacks(startRecordTimer);

                // Both outcomes run 200 ms later on the web agent's scheduler, using the same
                // bounds test as ACTION_MOVE. Example: on a pane 300 px wide, a lift at x=320
                // cancels.
                if (startRrcording) {
                    showWaitRecordActionView();
                    mAudioHintText.setVisibility(View.GONE);
                    try {
                        // 手指移出按钮范围时取消录音，否则结束并发送
                        if (mBoundWidth < event.getX() || mBoundHeight < event.getY() || 0 > event.getY() || 0 > event.getX())
                            getWebAgent().schedule(() -> mAudioRecordUtils.cancelRecordAudio(), 200);
                        else
                            getWebAgent().schedule(() -> mAudioRecordUtils.stopRecordAudio(), 200);
                    } catch (Throwable tr) {
                        Log.e("ChatRoomActivity", "ERROR:" + tr.getLocalizedMessage(), tr);
                    }
                    mAudiotimeouthinttext.setVisibility(View.GONE);
                    mHandler.removeCallbacks(recordingCountdownTimer);
                }
                startRrcording = false;

                break;
            case MotionEvent.ACTION_MOVE:
                Log.i(this.getClass().getSimpleName(), "onTouch move (" + event.getX() + "," + event.getY() + ")");
                // The tip changes only when the finger crosses the boundary, not on every move.
                if (mBoundWidth < event.getX() || mBoundHeight < event.getY() || 0 > event.getY() || 0 > event.getX()) {
                    if (!mOutSide) {
                        mOutSide = true;
                        showRecordTip(true);
                    }
                }
                else {
                    if (mOutSide) {
                        mOutSide = false;
                        showRecordTip(false);
                    }
                }

                break;
            default:
                break;
        }

        return true;
    }

    /**
     * The first focus change after creation applies the input panel once.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (mNeedInitalUI) {
            mNeedInitalUI = false;
            configureInputPanel();
        }
    }

    /**
     * Posted through mHandler. It hides the overlay and, when the clip hit the limit, shows the
     * timeout notice for 3 s. It sends the audio unless the finger ended outside.
     */
    @Override
    public void endRecordAudio(byte[] audio, long audioTime, boolean voiceTooLong) {
        mHandler.postDelayed(() -> {
            mAudiotimeouthinttext.setVisibility(View.GONE);
            mAudioHintText.setVisibility(View.GONE);
            chatMask.setVisibility(View.GONE);
            mAudiohintLayout.setVisibility(View.GONE);
            mHandler.removeCallbacks(recordingCountdownTimer);
            if (voiceTooLong) {
                mAudiotimeouthinttext.setText(getString(R.string.chat_audio_record_timeout));
                mAudiotimeouthinttext.setVisibility(View.VISIBLE);
                mHandler.postDelayed(forceCompleteCountdownTimer, 3000L);
                showWaitRecordActionView();
            }
            if (!mOutSide) {
                List<ChatReceiver> receivers = new ArrayList<>();
                receivers.add(new ChatReceiver(chatId));
                ChatActionUtil.sendAudio(this, receivers, audio, audioTime);
            }
        }, 0L);
    }


    public PlayAudioUtils getPlayAudioUtils() {
        return mPlayAudioUtils;
    }

    /**
     * Voicemail/recording menu. The title is the recording title for item groups 1 and 2, the
     * voicemail title for other groups, and the delete label when no item is found. Forwarding
     * needs chat permission.
     */
    void showVoiceMailMenu(Message message) {
        dismissMenuDialog();
        int title = R.string.common_btn_delete;
        VoiceItem voiceItem = VoicemailManager.getVoiceItemByMessage(this, message);
        if (null != voiceItem) {
            if (voiceItem.getGroup() == 1 || voiceItem.getGroup() == 2) {
                title = R.string.recording_title;
            }
            else {
                title = R.string.voicemail_title;
            }
        }

        final List<MenuAction> actionList = new ArrayList<>(5);
        boolean canDelete = PreferencesUtil.hasChatActionPermission(this);

        actionList.add(new PlayVoiceRecordMenuAction(this, message));

        if (canDelete) {
            actionList.add(new ForwardVoicemailRecordMenuAction(this, message, launcher));
        }

        actionList.add(new ExportRecordingFileMenuAction(this, message));
        actionList.add(new DeleteVoiceMailMenuAction(this, message));

        mMenuDialog = DialogUtil.createMenuActionListViewDialog(this, getString(title), actionList,
                (parent, view, position, id) -> {
                    mActivityResultAction = actionList.get(position);
                    mActivityResultAction.execute();
                    dismissMenuDialog();
                });
    }

    /**
     * 播放语音信箱
     * @param message   {@link Message}
     */
    public void doPlayVoiceMail(Message message) {
        stopAudioPlaying();
        VoiceItem voiceItem = VoicemailManager.getVoiceItemByMessage(this, message);
        // A message with no matching voicemail item shows the corrupted-file toast and plays
        // nothing.
        if (voiceItem == null) {
            Log.i("ChatRoomActivity", "VoiceItem null:" + message.getContent());
            ToastUtil.show(this, getString(R.string.media_filepath_is_corrupted), 1);
            return;
        }
        //进入播放语音逻辑
        new PlayVoicemailRecordAction(this, voiceItem, new VoiceDialog.VoiceDialogListener() {

            @Override
            public void onDismiss(long ownerId) {
                mVoicemailDialog = null;
            }

            @Override
            public void startPlay(long ownerId) {

            }

            @Override
            public void completePlay(long ownerId) {

            }
        }).execute();
    }

    @Override
    public void onVoiceItemDeleted() {
        this.closeVoiceDialog();
    }

    /**
     * Only one voicemail dialog is kept; a new one closes the previous one first.
     */
    @Override
    public void setVoiceDialog(VoiceDialog dialog) {
        closeVoiceDialog();
        mVoicemailDialog = dialog;
    }

    @Override
    public void closeVoiceDialog() {
        if (null != mVoicemailDialog) {
            mVoicemailDialog.dismiss();
            mVoicemailDialog = null;
        }
    }

    /**
     * Returns 0 when no dialog is open.
     */
    @Override
    public int getPrevBtnState() {
        if (null != mVoicemailDialog) {
            return mVoicemailDialog.getCurrentBtnState();
        }
        return 0;
    }

    /**
     * Plays an auto-next audio only when its message is loaded with content and its row is fully
     * visible; otherwise playback is reset. If something is still playing, it is stopped instead.
     */
    private void playNextMsg(String key, final MessageHeader messageHeader) {
        Message chatMessage = mMessageAdapter.getMessage(key);
        if (chatMessage == null || chatMessage.isLazyContent() || chatMessage.getContent() == null) {
            mPlayAudioUtils.resetAudio();
            return;
        }

        int msgPos = mMessageAdapter.getMessagePos(key);
        LinearLayoutManager lManager = convertLayoutManager();

        View messageView = null;
        int firstVisibleItem = -1;
        int lastVisibleItem = -1;
        if (lManager != null) {
            firstVisibleItem = lManager.findFirstCompletelyVisibleItemPosition();
            lastVisibleItem = lManager.findLastCompletelyVisibleItemPosition();

            if (msgPos >= firstVisibleItem && msgPos <= lastVisibleItem) {
                messageView = lManager.findViewByPosition(msgPos);
            }
        }

        if (messageView == null) {
            mPlayAudioUtils.resetAudio();
            return;
        }

        if (getPlayAudioUtils().isPlaying()) {
            getPlayAudioUtils().stop(false);
        } else {
            if (!chatMessage.isPlayed()) {
                ChatRoomManager.markMsgAsPlayed(this, chatMessage);
            }

            View mark = messageView.findViewById(R.id.otherPlayMark);

            if (mark != null){
                mark.setVisibility(View.GONE);
            }

            mark = messageView.findViewById(R.id.myPlayMark);

            if (mark != null){
                mark.setVisibility(View.GONE);
            }

            // Uses the duration view of the own-message layout when it is visible, or else the
            // other-message one.
            TextView arrow = messageView.findViewById(R.id.myDuration);
            // 播放自己的音频,设置播放图片
            if (arrow == null || arrow.getVisibility() != View.VISIBLE) {
                // 播放对方的音频，设置播放图片
                arrow = messageView.findViewById(R.id.otherDuration);
            }

            AnimationDrawable audioAnimation = null;
            // 播放ANIM动画
            TextView audioText = messageView.findViewById(R.id.otherContent);

            if (audioText != null && audioText.getVisibility() == View.VISIBLE) {
                Drawable drawable = audioText.getBackground();
                if (drawable != null) {
                    audioAnimation = (AnimationDrawable) drawable;
                }
            }

            // Checked after the other side's content, so the own-message background wins if both
            // are visible.
            audioText = messageView.findViewById(R.id.myContent);
            if (audioText != null && audioText.getVisibility() == View.VISIBLE) {
                Drawable drawable = audioText.getBackground();
                if (drawable != null) {
                    audioAnimation = (AnimationDrawable) drawable;
                }
            }

            mPlayAudioUtils.play(chatMessage, audioAnimation, chatMessage.getMsgType(), arrow);

        }

    }

    /**
     * Plays a voicemail message from its row only when the row is fully visible. It marks the
     * message played and hides its played marks first.
     */
    public void playVoiceRecordMsg(Message message) {
        int msgPos = mMessageAdapter.getMessagePos(message.getPacketId());
        View messageView = null;
        LinearLayoutManager lManager = convertLayoutManager();
        if (lManager != null) {
            int firstVisibleItem = lManager.findFirstCompletelyVisibleItemPosition();
            int lastVisibleItem = lManager.findLastCompletelyVisibleItemPosition();

            if (msgPos >= firstVisibleItem && msgPos <= lastVisibleItem) {
                messageView = lManager.findViewByPosition(msgPos);
            }
        }

        if (messageView == null) {
            return;
        }

        if (!message.isPlayed()) {
            ChatRoomManager.markMsgAsPlayed(this, message);
        }

        View mark = messageView.findViewById(R.id.otherPlayMark);
        if (mark != null){
            mark.setVisibility(View.GONE);
        }
        mark = messageView.findViewById(R.id.myPlayMark);
        if (mark != null){
            mark.setVisibility(View.GONE);
        }
        doPlayVoiceMail(message);
    }

    /**
     * Replaces any current quote with packetId and fills the reply bar with the label, sender,
     * time and content, with emoticons rendered.
     */
    public void onReferenceSelected(String packetId) {
        if (!StringUtils.isBlank(packetId)) {
            //更新引用样式条
            onReferenceRemoved(null);
            this.mQuotePackageId = packetId;
            mReferenceOutPanel.setVisibility(View.VISIBLE);

            Message message = UCDBMessage.findMsgByPacketId(this, mQuotePackageId);
            QuoteItem item = MsgUtil.getQuoteItem(this, message);
            if (item != null) {
                String label = getString(R.string.chat_replying);
                String userName = item.getShortName();
                String time = item.getTimeShort();
                String msgContent = item.getMsgContent();
                String content = label + userName + " " + time + " " + msgContent;
                SpannableString value = EmoticonUtils.getEmotionsString(this, mReferenceOutText.getLineHeight(), content, true, true);
                mReferenceOutText.setText(value);
            }
        }
    }

    /**
     * A blank id clears any quote. A non-blank id clears only when it equals the current quote,
     * ignoring case. Example: with quote "p1", "P1" clears it and "p2" does nothing.
     */
    public void onReferenceRemoved(String packageId) {
        if (StringUtils.isNotBlank(packageId)) {
            if (StringUtils.isNotBlank(mQuotePackageId) && mQuotePackageId.equalsIgnoreCase(packageId)) {
            }else {
                return;
            }
        }
        mReferenceOutPanel.setVisibility(View.GONE);
        mQuotePackageId = null;
    }

    public void onClickReferenceOut() {
        if (StringUtils.isNotBlank(mQuotePackageId))
            scrollOnPacketId(mQuotePackageId);
    }

    @Override
    public void cancelSentanceEdit() {

    }

    // <editor-fold defaultstate="collapsed" desc="class InputType">

    private static class InputType {

        /**
         * Names for the mInputType values used in configureInputPanel.
         */
        static final int NOTHING = 0;

        static final int PHONE_ONLY = 1;

        static final int PHONE_VIDEO = 2;

        static final int PHONE_WITH_CHAT = 3;

        static final int NO_PHONE_WECHAT = 4;

        static final int NOTHING_DELETED = 5;

    }

    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="class DialogTag">

    private static class DialogTag {

        /**
         * The same strings as the tags given to the photo and video source dialogs.
         */
        private static final String PHOTOREQUIRE = "photorequire";

        private static final String VIDEOREQUIRE = "videorequire";

    }

    //</editor-fold>


    // <editor-fold defaultstate="collapsed" desc="class WechatMenu">

    private static class WechatMenu {

        /**
         * Positions of the items in the customer drop-down.
         */
        static final int WECHAT_DATA = 0;

        static final int WECHAT_CLOSE = 1;

        static final int WECHAT_TRANSFER = 2;

    }

    // </editor-fold>
}
