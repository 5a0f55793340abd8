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

public class ChatRoomActivity extends UCBaseActivity implements View.OnClickListener, EmoticonCallback,
								      ConferenceHelper.VerifyComplete, View.OnTouchListener,
								      AudioWavRecordUtils.IAudioWavRecordCallback, DeleteConfirm.DeleteConfirmListener,
								      PlayVoicemailRecordAction.VoicemailDialogHolder {

	private static final long FIVE_MINUTES = 300000L;
	private static final int ONE_MINUTE = 60000;
	private static final long THREE_SECONDS = 3000L;

	private EditText edtTxt;
	public static final int HIDE_DELAY = 200;
	public static ArrayList<Message> customerHistoryList;
	public final Handler mHandler = new Handler(Looper.getMainLooper());
	public final ConcurrentHashMap<String, Long> lazyContentMap = new ConcurrentHashMap<>();
	private boolean lastMsgShown;

	private ConferenceHelper conferenceHelper;
	private ActivityResultLauncher<Intent> launcher;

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
	private int mBoundHeight;
	private int mBoundWidth;
	private TextView mBtnUnread;
	private CameraAction mCameraAction;
	private int mChatType;
	private ChooseFileAction mChooseFileAction;
	private TaskRunner mChooseFileTaskRunner;
	private ContactCardUtils mContactCard;
	private ImageView mDatailInfoBtn;
	private TextView mDateHint;
	private ImageView mDisableNoticeView;
	private ImageView mEmoBtn;
	private EmoticonController mEmoticonController;
	private TextView mEnterRoomBtn;
	private TextView mHint;
	private boolean mInit;
	private boolean mInitialed;
	private View mInputPanel;
	private int mInputType;
	private ImageView mKeyboardBtn;
	private LocationStartAction mLocationStartAction;
	private Dialog mMenuDialog;
	private ChatRoomMsgAdapter mMessageAdapter;
	private MsgReadUnreadAction mMsgReadUnreadAction;
	private boolean mNeedInitalUI;
	private OpenGalleryPhotoAction mOpenGalleryPhotoAction;
	private OpenGalleryVideoAction mOpenGalleryVideoAction;
	private boolean mOutSide;
	private ImageView mPhoneCallBtn;
	private Dialog mPhoneDialog;
	private Dialog mPhotoDialog;
	private PlayAudioUtils mPlayAudioUtils;
	private ImageView mPopMoreBtn;
	private PreviewImageAction mPreviewImageAction;
	private String mQuotePackageId;
	private TextView mRecordButton;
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

	private final TextWatcher edtTxtWacher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			Log.d("ChatRoomActivity",
					"beforeTextChangedText 改變前:" + charSequence.toString() + " 改變開始位置:" + start + " 刪除長度:" + count + " 插入長度:" + after);

			// Edits that begin at offset 0 are left as typed, with no span handling.
			if (start == 0) {
				return;
			}

			if (count > after) {
				// Only a deletion that ends exactly at a span's end counts. Example: a span over
				// 5..12, backspace at 11 gives start 11, count 1, end 12, length 12-5-1 = 6; since
				// 1 < 6, 6 is saved and the span is dropped.
				ImageSpan[] span1 = edtTxt.getText().getSpans(start + count, (start + count), ImageSpan.class);
				if (span1 != null) {
					for (ImageSpan imageSpan : span1) {
						int start1 = edtTxt.getText().getSpanStart(imageSpan);
						int end1 = edtTxt.getText().getSpanEnd(imageSpan);
						if (end1 == (start + count)) {
							int length = end1 - start1 - 1;
							if (count < length) {
								spanLength = length;
								Log.d("ChatRoomActivity", "beforeTextChanged set spanLength:" + spanLength);
								edtTxt.getText().removeSpan(imageSpan);
							}
						}
					}
				}
				// Same as the ImageSpan case, for coloured text, using its own pending length so
				// both kinds can be handled in one edit.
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
					spanLength = -1;
					Log.d("ChatRoomActivity", "onTextChangedText set spanLength:-1");
					// Deletes what is left of the span the user backspaced into. With the saved 6
					// and start 11, this removes 5..11, so the whole 7-char span goes at once. The
					// field is reset first because replace fires this watcher again, and a pending
					// value would delete a second run.
					edtTxt.getText().replace(start - length, start, "");
				}
			} catch (Throwable e) {
				// Reset so a failed replace cannot carry a stale length into the next edit.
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
			if (JidUtil.isChatConfJid(chatId)) {
				String text = charSequence.toString();
				// Only in conference chats, and only for a single typed "@". A letter or digit
				// right before it (as in "a@b") does not open the participant picker; "@" at the
				// start of the text does.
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
			if (JidUtil.isCustomerJid(chatId)) {
				LiteCustomer customerInfo = CustomerManager.getCustomerInfo(ChatRoomActivity.this, JidUtil.convertKey(chatId));
				isValid = CustomerManager.isValid(ChatRoomActivity.this, customerInfo);
			} else {
				isValid = enterChatRoomCheck();
			}
			// When the chat is not valid, the send and phone buttons are left as they are.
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
	 * Reposts itself every 200 ms with no stop here, so it must be removed from mHandler
	 * elsewhere. After 60 s it keeps running but no longer updates the progress.
	 */
	private final Runnable recordingCountdownTimer = new Runnable() {
		@Override
		public void run() {
			long recordingTime = System.currentTimeMillis() - mAudioRecordUtils.getStartTime();
			long waitCountdown = ONE_MINUTE - recordingTime;
			long secondCountdown = waitCountdown / 1000;
			// Hides the time-limit hint once more than 5 s are recorded. Example: 5.2 s in gives
			// 54800 < 55000, and the bar shows 54800 / 1000 = 54 seconds.
			if (waitCountdown < 55000) {
				mAudiotimeouthinttext.setVisibility(View.GONE);
				mAudiotimeouthinttext.setText("");
			}

			mHandler.postDelayed(recordingCountdownTimer, 200);

			if (recordingTime < ONE_MINUTE) {
				circularImageBar(mAudiohintProgress, secondCountdown);
			}
		}
	};
	private boolean startRrcording = false;
	/**
	 * Sets startRrcording before starting the recorder, so the flag is already true if that call
	 * throws. Errors are only logged.
	 */
	private final Runnable startRecordTimer = new Runnable() {
		@Override
		public void run() {
			try {
				startRrcording = true;
				mOutSide = false;
				mAudioRecordUtils.startRecordAudio(ChatRoomActivity.this);
				showRecordTip(false);
				showRecordingView();
				chatMask.setVisibility(View.VISIBLE);

				// The bar starts full at 60 seconds. The first countdown tick comes 500 ms later,
				// then every 200 ms.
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
	private final Runnable forceCompleteCountdownTimer = new Runnable() {
		@Override
		public void run() {
			mAudiotimeouthinttext.setVisibility(View.GONE);
			mAudiotimeouthinttext.setText("");
		}
	};
	/**
	 * Refreshes once a minute until wechatExpireTime passes, then hides the layout and stops
	 * rescheduling. With the default of 0 it hides on the first run. The red style marks the last
	 * five minutes.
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
	private boolean isAtTop;
	private boolean isAtBottom;
	private TextView wechatViewHistory;
	private boolean wechatViewHistoryShow = false;
	private long wechatExpireTime = 0;
	private CustomerHistoryLogAdapter customerHistoryLogAdapter;
	private String wechatSessionId = null;

	private Toast mToast = null;
	private TaskRunner mLoadMsgTaskRunner;
	private long startMsgTimestamp = -1;
	private long endMsgTimestamp = -1;
	private long lastMsgTimestamp = -1;
	private boolean isPause = false;

	@Override
	protected void onCreate(final Bundle paramBundle) {
		// Assigned before super.onCreate, so any use of it during the base creation sees false.
		enableAutoKeyboardOff = false;
		super.onCreate(paramBundle);

		// Registered in onCreate, as AndroidX requires before the activity is started. The result
		// goes out 200 ms later to whatever mActivityResultAction is at that moment, and only if
		// it is a ChatMenuResultHandler.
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
				// A contact card that dismisses itself consumes the back press. Otherwise the
				// callback is disabled so the dispatcher runs the default back handling instead of
				// re-entering here, then re-enabled for the next press.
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
	 * Returns null when the RecyclerView has no LinearLayoutManager, so callers must check.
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
		// Volume keys change playback volume, and are consumed, only while audio is playing.
		// Otherwise they go to the default handling.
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
}
