/*
 * Shows one received file message in a chat-list row. The constructor finds the bubble views once
 * and sends row clicks to the adapter's listener by position. bind then records lazily loaded
 * messages in the activity's lazyContentMap and hands the message to
 * ChatRoomManager.checkLazyLoad. After that it fills the subject and content text, the file icon,
 * name and size, and the sender photo. Tapping the file area runs DisplayOtherMenuAction for the
 * bound message.
 */
package com.torbeto.mobile.ezuc.chat.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.ChatDataItem;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.chat.ChatRoomMsgAdapter;
import com.torbeto.mobile.ezuc.chat.menu.DisplayOtherMenuAction;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;

// 接收檢視器(檔案)
public class NoticeFileMsgHolder extends RecyclerView.ViewHolder {

    private final ChatRoomActivity mActivity;
    private final View mBoxOtherMessage;
    private final ImageView mImgOther;
    private final ViewGroup mFlOther;
    private final TextView mSubjectView;
    private final TextView mContentView;
    private final String mRegex;
    private final String mTargetPacketId;

    public NoticeFileMsgHolder(View itemView,
                       ChatRoomActivity activity,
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
        mSubjectView = itemView.findViewById(R.id.otherContent);
        mContentView = itemView.findViewById(R.id.otherContent2);

        // The position is read when the click happens, not stored here, because the holder is
        // rebound to other items. NO_POSITION is skipped; getBindingAdapterPosition returns it
        // when the holder has no current adapter position.
        itemView.setOnClickListener(v -> {
            if (listener != null) {
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            }
        });
    }

    public void bind(ChatDataItem item) {
        // The cast expects the adapter to send only Message items to this holder; any other
        // ChatDataItem throws ClassCastException.
        Message message = (Message) item;
        // A lazy message is put in the activity's shared map, packet id to message id, before
        // checkLazyLoad runs.
        if (message.isLazyContent()) {
            mActivity.lazyContentMap.put(message.getPacketId(), message.getId());
        }

        ChatRoomManager.checkLazyLoad(mActivity, message);

        // bubble
        mBoxOtherMessage.setVisibility(View.VISIBLE);
        // Both views are set visible on every bind, so a recycled row does not depend on the
        // visibility it had before.
        mImgOther.setVisibility(View.VISIBLE);

        // The last argument is true only when this row's packet id equals the target packet id
        // given to the constructor.
        HolderCommon.showMessageContent(mActivity, mSubjectView, mContentView, mFlOther, message.getContent(), message.getNoticeContent(),
                R.drawable.chat_dialog_bg_other,
                mRegex, isTargetMsg(message));

        // These file views are looked up on each bind instead of being cached in fields like the
        // bubble views.
        ImageView otherFileIcon = itemView.findViewById(R.id.otherFileIcon);
        TextView otherFileName = itemView.findViewById(R.id.otherFileName);
        TextView otherFileDesc = itemView.findViewById(R.id.otherFileDesc);
        otherFileIcon.setImageResource(message.getIconResourceId());
        otherFileName.setText(message.getFileNameForDisp());
        otherFileDesc.setText(message.getFileSizeToDisp());

        HolderCommon.populateContactPhoto(mActivity, R.drawable.background_img_chat_item_others, message.getFromJid(), mImgOther);

        // content
        ViewGroup otherFileArea = itemView.findViewById(R.id.otherFileArea);
        // A new listener replaces the old one on each bind, and the lambda captures the message
        // bound now, so a tap always acts on the current item.
        otherFileArea.setOnClickListener(v -> {
            new DisplayOtherMenuAction(mActivity, message).execute();
        });
    }

    protected boolean isTargetMsg(Message message) {
        // A null target id gives false; a message without a packet id throws NullPointerException
        // here.
        return message.getPacketId().equals(mTargetPacketId);
    }
}
