/*
 * Shows the image messages of one chat as a full-screen, swipeable pager and lets the user forward
 * or save the image on screen. onCreate reads the chat id, main type and message id from the
 * Intent. It builds the list of message keys either from the database or from
 * ChatRoomActivity.customerHistoryList, then opens the pager on the requested image.
 * PhotoPagerAdapter inflates one page per key, shows the best local copy or a thumbnail, and
 * starts downloads that it tracks by key so it can abort them when a page is destroyed. A long
 * press opens a function bar: forward goes through a contact picker and ChatSendFileTask, and
 * save-as goes through a storage permission check and a MediaStore save, downloading first when no
 * local copy exists.
 */
package com.torbeto.mobile.ezuc.chat;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.adapter.PickerDialogListAdapter;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.agent.ChatSendFileTask;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MsgKey;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.DownloadFileTask;
import com.torbeto.mobile.ezuc.util.DownloadFileTaskCallBack;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.CustomViewPager;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the long-click listener given to every page's image view, and as the click listener for
 * the function-bar buttons and the blur overlay.
 */
public class ShowImagePagerActivity extends FragmentActivity implements View.OnClickListener, View.OnLongClickListener {
   private static final int MY_PERMISSIONS_REQUEST_DIALOUT = 1;
   private CustomViewPager photoPager;
   private PhotoPagerAdapter photoPagerAdapter;
   private ViewGroup layoutFunction;
   private View imgBlur;
   private Dialog mNoPermissionDialog;
   private Dialog mPickerDialog;
   /**
    * Starts as the key built from the Intent; the forward result callback overwrites it with the
    * key of the page on screen when the picker returns.
    */
   private MsgKey msgKey;
   private String chatId;
   /**
    * Registered in onCreate before the content view is set, as registerForActivityResult requires;
    * passed to every contact picker launch so the forward result comes back here.
    */
   private ActivityResultLauncher<Intent> launcher;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Lets the content draw behind the system bars; the insets listener below adds padding so
      // nothing sits under them.
      WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

      // Handles the contact picker result. It forwards the image on screen at the time the result
      // arrives, which may differ from the image the activity was opened with.
      launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
         if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();

            if (data != null) {

               // The current pager position is read again here, so swiping while the picker was
               // open changes which image is sent.
               int pos = photoPager.getCurrentItem();
               msgKey = photoPagerAdapter.getMsgKey(pos);
               Message msg = getMessage(msgKey);

               // Every field of the outgoing file task is copied from the stored message, so the
               // receivers get a reference to the same uploaded file rather than a new upload.
               String fileToSend = msg.getFileNameForDisp();
               long fileToSendSize = msg.getFileSizeToCal();
               String fileToSendID = msg.getContent();
               String downloadURL = msg.getFileDownloadURL();
               String mimeType = msg.getMimeType();
               long duration = msg.getDuration();
               String fileExtraInfo = msg.getExtraMsgInfo();
               File fileToSendFile = new File(msg.getFileLocalPathToFetch());

               // Receiver ids come back under the "jidList" extra. When the list is missing or
               // empty nothing is sent, but the function bar is still hidden.
               List<String> phoneIdList = data.getExtras().getStringArrayList("jidList");
               if (phoneIdList != null && !phoneIdList.isEmpty()) {

                  List<ChatReceiver> receivers = new ArrayList<>();
                  for (String jid : phoneIdList) {
                     ChatReceiver receiver = new ChatReceiver(jid);
                     receivers.add(receiver);
                  }

                  // Each receiver id is wrapped in its own ChatReceiver, and one task carries all
                  // of them, typed as an image message.
                  ChatSendFileTask task = new ChatSendFileTask(receivers, fileToSend, fileToSendSize, fileToSendID, ChatRoomDBConst.MSG_TYPE_IMAGE);
                  if (StringUtils.isNotBlank(mimeType)) {
                     task.setMimeType(mimeType);
                  }
                  task.setFileExtraInfo(fileExtraInfo);
                  task.setFileDownloadUrl(downloadURL);
                  task.setDuration(duration);

                  WebAgent.getInstance(this).sendChatFile(task);
                  // After sending, the chat with the last receiver in the list is opened; with
                  // three receivers chosen, the third one's chat is shown.
                  if (!receivers.isEmpty()) {
                     AppUtils.startChat(this, receivers.get(receivers.size() - 1).getReceiverJid(), null);
                  }
               }

               hideFunctionBar();
            }

         }
      });


      setContentView(R.layout.activity_show_image);

      View root = this.findViewById(R.id.entire_view);

      // The layout's own padding is captured once, outside the listener, so each inset dispatch
      // adds to the original values instead of piling onto padding set by an earlier dispatch.
      int oldPaddingLeft = root.getPaddingLeft();
      int oldPaddingTop = root.getPaddingTop();
      int oldPaddingRight = root.getPaddingRight();
      int oldPaddingBottom = root.getPaddingBottom();
      ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
         Insets inset = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars());
         Insets imeInset = insets.getInsets(WindowInsetsCompat.Type.ime());
         // The bottom padding uses whichever is larger, the system-bar or the keyboard inset; for
         // example a 48 px navigation bar with a 300 px keyboard open adds 300, not 348.
         int maxBottom = Math.max(inset.bottom, imeInset.bottom);
         v.setPadding(oldPaddingLeft + inset.left, oldPaddingTop + inset.top, oldPaddingRight + inset.right, oldPaddingBottom + maxBottom);
         return insets;
      });
      // Asks for an inset pass now so the padding is applied before the first layout, not only
      // after the next inset change.
      ViewCompat.requestApplyInsets(root);

      Intent intent = getIntent();

      // Both the chat id and the message id extras must be present; without either the activity
      // closes before any view or adapter is set up.
      if (!intent.hasExtra("chatId") || !intent.hasExtra("messageId")) {
         Log.e(getClass().getSimpleName(), "ERROR: download url is null");
         finish();
         return;
      }

      chatId = intent.getStringExtra("chatId");
      // A missing main type defaults to 0, which selects the database path below; a missing
      // message id cannot occur here because the check above requires it.
      int mainType = intent.getIntExtra("mainType", 0);
      long messageId = intent.getLongExtra("messageId", -1);

      msgKey = new MsgKey(mainType, messageId);

      photoPager = findViewById(R.id.photoPager);
      List<MsgKey> msgList;

      // Main type 0 loads the chat's media message keys from the database. Any other type builds
      // keys from the static customerHistoryList, keeping only image messages, in list order.
      if (msgKey.getMainType() == 0) {
         msgList = UCDBMessage.findMediaMsgIds(this, chatId);
      }
      else {
         msgList = new ArrayList<>();
         for (Message message : ChatRoomActivity.customerHistoryList) {
            if (message.getMsgType() == ChatRoomDBConst.MSG_TYPE_IMAGE) {
               msgList.add(new MsgKey(message.getMainType(), message.getId()));
            }
         }
      }

      photoPagerAdapter = new PhotoPagerAdapter(this, msgList, this);
      photoPager.setAdapter(photoPagerAdapter);
      // Every entry is compared and the loop does not stop early, so if a key appears twice the
      // pager ends on the later one; when none matches, the pager stays on the first page.
      for (int i = 0; msgList != null && i < msgList.size(); i++) {
         if (msgList.get(i).equals(msgKey)) {
            photoPager.setCurrentItem(i);
         }
      }

      layoutFunction = findViewById(R.id.layoutFunction);
      layoutFunction.setVisibility(View.GONE);

      View btnForward = findViewById(R.id.btnForward);

      // The forward button is shown only when the user has the chat action permission; save-as and
      // cancel are always available.
      if (PreferencesUtil.hasChatActionPermission(this)) {
         btnForward.setVisibility(View.VISIBLE);
      }
      else {
         btnForward.setVisibility(View.GONE);
      }

      View btnSaveAs = findViewById(R.id.btnSaveAs);
      View btnCancel = findViewById(R.id.btn_cancel);

      btnForward.setOnClickListener(this);
      btnSaveAs.setOnClickListener(this);
      btnCancel.setOnClickListener(this);

      // The overlay starts hidden; tapping it closes the function bar just like the cancel button.
      imgBlur = findViewById(R.id.imgBlur);
      imgBlur.setVisibility(View.GONE);
      imgBlur.setOnClickListener(this);


   }

   /**
    * Resolves a key to its message. Main type 0 asks ChatRoomManager by id. Other types scan
    * customerHistoryList for the first message with the same id, without comparing main type.
    * Returns null when nothing matches.
    */
   private Message getMessage(MsgKey msgKey) {
      if (msgKey.getMainType() == 0) {
         return ChatRoomManager.getMsg(this, msgKey.getMessageId());
      }
      else {
         for (Message msg : ChatRoomActivity.customerHistoryList) {
            if (msg.getId() == msgKey.getMessageId()) {
               return msg;
            }
         }
      }
      return null;
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // The adapter is null when onCreate finished early because of missing extras.
      if (photoPagerAdapter != null) {
         photoPagerAdapter.destroy();
      }
   }

   @Override
   public boolean onLongClick(View v) {
      // Returning false leaves the long click unconsumed.
      showFunctionBar();
      return false;
   }

   @Override
   public void onClick(View view) {
      // The overlay and the cancel button share one case because both only close the function bar.
      switch (view.getId()) {
         case R.id.imgBlur:
         case R.id.btn_cancel:
            hideFunctionBar();
            break;

         case R.id.btnForward:
            showPickerDialog();
            break;

         case R.id.btnSaveAs:
            checkStoragePermission();
            break;
      }
   }

   private void checkStoragePermission() {
      // From Android Q on, no storage permission is asked for and the save runs at once. On older
      // versions, if the permission is missing, it is requested and the save continues from
      // onRequestPermissionsResult.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
         saveImageAs();
      else
         requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_DIALOUT);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);

      // The save runs only when every returned result is granted. Empty arrays, as when the
      // request is interrupted, skip both this branch and the warning loop below.
      if (permissions.length > 0 && grantResults.length > 0) {
         boolean ok = true;
         for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
               ok = false;
               break;
            }
         }

         if (ok) {
            runOnUiThread(this::saveImageAs);
            return;
         }
      }

      // For each denied permission, the warning dialog is shown only for the storage permission
      // and only when shouldShowRequestPermissionRationale returns false for it.
      for (int i = 0; i < grantResults.length; i++) {
         if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
            if (permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
               // The app name is passed as the format argument of the warning message.
               Object[] args = new Object[]{getString(R.string.app_name)};
               String message = getString(R.string.permission_msg_no_storeage, args);
               showPermissionWarningDialog(getString(R.string.permission_title_no_storeage), message);
            }
         }
      }
   }

   /**
    * Clears the field after dismissing so a later warning can create a new dialog; the null check
    * makes repeated calls from the button and the dismiss listener harmless.
    */
   private void dismissPermissionDialog() {
      if (mNoPermissionDialog != null) {
         mNoPermissionDialog.dismiss();
         mNoPermissionDialog = null;
      }
   }

   private void showPermissionWarningDialog(String title, String message) {
      // Only one warning dialog exists at a time; while one is held, further requests are ignored.
      if (mNoPermissionDialog != null) {
         return;
      }

      mNoPermissionDialog = DialogUtil.createSimpleMessageDialog(this, title, message);

      // The OK button's handler dismisses the dialog and clears the field.
      DialogUtil.setButton(DialogTag.PERMISSION_DENY,
            mNoPermissionDialog,
            null,
            null,
            getString(R.string.common_btn_ok),
            it -> dismissPermissionDialog());

      // Also clears the field when the dialog closes by any other route, so the guard above does
      // not block later warnings.
      mNoPermissionDialog.setOnDismissListener(dialog -> dismissPermissionDialog());
   }

   private void showFunctionBar() {
      // The overlay fades in and the bar slides in from the bottom; visibility is set right after
      // each animation starts.
      imgBlur.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
      imgBlur.setVisibility(View.VISIBLE);

      layoutFunction.startAnimation(AnimationUtils.loadAnimation(this, R.anim.chatroom_image_func_in_from_down));
      layoutFunction.setVisibility(View.VISIBLE);
   }

   private void hideFunctionBar() {
      // Mirrors showFunctionBar with the fade-out and slide-down animations, then marks both views
      // gone.
      imgBlur.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
      imgBlur.setVisibility(View.GONE);

      layoutFunction.startAnimation(AnimationUtils.loadAnimation(this, R.anim.chatroom_image_func_out_to_down));
      layoutFunction.setVisibility(View.GONE);
   }

   public void showPickerDialog() {
      // Any earlier picker dialog is dismissed first so at most one is held.
      if (mPickerDialog != null) {
         mPickerDialog.dismiss();
         mPickerDialog = null;
      }

      String[] options = getResources().getStringArray(R.array.picker_options_chat_forward);
      // The list rows come from the picker_options_chat_forward string array.
      PickerDialogListAdapter adapter = new PickerDialogListAdapter(R.layout.simpledialog_listitem, 1);
      adapter.setContent(new ArrayList<>(Arrays.asList(options)));
      mPickerDialog = DialogUtil.createSimpleListViewDialog(this, getString(R.string.chat_contact_selection), (adapterView, view, index, l) -> {
         // The tapped row index picks the picker mode, so the order here must match the order of
         // that array. Every case passes the chat id, false, 1 and the launcher. An index outside
         // 0–4 launches nothing and only closes the dialog.
         switch (index) {
            case 0:
               AppUtils.showContactsPicker(this, chatId, SelectContactsActivity.PickerMode.UCPlusList.name(), false, 1, launcher);
               break;
            case 1:
               AppUtils.showContactsPicker(this, chatId, SelectContactsActivity.PickerMode.Favoirte.name(), false, 1, launcher);
               break;
            case 2:
               AppUtils.showContactsPicker(this, chatId, SelectContactsActivity.PickerMode.MyChatRoom.name(), false, 1, launcher);
               break;
            case 3:
               AppUtils.showContactsPicker(this, chatId, SelectContactsActivity.PickerMode.ConferenceRoom.name(), false, 1, launcher);
               break;
            case 4:
               AppUtils.showContactsPicker(this, chatId, SelectContactsActivity.PickerMode.Empolyee.name(), false, 1, launcher);
               break;
         }

         // The dialog closes after any row is tapped, including rows that launched nothing.
         if (mPickerDialog != null) {
            mPickerDialog.dismiss();
            mPickerDialog = null;
         }
      }, adapter);
   }

   private void saveImageAs() {
      // Finds the current page through the "ITEM_" + position tag that instantiateItem sets, then
      // takes its image view and status text from it.
      int pos = photoPager.getCurrentItem();
      View view = photoPager.findViewWithTag("ITEM_" + pos);
      NormalImageView imageView = view.findViewById(R.id.imageView);
      TextView txtFileStatus = view.findViewById(R.id.txtFileStatus);

      hideFunctionBar();
      photoPagerAdapter.saveImageAs(imageView, txtFileStatus, pos);
   }

   private static class DialogTag {
      private static final String PERMISSION_DENY = "permissionDeny";
   }

   /**
    * Non-static so it can use the activity's chatId and getMessage for each page.
    */
   private class PhotoPagerAdapter extends PagerAdapter {
      private final View.OnLongClickListener mListener;
      private final Activity mAct;
      private final List<MsgKey> mMsgList;
      /**
       * One download task per message key. Entries are added when a download starts and removed by
       * the task callbacks or by destroyItem, which aborts the task.
       */
      private final ConcurrentHashMap<MsgKey, DownloadFileTask> downloadFileTaskMap;

      public PhotoPagerAdapter(Activity act, List<MsgKey> list, View.OnLongClickListener listener) {
         downloadFileTaskMap = new ConcurrentHashMap<>();
         mAct = act;
         mMsgList = list;
         mListener = listener;
      }

      @Override
      public int getCount() {
         // A null key list gives zero pages.
         return mMsgList != null ? mMsgList.size() : 0;
      }

      @Override
      public boolean isViewFromObject(View v, Object o) {
         // The page view itself is the key object returned by instantiateItem.
         return v == o;
      }

      @NonNull
      @Override
      public Object instantiateItem(ViewGroup viewGroup, int i) {
         MsgKey msgKey = mMsgList.get(i);
         Message msg = getMessage(msgKey);

         LayoutInflater inflater = LayoutInflater.from(mAct);
         View view = inflater.inflate(R.layout.activity_show_image_item, viewGroup, false);
         // This tag is how saveImageAs finds a page's views later.
         view.setTag("ITEM_" + i);

         NormalImageView imageView = view.findViewById(R.id.imageView);
         imageView.setOnLongClickListener(mListener);
         // A single tap anywhere on the image closes the viewer.
         imageView.setOnViewTapListener((iv, x, y) -> mAct.finish());

         TextView txtFileStatus = view.findViewById(R.id.txtFileStatus);
         txtFileStatus.setVisibility(View.GONE);

         showImage(imageView, msg);

         // When no usable local file exists, large images wait for a tap. The check needs a size
         // of at least 1024 KiB: 2,500,000 bytes gives 2441 KiB, so the size label waits for a
         // tap, while 500,000 bytes gives 488 KiB and downloads at once. A size of 0 also
         // downloads at once.
         if (downloadRequired(msg)) {
            long fileSize = msg.getFileSizeToCal();
            if (fileSize != 0 && fileSize / 1024 >= 1024) {
               String fileSizeStr = AppUtils.calculateFileSizeNotitle(fileSize);
               txtFileStatus.setText(getString(R.string.media_btn_full_image_download, fileSizeStr));
               txtFileStatus.setVisibility(View.VISIBLE);
               txtFileStatus.setOnClickListener(view1 -> initialDownloadTask(imageView, txtFileStatus, msg));
            }
            else {
               initialDownloadTask(imageView, txtFileStatus, msg);
            }
         }
         // The page must be added to the container before it is returned as the key object.
         viewGroup.addView(view);
         return view;
      }

      private void initialDownloadTask(NormalImageView imageView, TextView txtFileStatus, Message msg) {
         long messageId = msg.getId();
         int mainType = msg.getMainType();
         String downloadURL = msg.getFileDownloadURL();
         File file = MediaFileUtil.getActualMediaFile(mAct, chatId, mainType, messageId);
         String imageDownloadURL = "https://" + CommonUtil.getHttpsIpPort(mAct) + downloadURL.substring(downloadURL.indexOf("/ucrm"));
         Log.d(getClass().getSimpleName(), "-----------imageDownloadURL:" + imageDownloadURL);
         txtFileStatus.setText(R.string.common_notice_downloading);
         txtFileStatus.setVisibility(View.VISIBLE);
         // Removing the tap handler keeps a second tap on the size label from starting a second
         // download.
         txtFileStatus.setOnClickListener(null);

         MsgKey msgKey = new MsgKey(mainType, messageId);
         // The task goes into the map before it runs, so destroyItem can abort it even while it is
         // still starting.
         DownloadFileTask downloadTask = new DownloadFileTask(mAct, imageDownloadURL, file, new MyDownloadFileTaskCallBack(msgKey, imageView, txtFileStatus, file));
         downloadFileTaskMap.put(msgKey, downloadTask);
         downloadTask.executeOnExecutor();
      }

      /**
       * No download is needed when the fetch path exists. Otherwise one is needed when the display
       * file is missing or has zero length.
       */
      private boolean downloadRequired(Message msg) {
         long messageId = msg.getId();
         String downloadURL = msg.getFileDownloadURL();
         int mainType = msg.getMainType();
         File fetchFile = new File(msg.getFileLocalPathToFetch());

         if (fetchFile.exists()) {
            return false;
         }

         File file = MediaFileUtil.getFileToDisplay(mAct, chatId, mainType, messageId, downloadURL, msg.getFileNameForDisp());
         return (!file.exists() || file.length() <= 0);
      }

      /**
       * Picks what to show in order: the file at the fetch path, then a non-empty display file,
       * then the thumbnail carried in the message content. Nothing is drawn when the content is
       * null and no file is usable.
       */
      private void showImage(NormalImageView imageView, Message msg) {
         long messageId = msg.getId();
         int mainType = msg.getMainType();
         String downloadURL = msg.getFileDownloadURL();
         String content = msg.getContent();

         File fetchFile = new File(msg.getFileLocalPathToFetch());

         if (fetchFile.exists()) {
            imageView.setLocalImageData(content, fetchFile.getAbsolutePath());
         }
         else {
            imageView.setLocalImageData(content, null);
            File file = MediaFileUtil.getFileToDisplay(mAct, chatId, mainType, messageId, downloadURL, msg.getFileNameForDisp());
            if (file.exists() && file.length() > 0) {
               imageView.setLocalImageData(content, file.getAbsolutePath());
            }
            else if (content != null) {
               imageView.setThumbnailImageData(content);
            }
         }
      }

      @Override
      public void destroyItem(@NonNull ViewGroup viewGroup, int position, @NonNull Object item) {
         // Aborts any pending download for this page's key before tearing down the image view and
         // removing the page. The cast assumes the item layout's root is a RelativeLayout.
         MsgKey msgKey = mMsgList.get(position);
         if (downloadFileTaskMap.containsKey(msgKey)) {
            DownloadFileTask task = downloadFileTaskMap.remove(msgKey);
            if (task != null)
               task.abort();
         }

         RelativeLayout layout = (RelativeLayout) item;
         NormalImageView imageView = layout.findViewById(R.id.imageView);
         if (imageView != null) {
            imageView.onDestroy();
         }

         viewGroup.removeView((RelativeLayout) item);
      }

      public void destroy() {
      }

      /**
       * Uses the same file preference as showImage. When a non-empty file exists it is saved at
       * once; otherwise it is downloaded to the actual media file with a callback that saves when
       * the download completes, showing progress in this page's status text.
       */
      public void saveImageAs(NormalImageView imageView, TextView txtFileStatus, int pos) {
         MsgKey msgKey = mMsgList.get(pos);
         Message msg = getMessage(msgKey);
         File file = new File(msg.getFileLocalPathToFetch());
         if (!file.exists()) {
            file = null;
         }
         if (file == null) {
            file = MediaFileUtil.getFileToDisplay(mAct, chatId, msg.getMainType(), msg.getId(), msg.getFileDownloadURL(), msg.getFileNameForDisp());
         }

         if (file.exists() && file.length() > 0) {
            doSave(file, msg.getMimeType());
            return;
         }

         long messageId = msg.getId();
         int mainType = msg.getMainType();
         String downloadURL = msg.getFileDownloadURL();
         // The download target is the actual media file path, not the display or fetch path
         // checked above.
         file = MediaFileUtil.getActualMediaFile(mAct, chatId, mainType, messageId);
         String imageDownloadURL = "https://" + CommonUtil.getHttpsIpPort(mAct) + downloadURL.substring(downloadURL.indexOf("/ucrm"));
         Log.d(getClass().getSimpleName(), "-----------imageDownloadURL:" + imageDownloadURL);

         txtFileStatus.setText(R.string.common_notice_downloading);
         txtFileStatus.setVisibility(View.VISIBLE);
         txtFileStatus.setOnClickListener(null);

         // The save callback also gets the mime type, so the saved entry carries the message's
         // type.
         DownloadFileTask downloadTask = new DownloadFileTask(mAct, imageDownloadURL, file, new MyDownloadFileTaskForSaveCallBack(msgKey, imageView, txtFileStatus, file, msg.getMimeType()));
         downloadFileTaskMap.put(msgKey, downloadTask);
         downloadTask.executeOnExecutor();
      }

      /**
       * Saves through AppUtils.savePictureToMediaStore. Any Throwable is caught and logged, and
       * the long toast includes the local path that failed.
       */
      private void doSave(File file, String mimeType) {
         try {
            AppUtils.savePictureToMediaStore(ShowImagePagerActivity.this, file, mimeType);
            ToastUtil.show(mAct, mAct.getString(R.string.media_image_save_to_local_done), Toast.LENGTH_SHORT);
         }
         catch (Throwable e) {
            Log.e(getClass().getSimpleName(), "ERROR:" + e.getLocalizedMessage(), e);
            ToastUtil.show(mAct, mAct.getString(R.string.media_save_to_local_failed) + " (" + file.getAbsolutePath() + ")", Toast.LENGTH_LONG);
            return;
         }
      }

      /**
       * Used by the forward result callback to find the key of the page on screen.
       */
      public MsgKey getMsgKey(int pos) {
         return mMsgList.get(pos);
      }

      /**
       * Reports a view-only download in one page's status text, then swaps in the full image. Once
       * setCancel has run, every later callback returns without touching views.
       */
      class MyDownloadFileTaskCallBack implements DownloadFileTaskCallBack {
         private final File mFile;
         private final NormalImageView mImageView;
         private final TextView mTxtFileStatus;
         private final MsgKey mMsgKey;
         private String mSizeStr;
         private boolean isCanceled = false;

         public MyDownloadFileTaskCallBack(MsgKey msgKey, NormalImageView imageView, TextView txtFileStatus, File file) {
            mMsgKey = msgKey;
            mFile = file;
            mImageView = imageView;
            mTxtFileStatus = txtFileStatus;
         }

         @Override
         public void setCancel() {
            isCanceled = true;
         }

         @Override
         public void onFileLengthGot(int fileLength) {
            // Keeps the formatted total size; the progress updates below stay silent until this
            // has been set.
            if (isCanceled || mAct == null) {
               return;
            }
            mSizeStr = AppUtils.calculateFileSize(fileLength);
            mAct.runOnUiThread(() -> {
               mTxtFileStatus.setText(mSizeStr);
               mTxtFileStatus.setVisibility(View.VISIBLE);
            });
         }

         @Override
         public void onProgressUpdated(int progress) {
            if (isCanceled || mAct == null || mSizeStr == null) {
               return;
            }
            // The status shows the total size together with the progress value, formatted by
            // media_file_status_format.
            String text = mAct.getString(R.string.media_file_status_format, mSizeStr, progress);
            mAct.runOnUiThread(() -> mTxtFileStatus.setText(text));
         }

         @Override
         public void onDownloadFileCompleted() {
            // The map entry is removed before the cancel check, so a finished task is never
            // aborted later by destroyItem.
            downloadFileTaskMap.remove(mMsgKey);
            if (isCanceled || mAct == null) {
               return;
            }
            mAct.runOnUiThread(() -> {
               if (isCanceled) {
                  return;
               }
               // Shows the completed text, then a separate thread waits 500 ms and fades the
               // status out on the UI thread. isCanceled is checked again after each thread hop,
               // so a cancel that arrives in between stops the remaining UI work.
               String completed = mAct.getString(R.string.media_file_status_completed_format, mSizeStr);
               mTxtFileStatus.setText(completed);
               new Thread() {
                  public void run() {
                     try {
                        sleep(500);
                     }
                     catch (InterruptedException e) {
                        // do nothing
                     }

                     if (isCanceled) {
                        return;
                     }

                     mAct.runOnUiThread(() -> {
                        if (isCanceled) {
                           return;
                        }
                        mTxtFileStatus.startAnimation(AnimationUtils.loadAnimation(mAct, R.anim.chatroom_file_status_fade_out));
                        mTxtFileStatus.setVisibility(View.GONE);
                     });
                  }
               }.start();

               // Shows the downloaded file directly; this runs right away, without waiting for the
               // status fade.
               if (mImageView != null) {
                  mImageView.directShowImage(mFile.getAbsolutePath());
               }
            });
         }

         @Override
         public void onDownloadFileFailed() {
            // On failure the status text stays visible with the failure message, and no tap
            // handler is set to retry.
            downloadFileTaskMap.remove(mMsgKey);
            if (isCanceled || mAct == null) {
               return;
            }
            mAct.runOnUiThread(() -> {
               mTxtFileStatus.setText(mAct.getString(R.string.media_download_failed));
               mTxtFileStatus.setVisibility(View.VISIBLE);
            });
         }

         @Override
         public void onDownloadFileCancel() {
            // An aborted download leaves the aborted message in the status, unless the callback
            // was already cancelled.
            downloadFileTaskMap.remove(mMsgKey);
            if (isCanceled || mAct == null) {
               return;
            }
            mAct.runOnUiThread(() -> {
               mTxtFileStatus.setText(mAct.getString(R.string.media_file_download_aborted));
               mTxtFileStatus.setVisibility(View.VISIBLE);
            });
         }

         @Override
         public void onDownloadFileNotFound() {
            // The not-found result gets its own status message, distinct from a general failure.
            downloadFileTaskMap.remove(mMsgKey);
            if (isCanceled || mAct == null) {
               return;
            }
            mAct.runOnUiThread(() -> {
               mTxtFileStatus.setText(mAct.getString(R.string.media_file_download_not_found));
               mTxtFileStatus.setVisibility(View.VISIBLE);
            });
         }
      }

      /**
       * Same progress and status handling as MyDownloadFileTaskCallBack, but it also keeps the
       * mime type so it can save the file once the download completes.
       */
      class MyDownloadFileTaskForSaveCallBack implements DownloadFileTaskCallBack {
         private final File mFile;
         private final String mMimeType;
         private final NormalImageView mImageView;
         private final TextView mTxtFileStatus;
         private final MsgKey mMsgKey;
         private String mSizeStr;
         private boolean isCanceled = false;

         public MyDownloadFileTaskForSaveCallBack(MsgKey msgKey, NormalImageView imageView, TextView txtFileStatus, File file, String mimeType) {
            mMsgKey = msgKey;
            mFile = file;
            mMimeType = mimeType;
            mImageView = imageView;
            mTxtFileStatus = txtFileStatus;
         }

         @Override
         public void setCancel() {
            isCanceled = true;
         }

         @Override
         public void onFileLengthGot(int fileLength) {
            // Size and progress reporting matches the view-only callback, so the user sees the
            // same status while a save is waiting.
            if (isCanceled || mAct == null) {
               return;
            }
            mSizeStr = AppUtils.calculateFileSize(fileLength);
            mAct.runOnUiThread(() -> {
               mTxtFileStatus.setText(mSizeStr);
               mTxtFileStatus.setVisibility(View.VISIBLE);
            });
         }

         @Override
         public void onProgressUpdated(int progress) {
            if (isCanceled || mAct == null || mSizeStr == null) {
               return;
            }
            String text = mAct.getString(R.string.media_file_status_format, mSizeStr, progress);
            mAct.runOnUiThread(() -> mTxtFileStatus.setText(text));
         }

         @Override
         public void onDownloadFileCompleted() {
            // As in the view-only callback, the map entry is cleared first, even when the task was
            // cancelled.
            downloadFileTaskMap.remove(mMsgKey);
            if (isCanceled || mAct == null) {
               return;
            }
            mAct.runOnUiThread(() -> {
               if (isCanceled) {
                  return;
               }
               String completed = mAct.getString(R.string.media_file_status_completed_format, mSizeStr);
               mTxtFileStatus.setText(completed);
               new Thread() {
                  public void run() {
                     try {
                        sleep(500);
                     }
                     catch (InterruptedException e) {
                        // do nothing
                     }

                     if (isCanceled) {
                        return;
                     }

                     mAct.runOnUiThread(() -> {
                        if (isCanceled) {
                           return;
                        }
                        mTxtFileStatus.startAnimation(AnimationUtils.loadAnimation(mAct, R.anim.chatroom_file_status_fade_out));
                        mTxtFileStatus.setVisibility(View.GONE);
                     });
                  }
               }.start();

               if (mImageView != null) {
                  mImageView.directShowImage(mFile.getAbsolutePath());
               }

               // The save runs on the UI thread right after the image is shown, and it is skipped
               // entirely when the task was cancelled.
               doSave(mFile, mMimeType);
            });
         }

         @Override
         public void onDownloadFileFailed() {
            // On failure nothing is saved; the status keeps the failure message and no retry is
            // offered.
            downloadFileTaskMap.remove(mMsgKey);
            if (isCanceled || mAct == null) {
               return;
            }
            mAct.runOnUiThread(() -> {
               mTxtFileStatus.setText(mAct.getString(R.string.media_download_failed));
               mTxtFileStatus.setVisibility(View.VISIBLE);
            });
         }

         @Override
         public void onDownloadFileCancel() {
            downloadFileTaskMap.remove(mMsgKey);
            if (isCanceled || mAct == null) {
               return;
            }
            mAct.runOnUiThread(() -> {
               mTxtFileStatus.setText(mAct.getString(R.string.media_file_download_aborted));
               mTxtFileStatus.setVisibility(View.VISIBLE);
            });
         }

         @Override
         public void onDownloadFileNotFound() {
            // When the file is not found, no save is attempted and the status shows the not-found
            // message.
            downloadFileTaskMap.remove(mMsgKey);
            if (isCanceled || mAct == null) {
               return;
            }
            mAct.runOnUiThread(() -> {
               mTxtFileStatus.setText(mAct.getString(R.string.media_file_download_not_found));
               mTxtFileStatus.setVisibility(View.VISIBLE);
            });
         }
      }

   }
}
