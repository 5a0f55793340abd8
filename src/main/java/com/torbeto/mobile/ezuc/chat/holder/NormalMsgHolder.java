/*
 * Abstract base for chat-room RecyclerView holders. Subclasses implement bind and call the
 * protected helpers to fill views for text, emoticon, sticker, voice, recording, location and
 * punch-card messages. The constructor stores the activity, a shared contact cache, a search regex
 * and a target packet id, which the helpers read. Text shown goes through AppUtils.convertMsg with
 * the regex, highlighted when isTargetMsg matches. convertMsgIfNeed rewrites call-record contents
 * into a marker line plus number and status lines before display. Row clicks are forwarded to the
 * listener with the holder's current adapter position.
 */
package com.torbeto.mobile.ezuc.chat.holder;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torbeto.mobile.ezuc.bean.ChatDataItem;
import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.chat.ChatRoomMsgAdapter;
import com.torbeto.mobile.ezuc.chat.DurationViewUtil;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonModel;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonUtils;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.DateTimeUtil;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public abstract class NormalMsgHolder extends RecyclerView.ViewHolder {

    protected final ChatRoomActivity mActivity;
    /**
     * The same map instance is handed to HolderCommon.getPhoto, and through it to
     * ContactManager.getContact, so it is shared rather than owned by this holder.
     */
    protected final HashMap<String, LiteContact> mUserCache;
    protected final String mRegex;
    /**
     * Compared with each message's packet id in isTargetMsg to decide whether matches are
     * highlighted.
     */
    protected final String mTargetPacketId;

    public NormalMsgHolder(View view, ChatRoomActivity activity, String regex, String targetPacketId, HashMap<String, LiteContact> userCache, ChatRoomMsgAdapter.OnItemClickListener listener) {
        super(view);

        mActivity = activity;
        mUserCache = userCache;
        mRegex = regex;
        mTargetPacketId = targetPacketId;

        view.setOnClickListener(clickView -> {
            if (listener != null) {
                // The position is read at click time, not at construction, because the holder is
                // rebound to different items. NO_POSITION, which RecyclerView reports for a
                // removed item or one awaiting layout, is skipped rather than passed on.
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            }
        });
    }

    /**
     * Draws the voice bubble as a background-only text view, with horizontal margins from the
     * voice dimen and vertical margins from the message dimen. The text is cleared so only the
     * bubble shows. The duration goes to its own view. The red dot may be null and, when present,
     * shows only for messages not sent by me.
     */
    protected void showAudioContent(TextView tvVoiceMessage, View vRedDot, TextView tvDuration, int backgroundResId, boolean fromMe, long duration) {
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) tvVoiceMessage.getLayoutParams();
        int margins = mActivity.getResources().getDimensionPixelSize(R.dimen.chatroom_message_margin);
        int marginsForBg = mActivity.getResources().getDimensionPixelSize(R.dimen.chatroom_voice_margin);
        layoutParams2.setMargins(marginsForBg, margins, marginsForBg, margins);
        tvVoiceMessage.setVisibility(View.VISIBLE);
        tvVoiceMessage.setBackground(ContextCompat.getDrawable(mActivity, backgroundResId));
        tvVoiceMessage.setText("");
        DurationViewUtil.setDuration(tvDuration, duration);
        if (vRedDot != null) {
            if (!fromMe) {
                vRedDot.setVisibility(View.VISIBLE);
            } else {
                vRedDot.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unlike showAudioContent, vRedDot must be non-null here, and it follows the read flag rather
     * than the sender.
     */
    protected void showVoiceMessage(TextView tvMessageContent, View vRedDot, boolean isRead) {

        tvMessageContent.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) tvMessageContent.getLayoutParams();
        int margins = mActivity.getResources().getDimensionPixelSize(R.dimen.chatroom_message_margin);
        layoutParams1.setMargins(margins, margins, margins, margins);
        tvMessageContent.setBackground(null);
        tvMessageContent.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        tvMessageContent.setPadding(0, 0, 0, 0);
        tvMessageContent.setText(mActivity.getString(R.string.chat_msg_type_voicemail));
        tvMessageContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_voicemail, 0, 0, 0);

        if (!isRead) {
            vRedDot.setVisibility(View.VISIBLE);
        } else {
            vRedDot.setVisibility(View.GONE);
        }
    }

    protected void showPersonalRecord(TextView tvMessageContent, long duration, String title, View vRedDot, boolean isRead) {
        Log.i(getClass().getSimpleName(), "showPersonalRecoed =========");

        tvMessageContent.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) tvMessageContent.getLayoutParams();
        int margins = mActivity.getResources().getDimensionPixelSize(R.dimen.chatroom_message_margin);
        layoutParams1.setMargins(margins, margins, margins, margins);
        tvMessageContent.setBackground(null);
        tvMessageContent.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        tvMessageContent.setPadding(0, 0, 0, 0);

        // content 若帶有 duration 就用 content 的長短

        long duration2 = duration;
        // A "duration" value in the title's JSON overrides the argument. For example, a title of
        // {"duration":65000} shows 65000 whatever was passed. Any exception while parsing or
        // reading the key is swallowed, and the passed duration is kept.
        try {
            JSONObject jObegin = new JSONObject(title);
            duration2 = jObegin.getLong("duration");
        } catch (Exception e) {
        }
        tvMessageContent.setText(mActivity.getString(R.string.chat_msg_type_recording_with_duration, CommonUtil.getDurationMilliSeconds(duration2)));

        if (!isRead) {
            vRedDot.setVisibility(View.VISIBLE);
        } else {
            vRedDot.setVisibility(View.GONE);
        }

        // The icon is set last, after the text, and replaces any compound drawables left on this
        // view.
        tvMessageContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_personal_record, 0, 0, 0);
    }

    protected boolean isTargetMsg(Message message) {
        // Called on the message's packet id, so that id must be non-null; a null mTargetPacketId
        // simply yields false.
        return message.getPacketId().equals(mTargetPacketId);
    }

    protected void showLocation(TextView tvFromName, TextView tvContent, ImageView ivPunch, ImageView imgLoc, Message message) {

        String title = message.getTitle();
        String content = message.getContent();

        // A missing or blank title is replaced by the default location title, so the title view is
        // normally shown.
        if (title == null || StringUtils.isBlank(title.trim())) {
            title = mActivity.getString(R.string.chat_location_title);
        }
        // After the replacement above, this check fails only if the default string resource itself
        // is blank.
        if (StringUtils.isNotBlank(title)) {
            tvFromName.setVisibility(View.VISIBLE);
            tvFromName.setText(AppUtils.convertMsg(title, mRegex, isTargetMsg(message)));
            tvFromName.setGravity(Gravity.START);
        } else {
            tvFromName.setVisibility(View.GONE);
        }
        // The content view is always shown; without an address it shows a hint instead.
        if (StringUtils.isNotBlank(content)) {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(AppUtils.convertMsg(content, mRegex, isTargetMsg(message)));
            tvContent.setGravity(Gravity.START);
        } else {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(mActivity.getString(R.string.chat_location_no_address_hint));
            tvContent.setGravity(Gravity.START);

        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvContent.getLayoutParams();
        int margins = mActivity.getResources().getDimensionPixelSize(R.dimen.chatroom_message_margin);
        layoutParams.setMargins(margins, margins, margins, margins);
        // The location icon is shown and the punch icon hidden, the reverse of showPunchcard, so a
        // reused view does not keep both.
        ivPunch.setVisibility(View.GONE);
        imgLoc.setVisibility(View.VISIBLE);
        tvContent.setBackground(null);
    }

    /**
     * Follows the same title and content rules as showLocation, using the punch-card strings. In
     * addition, it shows the server time formatted by DateTimeUtil.
     */
    protected void showPunchcard(TextView tvFromName, TextView tvTime, TextView tvContent, ImageView imgHide, ImageView ivPunch, Message message) {

        String title = message.getTitle();
        String content = message.getContent();

        if (title == null || StringUtils.isBlank(title.trim())) {
            title = mActivity.getString(R.string.chat_punchcard_title);
        }
        if (StringUtils.isNotBlank(title)) {
            tvFromName.setVisibility(View.VISIBLE);
            tvFromName.setText(AppUtils.convertMsg(title, mRegex, isTargetMsg(message)));
            tvFromName.setGravity(Gravity.START);
        } else {
            tvFromName.setVisibility(View.GONE);
        }

        if (StringUtils.isNotBlank(content)) {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(AppUtils.convertMsg(content, mRegex, isTargetMsg(message)));
            tvContent.setGravity(Gravity.START);
        } else {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(mActivity.getString(R.string.chat_punchcard_no_address_hint));
            tvContent.setGravity(Gravity.START);
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvContent.getLayoutParams();
        int margins = mActivity.getResources().getDimensionPixelSize(R.dimen.chatroom_message_margin);
        layoutParams.setMargins(margins, margins, margins, margins);
        imgHide.setVisibility(View.GONE);
        ivPunch.setVisibility(View.VISIBLE);

        // time
        tvTime.setVisibility(View.VISIBLE);
        tvTime.setText(DateTimeUtil.getTimeStr(mActivity, message.getServerTime(), 2));
        tvContent.setBackground(null);
    }

    protected void showEmotionImage(ImageView ivEmotion, String emotion) {

        Drawable drawable = null;

        // The file format picks the version number used to build the drawable resource name.
        if (EmoticonUtils.isEmoticonV1File(emotion)) {
            int resId = AppUtils.getDrawableRes(mActivity, EmoticonUtils.getFileName(emotion, 1, true));
            drawable = ContextCompat.getDrawable(mActivity, resId);
        } else if (EmoticonUtils.isEmoticonV2File(emotion)) {
            int resId = AppUtils.getDrawableRes(mActivity, EmoticonUtils.getFileName(emotion, 2, true));
            drawable = ContextCompat.getDrawable(mActivity, resId);
        }
        // If the emotion matches neither format, no image is set, but the view is still made
        // visible.
        if (drawable != null) {
            ivEmotion.setImageDrawable(drawable);
        }
        ivEmotion.setVisibility(View.VISIBLE);
    }

    /**
     * content is the text to display, and may already be rewritten by convertMsgIfNeed; message is
     * used only for the highlight check. main_type_emoticon is passed on as the last flag of the
     * emoticon expansion. The emotion image is hidden because this path shows text only.
     */
    protected void showMessageContent(TextView tvContent, ImageView ivEmotion, String content, int type, boolean main_type_emoticon, Message message) {

        tvContent.setVisibility(View.VISIBLE);
        ivEmotion.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvContent.getLayoutParams();
        int margins = mActivity.getResources().getDimensionPixelSize(R.dimen.chatroom_message_margin);
        layoutParams.setMargins(margins, margins, margins, margins);
        tvContent.setBackground(null);
        int tvLineHeight = tvContent.getLineHeight();
        tvContent.setText(AppUtils.convertMsg(EmoticonUtils.getEmotionsString(mActivity, tvLineHeight, content, false, main_type_emoticon), content, false, mRegex, isTargetMsg(message)));
        // phone call records are centered
        if (type == ChatRoomDBConst.MSG_TYPE_PHONE_OUTBOUND_TALK || type == ChatRoomDBConst.MSG_TYPE_PHONE_OUTBOUND_CANCEL || type == ChatRoomDBConst.MSG_TYPE_PHONE_INBOUND_TALK || type == ChatRoomDBConst.MSG_TYPE_PHONE_INBOUND_CANCEL) {
            tvContent.setGravity(Gravity.CENTER);
        } else {
            tvContent.setGravity(Gravity.START);
        }
    }

    protected String convertMsgIfNeed(Message message) {
        int mainType = message.getMsgType();
        String content = message.getContent();
        // For type 225, an exact "[PHONE_CANCEL_IN]" gives the missed status alone. The
        // "[PHONE_CANCEL_IN2]" prefix with at least three fields adds a number line, and with
        // fewer fields gives the missed status alone. Any other content is returned unchanged.
        if (mainType == 225) {
            if ("[PHONE_CANCEL_IN]".equals(message.getContent())) {
                return "[PHONE_CANCEL]\n" + mActivity.getString(R.string.call_status_miss);
            } else if (message.getContent().startsWith("[PHONE_CANCEL_IN2]")) {
                String status = mActivity.getString(R.string.call_status_miss);
                String[] strings = message.getContent().split("_@@_");
                if (strings.length >= 3) {
                    String aNumber = strings[1];
                    if (StringUtils.isNotBlank(aNumber) && TextUtils.isDigitsOnly(aNumber)) {
                        aNumber = PhoneNoUtil.getPhoneNumDisp(mActivity, aNumber, strings[2]);
                        return "[PHONE_CANCEL]\n" + aNumber + "\n" + status;
                    } else {
                        return "[PHONE_CANCEL]\n" + strings[2] + "\n" + status;
                    }
                }
                return "[PHONE_CANCEL]\n" + mActivity.getString(R.string.call_status_miss);
            }
            return message.getContent();
        } else if (mainType == 223) {

            // Types 223 and 221 need the separator and at least four fields; with fewer, control
            // falls through to the final return of the original content.
            if (StringUtils.isBlank(message.getContent()) || !message.getContent().contains("_@@_")) {
                return message.getContent();
            }
            String[] strings = message.getContent().split("_@@_");
            if (strings.length >= 4) {
                String aNumber = strings[1];
                if (StringUtils.isNotBlank(aNumber) && TextUtils.isDigitsOnly(aNumber)) {
                    aNumber = PhoneNoUtil.getPhoneNumDisp(mActivity, aNumber, strings[2]);
                    return "[PHONE_TALKING]\n" + aNumber + "\n" + strings[3];
                } else {
                    return "[PHONE_TALKING]\n" + strings[2] + "\n" + strings[3];
                }
            }
        } else if (mainType == 221) {
            if (StringUtils.isBlank(message.getContent()) || !message.getContent().contains("_@@_")) {
                return message.getContent();
            }

            String[] strings = message.getContent().split("_@@_");
            if (strings.length >= 4) {
                String aNumber = strings[1];
                if (StringUtils.isNotBlank(aNumber) && TextUtils.isDigitsOnly(aNumber)) {
                    aNumber = PhoneNoUtil.getPhoneNumDisp(mActivity, aNumber, strings[2]);
                    return "[PHONE_TALKING]\n" + aNumber + "\n" + strings[3];
                } else {
                    return "[PHONE_TALKING]\n" + strings[2] + "\n" + strings[3];
                }
            }
        } else if (mainType == 222) {
            // For type 222, content without the separator is converted only when it is exactly
            // "[PHONE_CANCEL_OUT]".
            if (StringUtils.isBlank(message.getContent()) || !message.getContent().contains("_@@_")) {

                if ("[PHONE_CANCEL_OUT]".equals(message.getContent())) {
                    return "[PHONE_CANCEL]\n" + mActivity.getString(R.string.call_status_reject);
                }
                return message.getContent();
            }
            String[] strings = message.getContent().split("_@@_");
            String status;
            // The status is reject when the first field is the cancel-out marker; otherwise it is
            // the fourth field, or empty when there are only three.
            if ("[PHONE_CANCEL_OUT]".equals(strings[0])) {
                status = mActivity.getString(R.string.call_status_reject);
            } else {
                status = strings.length >= 4 ? strings[3] : "";
            }
            if (strings.length >= 3) {
                String aNumber = strings[1];
                if (StringUtils.isNotBlank(aNumber) && TextUtils.isDigitsOnly(aNumber)) {
                    aNumber = PhoneNoUtil.getPhoneNumDisp(mActivity, aNumber, strings[2]);
                    return "[PHONE_CANCEL]\n" + aNumber + "\n" + status;
                } else {
                    return "[PHONE_CANCEL]\n" + strings[2] + "\n" + status;
                }
            }
        }
        // Reached for other message types and for call records with too few fields, returning the
        // stored content as is.
        return content;
    }

    protected void showStickerImage(ImageView ivEmotion, String content) {
        String sticker = EmoticonUtils.getStickerName(content);
        // The sticker bitmap comes from the shared EmoticonModel instance. A null result leaves
        // the view with no image.
        Bitmap bitmap = EmoticonModel.getInstance(mActivity).getSticker(sticker);
        ivEmotion.setImageBitmap(bitmap);
        ivEmotion.setVisibility(View.VISIBLE);
    }

    protected void populateContactPhoto(Integer backgroundResId, String fromJid, ImageView ivPhoto, String fromName, boolean isSet) {

        // The avatar is chosen by HolderCommon.getPhoto. The JID tag set below lets the activity,
        // registered as the click listener, tell which sender was tapped.
        HolderCommon.getPhoto(mActivity, mUserCache, fromJid, ivPhoto);

        ivPhoto.setVisibility(View.VISIBLE);
        ivPhoto.setTag(fromJid);
        if (isSet) {
            ivPhoto.setOnClickListener(mActivity);
        }
        if (isSet) {
            // The long-press that adds the sender's name to the message is attached only for other
            // users with a known name. The user JID from preferences must be non-null here.
            if (!PreferencesUtil.getUserJid(mActivity).equals(fromJid)) {
                if (fromName != null) {
                    ivPhoto.setOnLongClickListener((v) -> {
                        mActivity.addFromNameToMsg(fromName);
                        return true;
                    });
                }
            }
        }
        if (backgroundResId != null) {
            ivPhoto.setBackground(ContextCompat.getDrawable(mActivity, backgroundResId));
        }
        ivPhoto.setSelected(true);
    }

    /**
     * Each concrete holder fills its views for one ChatDataItem here, using the protected helpers
     * above.
     */
    public abstract void bind(ChatDataItem item);
}
