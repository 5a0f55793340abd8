/*
 * Shows one system-style row in the chat list: a recall notice, a converted Message, or the text
 * of a MessageNotice or MessageUnreadNotice. The constructor reads the user's JID from preferences
 * once. It also keeps the shared user cache and the conference room for bind to use. bind branches
 * on the item's runtime class, and each branch sets the single text view, with emoticon spans
 * where EmoticonUtils builds them. An item of any other class keeps the text from the previous
 * binding.
 */
package com.torbeto.mobile.ezuc.chat.holder;

import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.ChatDataItem;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageNotice;
import com.torbeto.mobile.ezuc.bean.MessageUnreadNotice;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.chat.ChatRoomMsgAdapter;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonUtils;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.MessageContentUtil;

import java.util.HashMap;

// 檢視器
public class SystemMsgHolder extends RecyclerView.ViewHolder {

    private final ChatRoomActivity mActivity;
    private final View mBoxSystemMessage;
    private final TextView mTxtSystemContent;
    private final String mRegex;
    private final String mTargetPacketId;
    /**
     * This cache is shared with the caller and looked up by sender JID to get the short contact
     * names shown in recall notices.
     */
    private final HashMap<String, LiteContact> mUserCache;
    /**
     * bind only uses whether this is non-null, and passes that to convertMessage as a flag.
     */
    private final LiteConferenceRoom mConfRoom;
    private final String mUserJid;


    public SystemMsgHolder(View itemView,
                              ChatRoomActivity activity,
                              String regex,
                              String targetPacketId,
                       HashMap<String, LiteContact> userCache,
                       LiteConferenceRoom confRoom,
                       ChatRoomMsgAdapter.OnItemClickListener listener) {
        super(itemView);
        mActivity = activity;
        mRegex = regex;
        mTargetPacketId = targetPacketId;
        mUserCache = userCache;
        mConfRoom = confRoom;
        // Read once per holder and compared with each recalled message's sender, to tell the
        // user's own recalls from other people's.
        mUserJid = PreferencesUtil.getUserJid(mActivity);

        mBoxSystemMessage = itemView.findViewById(R.id.boxSystemMessage);
        mTxtSystemContent = itemView.findViewById(R.id.txtSystemContent);

        // These views are made visible only here, because bind never hides them.
        mBoxSystemMessage.setVisibility(View.VISIBLE);
        mTxtSystemContent.setVisibility(View.VISIBLE);

        // The position is read when the click happens. NO_POSITION means the holder is not tied to
        // an adapter position, so the click is dropped.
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
        if (item instanceof Message) {
            Message message = (Message) item;
            if (message.isRecalled()) {
                // The user's own recall gets a fixed string. For anyone else, the sender's short
                // name fills the format argument of recall_msg_other. The return skips the
                // setSelected call at the end of bind.
                if (message.getFromJid().equals(mUserJid)) {
                    mTxtSystemContent.setText(mActivity.getString(R.string.recall_msg_self));
                } else {
                    String name = ContactManager.getContactShortName(mActivity, mUserCache, message.getFromJid());
                    mTxtSystemContent.setText(mActivity.getString(R.string.recall_msg_other, name));
                }
                return;
            } else {
                // Lazy registration and checkLazyLoad run only for messages that were not
                // recalled.
                if (message.isLazyContent()) {
                    mActivity.lazyContentMap.put(message.getPacketId(), message.getId());
                }

                ChatRoomManager.checkLazyLoad(mActivity, message);

                // The boolean tells convertMessage whether a conference room was given to this
                // holder.
                String msg = MessageContentUtil.convertMessage(mActivity, message, mUserCache, mConfRoom != null);
                // The line height sets the size of the emoticon images. If getEmotionsString
                // returns null, the plain converted string is shown instead.
                int lineHeight = mTxtSystemContent.getLineHeight();
                SpannableString spString = EmoticonUtils.getEmotionsString(mActivity, lineHeight, msg, false, true);
                mTxtSystemContent.setText(spString != null ? spString : msg);
            }
        } else if (item instanceof MessageNotice) {
            String msg = ((MessageNotice) item).getContent();
            int lineHeight = mTxtSystemContent.getLineHeight();
            SpannableString spString = EmoticonUtils.getEmotionsString(mActivity, lineHeight, msg, false, true);
            // Notice text also goes through AppUtils.convertMsg. Its result is set directly, with
            // no plain-string fallback as in the Message branch.
            spString = AppUtils.convertMsg(spString, msg, false, null, false);
            mTxtSystemContent.setText(spString);
        } else if (item instanceof MessageUnreadNotice) {
            String msg = ((MessageUnreadNotice) item).getContent();
            int lineHeight = mTxtSystemContent.getLineHeight();
            SpannableString spString = EmoticonUtils.getEmotionsString(mActivity, lineHeight, msg, false, true);
            spString = AppUtils.convertMsg(spString, msg, false, null, false);
            mTxtSystemContent.setText(spString);
        }
        // This is reached by notices and by Messages that were not recalled; recall rows return
        // before it.
        mTxtSystemContent.setSelected(true);
    }

    private boolean isTargetMsg(Message message) {
        return message.getPacketId().equals(mTargetPacketId);
    }

}
