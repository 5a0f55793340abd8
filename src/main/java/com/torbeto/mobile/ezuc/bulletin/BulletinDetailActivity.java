/*
 * Shows one bulletin that is loaded from the local database by id: its subject, time, read count,
 * mark icon, an optional subject photo, the content and a list of attachments. EventBus messages
 * that carry the same id keep these views up to date. The subject photo and the attachments are
 * downloaded only when needed, through DownloadFileTask and one of three callback classes that
 * share a single progress dialog field. Once on disk, a file is opened, exported, emailed or
 * forwarded to chat. Index -1 always means the subject photo. mSelectIndex, set by a long press,
 * carries the chosen item from the action menu, through the contact picker result, to the forward,
 * export or email step.
 */
package com.torbeto.mobile.ezuc.bulletin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteBulletinAttachment;
import com.torbeto.ezuc.bean.web.LiteBulletinDetail;
import com.torbeto.ezuc.bean.web.LiteBulletinHeader;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.adapter.PickerDialogListAdapter;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.agent.ChatSendFileTask;
import com.torbeto.mobile.ezuc.bean.ForwardData;
import com.torbeto.mobile.ezuc.chat.ResizeImageView;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.db.UCDBBulletin;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.task.BadgeBulletinUnreadCountTask;
import com.torbeto.mobile.ezuc.manager.task.GetBulletinSubjectPhotoTask;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.DownloadFileTask;
import com.torbeto.mobile.ezuc.util.DownloadFileTaskCallBack;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.ProgressDialogFragment;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.DateTimeUtil;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is itself the listener for the mark icon, the subject photo and the attachment
 * list, so every tap and long press is routed through the four handler methods below.
 */
public class BulletinDetailActivity extends UCBaseActivity implements View.OnClickListener, View.OnLongClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Tags passed to DialogUtil to identify picker dialogs; handleMenuAction passes IMAGEPICKER
	 * when the user chooses to forward.
	 */
	private static class DialogTag {

		static final String FILEPICKER = "filepicker";
		static final String IMAGEPICKER = "imagepicker";
		static final String VIDEOPICKER = "videopicker";
	}

	/**
	 * Registered in onCreate and handed to the contacts picker; a RESULT_OK reply whose extras
	 * hold a "jidList" string list leads to forwardFile.
	 */
	private ActivityResultLauncher<Intent> launcher;
	/**
	 * Id of the bulletin on screen, taken from saved state or the "bulletinId" intent extra (-1
	 * when the extra is absent). Every database lookup, cache file path and event filter here is
	 * keyed on it.
	 */
	private long mBulletinId;
	/**
	 * Height of one attachment row, measured once from row 0 and reused; zero means it has not
	 * been measured yet.
	 */
	private int mItemHeight;
	/**
	 * The one downloading dialog shared by all three download paths; each runMyDownload* method
	 * closes any earlier dialog before it shows a new one.
	 */
	private ProgressDialogFragment mProgressDialog;
	/**
	 * Unread badge in the title bar; null until initialGlobalView runs, so
	 * doUpdateBadgeUnreadCount checks it before use.
	 */
	private TextView mBtnUnread;
	private Dialog mMenuDialog;
	/**
	 * Item picked by the last long press: -1 for the subject photo, otherwise an attachment index.
	 * It is read later by forwardFile, shareMediaFile and emailMediaFile, after the menu and the
	 * picker have closed.
	 */
	private Integer mSelectIndex;
	private Dialog mPickerDialog;
	private BulletinAttachmentAdapter mFileAdapter;
	private ResizeImageView mSubjectPhoto;
	/**
	 * Runner for the latest unread-count task; doCalculateBadgeCount calls onDestroy on the
	 * previous runner before creating a new one, and onDestroy releases the last.
	 */
	private TaskRunner bulletinCountTaskRunner = null;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// The launcher must be registered here, before the activity is started, because AndroidX
		// does not allow registerForActivityResult to be called once the activity is STARTED.
		super.onCreate(savedInstanceState);

		launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
			// Cancelled pickers, and a missing intent, extras or list at any level, are ignored,
			// so forwardFile only runs with a real list of selected JIDs.
			if (result.getResultCode() == Activity.RESULT_OK) {
				Intent data = result.getData();
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						ArrayList<String> jidList = bundle.getStringArrayList("jidList");
						if (jidList != null) {
							forwardFile(jidList);
						}
					}
				}
			}
		});
	}

	@Override
	public int getViewLayoutId() {
		return R.layout.activity_bulletin_detail;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only delegates; the saved bulletin id is read back from the Bundle in initialView.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saving the id lets initialView reload the same bulletin when the activity is recreated,
		// rather than relying on the intent.
		outState.putLong("bulletinId", mBulletinId);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs on the main thread so views can be touched directly. Only tag 6100 acts without an id;
	 * the other cases act only when the event carries a long equal to mBulletinId.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(EventBusMessage event) {

		switch (event.getTag()) {

			case 6100 :
				doCalculateBadgeCount();
				break;
			// Recomputes the badge first, then closes this screen when the id matches; the return
			// skips the break because nothing else is needed after finish.
			case 6102 :
				doCalculateBadgeCount();
				if (!event.noLongData()) {
					long tmpId = event.getLongData();
					if (this.mBulletinId == tmpId) {
						finish();
						return;
					}
				}
				break;
			// Reloads the detail row and rewrites the read count, the content text and the
			// attachment list from it; a null detail leaves the views unchanged.
			case 6103 :
				if (!event.noLongData()) {
					long tmpId = event.getLongData();
					if (this.mBulletinId == tmpId) {
						LiteBulletinDetail detail = UCDBBulletin.getBulletinDetail(this, this.mBulletinId);
						if (detail != null) {
							TextView readCount = findViewById(R.id.bulletinReadCount);
							readCount.setText(getResources().getString(R.string.chat_title_msg_read) + " " + detail.getCount());

							TextView content = findViewById(R.id.bulletinContent);
							content.setText(detail.getContent());

							mFileAdapter.setContent(detail.getFiles());
							mFileAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// This tag is also posted by this activity, from initialView and from onClick. The
			// handler rereads the header and detail, so the icon and read count reflect the
			// database row rather than the click.
			case 6104 :
				doCalculateBadgeCount();
				if (!event.noLongData()) {
					long tmpId = event.getLongData();
					if (this.mBulletinId == tmpId) {
						LiteBulletinHeader header = UCDBBulletin.getBulletinHeader(this, this.mBulletinId);
						if (header != null) {
							ImageView markImg = findViewById(R.id.markStatusImg);
							if (header.isMark()) {
								markImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bulletin_list_marked));
							} else {
								markImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bulletin_list_unmarked));
							}
						}
						LiteBulletinDetail detail = UCDBBulletin.getBulletinDetail(this, this.mBulletinId);
						if (detail != null) {
							TextView readCount = findViewById(R.id.bulletinReadCount);
							readCount.setText(getResources().getString(R.string.chat_title_msg_read) + " " + detail.getCount());
						}
					}
				}
				break;
			// The cached photo is used only if it exists and is non-empty, so a zero-length file
			// never replaces the view contents.
			case 6105 :
				if (!event.noLongData()) {
					long tmpId = event.getLongData();
					if (this.mBulletinId == tmpId) {
						File subjectPhoto = FileUtil.getBulletinSubjectPhoto(this, this.mBulletinId);
						if (subjectPhoto.exists() && subjectPhoto.length() > 0) {
							mSubjectPhoto.setLocalImageData(null, subjectPhoto.getAbsolutePath());
							mSubjectPhoto.setVisibility(View.VISIBLE);
						}
					}
				}
				break;
		}
	}

	/**
	 * Resets the shared title bar before configuring it. Both the back arrow and the unread badge
	 * close this screen, and the search bar is hidden.
	 */
	public void initialGlobalView(String title) {

		TitleBarController titleBarController = getTitleBarController();
		titleBarController.reset();
		titleBarController.enableMainTitle(title);

		titleBarController.enableNaviBackGroup(v -> onBackClicked());

		mBtnUnread = titleBarController.enableUnreadBtn(v -> onBackClicked());

		getSearchBarController().showSearch(false);
	}

	private void onBackClicked() {
		finish();
		// Applied after finish so that closing slides the screen out to the right.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	public void initialView(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			this.mBulletinId = savedInstanceState.getLong("bulletinId");
		} else {
			this.mBulletinId = getIntent().getLongExtra("bulletinId", -1);
		}
		LiteBulletinHeader header = UCDBBulletin.getBulletinHeader(this, this.mBulletinId);
		LiteBulletinDetail detail = UCDBBulletin.getBulletinDetail(this, this.mBulletinId);
		if (header == null || detail == null) {
			finish();
			return;
		}
		TextView subject = findViewById(R.id.bulletinSubject);
		subject.setText(header.getSubject());
		subject.setTypeface(Typeface.DEFAULT_BOLD);
		TextView time = findViewById(R.id.bulletinTime);
		time.setText(DateTimeUtil.getBulletinTimeStr(this, header.getStart()));
		TextView readCount = findViewById(R.id.bulletinReadCount);
		readCount.setText(getResources().getString(R.string.chat_title_msg_read) + " " + detail.getCount());

		ImageView markImg = findViewById(R.id.markStatusImg);
		markImg.setOnClickListener(this);
		if (header.isMark()) {
			markImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bulletin_list_marked));
		} else {
			markImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bulletin_list_unmarked));
		}

		mSubjectPhoto = findViewById(R.id.subjectPhotoImg);
		mSubjectPhoto.setOnLongClickListener(this);
		mSubjectPhoto.setOnClickListener(this);
		// The photo view is shown whenever the detail holds a non-blank photo URL, even while the
		// file is still being fetched. A cached non-empty file is used at once; otherwise a
		// GetBulletinSubjectPhotoTask is registered with TaskController and then started.
		if (StringUtils.isNotBlank(detail.getSubjectPhoto())) {
			mSubjectPhoto.setVisibility(View.VISIBLE);
			File subjectPhoto = FileUtil.getBulletinSubjectPhoto(this, this.mBulletinId);
			if (subjectPhoto.exists() && subjectPhoto.length() > 0) {
				mSubjectPhoto.setLocalImageData(null, subjectPhoto.getAbsolutePath());
			} else {
				GetBulletinSubjectPhotoTask task =
						new GetBulletinSubjectPhotoTask(this, this.mBulletinId, detail.getSubjectPhoto());
				TaskController.getInstance().addTask(task);
				task.start();
			}
		} else {
			mSubjectPhoto.setVisibility(View.GONE);
		}

		TextView content = findViewById(R.id.bulletinContent);
		String sContent = detail.getContent();
		// Content goes through AppUtils.convertMsg into a SpannableString; when the detail has no
		// content, the header summary is shown instead. LinkMovementMethod makes any link spans in
		// the text respond to taps.
		if (sContent != null) {
			SpannableString gifContent = new SpannableString(sContent);
			gifContent = AppUtils.convertMsg(gifContent, sContent, false, null, false);
			content.setText(gifContent);
		} else {
			content.setText(header.getSummary());
		}
		content.setMovementMethod(LinkMovementMethod.getInstance());

		// The list is given an explicit height covering all its rows (see setListViewHeight), and
		// taps and long presses on it go to this activity.
		ListView listview = findViewById(R.id.bulletin_attachment_list);
		if (listview != null) {
			mFileAdapter = new BulletinAttachmentAdapter();
			listview.setAdapter(mFileAdapter);
			listview.setOnItemClickListener(this);
			listview.setOnItemLongClickListener(this);
			mFileAdapter.setContent(detail.getFiles());
			mFileAdapter.notifyDataSetChanged();
			setListViewHeight(listview);
		}

		initialGlobalView(header.getTypeName());

		// The bulletin is marked read locally first, and a remote mark of TYPE_BULLETIN is queued
		// before the server is told, so the 6104 handlers that read the database already see the
		// read state.
		if (!header.isRead()) {
			UCDBBulletin.markBulletinAsReaded(this, this.mBulletinId);
			UCDBRemoteMark.addRemoteMark(this, UCDBRemoteMark.TYPE_BULLETIN, this.mBulletinId);
			getWebAgent().markBulletinAsRead(mBulletinId);
			EventBus.getDefault().post(new EventBusMessage(6104, mBulletinId));
		}

		// Runs on every open so the badge reflects the bulletin that was just marked read.
		doCalculateBadgeCount();
	}

	/**
	 * Runs BadgeBulletinUnreadCountTask asynchronously and delivers its Integer result to
	 * doUpdateBadgeUnreadCount.
	 */
	private void doCalculateBadgeCount() {
		if (bulletinCountTaskRunner != null) {
			bulletinCountTaskRunner.onDestroy();
		}
		bulletinCountTaskRunner = MyApplication.newTaskRunner();
		bulletinCountTaskRunner.executeAsync(new BadgeBulletinUnreadCountTask(this), this::doUpdateBadgeUnreadCount);
	}

	/**
	 * Counts above 99 are capped, so 150 shows "99+" and 7 shows "7". Null, zero or negative
	 * values set the text to "0" and make the badge INVISIBLE, which keeps its layout space.
	 */
	private void doUpdateBadgeUnreadCount(Integer count) {

		if (count != null && count > 0) {
			String code = "";
			if (count > 99) {
				code = "99+";
			} else {
				code = String.valueOf(count);
			}
			if (mBtnUnread != null) {
				mBtnUnread.setVisibility(View.VISIBLE);
				mBtnUnread.setText(code);
			}
		} else {
			if (mBtnUnread != null) {
				mBtnUnread.setText(String.valueOf(0));
				mBtnUnread.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Computes the height of every row plus the dividers between them. Row 0 is measured once with
	 * measure(0, 0), where a MeasureSpec of 0 is UNSPECIFIED, and every row is assumed to be that
	 * tall. Example: 3 rows of 120 px with 2 px dividers give 360 + 2*2 = 364. An empty adapter
	 * gives 0 + divider*max(-1, 0) = 0.
	 */
	private void setListViewHeight(ListView listview) {
		if (listview != null) {
			ListAdapter listAdapter = listview.getAdapter();
			if (listAdapter == null) {
				return;
			}

			int totalHeight = 0;
			if (listAdapter.getCount() > 0) {
				if (mItemHeight == 0) {
					View listItem = listAdapter.getView(0, null, listview);
					listItem.measure(0, 0);
					mItemHeight = listItem.getMeasuredHeight();
				}

				totalHeight = mItemHeight * listAdapter.getCount();
			}

			ViewGroup.LayoutParams params = listview.getLayoutParams();
			params.height = totalHeight + (listview.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
			listview.setLayoutParams(params);
		}
	}

	@Override
	public void onClick(View v) {
		// Toggles the mark. The opposite pending remote mark is deleted before the new one is
		// added, so only the latest choice stays queued. The database, the icon and the server are
		// then updated, and 6104 is posted. If the header row is gone, the screen closes instead.
		if (v.getId() == R.id.markStatusImg) {
			ImageView markImg = findViewById(R.id.markStatusImg);
			LiteBulletinHeader header = UCDBBulletin.getBulletinHeader(this, mBulletinId);
			if (header == null) {
				finish();
				return;
			}
			if (header.isMark()) {
				UCDBRemoteMark.deleteRemoteMark(this, UCDBRemoteMark.TYPE_MARK_EVENT, mBulletinId);
				UCDBRemoteMark.addRemoteMark(this, UCDBRemoteMark.TYPE_UNMARK_EVENT, mBulletinId);
				UCDBBulletin.markBulletinAsMarked(this, mBulletinId, false);
				markImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bulletin_list_unmarked));
				getWebAgent().markBulletinAsUnmark(mBulletinId);
			} else {
				UCDBRemoteMark.deleteRemoteMark(this, UCDBRemoteMark.TYPE_UNMARK_EVENT, mBulletinId);
				UCDBRemoteMark.addRemoteMark(this, UCDBRemoteMark.TYPE_MARK_EVENT, mBulletinId);
				UCDBBulletin.markBulletinAsMarked(this, mBulletinId, true);
				markImg.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.bulletin_list_marked));
				getWebAgent().markBulletinAsMark(mBulletinId);
			}
			EventBus.getDefault().post(new EventBusMessage(6104, mBulletinId));
		} else if (v.getId() == R.id.subjectPhotoImg) {
			// Index -1 tells the image viewer to show the subject photo rather than an attachment.
			showBulletinImageViewer(this, -1);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press, so no click and no viewer follow the menu.
		if (v.getId() == R.id.subjectPhotoImg) {
			handleMenuAction(-1);
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int fileId = parent.getId();
		if (fileId == R.id.bulletin_attachment_list) {
			LiteBulletinAttachment att = mFileAdapter.getItem(position);
			if (att == null) {
				return;
			}
			File bulletinAttFile = FileUtil.getBulletinAttachment(this, att.getId(), att.getIndex());
			if (!bulletinAttFile.exists()) {
				String url = att.getUrl();
				int idx = url.indexOf("/ucrm");
				String downloadURL = "https://" + CommonUtil.getHttpsIpPort(this) + url.substring(idx);
				DownloadFileTask task = new DownloadFileTask(this, downloadURL, bulletinAttFile, null);
				runMyDownloadFileTask(task, att, true);
				return;
			}
			// The MIME type is taken from the attachment name. Images and videos open in the
			// viewer activities by index. Other files are copied to a temp file under their own
			// name and handed to an external app. A null type does nothing.
			String fileExt = FileUtil.getFileMimeType(att.getFileName());
			if (fileExt != null) {
				if (fileExt.startsWith("image/")) {
					showBulletinImageViewer(BulletinDetailActivity.this, att.getIndex());
				} else if (fileExt.startsWith("video/")) {
					showBulletinVideoViewer(BulletinDetailActivity.this, att.getIndex());
				} else {
					File copyFile = copyFileToShare(att);
					if (copyFile == null || !copyFile.exists()) {
						return;
					}
					fileExt = FileUtil.getFileMimeType(copyFile.getName());
					AppUtils.startOpenFile(BulletinDetailActivity.this, copyFile, fileExt);
				}
			}

		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Always returns true, so the long press is consumed even when no attachment exists at
		// that position.
		LiteBulletinAttachment att = mFileAdapter.getItem(position);
		if (att != null) {
			handleMenuAction(att.getIndex());
		}
		return true;
	}

	/**
	 * Dismisses and clears the shared dialog so the next download starts with no leftover dialog.
	 */
	private void closeProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Completes an export (type 0) or email (other types) once a download finishes. Download
	 * events are relayed to the UI thread with runOnUiThread because they touch views and start
	 * activities.
	 */
	class BulletinShareFileTaskCallBack implements DownloadFileTaskCallBack {

		final int mIndex;
		final int mType;
		boolean isCanceled = false;

		public BulletinShareFileTaskCallBack(int idx, int type) {
			this.mIndex = idx;
			this.mType = type;
		}

		@Override
		public void setCancel() {
			// Only sets a flag; a completion that arrives after it still dismisses the dialog but
			// skips the export or email.
			isCanceled = true;
		}

		@Override
		public void onFileLengthGot(int totalLen) {
			runOnUiThread(() -> {

			});
		}

		@Override
		public void onProgressUpdated(int fp) {
			runOnUiThread(() -> {
				if (mProgressDialog != null) {
					mProgressDialog.updateProgress(fp);
				}
			});
		}

		@Override
		public void onDownloadFileCompleted() {
			runOnUiThread(() -> {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (isCanceled) {
					return;
				}
				File copyFile = null;
				// The subject photo is shared straight from its cache path. An attachment is first
				// copied by copyFileToShare so that the shared file carries its original name.
				if (mIndex == -1) {
					copyFile = FileUtil.getBulletinSubjectPhoto(BulletinDetailActivity.this, mBulletinId);
				} else {
					LiteBulletinAttachment att = UCDBBulletin.getBulletinAttachment(BulletinDetailActivity.this, mBulletinId, mIndex);
					if (att != null) {
						copyFile = copyFileToShare(att);
					}
				}
				if (copyFile == null || !copyFile.exists()) {
					return;
				}
				// type 0 exports the file, otherwise it is sent by e-mail
				if (mType == 0) {
					String fileExt = FileUtil.getFileMimeType(copyFile.getName());
					AppUtils.startShareFile(BulletinDetailActivity.this, getString(R.string.common_btn_export), copyFile, fileExt);
				} else {
					// The email is addressed to the signed-in user's own address from preferences,
					// with that user's short name in the subject and body.
					LiteContact contact = PreferencesUtil.getUserInfo(BulletinDetailActivity.this);
					String name = ContactManager.getContactShortName(BulletinDetailActivity.this, contact);
					final String subject = getString(R.string.chat_action_doc2email_title, name);
					final String text = getString(R.string.chat_action_doc2email_body, copyFile.getName(), name);

					AppUtils.startEmailFileApp(BulletinDetailActivity.this, new String[] { contact.getEmail() }, subject, text, copyFile);
				}

			});
		}

		@Override
		public void onDownloadFileFailed() {
			runOnUiThread(() -> {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				ToastUtil.show(BulletinDetailActivity.this, getString(R.string.media_download_failed), Toast.LENGTH_LONG);
			});
		}

		@Override
		public void onDownloadFileCancel() {
			runOnUiThread(() -> {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				ToastUtil.show(BulletinDetailActivity.this, getString(R.string.media_file_download_aborted), Toast.LENGTH_LONG);
			});
		}

		@Override
		public void onDownloadFileNotFound() {
			runOnUiThread(() -> {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				ToastUtil.show(BulletinDetailActivity.this, getString(R.string.media_file_download_not_found), Toast.LENGTH_LONG);
			});
		}
	}

	/**
	 * Shows a downloading dialog whose cancel aborts this task, then attaches the share callback
	 * and starts the task. The anonymous listener cannot take constructor arguments, so init()
	 * stores the task and returns the listener itself. Exceptions from abort are ignored.
	 */
	public void runMyDownloadShareDataTask(int index, DownloadFileTask task, int type) {
		closeProgressDialog();

		DownloadFileTaskCallBack callback = new BulletinShareFileTaskCallBack(index, type);

		mProgressDialog = AppUtils.showDownloadingDialog(this, new ProgressDialogFragment.OnCancelListener() {
			DownloadFileTask mytask;

			@Override
			public void onCancel() {
				try {
					mytask.abort();
				} catch (Exception e) {
				}
			}

			private ProgressDialogFragment.OnCancelListener init(DownloadFileTask task) {
				mytask = task;
				return this;
			}
		}.init(task), null);
		task.setDownloadFileTaskCallBack(callback);
		task.executeOnExecutor();
	}

	/**
	 * Finishes a forward after its file is downloaded: it fills in the thumbnail and size that
	 * forwardFile could not compute without the file, then sends through doForwardProcess.
	 */
	class BulletinForwardFileTaskCallBack implements DownloadFileTaskCallBack {

		final ForwardData mForwardData;
		boolean isCanceled = false;

		public BulletinForwardFileTaskCallBack(ForwardData data) {
			this.mForwardData = data;
		}

		@Override
		public void setCancel() {
			isCanceled = true;
		}

		@Override
		public void onFileLengthGot(int totalLen) {
			runOnUiThread(() -> {

			});
		}

		@Override
		public void onProgressUpdated(int fp) {
			runOnUiThread(() -> {
				if (mProgressDialog != null) {
					mProgressDialog.updateProgress(fp);
				}
			});
		}

		@Override
		public void onDownloadFileCompleted() {
			runOnUiThread(() -> {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (isCanceled) {
					return;
				}
				File copyFile = null;
				// The path is rebuilt from mBulletinId and the stored index, using the same naming
				// as when the download was started.
				if (mForwardData.getIndex() == -1) {
					copyFile = FileUtil.getBulletinSubjectPhoto(BulletinDetailActivity.this, mBulletinId);
				} else {
					copyFile = FileUtil.getBulletinAttachment(BulletinDetailActivity.this, mBulletinId, mForwardData.getIndex());
				}
				if (!copyFile.exists()) {
					return;
				}
				String thumbnail = null;
				// Images get a thumbnail from genThumbnailPhoto. Videos get one frame compressed
				// to JPEG at quality 50 and Base64-encoded, and it stays null if no frame can be
				// read. Documents get only the file size.
				if (mForwardData.getMsgType() == ChatRoomDBConst.MSG_TYPE_IMAGE) {
					thumbnail = AppUtils.genThumbnailPhoto(BulletinDetailActivity.this, copyFile);
					mForwardData.setFileContent(thumbnail);
					mForwardData.setFileSize(copyFile.length());
				} else if (mForwardData.getMsgType() == ChatRoomDBConst.MSG_TYPE_VIDEO) {
					Bitmap bitmap = AppUtils.createVideoThumbnail(copyFile.getAbsolutePath());
					if (bitmap != null) {
						byte[] thumnailBytes = FileUtil.convertBitmapToByteArray(bitmap, Bitmap.CompressFormat.JPEG, 50);
						thumbnail = Base64.encodeToString(thumnailBytes, Base64.DEFAULT);
					}
					mForwardData.setFileContent(thumbnail);
					mForwardData.setFileSize(copyFile.length());
				} else {
					mForwardData.setFileSize(copyFile.length());
				}

				doForwardProcess(mForwardData);
			});
		}

		@Override
		public void onDownloadFileFailed() {
			runOnUiThread(() -> {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				ToastUtil.show(BulletinDetailActivity.this, getString(R.string.media_download_failed), Toast.LENGTH_LONG);
			});
		}

		@Override
		public void onDownloadFileCancel() {
			runOnUiThread(() -> {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				ToastUtil.show(BulletinDetailActivity.this, getString(R.string.media_file_download_aborted), Toast.LENGTH_LONG);
			});
		}

		@Override
		public void onDownloadFileNotFound() {
			runOnUiThread(() -> {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				ToastUtil.show(BulletinDetailActivity.this, getString(R.string.media_file_download_not_found), Toast.LENGTH_LONG);
			});
		}
	}

	/**
	 * Same dialog-and-start pattern as runMyDownloadShareDataTask, with a callback that forwards
	 * the file to chat when the download finishes.
	 */
	public void runMyDownloadForwardDataTask(ForwardData data, DownloadFileTask task) {
		closeProgressDialog();

		DownloadFileTaskCallBack callback = new BulletinForwardFileTaskCallBack(data);

		mProgressDialog = AppUtils.showDownloadingDialog(this, new ProgressDialogFragment.OnCancelListener() {
			DownloadFileTask mytask;

			@Override
			public void onCancel() {
				try {
					mytask.abort();
				} catch (Exception e) {
				}
			}

			private ProgressDialogFragment.OnCancelListener init(DownloadFileTask task) {
				mytask = task;
				return this;
			}
		}.init(task), null);
		task.setDownloadFileTaskCallBack(callback);
		task.executeOnExecutor();
	}

	/**
	 * Used for taps on attachments that are not yet cached; if autoOpen is set and the download
	 * was not cancelled, it opens the file the same way onItemClick does.
	 */
	class BulletinDownloadFileTaskCallBack implements DownloadFileTaskCallBack {

		final LiteBulletinAttachment mAtt;
		final boolean autoOpen;
		boolean isCanceled = false;

		public BulletinDownloadFileTaskCallBack(LiteBulletinAttachment att, boolean autoOpen) {
			this.mAtt = att;
			this.autoOpen = autoOpen;
		}

		@Override
		public void setCancel() {
			isCanceled = true;
		}

		@Override
		public void onFileLengthGot(int totalLen) {
			runOnUiThread(() -> {

			});
		}

		@Override
		public void onProgressUpdated(int fp) {
			runOnUiThread(() -> {
				if (mProgressDialog != null) {
					mProgressDialog.updateProgress(fp);
				}
			});
		}

		@Override
		public void onDownloadFileCompleted() {
			runOnUiThread(() -> {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (autoOpen && !isCanceled) {
					String fileExt = FileUtil.getFileMimeType(mAtt.getFileName());
					if (fileExt != null) {
						if (fileExt.startsWith("image/")) {
							showBulletinImageViewer(BulletinDetailActivity.this, mAtt.getIndex());
						} else if (fileExt.startsWith("video/")) {
							showBulletinVideoViewer(BulletinDetailActivity.this, mAtt.getIndex());
						} else {
							File copyFile = copyFileToShare(mAtt);
							if (copyFile == null || !copyFile.exists()) {
								return;
							}
							fileExt = FileUtil.getFileMimeType(copyFile.getName());
							AppUtils.startOpenFile(BulletinDetailActivity.this, copyFile, fileExt);
						}
					}
				}

			});
		}

		@Override
		public void onDownloadFileFailed() {
			runOnUiThread(() -> {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				ToastUtil.show(BulletinDetailActivity.this, getString(R.string.media_download_failed), Toast.LENGTH_LONG);
			});
		}

		@Override
		public void onDownloadFileCancel() {
			runOnUiThread(() -> {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				ToastUtil.show(BulletinDetailActivity.this, getString(R.string.media_file_download_aborted), Toast.LENGTH_LONG);
			});
		}

		@Override
		public void onDownloadFileNotFound() {
			runOnUiThread(() -> {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				ToastUtil.show(BulletinDetailActivity.this, getString(R.string.media_file_download_not_found), Toast.LENGTH_LONG);
			});
		}
	}

	/**
	 * Same dialog-and-start pattern as the other two runners, here for a plain attachment
	 * download.
	 */
	public void runMyDownloadFileTask(DownloadFileTask task, LiteBulletinAttachment att, boolean autoOpen) {
		closeProgressDialog();

		DownloadFileTaskCallBack callback = new BulletinDownloadFileTaskCallBack(att, autoOpen);

		mProgressDialog = AppUtils.showDownloadingDialog(this, new ProgressDialogFragment.OnCancelListener() {
			DownloadFileTask mytask;

			@Override
			public void onCancel() {
				try {
					mytask.abort();
				} catch (Exception e) {
				}
			}

			private ProgressDialogFragment.OnCancelListener init(DownloadFileTask task) {
				mytask = task;
				return this;
			}
		}.init(task), null);
		task.setDownloadFileTaskCallBack(callback);
		task.executeOnExecutor();
	}

	/**
	 * Copies the cached attachment into the temp media directory under the last path component of
	 * its name, so "a/b/report.pdf" becomes "report.pdf". A null or empty name, ".", "..", or a
	 * missing source returns null, so the target is always a plain file directly inside the temp
	 * directory.
	 */
	public File copyFileToShare(LiteBulletinAttachment att) {
		File file = FileUtil.getBulletinAttachment(this, this.mBulletinId, att.getIndex());
		if (file.exists()) {
			String fileName = att.getFileName() == null ? null : new File(att.getFileName()).getName();
			if (StringUtils.isEmpty(fileName) || ".".equals(fileName) || "..".equals(fileName)) {
				return null;
			}
			File copyFile = new File(MediaFileUtil.getTempMediaFileDir(this), fileName);
			FileUtil.copyFile(file, copyFile);
			Log.i(getClass().getSimpleName(), "copyFile ok src:" + file.getAbsolutePath() + " to:" + copyFile.getAbsolutePath());
			return copyFile;
		}
		return null;
	}

	/**
	 * Passes the bulletin id and the index (-1 for the subject photo) as extras for
	 * ShowBulletinImageActivity.
	 */
	public void showBulletinImageViewer(Context context, int idx) {
		Intent intent = new Intent(context, ShowBulletinImageActivity.class);
		Bundle bundle = new Bundle();
		bundle.putLong("bulletinId", mBulletinId);
		bundle.putInt("bulletinAttIndex", idx);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * Same extras as the image viewer, for ShowBulletinVideoActivity.
	 */
	public void showBulletinVideoViewer(Activity act, int idx) {
		Intent intent = new Intent(act, ShowBulletinVideoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putLong("bulletinId", mBulletinId);
		bundle.putInt("bulletinAttIndex", idx);
		intent.putExtras(bundle);
		act.startActivity(intent);
	}

	/**
	 * Remembers the item, closes any open menu, and builds a menu whose positions depend on chat
	 * permission. With permission, 0 is forward, 1 export and 2 email; without it, 0 is export and
	 * 1 email.
	 */
	private void handleMenuAction(int idx) {
		mSelectIndex = idx;
		dismissMenuDialog();

		if (PreferencesUtil.hasChatActionPermission(this)) {
			final ArrayList<String> menuItems = new ArrayList<>(3);
			menuItems.add(getString(R.string.common_btn_forward));
			menuItems.add(getString(R.string.common_btn_export));
			menuItems.add(getString(R.string.common_btn_email));

			mMenuDialog = DialogUtil.createSimpleListViewDialog(this, getString(R.string.bulletin_file_menu_title), menuItems, (parent, view, position, id1) -> {
				switch (position) {
					case 0 :
						showPickerDialog(DialogTag.IMAGEPICKER);
						break;
					case 1 :
						shareMediaFile();
						break;
					case 2 :
						emailMediaFile();
						break;
				}
				dismissMenuDialog();
			});
		} else {
			final ArrayList<String> menuItems = new ArrayList<>(3);
			menuItems.add(getString(R.string.common_btn_export));
			menuItems.add(getString(R.string.common_btn_email));

			mMenuDialog = DialogUtil.createSimpleListViewDialog(this, getString(R.string.bulletin_file_menu_title), menuItems, (parent, view, position, id1) -> {
				switch (position) {
					case 0 :
						shareMediaFile();
						break;
					case 1 :
						emailMediaFile();
						break;
				}
				dismissMenuDialog();
			});
		}
	}

	private void dismissMenuDialog() {
		if (mMenuDialog != null) {
			mMenuDialog.dismiss();
			mMenuDialog = null;
		}
	}

	/**
	 * Lists the contact sources from the picker_options_chat_forward array. Positions 0 to 4 each
	 * open the contacts picker in a different mode through launcher, and the result comes back to
	 * the callback registered in onCreate.
	 */
	public void showPickerDialog(String dialogTag) {
		if (mPickerDialog != null) {
			mPickerDialog.dismiss();
			mPickerDialog = null;
		}
		String[] options = getResources().getStringArray(R.array.picker_options_chat_forward);
		PickerDialogListAdapter adapter = new PickerDialogListAdapter(R.layout.simpledialog_listitem, 1);
		adapter.setContent(new ArrayList<>(Arrays.asList(options)));

		mPickerDialog = DialogUtil.createSimpleListViewDialog(this, getString(R.string.chat_contact_selection), (parent, view, position, id) -> {
			switch (position) {
				case 0 :
					AppUtils.showContactsPicker(this, null, SelectContactsActivity.PickerMode.UCPlusList.name(), false, 1, launcher);
					break;
				case 1 :
					AppUtils.showContactsPicker(this, null, SelectContactsActivity.PickerMode.Favoirte.name(), false, 1, launcher);
					break;
				case 2 :
					AppUtils.showContactsPicker(this, null, SelectContactsActivity.PickerMode.MyChatRoom.name(), false, 1, launcher);
					break;
				case 3 :
					AppUtils.showContactsPicker(this, null, SelectContactsActivity.PickerMode.ConferenceRoom.name(), false, 1, launcher);
					break;
				case 4 :
					AppUtils.showContactsPicker(this, null, SelectContactsActivity.PickerMode.Empolyee.name(), false, 1, launcher);
					break;
			}

			if (mPickerDialog != null) {
				mPickerDialog.dismiss();
				mPickerDialog = null;
			}
		}, adapter, dialogTag);
	}

	/**
	 * Builds the ForwardData for the remembered item. If the file is cached, the thumbnail and
	 * size are filled in now and the data is sent. Otherwise the download callback fills them in
	 * and sends it, so both paths end in doForwardProcess.
	 */
	private void forwardFile(ArrayList<String> jidList) {
		if (jidList == null || jidList.isEmpty()) {
			return;
		}
		ForwardData data = new ForwardData();
		data.setSelectedJids(jidList);
		if (mSelectIndex == -1) {
			LiteBulletinDetail detail = UCDBBulletin.getBulletinDetail(this, mBulletinId);
			if (detail == null) {
				return;
			}
			if (StringUtils.isBlank(detail.getSubjectPhoto())) {
				ToastUtil.show(this, getString(R.string.media_filepath_is_corrupted), Toast.LENGTH_SHORT);
				return;
			}
			// The subject photo is always sent as an image named from the bulletin id; for
			// example, id 42 gives "bulletin_photo_42.png".
			data.setFileName("bulletin_photo_" + mBulletinId + ".png");
			data.setFileDownloadURL(detail.getSubjectPhoto());
			data.setMsgType(ChatRoomDBConst.MSG_TYPE_IMAGE);
			data.setIndex(-1);

			File copyFile = FileUtil.getBulletinSubjectPhoto(this, mBulletinId);
			if (!copyFile.exists()) {
				String url = detail.getSubjectPhoto();
				int idx = url.indexOf("/ucrm");
				String downloadURL = "https://" + CommonUtil.getHttpsIpPort(this) + url.substring(idx);
				DownloadFileTask task = new DownloadFileTask(this, downloadURL, copyFile, null);
				runMyDownloadForwardDataTask(data, task);
				return;
			}

			String thumbnail = AppUtils.genThumbnailPhoto(this, copyFile);
			data.setFileContent(thumbnail);
			data.setFileSize(copyFile.length());
		} else {
			LiteBulletinAttachment att = UCDBBulletin.getBulletinAttachment(this, mBulletinId, mSelectIndex);
			if (att == null) {
				return;
			}
			if (StringUtils.isBlank(att.getUrl())) {
				ToastUtil.show(this, getString(R.string.media_filepath_is_corrupted), Toast.LENGTH_SHORT);
				return;
			}
			data.setFileName(att.getFileName());
			data.setFileDownloadURL(att.getUrl());
			// message types: 5 image, 4 video, 11 other file
			String fileMimeType = FileUtil.getFileMimeType(att.getFileName());
			if (fileMimeType == null) {
				data.setMsgType(ChatRoomDBConst.MSG_TYPE_DOCUMENT);
			} else {
				if (fileMimeType.startsWith("image/")) {
					data.setMsgType(ChatRoomDBConst.MSG_TYPE_IMAGE);
				} else if (fileMimeType.startsWith("video/")) {
					data.setMsgType(ChatRoomDBConst.MSG_TYPE_VIDEO);
				} else {
					data.setMsgType(ChatRoomDBConst.MSG_TYPE_DOCUMENT);
				}
			}
			data.setIndex(att.getIndex());

			// The cached attachment path is keyed by bulletin id and mSelectIndex.
			File copyFile = FileUtil.getBulletinAttachment(this, mBulletinId, mSelectIndex);
			if (!copyFile.exists()) {
				String url = att.getUrl();
				int idx = url.indexOf("/ucrm");
				String downloadURL = "https://" + CommonUtil.getHttpsIpPort(this) + url.substring(idx);
				DownloadFileTask task = new DownloadFileTask(this, downloadURL, copyFile, null);
				runMyDownloadForwardDataTask(data, task);
				return;
			}

			String thumbnail = null;
			if (data.getMsgType() == ChatRoomDBConst.MSG_TYPE_IMAGE) {
				thumbnail = AppUtils.genThumbnailPhoto(this, copyFile);
				data.setFileContent(thumbnail);
				data.setFileSize(copyFile.length());
			} else if (data.getMsgType() == ChatRoomDBConst.MSG_TYPE_VIDEO) {
				Bitmap bitmap = AppUtils.createVideoThumbnail(copyFile.getAbsolutePath());
				if (bitmap != null) {
					byte[] thumnailBytes = FileUtil.convertBitmapToByteArray(bitmap, Bitmap.CompressFormat.JPEG, 50);
					thumbnail = Base64.encodeToString(thumnailBytes, Base64.DEFAULT);
				}
				data.setFileContent(thumbnail);
				data.setFileSize(copyFile.length());
			} else {
				data.setFileSize(copyFile.length());
			}
		}
		doForwardProcess(data);
	}

	/**
	 * Creates one ChatReceiver per selected JID and sends one ChatSendFileTask to all of them. The
	 * chat for the last receiver is then opened, so ["a", "b"] opens the chat with "b". With no
	 * JIDs, the task has no receivers and no chat is opened.
	 */
	public void doForwardProcess(ForwardData data) {
		ArrayList<String> jidList = data.getSelectedJids();
		List<ChatReceiver> receiveds = new ArrayList<>();
		if (jidList != null) {
			for (String jid : jidList) {
				ChatReceiver receiver = new ChatReceiver(jid);
				receiveds.add(receiver);
			}
		}

		ChatSendFileTask sendTask =
				new ChatSendFileTask(receiveds, data.getFileName(), data.getFileSize(), data.getFileContent(), data.getMsgType());
		sendTask.setFileDownloadUrl(data.getFileDownloadURL());
		sendTask.setDuration(data.getFileSize());

		getWebAgent().sendChatFile(sendTask);

		if (!receiveds.isEmpty()) {
			String chatJid = receiveds.get(receiveds.size() - 1).getReceiverJid();
			AppUtils.startChat(this, chatJid, null);
		}
	}

	/**
	 * Exports the remembered item. A cached file is shared at once; otherwise it is downloaded
	 * with type 0 and BulletinShareFileTaskCallBack does the export. A failed copy shows a toast.
	 */
	private void shareMediaFile() {
		File copyFile = null;
		if (mSelectIndex == -1) {
			LiteBulletinDetail detail = UCDBBulletin.getBulletinDetail(this, mBulletinId);
			if (detail == null) {
				return;
			}
			copyFile = FileUtil.getBulletinSubjectPhoto(this, mBulletinId);
			if (!copyFile.exists()) {
				String url = detail.getSubjectPhoto();
				int idx = url.indexOf("/ucrm");
				String downloadURL = "https://" + CommonUtil.getHttpsIpPort(this) + url.substring(idx);
				DownloadFileTask task = new DownloadFileTask(this, downloadURL, copyFile, null);
				runMyDownloadShareDataTask(-1, task, 0);
				return;
			}
		} else {
			LiteBulletinAttachment att = UCDBBulletin.getBulletinAttachment(this, mBulletinId, mSelectIndex);
			if (att == null) {
				return;
			}
			File attFile = FileUtil.getBulletinAttachment(this, mBulletinId, mSelectIndex);
			if (!attFile.exists()) {
				String url = att.getUrl();
				int idx = url.indexOf("/ucrm");
				String downloadURL = "https://" + CommonUtil.getHttpsIpPort(this) + url.substring(idx);
				DownloadFileTask task = new DownloadFileTask(this, downloadURL, attFile, null);
				runMyDownloadShareDataTask(att.getIndex(), task, 0);
				return;
			}
			copyFile = copyFileToShare(att);
		}

		if (copyFile == null || !copyFile.exists()) {
			ToastUtil.show(this, getString(R.string.media_file_not_exist), Toast.LENGTH_LONG);
			return;
		}

		String fileExt = FileUtil.getFileMimeType(copyFile.getName());
		AppUtils.startShareFile(this, getString(R.string.common_btn_export), copyFile, fileExt);
	}

	/**
	 * Same flow as shareMediaFile with type 1, so an item that is not cached is emailed from the
	 * download callback; the mail goes to the user's own address.
	 */
	private void emailMediaFile() {
		File copyFile = null;
		if (mSelectIndex == -1) {
			LiteBulletinDetail detail = UCDBBulletin.getBulletinDetail(this, mBulletinId);
			if (detail == null) {
				return;
			}
			copyFile = FileUtil.getBulletinSubjectPhoto(this, mBulletinId);
			if (!copyFile.exists()) {
				String url = detail.getSubjectPhoto();
				int idx = url.indexOf("/ucrm");
				String downloadURL = "https://" + CommonUtil.getHttpsIpPort(this) + url.substring(idx);
				DownloadFileTask task = new DownloadFileTask(this, downloadURL, copyFile, null);
				runMyDownloadShareDataTask(-1, task, 1);
				return;
			}
		} else {
			LiteBulletinAttachment att = UCDBBulletin.getBulletinAttachment(this, mBulletinId, mSelectIndex);
			if (att == null) {
				return;
			}
			File attFile = FileUtil.getBulletinAttachment(this, mBulletinId, mSelectIndex);
			if (!attFile.exists()) {
				String url = att.getUrl();
				int idx = url.indexOf("/ucrm");
				String downloadURL = "https://" + CommonUtil.getHttpsIpPort(this) + url.substring(idx);
				DownloadFileTask task = new DownloadFileTask(this, downloadURL, attFile, null);
				runMyDownloadShareDataTask(att.getIndex(), task, 1);
				return;
			}
			copyFile = copyFileToShare(att);
		}

		if (copyFile == null || !copyFile.exists()) {
			ToastUtil.show(this, getString(R.string.media_file_not_exist), Toast.LENGTH_LONG);
			return;
		}

		LiteContact contact = PreferencesUtil.getUserInfo(this);
		String name = ContactManager.getContactShortName(this, contact);
		final String subject = getString(R.string.chat_action_doc2email_title, name);
		final String text = getString(R.string.chat_action_doc2email_body, copyFile.getName(), name);

		AppUtils.startEmailFileApp(this, new String[] { contact.getEmail() }, subject, text, copyFile);
	}

	@Override
	protected void onDestroy() {
		// Releases the photo view and the badge runner; the runner is nulled so it is not released
		// twice.
		super.onDestroy();

		if (mSubjectPhoto != null) {
			mSubjectPhoto.onDestroy();
		}
		if (bulletinCountTaskRunner != null) {
			bulletinCountTaskRunner.onDestroy();
			bulletinCountTaskRunner = null;
		}
	}
}
