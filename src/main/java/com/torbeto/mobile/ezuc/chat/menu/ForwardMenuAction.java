/*
 * Forwards one chat message to contacts the user picks. execute maps the message type to a dialog
 * tag and opens a list dialog of contact sources. A click there records the pending forward kind
 * in mRequestCode, launches the contact picker through the shared launcher and closes the dialog.
 * When the picker returns, onActivityResult turns the "jidList" extra into ChatReceiver objects
 * and sends by the path mRequestCode selects: a file task for images, videos, documents and files,
 * or an audio, text or location send. After a send, the chat with the last chosen recipient is
 * opened.
 */
package com.torbeto.mobile.ezuc.chat.menu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.adapter.PickerDialogListAdapter;
import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.agent.ChatSendFileTask;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ForwardMenuAction implements MenuAction, ChatMenuResultHandler {

    private final ChatRoomActivity mActivity;
    private final Message mMessage;
    private final ActivityResultLauncher<Intent> mLauncher;

    /**
     * Forward kind chosen at the last dialog click. It stays 0 until a click happens, and 0
     * matches no case in onActivityResult, so a result that arrives earlier is ignored.
     */
    private int mRequestCode;
    /**
     * The open contact-source dialog, if any. showPickerDialog and the click handler both dismiss
     * and clear it, so only one is held at a time.
     */
    private Dialog mPickerDialog;

    /**
     * Tags handed to the dialog as its last argument. The click handler compares parent.getTag()
     * against them to choose the request code, and any value that matches none of them falls
     * through to SELECT_CONTACTS_FOR_FILE.
     */
    private static class DialogTag {
        private static final String AUDIOPICKER = "audiopicker";            // Audio
        private static final String LOCATIONPICKER = "locationpicker";      // Location
        private static final String TEXTPICKER = "textpicker";              // Text
        private static final String IMAGEPICKER = "imagepicker";            // Image
        private static final String VIDEOPICKER = "videopicker";            // Video
        private static final String DOC_FILEPICKER = "docfilepicker";       // Doc files
        private static final String FILEPICKER = "filepicker";              // Chat File
    }

    // Request codes for the contact selection
    public static final int SELECT_CONTACTS_FOR_TEXT       = 400;
    /**
     * These codes are never given to the launcher. They are only stored in mRequestCode and
     * matched again when the picker result comes back.
     */
    public static final int SELECT_CONTACTS_FOR_IMAGE      = 401;
    public static final int SELECT_CONTACTS_FOR_FILE       = 402;
    public static final int SELECT_CONTACTS_FOR_DOC_FILE   = 403;
    public static final int SELECT_CONTACTS_FOR_AUDIO      = 404;
    public static final int SELECT_CONTACTS_FOR_VIDEO      = 405;
    /**
     * Only equality checks read these values, so the jump to 411 does not matter here. 406 is used
     * by SELECT_CONTACTS_FOR_RECORD_FILE in ForwardVoicemailRecordMenuAction.
     */
    public static final int SELECT_CONTACTS_FOR_LOCATION   = 411;
    
    /**
     * Only keeps the activity, message and launcher; nothing is shown until execute runs.
     */
    public ForwardMenuAction(ChatRoomActivity activity, Message msg, ActivityResultLauncher<Intent> launcher) {
        mActivity = activity;
        mMessage = msg;
        mLauncher = launcher;
    }
    @Override
    public String getName() {
        return mActivity.getString(R.string.common_btn_forward);
    }

    @Override
    public void execute() {
        Log.i("ChatRoomActivity", "forwardMessage " + mActivity.getChatId() + "," + mMessage.getId());
        int type = mMessage.getMsgType();
        // Both audio types share AUDIOPICKER and are told apart again when sending. Every type not
        // listed, text included, is forwarded as text through TEXTPICKER.
        switch (type) {
            case ChatRoomDBConst.MSG_TYPE_IMAGE:
                showPickerDialog(DialogTag.IMAGEPICKER);
                break;
            case ChatRoomDBConst.MSG_TYPE_VIDEO:
                showPickerDialog(DialogTag.VIDEOPICKER);
                break;
            case ChatRoomDBConst.MSG_TYPE_AUDIO:
            case ChatRoomDBConst.MSG_TYPE_AUDIO_MP3:
                showPickerDialog(DialogTag.AUDIOPICKER);
                break;
            case ChatRoomDBConst.MSG_TYPE_FILE:
                showPickerDialog(DialogTag.FILEPICKER);
                break;
            case ChatRoomDBConst.MSG_TYPE_DOCUMENT:
                showPickerDialog(DialogTag.DOC_FILEPICKER);
                break;
            case ChatRoomDBConst.MSG_TYPE_LOCATION:
                showPickerDialog(DialogTag.LOCATIONPICKER);
                break;
            default:
                showPickerDialog(DialogTag.TEXTPICKER);
                break;
        }
    }

    /**
     * Dismisses any dialog left from an earlier call before building a new one, so repeated calls
     * replace the dialog rather than stack them.
     */
    public void showPickerDialog(@NonNull final String dialogTag) {
        if (mPickerDialog != null) {
            mPickerDialog.dismiss();
            mPickerDialog = null;
        }

        // Row order in this string array must match the position switch in the click handler: 0
        // UCPlusList, 1 Favoirte, 2 MyChatRoom, 3 ConferenceRoom, 4 Empolyee.
        String[] types = mActivity.getResources().getStringArray(R.array.picker_options_chat_forward);
        PickerDialogListAdapter adapterListView = new PickerDialogListAdapter(R.layout.simpledialog_listitem, 1);
        List<String> imageList = new ArrayList<>(Arrays.asList(types));
        adapterListView.setContent(imageList);

        // The current chat id is read once here and passed as the channel to whichever contact
        // picker launch the click chooses.
        final String channelId = mActivity.getChatId();

        mPickerDialog = DialogUtil.createSimpleListViewDialog(mActivity,
            mActivity.getString(R.string.chat_contact_selection),
            (parent, view, position, id) -> {
                // The request code must be set before the picker launches, because
                // onActivityResult reads only mRequestCode to decide what to send. For a location
                // message the tag is LOCATIONPICKER, so this sets 411 and the result goes to the
                // location branch.
                Object obj = parent.getTag();
                if (DialogTag.TEXTPICKER.equals(obj)) {
                    mRequestCode = SELECT_CONTACTS_FOR_TEXT;
                } else if (DialogTag.LOCATIONPICKER.equals(obj)) {
                    mRequestCode = SELECT_CONTACTS_FOR_LOCATION;
                } else if (DialogTag.AUDIOPICKER.equals(obj)) {
                    mRequestCode = SELECT_CONTACTS_FOR_AUDIO;
                } else if (DialogTag.IMAGEPICKER.equals(obj)) {
                    mRequestCode = SELECT_CONTACTS_FOR_IMAGE;
                } else if (DialogTag.VIDEOPICKER.equals(obj)) {
                    mRequestCode = SELECT_CONTACTS_FOR_VIDEO;
                } else if (DialogTag.DOC_FILEPICKER.equals(obj)) {
                    mRequestCode = SELECT_CONTACTS_FOR_DOC_FILE;
                } else {
                    mRequestCode = SELECT_CONTACTS_FOR_FILE;
                }

                // Positions past 4 launch nothing, but mRequestCode is still set and the dialog
                // still closes.
                switch (position) {
                    case 0:
                        AppUtils.showContactsPicker(mActivity, channelId,
                                SelectContactsActivity.PickerMode.UCPlusList.name(), false, 1, mLauncher);
                        break;
                    case 1:
                        AppUtils.showContactsPicker(mActivity, channelId,
                                SelectContactsActivity.PickerMode.Favoirte.name(), false, 1, mLauncher);
                        break;
                    case 2:
                        AppUtils.showContactsPicker(mActivity, channelId,
                                SelectContactsActivity.PickerMode.MyChatRoom.name(), false, 1, mLauncher);
                        break;
                    case 3:
                        AppUtils.showContactsPicker(mActivity, channelId,
                                SelectContactsActivity.PickerMode.ConferenceRoom.name(), false, 1, mLauncher);
                        break;
                    case 4:
                        AppUtils.showContactsPicker(mActivity, channelId,
                                SelectContactsActivity.PickerMode.Empolyee.name(), false, 1, mLauncher);
                        break;
                }

                // Clearing the field after the launch lets the next showPickerDialog call start
                // without an old dialog.
                if (mPickerDialog != null) {
                    mPickerDialog.dismiss();
                    mPickerDialog = null;
                }
            },
            adapterListView,
            dialogTag
        );
    }

    /**
     * Each branch acts only on RESULT_OK, so a cancelled picker sends nothing.
     */
    @Override
    public void onActivityResult(int resultCode, Intent data) {
        switch (mRequestCode) {
            case SELECT_CONTACTS_FOR_IMAGE:
            case SELECT_CONTACTS_FOR_VIDEO:
            case SELECT_CONTACTS_FOR_DOC_FILE:
            case SELECT_CONTACTS_FOR_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    // data is read only after RESULT_OK is confirmed, and forwardFile returns at
                    // once when the extras bundle is null.
                    Bundle bundle = data.getExtras();
                    forwardFile(bundle);
                    ToastUtil.show(mActivity, mActivity.getString(R.string.chat_notice_msg_forward_completed), Toast.LENGTH_LONG);
                }
                break;
            case SELECT_CONTACTS_FOR_AUDIO:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    // recipients stays null when the extras or "jidList" are missing. receivers
                    // then stays empty, the send call still runs with no receivers, and no chat is
                    // opened.
                    ArrayList<String> recipients = null;
                    List<ChatReceiver> receivers = new ArrayList<>();
                    if (bundle != null) {
                        recipients = bundle.getStringArrayList("jidList");
                    }

                    if (recipients != null) {
                        for (String channelId : recipients) {
                            ChatReceiver receiver = new ChatReceiver(channelId);
                            receivers.add(receiver);
                        }
                    }
                    String filePath = mMessage.getContent();
                    // AMR and MP3 go through separate senders. The message content is used as the
                    // file path, and the original duration is carried over.
                    if (mMessage.getMsgType() == ChatRoomDBConst.MSG_TYPE_AUDIO) {
                        ChatActionUtil.sendAudioAMR(mActivity, receivers, filePath, mMessage.getDuration());
                    } else if (mMessage.getMsgType() == ChatRoomDBConst.MSG_TYPE_AUDIO_MP3) {
                        ChatActionUtil.sendAudioMP3(mActivity, receivers, filePath, mMessage.getDuration());
                    }
                    // The last entry in the list decides which chat opens: picking A, B and C
                    // opens the chat with C.
                    if (!receivers.isEmpty()) {
                        ChatReceiver receiver = receivers.get(receivers.size() - 1);
                        AppUtils.startChat(mActivity, receiver.getReceiverJid(), null);
                    }
                }
                break;
            case SELECT_CONTACTS_FOR_TEXT:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    ArrayList<String> recipients = null;
                    List<ChatReceiver> receivers = new ArrayList<>();
                    if (bundle != null) {
                        recipients = bundle.getStringArrayList("jidList");
                    }

                    if (recipients != null) {
                        for (String channelId : recipients) {
                            ChatReceiver receiver = new ChatReceiver(channelId);
                            receivers.add(receiver);
                        }
                    }
                    String content = mMessage.getContent();
                    // The chat opens only when sendMessage returns true; a false result leaves the
                    // user in the current room.
                    boolean ret = ChatActionUtil.sendMessage(mActivity, null, receivers, content);
                    if (ret && !receivers.isEmpty()) {
                        ChatReceiver receiver = receivers.get(receivers.size() - 1);
                        AppUtils.startChat(mActivity, receiver.getReceiverJid(), null);
                    }
                }
                break;
            case SELECT_CONTACTS_FOR_LOCATION:
                if (resultCode == Activity.RESULT_OK) {
                    // Coordinates default to 0.00. They keep that value when props is null, when a
                    // key is absent or when its string does not parse as a double. Props that are
                    // not valid JSON are logged, and both coordinates stay 0.00.
                    double latitude         = 0.00;
                    double longitude        = 0.00;
                    String placeAddress,      placeName;
                    placeName = mMessage.getTitle();
                    String props = mMessage.getProps();
                    if (props != null) {
                        JSONObject jObject;
                        try {
                            jObject = new JSONObject(mMessage.getProps());
                            if (jObject.has("latitude")) {
                                try {
                                    // Each value is read as a string and then parsed, and each has
                                    // its own catch, so one bad coordinate does not discard the
                                    // other.
                                    latitude = Double.parseDouble(jObject.getString("latitude"));
                                } catch (Throwable ignore) {
                                }
                            }
                            if (jObject.has("longitude")) {
                                try {
                                    longitude = Double.parseDouble(jObject.getString("longitude"));
                                } catch (Throwable ignore) {
                                }
                            }
                        } catch (JSONException e) {
                            Log.e("ForwardMenuAction", "ERROR:" + e.getMessage(), e);
                        }
                    }
                    placeAddress = mMessage.getContent();

                    // The address length is checked against the upload limit from preferences
                    // before any recipient is read. With a limit of 1000 and an address of 1200
                    // characters, a toast naming the plural count appears and nothing is sent.
                    int fileno = PreferencesUtil.getTextUploadUpperLimit(mActivity);
                    if (placeAddress.length() > fileno) {
                        Object[] num = new Object[]{mActivity.getResources().getQuantityString(R.plurals.charCount, fileno, fileno)};
                        ToastUtil.show(mActivity, mActivity.getString(R.string.chat_text_too_long, num), Toast.LENGTH_LONG);
                        return;
                    }

                    Bundle bundle = data.getExtras();
                    ArrayList<String> recipients = null;
                    List<ChatReceiver> receivers = new ArrayList<>();
                    if (bundle != null) {
                        recipients = bundle.getStringArrayList("jidList");
                    }

                    if (recipients != null) {
                        for (String channelId : recipients) {
                            ChatReceiver receiver = new ChatReceiver(channelId);
                            receivers.add(receiver);
                        }
                    }
                    // The place name comes from the message title and the address from its
                    // content.
                    ChatActionUtil.sendLocation(mActivity, receivers, placeName, placeAddress, latitude, longitude);

                    if (!receivers.isEmpty()) {
                        ChatReceiver receiver = receivers.get(receivers.size() - 1);
                        AppUtils.startChat(mActivity, receiver.getReceiverJid(), null);
                    }
                }
                break;
        }
    }

    /**
     * Builds a ChatSendFileTask from the stored message's display name, size, content, download
     * URL, MIME type, extra info and duration. WebAgent then sends it to every chosen receiver,
     * and the chat with the last receiver is opened.
     */
    public void forwardFile(Bundle bundle) {
        if (bundle == null) return;

        String title = mMessage.getFileNameForDisp();
        long size = mMessage.getFileSizeToCal();
        String url = mMessage.getContent();
        String dwUrl = mMessage.getFileDownloadURL();
        String mimeType = mMessage.getMimeType();
        String extraMsgInfo = mMessage.getExtraMsgInfo();

        // A blank download URL stops the forward with a toast before any task is built.
        if (StringUtils.isBlank(dwUrl)) {
            ToastUtil.show(mActivity, mActivity.getString(R.string.media_filepath_is_corrupted), Toast.LENGTH_SHORT);
            return;
        }

        ArrayList<String> recipients = bundle.getStringArrayList("jidList");
        List<ChatReceiver> receivers = new ArrayList<>();

        if (recipients != null) {
            for (String channelId : recipients) {
                ChatReceiver receiver = new ChatReceiver(channelId);
                receivers.add(receiver);
            }
        }

        ChatSendFileTask task = new ChatSendFileTask(receivers, title, size, url, mMessage.getMsgType());

        // setMimeType is called only for a non-blank type. The other setters always run, whatever
        // their values.
        if (StringUtils.isNotBlank(mimeType)) task.setMimeType(mimeType);
        task.setFileExtraInfo(extraMsgInfo);
        task.setFileDownloadUrl(dwUrl);
        task.setDuration(mMessage.getDuration());

        WebAgent.getInstance(mActivity).sendChatFile(task);

        if (!receivers.isEmpty()) {
            ChatReceiver receiver = receivers.get(receivers.size() - 1);
            AppUtils.startChat(mActivity, receiver.getReceiverJid(), null);
        }
    }
}
