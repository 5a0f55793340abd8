/*
 * Renders one chat Message into a recycled row made of "my" views. bind first hides every view
 * through cleanViewHolder. convertType then maps the content type, file name, MIME type and
 * message type onto one of five layout codes: plain, image, file, video or TIFF. The matching
 * set-method turns on only that layout's views and fills them. All set-methods share the status
 * helpers: showErrorInfo, then showProgressBar, for the failed, sending and upload indicators,
 * showReadCount for the read label and showMyTime for the timestamp. Because the row is reused,
 * each binding must reset images and listeners it may have left behind.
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
import com.torbeto.mobile.ezuc.chat.CancelUploadListener;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.chat.ChatRoomMsgAdapter;
import com.torbeto.mobile.ezuc.chat.MyOnClickErrorListener;
import com.torbeto.mobile.ezuc.chat.MyOnClickListener;
import com.torbeto.mobile.ezuc.chat.MyOnLongClickListener;
import com.torbeto.mobile.ezuc.chat.TextOnTouchListener;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonUtils;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.BitmapUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.MsgUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.QuoteItem;
import com.torbeto.mobile.ezuc.util.ViewUtils;
import com.torbeto.mobile.view.DateTimeUtil;
import com.torbeto.mobile.view.MixtureTextView;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Holder whose bind picks one of five layouts per message; view references are cached once and
 * reset on every bind.
 */
public class MyMsgHolder extends NormalMsgHolder {

    /**
     * Layout codes that convertType returns and bind switches on; convertType's -1 matches none of
     * them and reaches bind's exception branch.
     */
    private final static int TYPE_MY_MESSAGE = 10;
    private final static int TYPE_MY_IMAGE = 11;
    private final static int TYPE_MY_FILE = 12;
    private final static int TYPE_MY_VIDEO = 13;
    private final static int TYPE_MY_TIFF = 14;
    /**
     * View references cached from the row layout in the constructor; cleanView accepts null, so a
     * layout lacking one of these ids still binds through the cleanup path.
     */
    private final View mBoxMyMessage;
    private final ImageView mMyMessageFailed;
    private final ProgressBar mMyMessageSending;
    private final ImageView mMyThumbnail;
    private final ViewGroup mMyBubble;
    private final ViewGroup mMyReferenceGroup;
    private final TextView mMyReferenceGroupLine;
    private final ImageView mMyReferenceThumbnail;
    private final TextView mMyReferenceText1;
    private final TextView mMyReferenceText2;
    private final ImageView mMyReferenceImage;
    private final TextView mMyContent;
    private final TextView mMyMessageReadCount;
    private final TextView mMyMessageTime;
    private final ImageView mMyLocation;
    private final ImageView mMyPunchCard;
    private final ImageView mMyImage;
    private final ImageView mMyNoBubbleImage;
    private final ProgressBar mProgressBarMyImageProgress;
    private final View mCancelbtn;
    private final View mMyPlayMark;
    private final TextView mMyDuration;
    private final ProgressBar mMyDownloadProgress;
    private final MixtureTextView mMyImageViewExtra;
    private final ImageView mMyImageExtra;
    private final LinearLayout mMyFileArea;
    private final TextView mMyFileAreaExtraInfo;
    private final ImageView mMyFileIcon;
    private final TextView mMyFileName;
    private final TextView mMyFileDesc;
    private final TextView mMyLocationTitle;
    private final TextView mMyPunchcardTitle;
    private final TextView mMyPunchcardTime;
    private final RelativeLayout mMyFaxInfo;
    private final TextView mMyFaxDesc;
    private final ImageView mMyFaxImage;

    /**
     * Hands the shared activity, chat id, own jid, contact map and click listener to
     * NormalMsgHolder, then resolves every view by id once so that bind does no lookups.
     */
    public MyMsgHolder(
            View itemView,
            ChatRoomActivity activity,
            String chatId,
            String myJid,
            HashMap<String, LiteContact> contactsMap,
            ChatRoomMsgAdapter.OnItemClickListener onItemClickListener) {
        super(itemView, activity, chatId, myJid, contactsMap, onItemClickListener);
        // My
        mBoxMyMessage = itemView.findViewById(R.id.boxMyMessage);
        mMyMessageFailed = itemView.findViewById(R.id.myMessageFailed);
        mMyMessageSending = itemView.findViewById(R.id.myMessageSending);
        mMyThumbnail = itemView.findViewById(R.id.myThumbnail);
        mMyBubble = itemView.findViewById(R.id.myBubble);
        mMyReferenceGroup = itemView.findViewById(R.id.myReferenceGroup);
        mMyReferenceGroupLine = itemView.findViewById(R.id.myReferenceGroupLine);
        mMyReferenceThumbnail = itemView.findViewById(R.id.myReferenceThumbnail);
        mMyReferenceText1 = itemView.findViewById(R.id.myReferenceText1);
        mMyReferenceText2 = itemView.findViewById(R.id.myReferenceText2);
        mMyReferenceImage = itemView.findViewById(R.id.myReferenceImage);
        mMyContent = itemView.findViewById(R.id.myContent);
        mMyMessageReadCount = itemView.findViewById(R.id.myMessageReadCount);
        mMyMessageTime = itemView.findViewById(R.id.myMessageTime);
        mMyLocation = itemView.findViewById(R.id.myLocation);
        mMyPunchCard = itemView.findViewById(R.id.myPunchCard);
        mMyImage = itemView.findViewById(R.id.myImage);
        mMyNoBubbleImage = itemView.findViewById(R.id.myNoBubbleImage);
        mProgressBarMyImageProgress = itemView.findViewById(R.id.progressBarMyImageProgress);
        mCancelbtn = itemView.findViewById(R.id.imgCancel);
        mMyPlayMark = itemView.findViewById(R.id.myPlayMark);
        mMyDuration = itemView.findViewById(R.id.myDuration);
        mMyDownloadProgress = itemView.findViewById(R.id.myDownloadProgress);
        mMyImageViewExtra = itemView.findViewById(R.id.myImageViewExtra);
        mMyImageExtra = itemView.findViewById(R.id.myImageExtra);
        mMyFileArea = itemView.findViewById(R.id.myFileArea);
        mMyFileAreaExtraInfo = itemView.findViewById(R.id.myFileAreaExtraInfo);
        mMyFileIcon = itemView.findViewById(R.id.myFileIcon);
        mMyFileName = itemView.findViewById(R.id.myFileName);
        mMyFileDesc = itemView.findViewById(R.id.myFileDesc);
        mMyLocationTitle = itemView.findViewById(R.id.myLocationTitle);
        mMyPunchcardTitle = itemView.findViewById(R.id.myPunchcardTitle);
        mMyPunchcardTime = itemView.findViewById(R.id.myPunchcardTime);
        mMyFaxInfo = itemView.findViewById(R.id.myFaxInfo);
        mMyFaxDesc = itemView.findViewById(R.id.myFaxDesc);
        mMyFaxImage = itemView.findViewById(R.id.myFaxImage);
    }

    @Override
    public void bind(ChatDataItem item) {
        // Must run first: every view goes back to GONE and listeners are cleared, so each
        // set-method only has to switch on what its layout uses.
        cleanViewHolder();
        Message msg = (Message) item;
        // A message whose content is still lazy is recorded in the activity's shared
        // lazyContentMap as packet id to database id before checkLazyLoad runs.
        if (msg.isLazyContent()) {
            mActivity.lazyContentMap.put(msg.getPacketId(), msg.getId());
        }

        ChatRoomManager.checkLazyLoad(mActivity, msg);

        // Example: a FILE message named "scan.tiff" yields 14 and goes to setMyTiffView, while a
        // TEXT message yields 10 and goes to setMyMessageView.
        int type = convertType(msg);
        switch (type) {
            case TYPE_MY_MESSAGE://10
                setMyMessageView(msg);
                break;
            case TYPE_MY_IMAGE://11
                setMyImageView(msg);
                break;
            case TYPE_MY_FILE://12
                setMyFileView(msg);
                break;
            case TYPE_MY_VIDEO://13
                setMyVideoView(msg);
                break;
            case TYPE_MY_TIFF://14
                setMyTiffView(msg);
                break;
            default:
                // Reached when convertType returns -1, that is, a content type other than TEXT or
                // FILE on a message that is not a phone inbound talk or cancel.
                throw new IllegalStateException("Unexpected value: " + type);
        }
    }

    /**
     * Plain layout: handles text, audio, personal records, voice messages, location, punch card,
     * sticker and single-emotion messages, plus the quoted reply box above any of them.
     */
    private void setMyMessageView(Message msg) {
        String content = msg.getContent();
        int msgType = msg.getMsgType();
        boolean isMsgPlaying = msg.isPlayed();

        mBoxMyMessage.setVisibility(View.VISIBLE);
        mMyBubble.setVisibility(View.VISIBLE);
        mMyBubble.setBackgroundResource(ViewUtils.MSG_MY_COLOR);

        Message referenceMsg = null;
        String refPacketId = null;
        // The cheap substring test avoids parsing JSON for most messages; a parse failure is only
        // logged and the message is then shown as if it had no reply.
        if (msg.getProps() != null && msg.getProps().contains("refPacketId")) {
            //Reply Message({"refPacketId":"xxxxxxxxxxxx"})
            try {
                JSONObject jsonObject = new JSONObject(msg.getProps());
                if (jsonObject.has("refPacketId")) {
                    refPacketId = jsonObject.getString("refPacketId");
                    // referenceMsg stays null if the local lookup finds nothing, which later
                    // selects the "unable to load" branch.
                    referenceMsg = UCDBMessage.findMsgByPacketId(mActivity, refPacketId);
                }
            } catch (Exception e) {
                Log.e("NormalMsgHolder", e.getMessage(), e);
            }
        }

        // hasRef depends only on the packet id being present, not on the lookup succeeding, so a
        // reply to a missing or recalled message still shows the quote box with fallback text.
        boolean hasRef = StringUtils.isNotBlank(refPacketId);

        if (hasRef) {
            mMyReferenceGroup.setVisibility(View.VISIBLE);
            final String fRefPacketId = refPacketId;
            // Tapping the quote scrolls the chat to the referenced packet; the lambda needs the
            // final copy because refPacketId is reassigned above.
            mMyReferenceGroup.setOnClickListener(v -> mActivity.scrollOnPacketId(fRefPacketId));
            mMyReferenceGroupLine.setVisibility(View.VISIBLE);
            mMyReferenceText1.setVisibility(View.VISIBLE);
            if (referenceMsg != null && !referenceMsg.isRecalled()) {
                mMyReferenceText2.setVisibility(View.VISIBLE);
                QuoteItem quoteItem = MsgUtil.getQuoteItem(mActivity, referenceMsg);
                // First quote line is the sender's short name, then the comma2 string, then the
                // short time.
                String quoteText1 = quoteItem.getShortName() + mActivity.getString(R.string.comma2) + quoteItem.getTimeShort();
                mMyReferenceText1.setText(quoteText1);
                if (StringUtils.isNotBlank(quoteItem.getMsgContent())) {
                    // The text's line height is passed as the emoticon size, so inline emoticons
                    // match the quoted text's height.
                    int size = mMyReferenceText2.getLineHeight();
                    SpannableString spannableString = EmoticonUtils.getEmotionsString(mActivity, size, quoteItem.getMsgContent().trim(), false, false);
                    mMyReferenceText2.setText(spannableString);
                } else {
                    mMyReferenceText2.setText("");
                }
                populateContactPhoto(R.drawable.background_img_chat_item_user, referenceMsg.getFromJid(), mMyReferenceThumbnail, null, false);
                // The preview is cleared before the type branches because some branches set no
                // image and a failed decode sets none either.
                mMyReferenceImage.setImageBitmap(null);
                if (referenceMsg.getMsgType() == ChatRoomDBConst.MSG_TYPE_IMAGE) {
                    String refImageContent = referenceMsg.getContent();
                    if (refImageContent != null) {
                        mMyReferenceImage.setVisibility(View.VISIBLE);
                        // Image references hold Base64 thumbnail bytes; if BitmapFactory returns
                        // null the view stays visible but empty.
                        byte[] decodedString = Base64.decode(refImageContent, Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        if (decodedByte != null) {
                            mMyReferenceImage.setImageBitmap(HolderCommon.convertView(mActivity, decodedByte));
                        }
                    }
                } else if (referenceMsg.getMsgType() == ChatRoomDBConst.MSG_TYPE_VIDEO) {
                    String refVideoContent = referenceMsg.getContent();
                    if (refVideoContent != null) {
                        mMyReferenceImage.setVisibility(View.VISIBLE);
                        byte[] decodedString = Base64.decode(refVideoContent, Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        if (decodedByte != null) {
                            // Video thumbnails pass through getVideoBitmap before convertView,
                            // unlike plain image thumbnails.
                            Bitmap bmpView = BitmapUtil.getVideoBitmap(mActivity, decodedByte);
                            mMyReferenceImage.setImageBitmap(HolderCommon.convertView(mActivity, bmpView));
                        }
                    }
                } else if (referenceMsg.getMsgType() == ChatRoomDBConst.MSG_TYPE_DOCUMENT) {
                    mMyReferenceImage.setVisibility(View.VISIBLE);
                    mMyReferenceImage.setImageResource(referenceMsg.getIconResourceId());
                } else if (referenceMsg.getMsgType() == ChatRoomDBConst.MSG_TYPE_FILE) {
                    // MSG_TYPE_FILE references choose their preview by file extension; an
                    // extension found in none of the image, video, document or audio sets gets no
                    // preview image.
                    String referenceFileExtension = referenceMsg.getFileExtension();
                    if (MsgUtil.IMAGE_TYPES.contains(referenceFileExtension)) {
                        String refFileImageContent = referenceMsg.getContent();
                        if (refFileImageContent != null) {
                            mMyReferenceImage.setVisibility(View.VISIBLE);
                            byte[] decodedString = Base64.decode(refFileImageContent, Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            if (decodedByte != null) {
                                mMyReferenceImage.setImageBitmap(HolderCommon.convertView(mActivity, decodedByte));
                            }
                        }
                    } else if (MsgUtil.VIDEO_TYPES.contains(referenceFileExtension)) {
                        String refFileVideoContent = referenceMsg.getContent();
                        if (refFileVideoContent != null) {
                            mMyReferenceImage.setVisibility(View.VISIBLE);
                            byte[] decodedString = Base64.decode(refFileVideoContent, Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            if (decodedByte != null) {
                                Bitmap bmpView = BitmapUtil.getVideoBitmap(mActivity, decodedByte);
                                mMyReferenceImage.setImageBitmap(HolderCommon.convertView(mActivity, bmpView));
                            }
                        }
                    } else if (MsgUtil.DOCUMENT_TYPES.contains(referenceFileExtension) || MsgUtil.AUDIO_TYPES.contains(referenceFileExtension)) {
                        mMyReferenceImage.setVisibility(View.VISIBLE);
                        mMyReferenceImage.setImageResource(referenceMsg.getIconResourceId());
                    }
                }
            } else {
                // Referenced message not found or recalled: only the first line stays, carrying
                // the fallback string, and the thumbnail, image and second line are hidden.
                mMyReferenceText1.setText(mActivity.getString(R.string.chat_unable_to_load_reply_msg));
                mMyReferenceText2.setVisibility(View.GONE);
                mMyReferenceImage.setVisibility(View.GONE);
                mMyReferenceThumbnail.setVisibility(View.GONE);
            }
        } else {
            // No reply: every quote view is hidden explicitly, matching the state cleanViewHolder
            // already left.
            mMyReferenceGroup.setVisibility(View.GONE);
            mMyReferenceGroupLine.setVisibility(View.GONE);
            mMyReferenceText1.setVisibility(View.GONE);
            mMyReferenceText2.setVisibility(View.GONE);
            mMyReferenceImage.setVisibility(View.GONE);
            mMyReferenceThumbnail.setVisibility(View.GONE);
        }

        showErrorInfo(msg);
        // Plain messages never show the upload progress or cancel button; called after
        // showErrorInfo so the sending icon it may have shown is kept.
        showProgressBar(false);
        showReadCount(msg);
        showMyTime(msg);

        // Audio rows show the play mark and duration; the download spinner appears while the
        // content is lazy or still blank.
        if (msg.getMsgType() == ChatRoomDBConst.MSG_TYPE_AUDIO || msg.getMsgType() == ChatRoomDBConst.MSG_TYPE_AUDIO_MP3) {
            showAudioContent(mMyContent, mMyPlayMark, mMyDuration, R.drawable.voice_record_play, isMsgPlaying, msg.getDuration());
            if (msg.isLazyContent() || StringUtils.isBlank(msg.getContent())) {
                mMyDownloadProgress.setVisibility(View.VISIBLE);
            }
        } else if (msg.getMsgType() == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD || msg.getMsgType() == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD_SERVER) {
            showPersonalRecord(mMyContent, msg.getDuration(), content, mMyPlayMark, msg.isPlayed());
        } else if (msg.getMsgType() == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE || msg.getMsgType() == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE_SERVER) {
            showVoiceMessage(mMyContent, mMyPlayMark, msg.isPlayed());
        } else if (msg.getMsgType() == ChatRoomDBConst.MSG_TYPE_LOCATION) {
            showLocation(mMyLocationTitle, mMyContent, mMyImage, mMyLocation, msg);
        } else if (msg.getMsgType() == ChatRoomDBConst.MSG_TYPE_PUNCHCARD) {
            showPunchcard(mMyPunchcardTitle, mMyPunchcardTime, mMyContent, mMyImage, mMyPunchCard, msg);
        } else if (EmoticonUtils.isStickerContent(mActivity, content)) {
            showStickerImage(mMyImage, content);
            if (!hasRef) {
                mMyBubble.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
            }
        } else {
            // A non-blank result means the whole content is one emotion, shown as an image with
            // the same transparent-bubble rule as stickers.
            String emotionContent = EmoticonUtils.isSingleEmotionContent(mActivity, content);
            if (StringUtils.isNotBlank(emotionContent)) {
                showEmotionImage(mMyImage, emotionContent);
                if (!hasRef) {
                    mMyBubble.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
                }
            } else {
                // Everything else is rendered as text after convertMsgIfNeed.
                showMessageContent(mMyContent, mMyImage, convertMsgIfNeed(msg), msgType, false, msg);
            }
        }
        // For Message events
        mMyBubble.setSelected(true);
        // Bubble listeners are rebound on every bind because cleanViewHolder removed the previous
        // row's ones.
        mMyBubble.setOnLongClickListener(new MyOnLongClickListener(mActivity, msg));
        mMyBubble.setOnClickListener(new MyOnClickListener(mActivity, msg, mMyContent, mMyPlayMark, mMyDuration));
        mMyContent.setOnTouchListener(new TextOnTouchListener(mMyBubble, false));
        // The message's own sender photo uses true as the last argument, while the quoted sender's
        // photo above uses false.
        populateContactPhoto(R.drawable.background_img_chat_item_user, msg.getFromJid(), mMyThumbnail, null, true);
    }

    /**
     * Image layout: a captioned image goes into the bubble with mMyImageExtra, an uncaptioned one
     * into mMyNoBubbleImage with the bubble hidden.
     */
    private void setMyImageView(Message msg) {
        String status = msg.getStatus();
        String content = msg.getContent();

        mBoxMyMessage.setVisibility(View.VISIBLE);
        String extraMsgInfo = msg.getExtraMsgInfo();//mixtureMsgExtra
        // With a caption the image sits in the bubble, otherwise in the bubble-less view
        ImageView imageView;
        if (!TextUtils.isEmpty(extraMsgInfo)) {
            mMyBubble.setVisibility(View.VISIBLE);
            mMyBubble.setBackgroundResource(ViewUtils.MSG_MY_COLOR);
            imageView = mMyImageExtra;
            imageView.setVisibility(View.VISIBLE);
            mMyImageViewExtra.setVisibility(View.VISIBLE);
            mMyBubble.setSelected(true);
            mMyBubble.setOnLongClickListener(new MyOnLongClickListener(mActivity, msg));
            // With a caption the click and long-click handlers sit on the bubble; without one they
            // sit on the bubble-less image.
            mMyBubble.setOnClickListener(new MyOnClickListener(mActivity, msg, null, null));
        } else {
            mMyBubble.setVisibility(View.GONE);
            mMyBubble.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
            imageView = mMyNoBubbleImage;
            mMyNoBubbleImage.setVisibility(View.VISIBLE);
            mMyNoBubbleImage.setSelected(true);
            mMyNoBubbleImage.setOnLongClickListener(new MyOnLongClickListener(mActivity, msg));
            mMyNoBubbleImage.setOnClickListener(new MyOnClickListener(mActivity, msg, null, null));
        }
        showErrorInfo(msg);
        // status must be non-null, since equals is called on it here and in showErrorInfo.
        showProgressBar(status.equals("UPLOADING"));
        showReadCount(msg);
        showMyTime(msg);
        // The cancel listener is always attached; the button is visible only when showProgressBar
        // received true.
        mCancelbtn.setOnClickListener(new CancelUploadListener(msg, mActivity));
        // Cleared before decoding so that a null or undecodable body leaves an empty view rather
        // than a recycled bitmap.
        imageView.setImageBitmap(null);

        if (content != null) {
            byte[] decodedString = Base64.decode(content, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            if (decodedByte != null) {
                if (TextUtils.isEmpty(extraMsgInfo)) {
                    // Bubble-less images are scaled by resizeView with a factor of 1.5; captioned
                    // images are used as decoded.
                    imageView.setImageBitmap(HolderCommon.resizeView(mActivity, decodedByte, 1.5));
                } else {
                    imageView.setImageBitmap(decodedByte);
                }
            }
        }
        // For Message events
        populateContactPhoto(R.drawable.background_img_chat_item_user, msg.getFromJid(), mMyThumbnail, null, true);

        if (!TextUtils.isEmpty(extraMsgInfo)) {
            // Despite its name, maxLines holds the caption's line height, which is the emoticon
            // size getEmotionsString receives.
            int maxLines = mMyImageViewExtra.getLineHeight();
            SpannableString spannableString = AppUtils.convertMsg(EmoticonUtils.getEmotionsString(mActivity, maxLines, extraMsgInfo, false, true), extraMsgInfo, false, mRegex, isTargetMsg(msg));
            mMyImageViewExtra.setText(spannableString);
            mMyImageViewExtra.setOnTouchListener(new TextOnTouchListener(mMyBubble, false));
            // Padding of 3dp on the left and top and 8dp on the right, with none at the bottom,
            // offsets the captioned image inside the bubble.
            int padding3 = HolderCommon.dp2px(mActivity, 8);
            int padding2 = HolderCommon.dp2px(mActivity, 3);
            mMyImageExtra.setPadding(padding2, padding2, padding3, 0);
        }
    }

    /**
     * File layout: always bubbled, with icon, display name and size, plus an optional caption
     * below.
     */
    private void setMyFileView(Message msg) {
        String status = msg.getStatus();

        mBoxMyMessage.setVisibility(View.VISIBLE);
        mMyBubble.setVisibility(View.VISIBLE);
        mMyFileArea.setVisibility(View.VISIBLE);
        mMyFileIcon.setVisibility(View.VISIBLE);
        mMyFileName.setVisibility(View.VISIBLE);
        mMyFileDesc.setVisibility(View.VISIBLE);
        mMyBubble.setBackgroundResource(ViewUtils.MSG_MY_COLOR);

        String extraMsgInfo = msg.getExtraMsgInfo();//mixtureMsgExtra
        // The caption view is only made visible here; its text is set near the end of the method.
        if (!TextUtils.isEmpty(extraMsgInfo)) {
            mMyFileAreaExtraInfo.setVisibility(View.VISIBLE);
        }

        showErrorInfo(msg);
        showProgressBar(status.equals("UPLOADING"));
        showReadCount(msg);
        showMyTime(msg);

        mCancelbtn.setOnClickListener(new CancelUploadListener(msg, mActivity));
        mMyBubble.setSelected(true);
        mMyBubble.setOnLongClickListener(new MyOnLongClickListener(mActivity, msg));
        mMyBubble.setOnClickListener(new MyOnClickListener(mActivity, msg, null, null));

        populateContactPhoto(R.drawable.background_img_chat_item_user, msg.getFromJid(), mMyThumbnail, null, true);

        // The display name goes through convertMsg with the holder's mRegex and isTargetMsg
        // result, as captions do.
        mMyFileName.setText(AppUtils.convertMsg(msg.getFileNameForDisp(), mRegex, isTargetMsg(msg)));
        mMyFileDesc.setText(msg.getFileSizeToDisp());
        mMyFileIcon.setImageResource(msg.getIconResourceId());
        if (!TextUtils.isEmpty(extraMsgInfo)) {
            int maxLines = mMyFileAreaExtraInfo.getLineHeight();
            SpannableString spannableString = AppUtils.convertMsg(EmoticonUtils.getEmotionsString(mActivity, maxLines, extraMsgInfo, false, true), extraMsgInfo, false, mRegex, isTargetMsg(msg));
            mMyFileAreaExtraInfo.setText(spannableString);
            mMyFileAreaExtraInfo.setOnTouchListener(new TextOnTouchListener(mMyBubble, false));
        }
    }

    /**
     * Video layout: same bubble or no-bubble choice as images, but the thumbnail always gets
     * getVideoBitmap's treatment.
     */
    private void setMyVideoView(Message msg) {
        String status = msg.getStatus();
        String content = msg.getContent();

        mBoxMyMessage.setVisibility(View.VISIBLE);
        String extraMsgInfo = msg.getExtraMsgInfo();//mixtureMsgExtra
        // With a caption the thumbnail sits in the bubble, otherwise in the bubble-less view
        ImageView imageView;
        if (!TextUtils.isEmpty(extraMsgInfo)) {
            mMyBubble.setVisibility(View.VISIBLE);
            mMyBubble.setBackgroundResource(ViewUtils.MSG_MY_COLOR);
            imageView = mMyImageExtra;
            imageView.setVisibility(View.VISIBLE);
            mMyImageExtra.setVisibility(View.VISIBLE);
            mMyImageViewExtra.setVisibility(View.VISIBLE);
            mMyBubble.setSelected(true);
            mMyBubble.setOnLongClickListener(new MyOnLongClickListener(mActivity, msg));
            mMyBubble.setOnClickListener(new MyOnClickListener(mActivity, msg, null, null));
        } else {
            mMyBubble.setVisibility(View.GONE);
            mMyBubble.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
            imageView = mMyNoBubbleImage;
            mMyNoBubbleImage.setVisibility(View.VISIBLE);
            mMyNoBubbleImage.setSelected(true);
            mMyNoBubbleImage.setOnLongClickListener(new MyOnLongClickListener(mActivity, msg));
            mMyNoBubbleImage.setOnClickListener(new MyOnClickListener(mActivity, msg, null, null));
        }
        showErrorInfo(msg);
        showProgressBar(status.equals("UPLOADING"));
        showReadCount(msg);
        showMyTime(msg);
        mCancelbtn.setOnClickListener(new CancelUploadListener(msg, mActivity));

        // Falls back to the video_default drawable when the body is null or does not decode; the
        // cast requires that resource to be a BitmapDrawable.
        Bitmap bitmap = null;
        if (content == null) {
            Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.video_default);
            if (drawable != null) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
        } else {
            byte[] decodedString = Base64.decode(content, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            if (bitmap == null) {
                Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.video_default);
                if (drawable != null) {
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                }
            }
        }

        if (bitmap != null) {
            if (TextUtils.isEmpty(extraMsgInfo)) {
                // Example: an uncaptioned thumbnail is first scaled by 1.5 with resizeView and
                // only then passed to getVideoBitmap.
                Bitmap bmpView = HolderCommon.resizeView(mActivity, bitmap, 1.5);
                imageView.setImageBitmap(BitmapUtil.getVideoBitmap(mActivity, bmpView));
            } else {
                imageView.setImageBitmap(BitmapUtil.getVideoBitmap(mActivity, bitmap));
            }
        }
        // For Message events
        populateContactPhoto(R.drawable.background_img_chat_item_user, msg.getFromJid(), mMyThumbnail, null, true);

        // Caption handling and the 3dp and 8dp padding mirror setMyImageView.
        if (!TextUtils.isEmpty(extraMsgInfo)) {
            int maxLines = mMyImageViewExtra.getLineHeight();
            SpannableString spannableString = AppUtils.convertMsg(EmoticonUtils.getEmotionsString(mActivity, maxLines, extraMsgInfo, false, true), extraMsgInfo, false, mRegex, isTargetMsg(msg));
            mMyImageViewExtra.setText(spannableString);
            mMyImageViewExtra.setOnTouchListener(new TextOnTouchListener(mMyBubble, false));
            int padding3 = HolderCommon.dp2px(mActivity, 8);
            int padding2 = HolderCommon.dp2px(mActivity, 3);
            mMyImageExtra.setPadding(padding2, padding2, padding3, 0);
        }
    }

    /**
     * TIFF fax layout: bubble with a size line and a preview scaled to that line's width.
     */
    private void setMyTiffView(Message msg) {
        String status = msg.getStatus();
        String content = msg.getContent();

        mBoxMyMessage.setVisibility(View.VISIBLE);
        mMyBubble.setVisibility(View.VISIBLE);
        mMyBubble.setBackgroundResource(ViewUtils.MSG_MY_COLOR);
        mMyFaxImage.setVisibility(View.VISIBLE);
        mMyFaxInfo.setVisibility(View.VISIBLE);
        mMyFaxDesc.setVisibility(View.VISIBLE);

        showErrorInfo(msg);
        showProgressBar(status.equals("UPLOADING"));
        showReadCount(msg);
        showMyTime(msg);
        mCancelbtn.setOnClickListener(new CancelUploadListener(msg, mActivity));
        mMyBubble.setSelected(true);
        mMyBubble.setOnLongClickListener(new MyOnLongClickListener(mActivity, msg));
        mMyBubble.setOnClickListener(new MyOnClickListener(mActivity, msg, null, null));
        populateContactPhoto(R.drawable.background_img_chat_item_user, msg.getFromJid(), mMyThumbnail, null, true);
        // Formats the media_fax_size string around the message's display file size.
        String faxSize = mActivity.getString(R.string.media_fax_size, msg.getFileSizeToDisp());
        mMyFaxDesc.setText(faxSize);
        // Preview width in pixels is the measured size text plus 50; a text measuring 120 pixels
        // gives 170, passed to resizeFaxView with factor 1.0.
        int width = (int) mMyFaxDesc.getPaint().measureText(faxSize) + 50;
        // No body means no preview. A body that fails to decode also shows no preview, rather
        // than the previous row's bitmap.
        mMyFaxImage.setImageBitmap(null);
        if (content == null) {
            mMyFaxImage.setImageBitmap(null);
        } else {
            byte[] decodedString = Base64.decode(content, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            if (decodedByte != null) {
                mMyFaxImage.setImageBitmap(HolderCommon.resizeFaxView(mActivity, decodedByte, width, 1.0));
            }
        }
    }

    /**
     * Returns one of the five layout codes, or -1 for a content type this holder does not render.
     */
    private int convertType(Message msg) {
        final Message.ContentType contentType = msg.getContentType();
        // These message types are always shown as plain messages
        if (msg.getMsgType() == ChatRoomDBConst.MSG_TYPE_PHONE_INBOUND_TALK || msg.getMsgType() == ChatRoomDBConst.MSG_TYPE_PHONE_INBOUND_CANCEL) {
            return TYPE_MY_MESSAGE;
        }
        switch (contentType) {
            case TEXT:
                return TYPE_MY_MESSAGE;
            case FILE:
                // The suffix test comes first and is case-sensitive: "a.tiff" gives 14, while
                // "a.TIFF" or "a.tif" continue to the MIME checks. getFileName must be non-null
                // here.
                if (msg.getFileName().endsWith(".tiff")) {
                    return TYPE_MY_TIFF;
                }
                // The stored MIME type wins; only a blank one falls back to guessing from the file
                // name.
                String mimeType = msg.getMimeType();
                if (StringUtils.isBlank(mimeType)) {
                    mimeType = FileUtil.getFileMimeType(msg.getFileName());
                }
                if (mimeType != null) {
                    // SVG is tested before the generic image prefix so it is shown as a file:
                    // "image/svg+xml" gives 12, "image/png" gives 11, "video/mp4" gives 13 and
                    // "application/pdf" gives 12.
                    if (mimeType.startsWith("image/svg")) {
                        return TYPE_MY_FILE;
                    }
                    if (mimeType.startsWith("image/")) {
                        return TYPE_MY_IMAGE;
                    }
                    if (mimeType.startsWith("video/")) {
                        return TYPE_MY_VIDEO;
                    }
                    return TYPE_MY_FILE;
                }
                // With no MIME type at all, the stored message type decides, and anything other
                // than image or video is shown as a file.
                if (msg.getMsgType() == ChatRoomDBConst.MSG_TYPE_IMAGE) {
                    return TYPE_MY_IMAGE;
                } else if (msg.getMsgType() == ChatRoomDBConst.MSG_TYPE_VIDEO) {
                    return TYPE_MY_VIDEO;
                }
                return TYPE_MY_FILE;
            default:
                // Any content type other than TEXT or FILE reaches here; bind then throws.
                return -1;
        }
    }

    /**
     * Toggles the upload progress bar and cancel button together.
     */
    private void showProgressBar(boolean uploading) {
        // While uploading, the sending and failed icons are hidden, overriding showErrorInfo, so
        // showErrorInfo must be called before this method.
        if (uploading) {
            mMyMessageSending.setVisibility(View.GONE);
            mMyMessageFailed.setVisibility(View.GONE);
            mProgressBarMyImageProgress.setVisibility(View.VISIBLE);
            mCancelbtn.setVisibility(View.VISIBLE);
        } else {
            mProgressBarMyImageProgress.setVisibility(View.GONE);
            mCancelbtn.setVisibility(View.GONE);
        }
    }

    /**
     * Read label: hidden for a count of zero, otherwise shown and tappable to open the read and
     * unread details.
     */
    private void showReadCount(final Message msg) {
        int readCount = MsgUtil.getReadCount(mActivity, msg);
        if (readCount == 0) {
            mMyMessageReadCount.setText("");
            // INVISIBLE rather than GONE keeps the label's space in the row.
            mMyMessageReadCount.setVisibility(View.INVISIBLE);
        } else {
            // Conference chats append the count, so a count of 3 shows the read string, a space
            // and "3"; other chats show the string alone.
            if (JidUtil.isChatConfJid(mActivity.getChatId())) {
                String countChat = mActivity.getString(R.string.chat_title_msg_read) + " " + readCount;
                mMyMessageReadCount.setText(countChat);
            } else {
                String countChat = mActivity.getString(R.string.chat_title_msg_read);
                mMyMessageReadCount.setText(countChat);
            }
            mMyMessageReadCount.setOnClickListener(v -> mActivity.showMsgReadUnreadInformation(msg));
            mMyMessageReadCount.setVisibility(View.VISIBLE);
        }
    }

    private void showMyTime(Message msg) {
        // Formats the server time with format argument 2 of getTimeStr.
        String ts = DateTimeUtil.getTimeStr(mActivity, msg.getServerTime(), 2);
        mMyMessageTime.setText(ts);
        mMyMessageTime.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the status string onto the failed and sending icons; statuses not listed here show
     * neither.
     */
    private void showErrorInfo(Message msg) {
        String status = msg.getStatus();
        // The failed icon shows for UPLOAD_FAILED, REJECTED and E.
        mMyMessageFailed.setVisibility((status.equals("UPLOAD_FAILED") || status.equals("REJECTED") || status.equals("E")) ? View.VISIBLE : View.GONE);

        // The failed icon only gets a click handler when the chat-action permission is granted.
        if (PreferencesUtil.hasChatActionPermission(mActivity)) {
            mMyMessageFailed.setOnClickListener(new MyOnClickErrorListener(mActivity, msg));
        }

        // The sending icon shows for UPLOADING, UPLOAD_SUCCEED and N; for UPLOADING,
        // showProgressBar then hides it again.
        mMyMessageSending.setVisibility((
                status.equals("UPLOADING") || status.equals("UPLOAD_SUCCEED") || status.equals("N")) ? View.VISIBLE : View.GONE);
    }

    /**
     * Resets the recycled row: every view becomes GONE, and the bubble, bubble-less image and
     * quote group lose their listeners.
     */
    private void cleanViewHolder() {
        // My
        cleanView(mBoxMyMessage);
        cleanView(mMyMessageFailed);
        cleanView(mMyMessageSending);
        cleanView(mMyThumbnail);
        cleanView(mMyBubble);
        if (mMyReferenceGroup != null) {
            cleanView(mMyReferenceGroup);
            mMyReferenceGroup.setOnClickListener(null);
        }
        cleanView(mMyReferenceGroupLine);
        cleanView(mMyReferenceThumbnail);
        cleanView(mMyReferenceText1);
        cleanView(mMyReferenceText2);
        if (mMyReferenceImage != null) {
            cleanView(mMyReferenceImage);
        }
        // Resource id 0 removes the bubble background, since earlier bindings set either the
        // message color or transparency.
        mMyBubble.setBackgroundResource(0);
        cleanView(mMyContent);
        if (mMyContent != null) {
            // Removes any compound drawables that an earlier binding left on the content text.
            mMyContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        cleanView(mMyMessageReadCount);
        cleanView(mMyMessageTime);
        cleanView(mMyImage);
        if (mMyNoBubbleImage != null) {
            cleanView(mMyNoBubbleImage);
            mMyNoBubbleImage.setOnTouchListener(null);
            mMyNoBubbleImage.setOnClickListener(null);
            mMyNoBubbleImage.setOnLongClickListener(null);
        }
        if (mProgressBarMyImageProgress != null) {
            // Progress is reset to 0 so a new upload does not start from the previous row's value.
            mProgressBarMyImageProgress.setProgress(0);
            cleanView(mProgressBarMyImageProgress);
        }
        cleanView(mCancelbtn);
        cleanView(mMyPlayMark);
        cleanView(mMyDuration);
        cleanView(mMyDownloadProgress);
        cleanView(mMyImageViewExtra);
        cleanView(mMyImageExtra);
        cleanView(mMyFileArea);
        cleanView(mMyFileAreaExtraInfo);
        cleanView(mMyFileIcon);
        cleanView(mMyFileName);
        cleanView(mMyFileDesc);
        cleanView(mMyLocation);
        cleanView(mMyLocationTitle);
        cleanView(mMyPunchCard);
        cleanView(mMyPunchcardTitle);
        cleanView(mMyPunchcardTime);
        mMyBubble.setOnTouchListener(null);
        mMyBubble.setOnClickListener(null);
        mMyBubble.setOnLongClickListener(null);
        cleanView(mMyFaxInfo);
        cleanView(mMyFaxDesc);
        cleanView(mMyFaxImage);
    }

    /**
     * Null-safe hide; a MixtureTextView also runs its own cleanup before it is hidden.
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
