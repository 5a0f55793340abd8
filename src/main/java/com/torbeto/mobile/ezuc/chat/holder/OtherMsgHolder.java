/*
 * Fills a recycled chat row for a message shown with its sender's name and photo, choosing one of
 * five layouts: text, image, file, video or fax. bind first hides every child view and detaches
 * listeners through cleanViewHolder. It then records lazily loaded content, classifies the message
 * with convertType and hands it to one setter. That setter turns back on only the views its layout
 * needs. All setters share showOtherTime, showOtherName and populateContactPhoto. Because rows are
 * reused, cleaning must run before any setter, or views and listeners from the previous message
 * would leak into the new one.
 */
package com.torbeto.mobile.ezuc.chat.holder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.ChatDataItem;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.chat.ChatRoomMsgAdapter;
import com.torbeto.mobile.ezuc.chat.OtherOnClickListener;
import com.torbeto.mobile.ezuc.chat.OtherOnLongClickListener;
import com.torbeto.mobile.ezuc.chat.TextOnTouchListener;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonUtils;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.BitmapUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.MsgUtil;
import com.torbeto.mobile.ezuc.util.QuoteItem;
import com.torbeto.mobile.ezuc.util.ViewUtils;
import com.torbeto.mobile.view.DateTimeUtil;
import com.torbeto.mobile.view.MixtureTextView;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Holds the view references for one row, cached once in the constructor, and rebuilds their
 * visibility, content and listeners on every bind call.
 */
public class OtherMsgHolder extends NormalMsgHolder {
    /**
     * File layout: the file area with optional caption text, plus the icon, name and size line.
     */
    private final LinearLayout mOtherFileArea;
    private final TextView mOtherFileAreaExtraInfo;
    private final ImageView mOtherFileIcon;
    private final TextView mOtherFileName;
    private final TextView mOtherFileDesc;

    /**
     * Common frame shared by most layouts: the outer box, sender photo and name, the bubble, the
     * quoted-reply block, and the text and image slots inside the bubble.
     */
    private final View mBoxOtherMessage;
    private final ImageView mOtherThumbnail;
    private final TextView mOtherSenderName;
    private final ViewGroup mOtherBubble;
    private final ViewGroup mOtherReferenceGroup;
    private final TextView mOtherReferenceGroupLine;
    private final ImageView mOtherReferenceThumbnail;
    private final TextView mOtherReferenceText1;
    private final TextView mOtherReferenceText2;
    private final ImageView mOtherReferenceImage;
    private final TextView mOtherContent;
    private final ImageView mOtherImage;

    /**
     * Image or video shown without a bubble when there is no caption, plus the play marker that
     * the audio and voice renderers receive.
     */
    private final ImageView mOtherNoBubbleImage;
    private final View mOtherPlayMark;

    /**
     * Timestamp, audio duration and the spinner shown while audio content is still missing.
     */
    private final TextView mOtherMessageTime;
    private final TextView mOtherDuration;
    private final ProgressBar mOtherDownloadProgress;

    /**
     * Location and punch-card images, plus the caption text and image that sit together inside the
     * bubble for captioned media.
     */
    private final ImageView mOtherLocation;
    private final ImageView mOtherPunchcard;
    private final MixtureTextView mOtherImageViewExtra;
    private final ImageView mOtherImageExtra;

    private final TextView mOtherLocationTitle;
    private final TextView mOtherPunchcardTitle;
    private final TextView mOtherPunchcardTime;

    /**
     * Fax layout: the size description and the preview image scaled to the description's width.
     */
    private final RelativeLayout mOtherFaxInfo;
    private final TextView mOtherFaxDesc;
    private final ImageView mOtherFaxImage;

    /**
     * Private layout codes, used only between convertType and the switch in bind; convertType
     * returns -1 for anything else.
     */
    private static final int TYPE_OTHER_MESSAGE = 20;
    private static final int TYPE_OTHER_IMAGE = 21;
    private static final int TYPE_OTHER_FILE = 22;
    private static final int TYPE_OTHER_VIDEO = 23;
    private static final int TYPE_OTHER_TIFF = 24;

    /**
     * Looks up every child view once so bind never searches the tree. Some lookups may be null
     * when the layout lacks the id, and cleanViewHolder guards a few of them for that reason.
     */
    public OtherMsgHolder(View itemView, ChatRoomActivity activity, String userJid, String chatJid
        , HashMap<String, LiteContact> userCache, ChatRoomMsgAdapter.OnItemClickListener onItemClickListener) {
        super(itemView, activity, userJid, chatJid, userCache, onItemClickListener);

        mOtherFileArea = itemView.findViewById(R.id.otherFileArea);
        mOtherFileAreaExtraInfo = itemView.findViewById(R.id.otherFileAreaExtraInfo);
        mOtherFileIcon = itemView.findViewById(R.id.otherFileIcon);
        mOtherFileName = itemView.findViewById(R.id.otherFileName);
        mOtherFileDesc = itemView.findViewById(R.id.otherFileDesc);
        mBoxOtherMessage = itemView.findViewById(R.id.boxOtherMessage);
        mOtherThumbnail = itemView.findViewById(R.id.otherThumbnail);
        mOtherSenderName = itemView.findViewById(R.id.otherSenderName);
        mOtherBubble = itemView.findViewById(R.id.otherBubble);
        mOtherReferenceGroup = itemView.findViewById(R.id.otherReferenceGroup);
        mOtherReferenceGroupLine = itemView.findViewById(R.id.otherReferenceGroupLine);
        mOtherReferenceThumbnail = itemView.findViewById(R.id.otherReferenceThumbnail);
        mOtherReferenceText1 = itemView.findViewById(R.id.otherReferenceText1);
        mOtherReferenceText2 = itemView.findViewById(R.id.otherReferenceText2);
        mOtherReferenceImage = itemView.findViewById(R.id.otherReferenceImage);
        mOtherContent = itemView.findViewById(R.id.otherContent);
        mOtherImage = itemView.findViewById(R.id.otherImage);
        mOtherNoBubbleImage = itemView.findViewById(R.id.otherNoBubbleImage);
        mOtherPlayMark = itemView.findViewById(R.id.otherPlayMark);
        mOtherMessageTime = itemView.findViewById(R.id.otherMessageTime);
        mOtherDuration = itemView.findViewById(R.id.otherDuration);
        mOtherDownloadProgress = itemView.findViewById(R.id.otherDownloadProgress);
        mOtherLocation = itemView.findViewById(R.id.otherLocation);
        mOtherPunchcard = itemView.findViewById(R.id.otherPunchcard);
        mOtherImageViewExtra = itemView.findViewById(R.id.otherImageViewExtra);
        mOtherImageExtra = itemView.findViewById(R.id.otherImageExtra);
        mOtherLocationTitle = itemView.findViewById(R.id.otherLocationTitle);
        mOtherPunchcardTitle = itemView.findViewById(R.id.otherPunchcardTitle);
        mOtherPunchcardTime = itemView.findViewById(R.id.otherPunchcardTime);
        mOtherFaxInfo = itemView.findViewById(R.id.otherFaxInfo);
        mOtherFaxDesc = itemView.findViewById(R.id.otherFaxDesc);
        mOtherFaxImage = itemView.findViewById(R.id.otherFaxImage);
    }

    /**
     * Resets the row, queues lazy content loading, then renders exactly one layout. Content types
     * other than TEXT and FILE make convertType return -1, which reaches the default branch and
     * throws IllegalStateException.
     */
    @Override
    public void bind(ChatDataItem chatDataItem) {
        // Must come first: every setter only makes views visible, so anything left visible from
        // the previous bind would stay on screen.
        cleanViewHolder();
        // Callers must pass a Message; any other ChatDataItem fails this cast.
        Message message = (Message) chatDataItem;

        // Maps the packet id to the database id in the activity's shared map, so the lazy load can
        // locate this row's message later.
        if (message.isLazyContent()) {
            mActivity.lazyContentMap.put(message.getPacketId(), message.getId());
        }
        ChatRoomManager.checkLazyLoad(mActivity, message);

        int type = this.convertType(message);
        switch (type) {
            case TYPE_OTHER_MESSAGE:
                this.setOtherMessageView(message);
                break;
            case TYPE_OTHER_IMAGE:
                this.setOtherImageView(message);
                break;
            case TYPE_OTHER_FILE:
                this.setOtherFileView(message);
                break;
            case TYPE_OTHER_VIDEO:
                this.setOtherVideoView(message);
                break;
            case TYPE_OTHER_TIFF:
                this.setOtherTiffView(message);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + type);
        }
    }

    /**
     * Renders text-like messages: an optional quoted reply, then the content by message type
     * (audio, voice message, personal record, location, punch card, sticker, single emotion, or
     * plain text), and finally listeners, sender name and photo.
     */
    private void setOtherMessageView(Message message) {
        mBoxOtherMessage.setVisibility(View.VISIBLE);
        mOtherBubble.setVisibility(View.VISIBLE);
        mOtherBubble.setBackgroundResource(ViewUtils.MSG_OTHER_COLOR);
        Message referenceMsg = null;
        String refPacketId = null;
        // The substring test avoids JSON parsing for props that cannot hold a reply reference; the
        // JSON check then confirms the key really is a field.
        if (message.getProps() != null && message.getProps().contains("refPacketId")) {
            try {
                JSONObject jsonObject = new JSONObject(message.getProps());
                if (jsonObject.has("refPacketId")) {
                    refPacketId = jsonObject.getString("refPacketId");
                    referenceMsg = UCDBMessage.findMsgByPacketId(mActivity, refPacketId);
                }
            } catch (Exception e) {
                Log.e("NormalMsgHolder", e.getMessage(), e);
            }
        }
        // Reply status depends only on the id being present, not on the quoted message being
        // found. A reply to a deleted message still shows the quote block with the fallback text.
        boolean isMsgReply = StringUtils.isNotBlank(refPacketId);

        if (isMsgReply) {
            mOtherReferenceGroup.setVisibility(View.VISIBLE);

            // The lambda needs an effectively final copy because refPacketId is reassigned above.
            // Tapping the quote asks the activity to scroll to that packet.
            final String refPacketIdFinal = refPacketId;
            mOtherReferenceGroup.setOnClickListener(v -> mActivity.scrollOnPacketId(refPacketIdFinal));

            mOtherReferenceGroupLine.setVisibility(View.VISIBLE);
            mOtherReferenceText1.setVisibility(View.VISIBLE);

            // A missing or recalled original shows only the placeholder line; its text, image and
            // avatar stay hidden.
            if (referenceMsg == null || referenceMsg.isRecalled()) {
                mOtherReferenceText1.setText(mActivity.getString(R.string.chat_unable_to_load_reply_msg));
                mOtherReferenceText2.setVisibility(View.GONE);
                mOtherReferenceImage.setVisibility(View.GONE);
                mOtherReferenceThumbnail.setVisibility(View.GONE);
            } else {
                // The first quote line joins the short name and short time with the comma2 string
                // resource. The second line shows the trimmed quoted text with emoticons sized to
                // its line height, or is emptied.
                mOtherReferenceText2.setVisibility(View.VISIBLE);

                QuoteItem quoteItem = MsgUtil.getQuoteItem(mActivity, referenceMsg);
                String text =
                    quoteItem.getShortName() + mActivity.getString(R.string.comma2) + quoteItem.getTimeShort();
                mOtherReferenceText1.setText(text);

                if (StringUtils.isNotBlank(quoteItem.getMsgContent())) {
                    int height = mOtherReferenceText2.getLineHeight();
                    SpannableString content = EmoticonUtils.getEmotionsString(mActivity, height
                        , quoteItem.getMsgContent().trim(), false, false);
                    mOtherReferenceText2.setText(content);
                } else {
                    mOtherReferenceText2.setText("");
                }

                // The quote avatar comes from the original sender's id with no name and a
                // different default drawable from the main avatar.
                populateContactPhoto(R.drawable.background_img_chat_item_user, referenceMsg.getFromJid()
                    , mOtherReferenceThumbnail, null, false);

                // Clears any bitmap left from an earlier bind before choosing a preview. Types
                // with no branch below keep the image GONE from cleanViewHolder.
                mOtherReferenceImage.setImageBitmap(null);
                if (referenceMsg.getMsgType() == ChatRoomDBConst.MSG_TYPE_IMAGE) {
                    String encodedImage = referenceMsg.getContent();
                    if (encodedImage != null) {
                        // The image becomes visible before decoding, so content that is not valid
                        // image data leaves a visible but empty preview.
                        mOtherReferenceImage.setVisibility(View.VISIBLE);

                        byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        if (decodedByte != null) {
                            mOtherReferenceImage.setImageBitmap(HolderCommon.convertView(mActivity, decodedByte));
                        }
                    }
                } else if (referenceMsg.getMsgType() == ChatRoomDBConst.MSG_TYPE_VIDEO) {
                    String encodedImage = referenceMsg.getContent();
                    if (encodedImage != null) {
                        mOtherReferenceImage.setVisibility(View.VISIBLE);

                        byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        if (decodedByte != null) {
                            // Video previews reuse the stored thumbnail and pass it through
                            // BitmapUtil.getVideoBitmap before the shared convertView sizing.
                            Bitmap srcBitmap = BitmapUtil.getVideoBitmap(mActivity, decodedByte);
                            mOtherReferenceImage.setImageBitmap(HolderCommon.convertView(mActivity, srcBitmap));
                        }
                    }
                } else if (referenceMsg.getMsgType() == ChatRoomDBConst.MSG_TYPE_DOCUMENT) {
                    mOtherReferenceImage.setVisibility(View.VISIBLE);
                    mOtherReferenceImage.setImageResource(referenceMsg.getIconResourceId());

                } else if (referenceMsg.getMsgType() == ChatRoomDBConst.MSG_TYPE_FILE) {
                    // Generic files are sorted by extension: image and video extensions get a
                    // decoded preview, document and audio extensions get the message's icon, and
                    // any other extension shows no preview.
                    String fileExt = referenceMsg.getFileExtension();
                    if (MsgUtil.IMAGE_TYPES.contains(fileExt)) {
                        String encodedImage = referenceMsg.getContent();
                        if (encodedImage != null) {
                            mOtherReferenceImage.setVisibility(View.VISIBLE);

                            byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            if (decodedByte != null) {
                                mOtherReferenceImage.setImageBitmap(HolderCommon.convertView(mActivity, decodedByte));
                            }
                        }
                    } else if (MsgUtil.VIDEO_TYPES.contains(fileExt)) {
                        String encodedImage = referenceMsg.getContent();
                        if (encodedImage != null) {
                            mOtherReferenceImage.setVisibility(View.VISIBLE);

                            byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            if (decodedByte != null) {
                                Bitmap srcBitmap = BitmapUtil.getVideoBitmap(mActivity, decodedByte);
                                mOtherReferenceImage.setImageBitmap(HolderCommon.convertView(mActivity, srcBitmap));
                            }
                        }
                    } else if (MsgUtil.DOCUMENT_TYPES.contains(fileExt) || MsgUtil.AUDIO_TYPES.contains(fileExt)) {
                        mOtherReferenceImage.setVisibility(View.VISIBLE);
                        mOtherReferenceImage.setImageResource(referenceMsg.getIconResourceId());
                    }
                }
            }

        } else {
            // A non-reply hides the whole quote block. The click listener is already null from
            // cleanViewHolder.
            mOtherReferenceGroup.setVisibility(View.GONE);
            mOtherReferenceGroupLine.setVisibility(View.GONE);
            mOtherReferenceText1.setVisibility(View.GONE);
            mOtherReferenceText2.setVisibility(View.GONE);
            mOtherReferenceImage.setVisibility(View.GONE);
            mOtherReferenceThumbnail.setVisibility(View.GONE);
        }

        // The time is set before the content branch so every variant below shows it.
        showOtherTime(message);

        String content = message.getContent();
        int msgType = message.getMsgType();
        String fromJid = message.getFromJid();
        String fromName = MsgUtil.getFromName(mActivity, fromJid, mUserCache);

        if (message.getMsgType() == ChatRoomDBConst.MSG_TYPE_AUDIO || message.getMsgType() == ChatRoomDBConst.MSG_TYPE_AUDIO_MP3) {
            this.showAudioContent(mOtherContent, mOtherPlayMark, mOtherDuration
                , R.drawable.voice_record_play_left, message.isPlayed(), message.getDuration());
            // The spinner appears while the audio body is still lazy or empty. Otherwise it stays
            // GONE from the reset.
            if (message.isLazyContent() || StringUtils.isBlank(message.getContent())) {
                mOtherDownloadProgress.setVisibility(View.VISIBLE);
            }
        } else if (message.getMsgType() == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE || message.getMsgType() == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE_SERVER) {
            this.showVoiceMessage(mOtherContent, mOtherPlayMark, message.isPlayed());
        } else if (message.getMsgType() == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD || message.getMsgType() == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD_SERVER) {
            this.showPersonalRecord(mOtherContent, message.getDuration(), content, mOtherPlayMark, message.isPlayed());
        } else if (message.getMsgType() == ChatRoomDBConst.MSG_TYPE_LOCATION) {
            this.showLocation(mOtherLocationTitle, mOtherContent, mOtherImage, mOtherLocation, message);
        } else if (message.getMsgType() == ChatRoomDBConst.MSG_TYPE_PUNCHCARD) {
            this.showPunchcard(mOtherPunchcardTitle, mOtherPunchcardTime, mOtherContent, mOtherImage, mOtherPunchcard, message);
        } else if (EmoticonUtils.isStickerContent(mActivity, content)) {
            this.showStickerImage(mOtherImage, content);
            // Stickers and single emotions drop the bubble color for a bare look, but only when
            // there is no quote; a reply keeps the bubble so the quote block stays framed.
            if (!isMsgReply) {
                mOtherBubble.setBackgroundColor(ContextCompat.getColor(mActivity,
                    android.R.color.transparent));
            }
        } else {
            String emotionId = EmoticonUtils.isSingleEmotionContent(mActivity, content);
            if (StringUtils.isNotBlank(emotionId)) {
                this.showEmotionImage(mOtherImage, emotionId);
                if (!isMsgReply) {
                    mOtherBubble.setBackgroundColor(ContextCompat.getColor(mActivity,
                        android.R.color.transparent));
                }
            } else {
                // Only the plain-text fallback goes through convertMsgIfNeed. The special types
                // above use the raw content.
                content = this.convertMsgIfNeed(message);
                showMessageContent(mOtherContent, mOtherImage, content, msgType, true, message);
            }
        }

        // Listeners attach after rendering, so the click handler receives the same content,
        // play-mark and duration views the audio renderer just filled.
        mOtherBubble.setSelected(true);
        mOtherBubble.setOnClickListener(new OtherOnClickListener(mActivity, message
            , mOtherContent, mOtherPlayMark, mOtherDuration));
        mOtherBubble.setOnLongClickListener(new OtherOnLongClickListener(mActivity, message));
        mOtherContent.setOnTouchListener(new TextOnTouchListener(mOtherBubble, true));

        this.showOtherName(fromName);
        populateContactPhoto(R.drawable.background_img_chat_item_others, message.getFromJid(), mOtherThumbnail
            , fromName, true);
    }

    /**
     * Renders an image message. When a caption exists, the image sits inside the bubble above the
     * caption. Otherwise it is shown alone and scaled by the 1.5 factor passed to resizeView.
     * Click and long-click go to whichever view is visible.
     */
    private void setOtherImageView(Message message) {
        String fromJid = message.getFromJid();
        String fromName = MsgUtil.getFromName(mActivity, fromJid, mUserCache);
        String content = message.getContent();

        mBoxOtherMessage.setVisibility(View.VISIBLE);
        this.showOtherTime(message);

        String extraMsgInfo = message.getExtraMsgInfo();
        // The image goes into the bubble when there is extra text, otherwise it is shown without bubble
        ImageView imageView;
        if (!TextUtils.isEmpty(extraMsgInfo)) {
            mOtherBubble.setVisibility(View.VISIBLE);
            mOtherBubble.setBackgroundResource(ViewUtils.MSG_OTHER_COLOR);
            imageView = mOtherImageExtra;
            imageView.setVisibility(View.VISIBLE);
            mOtherImageViewExtra.setVisibility(View.VISIBLE);
            mOtherImageExtra.setVisibility(View.VISIBLE);
            mOtherBubble.setSelected(true);
            mOtherBubble.setOnLongClickListener(new OtherOnLongClickListener(mActivity, message));
            mOtherBubble.setOnClickListener(new OtherOnClickListener(mActivity, message, null, null));
        } else {
            mOtherBubble.setVisibility(View.GONE);
            mOtherBubble.setBackgroundColor(ContextCompat.getColor(mActivity,
                android.R.color.transparent));
            mOtherNoBubbleImage.setVisibility(View.VISIBLE);
            imageView = mOtherNoBubbleImage;
            imageView.setVisibility(View.VISIBLE);
            mOtherNoBubbleImage.setSelected(true);
            mOtherNoBubbleImage.setOnLongClickListener(new OtherOnLongClickListener(mActivity, message));
            mOtherNoBubbleImage.setOnClickListener(new OtherOnClickListener(mActivity, message, null, null));
        }

        // Clears the recycled bitmap first, so null or undecodable content leaves an empty image
        // rather than the previous row's picture.
        imageView.setImageBitmap(null);

        if (content != null) {
            byte[] decodedString = Base64.decode(content, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            if (decodedByte != null) {
                // Only the bubble-less image is resized. The captioned image keeps its decoded
                // size.
                if (TextUtils.isEmpty(extraMsgInfo)) {
                    imageView.setImageBitmap(HolderCommon.resizeView(mActivity,
                        decodedByte, 1.5));
                } else {
                    imageView.setImageBitmap(decodedByte);
                }
            }
        }

        this.showOtherName(fromName);
        populateContactPhoto(R.drawable.background_img_chat_item_others, message.getFromJid(), mOtherThumbnail
            , fromName, true);

        // The caption gets emoticons sized to its line height, then AppUtils.convertMsg applies
        // mRegex and the target-message flag, presumably for search highlighting.
        if (!TextUtils.isEmpty(extraMsgInfo)) {
            int height = mOtherImageViewExtra.getLineHeight();
            SpannableString otherExtra = EmoticonUtils.getEmotionsString(mActivity, height
                , extraMsgInfo, false, true);
            SpannableString spannableString = AppUtils.convertMsg(otherExtra, extraMsgInfo
                , false, mRegex, isTargetMsg(message));

            mOtherImageViewExtra.setText(spannableString);
            mOtherImageViewExtra.setOnTouchListener(new TextOnTouchListener(mOtherBubble, true));

            // Pads the captioned image by 3 dp on the left and top and 8 dp on the right, with no
            // bottom padding, converting through dp2px so the spacing scales with screen density.
            int dp8 = HolderCommon.dp2px(mActivity, 8);
            int dp3 = HolderCommon.dp2px(mActivity, 3);
            mOtherImageExtra.setPadding(dp3, dp3, dp8, 0);
        }
    }

    /**
     * Same layout choice as setOtherImageView, but every visible thumbnail passes through
     * BitmapUtil.getVideoBitmap, and a missing picture falls back to the video_default drawable.
     */
    private void setOtherVideoView(Message message) {
        String fromJid = message.getFromJid();
        String fromName = MsgUtil.getFromName(mActivity, fromJid, mUserCache);
        String content = message.getContent();

        mBoxOtherMessage.setVisibility(View.VISIBLE);
        this.showOtherTime(message);

        String extraMsgInfo = message.getExtraMsgInfo();
        // The thumbnail goes into the bubble when there is extra text, otherwise it is shown without bubble
        ImageView imageView;
        if (!TextUtils.isEmpty(extraMsgInfo)) {
            mOtherBubble.setVisibility(View.VISIBLE);
            mOtherBubble.setBackgroundResource(ViewUtils.MSG_OTHER_COLOR);
            imageView = mOtherImageExtra;
            imageView.setVisibility(View.VISIBLE);
            mOtherImageViewExtra.setVisibility(View.VISIBLE);
            mOtherImageExtra.setVisibility(View.VISIBLE);
            mOtherBubble.setSelected(true);
            mOtherBubble.setOnLongClickListener(new OtherOnLongClickListener(mActivity, message));
            mOtherBubble.setOnClickListener(new OtherOnClickListener(mActivity, message, null, null));
        } else {
            mOtherBubble.setVisibility(View.GONE);
            mOtherBubble.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
            imageView = mOtherNoBubbleImage;
            imageView.setVisibility(View.VISIBLE);
            mOtherNoBubbleImage.setVisibility(View.VISIBLE);
            mOtherNoBubbleImage.setSelected(true);
            mOtherNoBubbleImage.setOnLongClickListener(new OtherOnLongClickListener(mActivity, message));
            mOtherNoBubbleImage.setOnClickListener(new OtherOnClickListener(mActivity, message, null, null));
        }

        // Stays null only when the fallback drawable cannot be loaded; then the image view is left
        // unset.
        Bitmap finalMsgBitmap = null;

        // Null content and undecodable content both fall back to video_default, so a video row
        // normally still shows a thumbnail.
        if (content == null) {
            Drawable videoDefaultBitmap = ContextCompat.getDrawable(mActivity, R.drawable.video_default);
            if (videoDefaultBitmap != null) {
                finalMsgBitmap = ((BitmapDrawable) videoDefaultBitmap).getBitmap();
            }
        } else {
            byte[] decodedString = Base64.decode(content, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            if (decodedByte == null) {
                Drawable videoDefaultBitmap = ContextCompat.getDrawable(mActivity, R.drawable.video_default);
                if (videoDefaultBitmap != null) {
                    finalMsgBitmap = ((BitmapDrawable) videoDefaultBitmap).getBitmap();
                }
            } else {
                finalMsgBitmap = decodedByte;
            }
        }

        if (finalMsgBitmap != null) {
            // As with images, only the bubble-less thumbnail is scaled by 1.5, and the scaling
            // happens before the video overlay.
            if (TextUtils.isEmpty(extraMsgInfo)) {
                Bitmap finalBitmap = HolderCommon.resizeView(mActivity, finalMsgBitmap, 1.5);
                Bitmap videoBitmap = BitmapUtil.getVideoBitmap(mActivity, finalBitmap);
                imageView.setImageBitmap(videoBitmap);
            } else {
                Bitmap videoBitmap = BitmapUtil.getVideoBitmap(mActivity, finalMsgBitmap);
                imageView.setImageBitmap(videoBitmap);
            }
        }

        this.showOtherName(fromName);
        populateContactPhoto(R.drawable.background_img_chat_item_others, message.getFromJid(), mOtherThumbnail
            , fromName, true);

        if (!TextUtils.isEmpty(extraMsgInfo)) {
            int height = mOtherImageViewExtra.getLineHeight();
            SpannableString otherExtra = EmoticonUtils.getEmotionsString(mActivity, height
                , extraMsgInfo, false, true);
            SpannableString spannableString = AppUtils
                .convertMsg(otherExtra, extraMsgInfo, false, mRegex, isTargetMsg(message));

            mOtherImageViewExtra.setText(spannableString);
            mOtherImageViewExtra.setOnTouchListener(new TextOnTouchListener(mOtherBubble, true));

            int dp8 = HolderCommon.dp2px(mActivity, 8);
            int dp3 = HolderCommon.dp2px(mActivity, 3);
            mOtherImageExtra.setPadding(dp3, dp3, dp8, 0);
        }
    }

    /**
     * Renders a non-image, non-video file inside the bubble: icon, display name (run through
     * convertMsg with mRegex), size text, and an optional emoticon-aware caption.
     */
    private void setOtherFileView(Message message) {
        String fromJid = message.getFromJid();
        String fromName = MsgUtil.getFromName(mActivity, fromJid, mUserCache);

        mBoxOtherMessage.setVisibility(View.VISIBLE);
        mOtherBubble.setVisibility(View.VISIBLE);
        mOtherFileArea.setVisibility(View.VISIBLE);
        mOtherFileIcon.setVisibility(View.VISIBLE);
        mOtherFileName.setVisibility(View.VISIBLE);
        mOtherFileDesc.setVisibility(View.VISIBLE);
        mOtherBubble.setBackgroundResource(ViewUtils.MSG_OTHER_COLOR);

        this.showOtherTime(message);

        String extraMsgInfo = message.getExtraMsgInfo();
        // The caption view stays GONE from the reset unless there is caption text.
        if (!TextUtils.isEmpty(extraMsgInfo)) {
            mOtherFileAreaExtraInfo.setVisibility(View.VISIBLE);
        }

        mOtherBubble.setSelected(true);
        mOtherBubble.setOnLongClickListener(new OtherOnLongClickListener(mActivity, message));
        mOtherBubble.setOnClickListener(new OtherOnClickListener(mActivity, message, null, null));

        this.showOtherName(fromName);
        populateContactPhoto(R.drawable.background_img_chat_item_others, message.getFromJid(), mOtherThumbnail
            , fromName, true);

        // The name goes through the same regex conversion as captions, so matches inside file
        // names are treated like matches in text.
        String fileName = message.getFileNameForDisp();
        mOtherFileName.setText(AppUtils.convertMsg(fileName, mRegex, isTargetMsg(message)));
        mOtherFileDesc.setText(message.getFileSizeToDisp());
        mOtherFileIcon.setImageResource(message.getIconResourceId());

        if (!TextUtils.isEmpty(extraMsgInfo)) {
            int height = mOtherFileAreaExtraInfo.getLineHeight();
            SpannableString otherExtra = EmoticonUtils.getEmotionsString(mActivity, height
                , extraMsgInfo, false, true);
            SpannableString spannableString = AppUtils
                .convertMsg(otherExtra, extraMsgInfo, false, mRegex, isTargetMsg(message));

            mOtherFileAreaExtraInfo.setText(spannableString);
            mOtherFileAreaExtraInfo.setOnTouchListener(new TextOnTouchListener(mOtherBubble, true));
        }
    }

    /**
     * Renders a file whose name ends in ".tiff" as a fax: a size line and a preview scaled to that
     * line's width.
     */
    private void setOtherTiffView(Message message) {
        String fromJid = message.getFromJid();
        String fromName = MsgUtil.getFromName(mActivity, fromJid, mUserCache);
        String content = message.getContent();

        mBoxOtherMessage.setVisibility(View.VISIBLE);
        mOtherBubble.setVisibility(View.VISIBLE);
        mOtherBubble.setBackgroundResource(ViewUtils.MSG_OTHER_COLOR);
        mOtherFaxImage.setVisibility(View.VISIBLE);
        mOtherFaxInfo.setVisibility(View.VISIBLE);
        mOtherFaxDesc.setVisibility(View.VISIBLE);

        this.showOtherTime(message);

        mOtherBubble.setSelected(true);
        mOtherBubble.setOnClickListener(new OtherOnClickListener(mActivity, message, null, null));
        mOtherBubble.setOnLongClickListener(new OtherOnLongClickListener(mActivity, message));

        this.showOtherName(fromName);
        populateContactPhoto(R.drawable.background_img_chat_item_others, message.getFromJid(), mOtherThumbnail
            , fromName, true);

        // The fax preview width follows the size text: its measured pixel width plus 50. For
        // example, text measuring 120 px gives a width of 170 for resizeFaxView with factor 1.0.
        String fileSize = mActivity.getString(R.string.media_fax_size, message.getFileSizeToDisp());
        mOtherFaxDesc.setText(fileSize);
        int faxPadding = 50;
        int bitmapWidth = (int) mOtherFaxDesc.getPaint().measureText(fileSize) + faxPadding;

        // Null or undecodable content clears the fax image, which stays visible but empty.
        if (content == null) {
            mOtherFaxImage.setImageBitmap(null);
        } else {
            byte[] decodedString = Base64.decode(content, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            if (decodedByte != null) {
                mOtherFaxImage.setImageBitmap(HolderCommon.resizeFaxView(mActivity, decodedByte, bitmapWidth, 1.0));
            } else {
                mOtherFaxImage.setImageBitmap(null);
            }
        }
    }

    /**
     * Shows the sender name only for chat types 1 and 2 and only when a name was resolved; for any
     * other case the view is hidden. The first setVisibility call is overridden by the branch
     * below.
     */
    private void showOtherName(String fromName) {
        mOtherSenderName.setVisibility(View.VISIBLE);
        mOtherSenderName.setSelected(true);

        int chatType = mActivity.getChatType();
        if ((chatType == 1 || chatType == 2) && fromName != null) {
            mOtherSenderName.setText(fromName);
            mOtherSenderName.setVisibility(View.VISIBLE);
        } else {
            mOtherSenderName.setVisibility(View.GONE);
        }
    }

    /**
     * Formats the server time with DateTimeUtil using format argument 2 and always shows the
     * timestamp.
     */
    private void showOtherTime(Message message) {
        mOtherMessageTime.setText(DateTimeUtil.getTimeStr(mActivity, message.getServerTime(), 2));
        mOtherMessageTime.setVisibility(View.VISIBLE);
    }

    /**
     * Maps a message to a layout code. Two inbound phone-call types always render as text. TEXT
     * maps to text. FILE is split by a ".tiff" name suffix, then by MIME type, then by message
     * type. Anything else returns -1, which bind rejects.
     */
    private int convertType(Message message) {
        Message.ContentType contentType = message.getContentType();
        int msgType = message.getMsgType();
        // These message types are always shown as a text message
        if (msgType == ChatRoomDBConst.MSG_TYPE_PHONE_INBOUND_TALK || msgType == ChatRoomDBConst.MSG_TYPE_PHONE_INBOUND_CANCEL) {
            return TYPE_OTHER_MESSAGE;
        }
        switch (contentType) {
            case TEXT:
                return TYPE_OTHER_MESSAGE;
            case FILE:
                String filename = message.getFileName();
                // The suffix check is case-sensitive: "scan.tiff" becomes a fax, while "scan.TIFF"
                // continues to the MIME checks.
                if (filename.endsWith(".tiff")) {
                    return TYPE_OTHER_TIFF;
                } else {
                    String mimeType = message.getMimeType();
                    // A blank stored MIME type is derived from the file name. For example,
                    // "photo.png" yields an image layout if FileUtil returns "image/png".
                    if (StringUtils.isBlank(mimeType)) {
                        mimeType = FileUtil.getFileMimeType(message.getFileName());
                    }

                    if (mimeType != null) {
                        // SVG is tested before the general "image/" prefix, so "image/svg+xml"
                        // renders as a file card instead of a decoded bitmap.
                        if (mimeType.startsWith("image/svg")) {
                            return TYPE_OTHER_FILE;
                        } else if (mimeType.startsWith("image/")) {
                            return TYPE_OTHER_IMAGE;
                        } else if (mimeType.startsWith("video/")) {
                            return TYPE_OTHER_VIDEO;
                        } else {
                            return TYPE_OTHER_FILE;
                        }
                    } else {
                        // With no MIME type at all, the stored message type decides, and anything
                        // other than image or video becomes a file card.
                        if (message.getMsgType() == ChatRoomDBConst.MSG_TYPE_IMAGE) {
                            return TYPE_OTHER_IMAGE;
                        } else if (message.getMsgType() == ChatRoomDBConst.MSG_TYPE_VIDEO) {
                            return TYPE_OTHER_VIDEO;
                        } else {
                            return TYPE_OTHER_FILE;
                        }
                    }
                }
            // Reached for every content type other than TEXT and FILE; the -1 makes bind throw.
            default:
                return -1;
        }
    }

    /**
     * Hides every child view and detaches the listeners that the setters attach, returning the row
     * to a blank state before bind. mOtherBubble is used without a null check, so every row layout
     * must contain otherBubble.
     */
    private void cleanViewHolder() {
        cleanView(mOtherFileArea);
        cleanView(mOtherFileAreaExtraInfo);
        cleanView(mOtherFileIcon);
        cleanView(mOtherFileName);
        cleanView(mOtherFileDesc);

        cleanView(mBoxOtherMessage);
        cleanView(mOtherThumbnail);
        cleanView(mOtherSenderName);
        cleanView(mOtherBubble);
        // The quote block's scroll listener is cleared here because only replies set it again.
        if (mOtherReferenceGroup != null) {
            cleanView(mOtherReferenceGroup);
            mOtherReferenceGroup.setOnClickListener(null);
        }
        cleanView(mOtherReferenceGroupLine);
        cleanView(mOtherReferenceThumbnail);
        cleanView(mOtherReferenceText1);
        cleanView(mOtherReferenceText2);
        if (mOtherReferenceImage != null) {
            cleanView(mOtherReferenceImage);
        }
        // Removes the bubble color; each setter sets it again with MSG_OTHER_COLOR or transparent.
        mOtherBubble.setBackgroundResource(0);
        cleanView(mOtherContent);
        // Audio and voice renderers may put compound drawables on the content text, so they are
        // cleared before reuse.
        if (mOtherContent != null) {
            mOtherContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        cleanView(mOtherImage);
        // The bubble-less image carries its own listeners in the image and video layouts and must
        // be detached, or a tap on a reused row would act on the old message.
        if (mOtherNoBubbleImage != null) {
            cleanView(mOtherNoBubbleImage);
            mOtherNoBubbleImage.setOnTouchListener(null);
            mOtherNoBubbleImage.setOnClickListener(null);
            mOtherNoBubbleImage.setOnLongClickListener(null);
        }
        cleanView(mOtherPlayMark);

        cleanView(mOtherMessageTime);
        cleanView(mOtherDuration);
        cleanView(mOtherDownloadProgress);

        cleanView(mOtherImageViewExtra);
        cleanView(mOtherImageExtra);

        cleanView(mOtherLocation);
        cleanView(mOtherLocationTitle);
        cleanView(mOtherPunchcard);
        cleanView(mOtherPunchcardTitle);
        cleanView(mOtherPunchcardTime);

        // Bubble listeners are cleared for every layout, since each setter that shows the bubble
        // attaches new ones.
        mOtherBubble.setOnTouchListener(null);
        mOtherBubble.setOnClickListener(null);
        mOtherBubble.setOnLongClickListener(null);

        cleanView(mOtherFaxInfo);
        cleanView(mOtherFaxDesc);
        cleanView(mOtherFaxImage);
    }

    /**
     * Null-safe hide used for each reset. MixtureTextView gets cleanup() before it is hidden.
     */
    private void cleanView(View view) {
        if (view != null) {
            if (view instanceof MixtureTextView) {
                ((MixtureTextView) view).cleanup();
            }
            view.setVisibility(View.GONE);
        }
    }
}
