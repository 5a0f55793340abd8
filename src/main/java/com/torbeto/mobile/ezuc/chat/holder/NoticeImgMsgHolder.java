/*
 * Shows one received picture or video message in a chat-list row. The constructor caches the
 * bubble views and sends row clicks to the adapter's listener by position. bind registers lazily
 * loaded content, hides the preview image and clears the old bubble handlers. It then fills the
 * text and the sender photo. Last, msgType chooses the preview: 101 decodes a Base64 thumbnail
 * from the message and opens the image viewer on tap, and 102 shows a stock video picture and
 * previews the video on tap. Any other msgType leaves the preview hidden.
 */
package com.torbeto.mobile.ezuc.chat.holder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.ChatDataItem;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.chat.ChatRoomMsgAdapter;
import com.torbeto.mobile.ezuc.chat.TextOnTouchListener;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.BitmapUtil;

// 接收檢視器(圖片)
public class NoticeImgMsgHolder extends RecyclerView.ViewHolder {
    private final ChatRoomActivity mActivity;
    private final View mBoxOtherMessage;
    private final ImageView mImgOther;
    private final ViewGroup mFlOther;
    private final ImageView mOtherplayhint;
    private final TextView mSubjectView;
    private final TextView mContentView;
    private final ImageView mImgOtherImage;
    private final String mRegex;
    private final String mTargetPacketId;


    public NoticeImgMsgHolder(View itemView,
                        ChatRoomActivity  activity,
                        String regex,
                        String targetPacketId,
                        ChatRoomMsgAdapter.OnItemClickListener listener) {
        super(itemView);
        mActivity = activity;
        mRegex = regex;
        mTargetPacketId = targetPacketId;

        mBoxOtherMessage = itemView.findViewById(R.id.boxOtherMessage);
        mImgOther = itemView.findViewById(R.id.otherThumbnail);
        mFlOther = itemView.findViewById(R.id.otherBubble);
        mOtherplayhint = itemView.findViewById(R.id.otherPlayHint);
        mSubjectView = itemView.findViewById(R.id.otherContent);
        mContentView = itemView.findViewById(R.id.otherContent2);
        mImgOtherImage = itemView.findViewById(R.id.otherImage);

        // The position is read when the click happens because the holder is reused for other
        // items. NO_POSITION means the holder has no current adapter position, so the click is
        // ignored.
        itemView.setOnClickListener(v -> {
            if (listener != null) {
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            }
        });
    }

    /**
     * msgType comes from the caller: 101 means picture, 102 means video, and other values skip the
     * preview block.
     */
    public void bind(ChatDataItem item, int msgType) {
        // Only Message items are expected here; any other ChatDataItem fails this cast.
        Message message = (Message) item;
        // A lazy message is recorded by packet id with its message id in the activity's map before
        // checkLazyLoad looks at it.
        if (message.isLazyContent()) {
            mActivity.lazyContentMap.put(message.getPacketId(), message.getId());
        }

        ChatRoomManager.checkLazyLoad(mActivity, message);

        mBoxOtherMessage.setVisibility(View.VISIBLE);
        mImgOther.setVisibility(View.VISIBLE);
        mOtherplayhint.setVisibility(View.GONE);
        // The preview starts hidden on every bind, so a row recycled from a picture or video shows
        // no old image unless a branch below turns it on.
        mImgOtherImage.setVisibility(View.GONE);

        String content = message.getContent();
        String noticeContent = message.getNoticeContent();

        // The bubble's touch, click and long-click handlers are removed first, so none set for an
        // earlier message stay on after the rebind.
        mFlOther.setOnTouchListener(null);
        mFlOther.setOnClickListener(null);
        mFlOther.setOnLongClickListener(null);
        HolderCommon.showMessageContent(mActivity, mSubjectView, mContentView, mFlOther, content, noticeContent,
                R.drawable.chat_dialog_bg_other,
                mRegex, isTargetMsg(message));


        // This listener is set after the handlers are cleared, so the content text keeps a
        // TextOnTouchListener built around the bubble.
        mContentView.setOnTouchListener(new TextOnTouchListener(mFlOther, true));

        HolderCommon.populateContactPhoto(mActivity, R.drawable.background_img_chat_item_others, message.getFromJid(), mImgOther);

        // 101: picture, 102: video
        if (msgType == 101) {
            // With no thumbnail the image is set to null and bind returns early, so the preview
            // stays hidden.
            String noticeThumbnail = message.getNoticeThumbnail();
            if (noticeThumbnail == null) {
                mImgOtherImage.setImageBitmap(null);
                return;
            }
            // If the string is not valid Base64, Base64.decode throws IllegalArgumentException.
            // Bytes that are not a decodable image make decodeByteArray return null, and the view
            // then shows nothing.
            byte[] decodedString = Base64.decode(noticeThumbnail, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            mImgOtherImage.setImageBitmap(decodedByte);
            mImgOtherImage.setVisibility(View.VISIBLE);
            // The anonymous listener keeps the activity and message in its own fields through
            // setMessage. setMessage returns this, so the call can be chained straight into
            // setOnClickListener. Each bind makes a new listener tied to the current message.
            mImgOtherImage.setOnClickListener(new View.OnClickListener() {
                ChatRoomActivity chatRoomActivity;
                Message myMessage;

                View.OnClickListener setMessage(ChatRoomActivity chatRoomActivity, Message myMessage) {
                    this.myMessage = myMessage;
                    this.chatRoomActivity = chatRoomActivity;
                    return this;
                }

                @Override
                public void onClick(View v) {
                    // The viewer is opened with the clicked view's context, the chat id, and the
                    // message's main type and id.
                    AppUtils.showImageViewer(v.getContext(), chatRoomActivity.getChatId(), myMessage.getMainType(), myMessage.getId());
                }
            }.setMessage(mActivity, message));

        } else if (msgType == 102) {
            // For 102 the preview comes from the video_default resource, not from the message. The
            // cast below expects that resource to load as a BitmapDrawable; anything else throws
            // ClassCastException.
            Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.video_default);

            Bitmap bitmap = null;

            if (drawable != null) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }

            // The stock bitmap is passed through BitmapUtil.getVideoBitmap. When no bitmap exists,
            // this step is skipped and the view keeps the image it already had.
            if (bitmap != null) {
                mImgOtherImage.setImageBitmap(BitmapUtil.getVideoBitmap(mActivity, bitmap));
            }

            mImgOtherImage.setVisibility(View.VISIBLE);
            mImgOtherImage.setOnClickListener(new View.OnClickListener() {
                ChatRoomActivity chatRoomActivity;
                Message myMessage;

                View.OnClickListener setMessage(ChatRoomActivity chatRoomActivity, Message myMessage) {
                    this.myMessage = myMessage;
                    this.chatRoomActivity = chatRoomActivity;
                    return this;
                }

                @Override
                public void onClick(View v) {
                    // This call gets the activity itself rather than the view's context, plus the
                    // chat id and the message's main type and id.
                    AppUtils.previewVideo(chatRoomActivity, chatRoomActivity.getChatId(), myMessage.getMainType(), myMessage.getId());
                }
            }.setMessage(mActivity, message));

        }
    }

    protected boolean isTargetMsg(Message message) {
        // A null target id gives false; a null packet id throws NullPointerException.
        return message.getPacketId().equals(mTargetPacketId);
    }
}
