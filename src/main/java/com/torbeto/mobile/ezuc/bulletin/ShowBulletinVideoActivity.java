/*
 * Shows one video attachment of a bulletin, chosen by a bulletin id and an attachment index from
 * the intent. If the cached file exists it goes straight to a MediaPlayer. Otherwise a
 * DownloadFileTask fetches it, and its callback reports size and progress in a status text before
 * handing the same file to the player. Playback needs both an async prepare and a live surface, so
 * the mPrepared and mCreated flags are set by separate callbacks, and startPlay runs from each so
 * whichever finishes last starts the video. A long press opens a function bar that forwards the
 * video to chat contacts through the activity-result launcher, or copies it to the public media
 * store after a storage-permission check.
 */
package com.torbeto.mobile.ezuc.bulletin;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import com.torbeto.ezuc.bean.web.LiteBulletinAttachment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.adapter.PickerDialogListAdapter;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.agent.ChatSendFileTask;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.chat.NormalImageView;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity;
import com.torbeto.mobile.ezuc.db.UCDBBulletin;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.DownloadFileTask;
import com.torbeto.mobile.ezuc.util.DownloadFileTaskCallBack;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance serves as surface, player, click and long-click listener, so the fields below are
 * the state those callbacks share.
 */
public class ShowBulletinVideoActivity extends FragmentActivity implements SurfaceHolder.Callback,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
		View.OnClickListener, View.OnLongClickListener
{
	/**
	 * Request code passed to requestPermissions when asking for storage write access before
	 * saving.
	 */
	private static final int MY_PERMISSIONS_REQUEST_DIALOUT = 1;

	/**
	 * Registered in onCreate, where its callback handles the contact picker result and forwards
	 * the video. Every picker option in showPickerDialog is launched through it.
	 */
	private ActivityResultLauncher<Intent> launcher;
	private MediaPlayer mPlayer;
	private NormalImageView mImageView;
	private SurfaceView mSurfaceView;
	private ProgressBar mProgressBar;
	private ImageView mPlayHint;
	/**
	 * Set in onPrepared. Together with mCreated it gates startPlay, so start() is never called
	 * before the player is prepared.
	 */
	private boolean mPrepared;
	/**
	 * True between surfaceCreated and surfaceDestroyed, meaning there is a surface to render onto.
	 */
	private boolean mCreated;
	/**
	 * Non-null only after onCreate started a download. It is aborted and cleared in onDestroy.
	 */
	private DownloadFileTask mDownloadTask;
	private TextView mTxtFileStatus;
	private ViewGroup layoutFunction;
	private View imgBlur;

	/**
	 * Bulletin id and attachment index together locate both the database record and the local
	 * cached file, in onCreate, forwarding and save-as alike.
	 */
	private long mBulletinId;
	private int mAttIndex;

	/**
	 * Stays null if the database lookup returns nothing. onCreate checks this before reading the
	 * URL.
	 */
	private LiteBulletinAttachment mAtt = null;

	/**
	 * Each dialog is held in a field so an older one can be dismissed, or a second one refused,
	 * before a new one appears.
	 */
	private Dialog mNoPermissionDialog;
	private Dialog mPickerDialog;

	/**
	 * Receives events from the DownloadFileTask. Every view change is posted with runOnUiThread,
	 * so the methods can be called off the UI thread. Once setCancel has run, each callback
	 * returns without touching any view.
	 */
	class VideoDownloadFileTaskCallBack implements DownloadFileTaskCallBack
	{

		/**
		 * Formatted total size from onFileLengthGot, reused in the progress and completed
		 * messages. It stays null if no length was reported.
		 */
		String sizeStr;
		boolean isCanceled = false;
		final File file;

		public VideoDownloadFileTaskCallBack(File file)
		{
			super();
			this.file = file;
		}

		@Override
		public void setCancel()
		{
			isCanceled = true;
		}

		@Override
		public void onFileLengthGot(int l)
		{
			// A cancelled download must not show a size for a transfer that will not finish.
			if (isCanceled)
				return;

			String size = AppUtils.calculateFileSize(l);
			sizeStr = size;
			runOnUiThread(() -> {
				mTxtFileStatus.setText(sizeStr);
				mTxtFileStatus.setVisibility(View.VISIBLE);
			});
		}

		@Override
		public void onProgressUpdated(final int progress)
		{
			Log.i(getClass().getSimpleName(), "progress:" + progress);
			if (isCanceled)
				return;

			// Combines the size text with the progress value. Example: size "12 MB" and progress
			// 40 are filled into the format resource.
			String status = getString(R.string.media_file_status_format, sizeStr, progress);
			runOnUiThread(() -> mTxtFileStatus.setText(status));
		}

		@Override
		public void onDownloadFileCompleted()
		{
			if (isCanceled)
				return;

			// On completion the progress bar hides, a completed message shows, and the file is
			// handed to the player. The message fades out about half a second later.
			runOnUiThread(new Runnable() {

				@Override
				public void run()
				{
					if (mProgressBar != null)
						mProgressBar.setVisibility(View.GONE);

					// Checked again because setCancel may run between posting this runnable and
					// its execution.
					if (isCanceled)
						return;

					String status = getString(R.string.media_file_status_completed_format, sizeStr);
					mTxtFileStatus.setText(status);

					// The 500 ms pause runs on its own thread, so the completed status stays
					// readable without blocking the UI thread.
					new Thread() {
						@Override
						public void run()
						{
							try
							{
								Thread.sleep(500);
							}
							catch (InterruptedException e)
							{
							}

							// Cancellation is checked both after the sleep and inside the posted
							// runnable, since it can arrive at either point.
							if (isCanceled)
								return;

							runOnUiThread(() -> {
								if (isCanceled)
									return;

								mTxtFileStatus.startAnimation(AnimationUtils.loadAnimation(ShowBulletinVideoActivity.this, R.anim.chatroom_file_status_fade_out));
								mTxtFileStatus.setVisibility(View.GONE);
							});
						}
					}.start();

					try
					{
						// The image view is hidden before playback. prepareAsync returns at once,
						// and onPrepared later sets mPrepared and calls startPlay. Errors here are
						// only logged, and no message is shown.
						mImageView.setVisibility(View.GONE);
						mPlayer.setDataSource(file.getAbsolutePath());
						mPlayer.prepareAsync();
					}
					catch (Throwable e)
					{
						Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
					}
				}
			});
		}

		@Override
		public void onDownloadFileFailed()
		{
			if (isCanceled)
				return;

			// Failure, cancel and not-found all hide the progress bar and leave their message
			// visible, with no fade-out, unlike completion.
			runOnUiThread(() -> {
				if (mProgressBar != null)
					mProgressBar.setVisibility(View.GONE);

				mTxtFileStatus.setText(getString(R.string.media_download_failed));
				mTxtFileStatus.setVisibility(View.VISIBLE);
			});
		}

		@Override
		public void onDownloadFileCancel()
		{
			if (isCanceled)
				return;

			runOnUiThread(() -> {
				if (mProgressBar != null)
					mProgressBar.setVisibility(View.GONE);

				mTxtFileStatus.setText(getString(R.string.media_file_download_aborted));
				mTxtFileStatus.setVisibility(View.VISIBLE);
			});
		}

		@Override
		public void onDownloadFileNotFound()
		{
			if (isCanceled)
				return;

			runOnUiThread(() -> {
				if (mProgressBar != null)
					mProgressBar.setVisibility(View.GONE);

				mTxtFileStatus.setText(getString(R.string.media_file_download_not_found));
				mTxtFileStatus.setVisibility(View.VISIBLE);
			});
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The window draws edge to edge, and the insets listener below pads the content so it
		// stays clear of the system bars and keyboard.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

		// Acts only on RESULT_OK with data. Each JID in the "jidList" extra becomes a chat
		// receiver, and one send task with the file name, local length, preview and the attachment
		// URL goes to WebAgent.
		launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
			if (result.getResultCode() == RESULT_OK && result.getData() != null)
			{
				Intent data = result.getData();
				String fileName = mAtt.getFileName();
				String fileUrl = mAtt.getUrl();
				long duration = mAtt.getSize();
				Bundle bundle = data.getExtras();

				// Forwarding needs the cached file, because the length and thumbnail come from it.
				// If the file is missing, nothing is sent and the function bar stays open.
				File localFile = FileUtil.getBulletinAttachment(ShowBulletinVideoActivity.this, mBulletinId, mAttIndex);
				if (localFile.exists())
				{
					long fLength = localFile.length();

					// The thumbnail is compressed as JPEG at quality 50 and Base64-encoded as the
					// preview. A null thumbnail leaves previewData null, and the file is still
					// sent.
					Bitmap thumbnail = AppUtils.createVideoThumbnail(localFile.getAbsolutePath());

					String previewData = null;
					if (thumbnail != null)
					{
						byte[] thumbData = FileUtil.convertBitmapToByteArray(thumbnail, Bitmap.CompressFormat.JPEG, 50);
						previewData = Base64.encodeToString(thumbData, Base64.DEFAULT);
					}

					final List<ChatReceiver> receivers = new ArrayList<>();

					// A missing or empty list sends nothing, but the function bar is still hidden
					// below.
					ArrayList<String> jids = bundle.getStringArrayList("jidList");
					if (jids != null && !jids.isEmpty())
					{
						for (String jid : jids)
						{
							ChatReceiver receiver = new ChatReceiver(jid);
							receivers.add(receiver);
						}

						int fType = 4;
						ChatSendFileTask task = new ChatSendFileTask(receivers, fileName, fLength, previewData, fType);
						task.setFileDownloadUrl(fileUrl);
						task.setDuration(duration);

						WebAgent.getInstance(ShowBulletinVideoActivity.this).sendChatFile(task);

						// In case more than 1 selected targets, only jump to the
						// last one
						if (!receivers.isEmpty())
						{
							ChatReceiver target = receivers.get(receivers.size() - 1);
							AppUtils.startChat(ShowBulletinVideoActivity.this, target.getReceiverJid(), null);
						}
					}

					hideFunctionBar();
				}
			}
		});

		// Only the starting orientation is handled here. Later rotations switch the fullscreen
		// flags in onConfigurationChanged.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.activity_video);

		View contentView = findViewById(R.id.entire_view);

		// The original padding is captured once, so each insets callback adds onto the XML values
		// instead of growing the padding on every call.
		final int startPaddingLeft = contentView.getPaddingLeft();
		final int startPaddingTop = contentView.getPaddingTop();
		final int startPaddingRight = contentView.getPaddingRight();
		final int startPaddingBottom = contentView.getPaddingBottom();

		ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> {

			// Ignoring visibility keeps the padding stable when the bars are hidden, such as in
			// landscape fullscreen.
			Insets iSystemBars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars());
			Insets iKeyboard = insets.getInsets(WindowInsetsCompat.Type.ime());

			// The bottom uses the larger of navigation bar and keyboard. Example: bar 48 px,
			// keyboard 800 px gives 800 px of extra bottom padding.
			int bitBottom = Math.max(iSystemBars.bottom, iKeyboard.bottom);

			// apply new padding
			v.setPadding(startPaddingLeft + iSystemBars.left, startPaddingTop + iSystemBars.top, startPaddingRight + iSystemBars.right, startPaddingBottom + bitBottom);
			// The insets are returned unconsumed, so child views still receive them.
			return insets;
		});

		RelativeLayout layoutVideo = findViewById(R.id.entire_view);
		layoutVideo.setOnLongClickListener(this);

		// A touch-down pauses playing video and shows the play hint. Returning false leaves the
		// event unconsumed, so the layout's long-click still fires.
		layoutVideo.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (mPrepared && mCreated && mPlayer != null && mPlayer.isPlaying())
				{
					mPlayer.pause();
					mPlayHint.setVisibility(View.VISIBLE);
				}

				v.performClick();
			}

			return false;
		});

		mSurfaceView = findViewById(R.id.content);
		mImageView = findViewById(R.id.imageView);

		mProgressBar = findViewById(R.id.progressbar);
		mProgressBar.setVisibility(View.GONE);

		mPlayHint = findViewById(R.id.playHint);
		// The surface is resized to the video's dimensions before starting. startPlay does nothing
		// until the player is prepared and the surface exists.
		mPlayHint.setOnClickListener(v -> {
			if (mPlayer != null)
				setVideoSize(mPlayer.getVideoWidth(), mPlayer.getVideoHeight());
			startPlay();
		});

		mTxtFileStatus = findViewById(R.id.txtFileStatus);
		mTxtFileStatus.setVisibility(View.GONE);

		layoutFunction = findViewById(R.id.layoutFunction);
		layoutFunction.setVisibility(View.GONE);

		View btnForward = findViewById(R.id.btnForward);
		// The forward button appears only with chat action permission. Save-as and cancel are
		// always available.
		if (PreferencesUtil.hasChatActionPermission(this))
		{
			btnForward.setVisibility(View.VISIBLE);
		}
		else
		{
			btnForward.setVisibility(View.GONE);
		}

		View btnSaveAs = findViewById(R.id.btnSaveAs);
		View btnCancel = findViewById(R.id.btn_cancel);

		btnForward.setOnClickListener(this);
		btnSaveAs.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		imgBlur = findViewById(R.id.imgBlur);
		imgBlur.setVisibility(View.GONE);
		imgBlur.setOnClickListener(this);

		// One player lives for the whole activity. Its listeners are set before any data source,
		// so no prepare or error callback is missed.
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnPreparedListener(this);

		mPrepared = false;
		mCreated = false;

		// Surface callbacks drive mCreated and attach the display, independently of the download
		// or prepare.
		mSurfaceView.getHolder().addCallback(this);

		Intent intent = getIntent();

		// Both extras are required; without them the activity finishes at once.
		if (intent.hasExtra("bulletinId") && intent.hasExtra("bulletinAttIndex"))
		{
			mBulletinId = intent.getLongExtra("bulletinId", -1);
			mAttIndex = intent.getIntExtra("bulletinAttIndex", -1);

			mAtt = UCDBBulletin.getBulletinAttachment(this, mBulletinId, mAttIndex);

			// The cache path depends only on the bulletin id and index. The same path is used as
			// the download destination, by forwarding and by save-as.
			File file = FileUtil.getBulletinAttachment(this, mBulletinId, mAttIndex);
			if (file.exists())
			{
				Log.d(getClass().getSimpleName(), "Local file exists, ready to play directly ..." + file.getAbsolutePath());

				try
				{
					mImageView.setVisibility(View.GONE);
					mPlayer.setDataSource(file.getAbsolutePath());
					mPlayer.prepareAsync();
				}
				catch (Throwable e)
				{
					Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
					// On a bad cached file only a toast appears; the activity stays open with
					// nothing to play.
					ToastUtil.show(this, getString(R.string.media_filepath_is_corrupted), Toast.LENGTH_SHORT);
				}
			}
			else
			{
				// With no cached file, a URL is required. If it is blank, the activity stays open
				// after the toast.
				String url = mAtt != null ? mAtt.getUrl() : null;
				if (StringUtils.isBlank(url))
				{
					ToastUtil.show(this, getString(R.string.media_filepath_is_corrupted), Toast.LENGTH_SHORT);
					return;
				}

				int idx = url.indexOf("/ucrm");
				if (idx == -1)
				{
					ToastUtil.show(this, getString(R.string.media_filepath_is_corrupted), Toast.LENGTH_SHORT);
					return;
				}

				Log.d(getClass().getSimpleName(), "Local file does not exist, ready to download, url is " + url);

				File dest = FileUtil.getBulletinAttachment(this, mBulletinId, mAttIndex);
				String imageDownloadURL = "https://" + CommonUtil.getHttpsIpPort(this) + url.substring(idx);
				Log.d(getClass().getSimpleName(), "-----------imageDownloadURL:" + imageDownloadURL);
				// The callback gets the same destination file, so on completion it can pass that
				// path to the player.
				mDownloadTask = new DownloadFileTask(this, imageDownloadURL, dest, new VideoDownloadFileTaskCallBack(dest));
				mDownloadTask.executeOnExecutor();
			}
		}
		else
		{
			Log.e(getClass().getSimpleName(), "ERROR: download url is null");
			finish();
			return;
		}

	}

	/**
	 * The long press opens the function bar. It returns false, so it is reported as not consumed.
	 */
	@Override
	public boolean onLongClick(View v)
	{
		showFunctionBar();
		return false;
	}

	@Override
	public void onClick(View v)
	{
		// Blur backdrop and cancel both close the bar. Forward opens the contact picker, and
		// save-as goes through the storage permission check.
		int vId = v.getId();
		if (vId == R.id.imgBlur || vId == R.id.btn_cancel)
		{
			hideFunctionBar();
		}
		else if (vId == R.id.btnForward)
		{
			showPickerDialog();
		}
		else if (vId == R.id.btnSaveAs)
		{
			checkStoragePermission();
		}
	}

	/**
	 * Fades in the blur backdrop and slides the panel in. hideFunctionBar runs the matching
	 * reverse animations.
	 */
	private void showFunctionBar()
	{
		Animation fadeInAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		imgBlur.startAnimation(fadeInAnim);
		imgBlur.setVisibility(View.VISIBLE);

		Animation slideDownAnim = AnimationUtils.loadAnimation(this, R.anim.chatroom_image_func_in_from_down);
		layoutFunction.startAnimation(slideDownAnim);
		layoutFunction.setVisibility(View.VISIBLE);
	}

	private void hideFunctionBar()
	{
		Animation fadeOutAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		imgBlur.startAnimation(fadeOutAnim);
		imgBlur.setVisibility(View.GONE);

		Animation downUpAnim = AnimationUtils.loadAnimation(this, R.anim.chatroom_image_func_out_to_down);
		layoutFunction.startAnimation(downUpAnim);
		layoutFunction.setVisibility(View.GONE);
	}

	/**
	 * Any existing picker is dismissed first, so at most one is open. Positions 0 to 4 map in
	 * order to the picker modes, and any position still dismisses the dialog afterwards.
	 */
	public void showPickerDialog()
	{
		if (mPickerDialog != null)
		{
			mPickerDialog.dismiss();
			mPickerDialog = null;
		}

		String[] optionArray = getResources().getStringArray(R.array.picker_options_chat_forward);
		PickerDialogListAdapter adapter = new PickerDialogListAdapter(R.layout.simpledialog_listitem, 1);

		ArrayList<String> content = new ArrayList<>(Arrays.asList(optionArray));
		adapter.setContent(content);

		mPickerDialog = DialogUtil.createSimpleListViewDialog(this, getString(R.string.chat_contact_selection), (parent, view, position, id) -> {

			switch (position)
			{
				case 0:
					AppUtils.showContactsPicker(this, null, SelectContactsActivity.PickerMode.UCPlusList.name(), false, 1, launcher);
					break;
				case 1:
					AppUtils.showContactsPicker(this, null, SelectContactsActivity.PickerMode.Favoirte.name(), false, 1, launcher);
					break;
				case 2:
					AppUtils.showContactsPicker(this, null, SelectContactsActivity.PickerMode.MyChatRoom.name(), false, 1, launcher);
					break;
				case 3:
					AppUtils.showContactsPicker(this, null, SelectContactsActivity.PickerMode.ConferenceRoom.name(), false, 1, launcher);
					break;
				case 4:
					AppUtils.showContactsPicker(this, null, SelectContactsActivity.PickerMode.Empolyee.name(), false, 1, launcher);
					break;
			}

			if (mPickerDialog != null)
			{
				mPickerDialog.dismiss();
				mPickerDialog = null;
			}

		}, adapter);
	}

	/**
	 * On older versions without the grant, the request's result arrives in
	 * onRequestPermissionsResult, which saves on success.
	 */
	private void checkStoragePermission()
	{
		// No permission checking is needed from Android 10 on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			saveVideoAs();
		else
			requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_DIALOUT);
	}

	/**
	 * If every result is granted, the video is saved. Otherwise a warning dialog appears only for
	 * a denied write permission whose rationale is no longer offered. With empty result arrays,
	 * nothing happens.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (permissions.length > 0 && grantResults.length > 0)
		{
			boolean allGranted = true;
			for (int grantResult : grantResults)
			{
				if (grantResult != PackageManager.PERMISSION_GRANTED)
				{
					allGranted = false;
					break;
				}
			}

			if (allGranted)
			{
				runOnUiThread(this::saveVideoAs);
				return;
			}
		}

		for (int i = 0; i < grantResults.length; i++)
		{
			// 判斷是否為再次提示寫入權限的提示
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED && permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					&& !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String title = getString(R.string.permission_title_no_storeage);
				String msg = getString(R.string.permission_msg_no_storeage, getString(R.string.app_name));
				showPermissionWarningDialog(title, msg);
			}
		}
	}

	private void dismissPermissionDialog()
	{
		if (mNoPermissionDialog != null)
		{
			mNoPermissionDialog.dismiss();
			mNoPermissionDialog = null;
		}
	}

	/**
	 * Returns early while a warning dialog exists. Both the OK button and dismissal go through
	 * dismissPermissionDialog, which clears the field so a later denial can create a new dialog.
	 */
	private void showPermissionWarningDialog(String title, String message)
	{
		if (mNoPermissionDialog != null)
			return;

		mNoPermissionDialog = DialogUtil.createSimpleMessageDialog(this, title, message);
		DialogUtil.setButton(DialogTag.PERMISSION_DENY, mNoPermissionDialog, null, null, getString(R.string.common_btn_ok), view -> dismissPermissionDialog());

		mNoPermissionDialog.setOnDismissListener(dialog -> dismissPermissionDialog());
	}

	/**
	 * The MIME type comes from the attachment's file name and stays null if the record is missing.
	 * A missing source file saves nothing and shows no toast, but the bar still closes.
	 */
	private void saveVideoAs()
	{
		String mimeType = null;
		LiteBulletinAttachment att = UCDBBulletin.getBulletinAttachment(this, mBulletinId, mAttIndex);
		if (att != null)
			mimeType = FileUtil.getFileMimeType(att.getFileName());

		File src = FileUtil.getBulletinAttachment(this, mBulletinId, mAttIndex);
		if (src.exists())
		{
			try
			{
				// Copy file to public media store
				AppUtils.saveVideoToMediaStore(this, src, mimeType);
				ToastUtil.show(this, getString(R.string.media_video_save_to_local_done), Toast.LENGTH_SHORT);
			}
			catch (Throwable e)
			{
				Log.e(getClass().getSimpleName(), "ERROR:" + e.getLocalizedMessage(), e);
				// The failure toast includes the source path, so the user can find the cached
				// copy.
				ToastUtil.show(this, getString(R.string.media_save_to_local_failed) + " (" + src.getAbsolutePath() + ")", Toast.LENGTH_LONG);
			}
		}

		hideFunctionBar();
	}

	/**
	 * Aborts any download and stops and releases the player. The fields are nulled so later
	 * callbacks that check for null skip them.
	 */
	@Override
	protected void onDestroy()
	{
		Log.i(getClass().getSimpleName(), "onDestroy");
		super.onDestroy();

		if (mImageView != null)
		{
			mImageView.onDestroy();
			mImageView = null;
		}

		if (mDownloadTask != null)
		{
			mDownloadTask.abort();
			mDownloadTask = null;
		}

		if (mPlayer != null)
		{
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * The player's display is attached here, not in surfaceCreated, each time the surface changes.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.i(getClass().getSimpleName(), "surfaceChanged");
		if (mPlayer != null)
			mPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.i(getClass().getSimpleName(), "surfaceCreated");
		mCreated = true;
		// If the player is already prepared, playback starts here. It also restarts video that
		// surfaceDestroyed paused.
		startPlay();
	}

	/**
	 * Pauses and shows the hint when the surface goes. Because startPlay checks isPlaying, the
	 * next surfaceCreated resumes playback.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.i(getClass().getSimpleName(), "surfaceDestroyed");
		mCreated = false;
		if (mPrepared && mPlayer != null && mPlayer.isPlaying())
		{
			mPlayer.pause();
			mPlayHint.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		Log.i(getClass().getSimpleName(), "onPrepared");
		// Sets the flag, fits the surface to the video, then tries to start. It waits for the
		// surface if that does not exist yet.
		mPrepared = true;
		if (mPlayer != null)
			setVideoSize(mPlayer.getVideoWidth(), mPlayer.getVideoHeight());
		startPlay();
	}

	/**
	 * Fits the video to the screen keeping its aspect ratio. Example: screen 1080x2340 and video
	 * 1920x1080 give scale 0.5625, width 1080 and height 607 after truncation. Equal sides take
	 * the second branch and fill the screen height.
	 */
	private void setVideoSize(int videoWidth, int videoHeight)
	{
		// Get the dimensions of the viewable area of the screen
		Point size = new Point();
		Display display = getWindowManager().getDefaultDisplay();
		display.getSize(size);

		ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();

		// Set the SurfaceView dimensions (in aspect ratio) to fit the video
		// within the viewable area
		if (videoWidth > videoHeight)
		{
			float scale = (float) videoHeight / (float) videoWidth;
			params.width = size.x;
			params.height = (int) (size.x * scale);
		}
		else
		{
			float scale = (float) videoWidth / (float) videoHeight;
			params.width = (int) (size.y * scale);
			params.height = size.y;
		}

		// Commit the layout parameters
		mSurfaceView.setLayoutParams(params);
	}

	/**
	 * Switches between fullscreen and forced non-fullscreen for the new orientation, then resizes
	 * the surface for the rotated screen size.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}

		setVideoSize(mPlayer.getVideoWidth(), mPlayer.getVideoHeight());
	}

	/**
	 * Starts only when prepared, the surface exists and the player is not already playing. Callers
	 * from surface, prepare and tap paths can all call it without double-starting.
	 */
	private synchronized void startPlay()
	{
		if (mPrepared && mCreated && mPlayer != null && !mPlayer.isPlaying())
		{
			mPlayer.start();
			mPlayHint.setVisibility(View.GONE);
		}
	}

	/**
	 * Only logs the error. Returning false makes MediaPlayer go on to call onCompletion, which
	 * shows the play hint.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int whatError, int extra)
	{
		Log.i(getClass().getSimpleName(), "onError called whatError:" + whatError + " extra : " + extra);
		switch (whatError)
		{
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				Log.i(getClass().getSimpleName(), "MEDIA_ERROR_SERVER_DIED");
				break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			default:
				Log.i(getClass().getSimpleName(), "MEDIA_ERROR_UNKNOWN");
				break;
		}

		return false;
	}

	/**
	 * Shows the play hint. Tapping it calls startPlay, which starts the completed player again.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Log.i(getClass().getSimpleName(), "onCompletion called");
		mPlayHint.setVisibility(View.VISIBLE);
	}

	/**
	 * Holds the tag passed to DialogUtil.setButton for the permission warning's OK button.
	 */
	private static class DialogTag
	{
		private static final String PERMISSION_DENY = "permissionDeny";
	}
}
