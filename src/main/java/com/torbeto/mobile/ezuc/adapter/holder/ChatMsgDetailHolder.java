/*
 * A RecyclerView row for a single matching message in message search, showing the sender, the time
 * and a preview of the content. bind works in one pass: it sets the dividers and the time text,
 * then reads a secret-mask flag from the message's JSON props. It then asks MsgUtil for the
 * display text, resolves the sender's name, renders emoticons with the search key highlighted, and
 * loads the sender's photo. The contact map from ChatMsgSearchData is shared by the content, name
 * and photo lookups, so names stay consistent within the row.
 */
package com.torbeto.mobile.ezuc.adapter.holder;

import android.app.Activity;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.adapter.ChatMsgSearchAdapter;
import com.torbeto.mobile.ezuc.bean.ChatMsgSearchSingleDetail;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonUtils;
import com.torbeto.mobile.ezuc.chat.holder.HolderCommon;
import com.torbeto.mobile.ezuc.contacthistory.ChatMsgSearchData;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.LastMsg;
import com.torbeto.mobile.ezuc.util.MsgUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.DateTimeUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMsgDetailHolder extends RecyclerView.ViewHolder {
    private final Activity mActivity;
    private final TextView title;
    private final ImageView icon;
    private final TextView timeView;
    private final TextView msgDetail;
    private final View dividerTop;
    private final View dividerBottom;

    public ChatMsgDetailHolder(View view, Activity activity, ChatMsgSearchAdapter.OnItemClickListener listener) {
        super(view);
        mActivity = activity;
        title = view.findViewById(R.id.txtTitle);
        icon = view.findViewById(R.id.imgIcon);
        timeView = view.findViewById(R.id.txtTime);
        msgDetail = view.findViewById(R.id.txtMsgDetail);
        dividerTop = view.findViewById(R.id.divider_view_top);
        dividerBottom = view.findViewById(R.id.divider_view_bottom);

        view.setOnClickListener(v -> {
            if (listener != null) {
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            }
        });
    }

    public void bind(Object object, ChatMsgSearchData chatMsgSearchData) {
        final ChatMsgSearchSingleDetail chatMsgSingleDetail = (ChatMsgSearchSingleDetail) object;
        final Message msg = chatMsgSingleDetail.getMsg();
        // A null message returns before any view is touched, so a recycled row keeps whatever its
        // previous bind set.
        if (msg == null) {
            return;
        }

        final String chatRoomId = msg.getChatRoomJid();

        dividerTop.setVisibility(View.VISIBLE);
        if (chatMsgSingleDetail.isTop()) {
            dividerTop.setBackgroundResource(R.drawable.divider_with_no_padding);
        } else {
            dividerTop.setBackgroundResource(R.drawable.divider_with_padding);
        }
        if (chatMsgSingleDetail.isBottom()) {
            dividerBottom.setVisibility(View.VISIBLE);
        } else {
            dividerBottom.setVisibility(View.GONE);
        }
        icon.setVisibility(View.GONE);
        final boolean isConfJid = JidUtil.isConfJid(chatRoomId);

        final String timeStr;
        final int msgType = msg.getMsgType();
        // message type 20 shows no time
        if (msgType == ChatRoomDBConst.MSG_TYPE_FAX_NONE) {
            // Fax messages of type MSG_TYPE_FAX_NONE show an empty time instead of a formatted
            // server time.
            timeStr = "";
        } else {
            timeStr = DateTimeUtil.getTimeStr(mActivity, msg.getServerTime(), false);
        }
        final String content;

        // smask is true only when props parses as JSON and holds smask equal to 1. A blank string,
        // a missing key, another value or malformed JSON (which logs a stack trace) all leave it
        // false.
        final String props = msg.getProps();
        boolean hasSecretMask = false;
        if (StringUtils.isNotBlank(props)) {
            try {
                JSONObject jsonObject = new JSONObject(props);
                if (jsonObject.has("smask")) {
                    if (jsonObject.getInt("smask") == 1) {
                        hasSecretMask = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Outbound numbers are hidden only in fake external-call rooms with the fuzzy-number
        // preference on, and never for a secret-masked message. For example, such a room with the
        // preference on and smask 1 passes false.
        boolean hideFuzzyNumber = JidUtil.isFakeExternalCallJid(chatRoomId) &&
                PreferencesUtil.isFuzzyOutboundNumber(mActivity);
        LastMsg lastMsg = MsgUtil.getLastMsgUtil(mActivity, msg, chatMsgSearchData.getContactMap(), isConfJid,
                hideFuzzyNumber && !hasSecretMask);
        final String sendUserName;
        // When MsgUtil yields no LastMsg, the content is empty and the title is set to null.
        if (lastMsg != null) {
            content = lastMsg.getDispContent();
            // Sender name: a customer sender uses its nickname, falling back to the key form of
            // the room ID when no record is found. A broadcast-announcer room shows the app name.
            // Any other sender gets its short contact name.
            if (JidUtil.isCustomerJid(msg.getFromJid())) {
                LiteCustomer customerInfo = CustomerManager.getCustomerInfo(mActivity, JidUtil.convertKey(msg.getFromJid()));
                if (customerInfo != null) {
                    sendUserName = customerInfo.getNickname();
                } else {
                    sendUserName = JidUtil.convertKey(chatRoomId);
                }
            } else if (JidUtil.isBcAnnouncerJid(chatRoomId)) {
                sendUserName = mActivity.getString(R.string.app_name);
            } else {
                sendUserName = ContactManager.getContactShortName(mActivity, chatMsgSearchData.getContactMap(), msg.getFromJid());
            }
        } else {
            content = "";
            sendUserName = null;
        }

        timeView.setText(timeStr);

        // refine content
        final String refinedContent;

        // if msg is sticker, show the sticker type label as content
        if (EmoticonUtils.isStickerContent(mActivity, content)) {
            // Sticker messages are shown as the sticker label in square brackets rather than their
            // raw content.
            String stickerShortName = mActivity.getString(R.string.chat_msg_type_sticker);
            refinedContent = "[" + stickerShortName + "]";
        } else {
            refinedContent = content;
        }

        // The line height is passed as the emoticon size so that inline emoticons match the text
        // line.
        int textSize = msgDetail.getLineHeight();
        // convertMsg receives both the emoticon-rendered text and the plain refined content along
        // with the search key, which is how the matched term is marked in the preview.
        final SpannableString spannable = AppUtils.convertMsg(
                EmoticonUtils.getEmotionsString(mActivity, textSize, refinedContent, true, true),
                refinedContent, true, chatMsgSearchData.getSearchKey(), false);
        msgDetail.setText(spannable);

        msgDetail.setSelected(true);
        msgDetail.requestFocus();
        msgDetail.setVisibility(View.VISIBLE);

        // name
        title.setText(sendUserName);
        title.setVisibility(View.VISIBLE);

        icon.setVisibility(View.VISIBLE);
        // The photo is looked up by the sender's JID, not the room's, so each message row shows
        // who sent it.
        HolderCommon.getPhoto(mActivity, chatMsgSearchData.getContactMap(), msg.getFromJid(), icon);
    }
}
