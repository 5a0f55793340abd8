/*
 * Fills one chat history row from a ChatRoomSearch, using a ContactHistoryData for cached contact,
 * customer, my-contact and message-channel lookups. The constructor looks up all child views once
 * and routes clicks to adapter-position callbacks. bind first resets every optional view, because
 * holders are recycled. It then sets the background, dividers and unread badge, picks the icon and
 * status by special JID checks and then by room type. Finally it builds the last-message line from
 * either the draft or the last message.
 */
package com.torbeto.mobile.ezuc.adapter.holder;

import android.app.Activity;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.adapter.ChatHistoryAdapter;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.ChatRoomSearch;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonUtils;
import com.torbeto.mobile.ezuc.contacthistory.ContactHistoryData;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.CustomerUtils;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.ViewUtils;

import org.apache.commons.lang3.StringUtils;

public class ChatHistoryHolder extends RecyclerView.ViewHolder {

    private final TextView title;
    private final TextView titleRoomNo;
    private final TextView timeView;
    private final TextView lastMsgView;
    private final TextView amount;
    private final TextView status;
    private final ImageView icon;
    private final ImageView chatImage;
    private final TextView chatServiceName;
    private final View view;
    private final View dividerTop;
    private final View dividerBottom;

    /**
     * Used for resources, colors and strings and for the icon helpers; it must outlive the holder.
     */
    private final Activity mActivity;

    /**
     * Child views are looked up once here, so bind does no view lookups.
     */
    public ChatHistoryHolder(@NonNull View v, @NonNull Activity activity, ChatHistoryAdapter.OnItemClickListener listener, ChatHistoryAdapter.OnItemLongClickListener longListener) {
        super(v);

        mActivity = activity;
        view = v;
        title = v.findViewById(R.id.txtTitle);
        titleRoomNo = v.findViewById(R.id.txtRoomNo);
        timeView = v.findViewById(R.id.txtSummary1);
        lastMsgView = v.findViewById(R.id.txtSummary2);
        amount = v.findViewById(R.id.txtAmount);
        status = v.findViewById(R.id.txtStatus);
        icon = v.findViewById(R.id.imgIcon);
        chatImage = v.findViewById(R.id.chatImage);
        chatServiceName = v.findViewById(R.id.txtChatServiceName);
        dividerTop = v.findViewById(R.id.divider_view_top);
        dividerBottom = v.findViewById(R.id.divider_view_bottom);

        v.setOnClickListener(view -> {
            if (listener != null) {
                // Read at click time rather than captured, so moved rows report their current
                // position; NO_POSITION is dropped.
                int position = getBindingAdapterPosition();

                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            }
        });

        v.setOnLongClickListener(view -> {
            if (longListener != null) {
                int position = getBindingAdapterPosition();

                if (position != RecyclerView.NO_POSITION) {
                    return longListener.onItemLongClick(position);
                }
            }

            return false;
        });
    }

    /**
     * Null-safe because it is called with a view that some layouts might not include.
     */
    private void removeReference(ImageView imageView) {
        if (imageView == null) {
            return;
        }

        // To avoid unnecessary references to hold the bitmaps.
        imageView.setBackgroundResource(0);
        imageView.setImageBitmap(null);
        imageView.setImageDrawable(null);
        // The tag is cleared as well, so nothing an earlier bind stored on the recycled icon stays
        // attached.
        imageView.setTag(null);
    }

    /**
     * obj must be a ChatRoomSearch, or the cast throws ClassCastException. data must not be null
     * for the branches that look up contacts, customers, my-contacts or message channels.
     */
    public void bind(Object obj, ContactHistoryData data) {
        ChatRoomSearch search = (ChatRoomSearch) obj;
        ChatRoomInfo info = search.getChatRoomInfo();

        if (info.isOnTop()) {
            view.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.chat_history_on_top_background));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.chat_history_not_on_top_background));
        }

        // The top divider is always shown; only its padding depends on whether the row is first in
        // its group.
        dividerTop.setVisibility(View.VISIBLE);
        if (search.isTop()) {
            dividerTop.setBackgroundResource(R.drawable.divider_with_no_padding);
        } else {
            dividerTop.setBackgroundResource(R.drawable.divider_with_padding);
        }

        if (search.isBottom()) {
            dividerBottom.setVisibility(View.VISIBLE);
        } else {
            dividerBottom.setVisibility(View.GONE);
        }

        String chatRoomId = info.getChatRoomId();

        // Everything optional is hidden first, because a recycled holder may still show views from
        // another room type. Each branch below turns back on only what it uses.
        icon.setVisibility(View.GONE);
        status.setVisibility(View.GONE);
        chatImage.setVisibility(View.GONE);
        chatServiceName.setVisibility(View.GONE);
        titleRoomNo.setVisibility(View.GONE);

        // clean existing reference
        removeReference(icon);

        int room = info.getType();

        // amount is the only view checked for null, so a layout without txtAmount still binds.
        if (amount != null) {
            int unread = search.getUnread();
            if (unread > 0) {
                // Example: 150 unread shows 99+, 7 shows 7, and 0 hides the badge.
                String unreadText = unread > 99 ? "99+" : String.valueOf(unread);
                amount.setText(unreadText);
                amount.setVisibility(View.VISIBLE);
            } else {
                amount.setVisibility(View.GONE);
            }
        }

        title.setText(search.getTitle());

        // The two fake-JID checks run before the room type, so those rooms get a fixed icon
        // whatever their type.
        if (JidUtil.isFakeExternalCallJid(info.getChatRoomId())) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.external_call_room));
        } else if (JidUtil.isFakeFaxDocJid(info.getChatRoomId())) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.fax_room));
        } else if (room == 3) {
            icon.setVisibility(View.VISIBLE);
            ViewUtils.setPhoneUserIcon(mActivity, icon);
        } else if (room == 0) {
            // Customer Jid
            if (JidUtil.isCustomerJid(chatRoomId)) {
                LiteCustomer customer = data.getCustomer(chatRoomId);

                if (customer == null) {
                    chatImage.setVisibility(View.GONE);
                } else {
                    chatImage.setVisibility(View.VISIBLE);
                    // Only types 0, 1 and 2 set an image.
                    if (customer.getType() == 0) {
                        chatImage.setImageResource(R.drawable.customer_wechat);
                    } else if (customer.getType() == 1) {
                        chatImage.setImageResource(R.drawable.customer_line);
                    } else if (customer.getType() == 2) {
                        chatImage.setImageResource(R.drawable.customer_webchat);
                    }
                }

                status.setVisibility(View.VISIBLE);
                // Cleared before the customer check, so a missing customer leaves an empty status
                // line rather than stale text.
                status.setText("");
                if (customer != null) {
                    if (!CustomerManager.isValid(mActivity, customer)) {
                        status.setText(mActivity.getString(R.string.wechat_service_is_closed));
                        status.setTextColor(ContextCompat.getColor(mActivity, R.color.contact_list_gray));
                    } else {
                        // Negative when the customer has already expired; the expiry text is built
                        // from this raw difference.
                        long deltaTime = customer.getExpireTime() - System.currentTimeMillis();
                        String wechatTime = CustomerUtils.getExpireTime(mActivity, deltaTime);
                        status.setText(wechatTime);

                        // Highlight in red when five minutes or less remain.
                        long hours = (deltaTime <= 0) ? 0 : ((deltaTime / 1000) / 60 / 60);
                        long minutes = (deltaTime <= 0) ? 0 : ((deltaTime / 1000) / 60 % 60);

                        if (hours == 0 && minutes <= 5) {
                            status.setTextColor(ContextCompat.getColor(mActivity, R.color.Red));
                        } else {
                            status.setTextColor(ContextCompat.getColor(mActivity, R.color.status_color_online));
                        }
                    }
                }

                // Without a cached customer, a fetch is requested for the converted key and the
                // icon stays cleared for this bind.
                if (customer != null) {
                    ViewUtils.setCustomerIcon(mActivity, customer, icon);
                } else {
                    WebAgent agent = WebAgent.getInstance(mActivity);
                    agent.getCustomerInfo(JidUtil.convertKey(chatRoomId));
                }
            } else if (JidUtil.isBcAnnouncerJid(chatRoomId)) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.greenhead));
            } else {
                // A contact missing from the cache still gets a default icon via the null
                // argument, but no status.
                LiteContact contact = data.getContact(chatRoomId);

                if (contact == null) {
                    ViewUtils.setContactIcon(mActivity, null, icon);
                } else {
                    status.setVisibility(View.VISIBLE);
                    status.setTextColor(ContextCompat.getColor(mActivity, R.color.conference_list_item_title));

                    ViewUtils.setColoredPhoneStatusTextView(contact, mActivity, status);
                    ViewUtils.setContactIcon(mActivity, contact, icon);
                }
            }

            // Shown after every room-0 sub-branch, including the customer case, where no branch
            // above makes the icon visible.
            icon.setVisibility(View.VISIBLE);
        } else if (room == 5) {
            // My Contact
            LiteMyContact myContact = data.getMyContact(chatRoomId);
            // The my-contact from the cache may be null; it is passed as is.
            icon.setVisibility(View.VISIBLE);
            ViewUtils.setMyContactIcon(mActivity, myContact, icon);
        } else if (room == 7) {
            // Message Channel
            MessageChannel msgChannel = data.getMessageChannel(chatRoomId);
            // The channel from the cache may be null; it is passed as is.
            icon.setVisibility(View.VISIBLE);
            ViewUtils.setMsgChannelIcon(mActivity, msgChannel, icon);
        } else if (room == 6) {
            // The numeric address-book id is taken from the room id itself, not from the cache.
            long id = JidUtil.trimMobileContactId(chatRoomId);
            icon.setVisibility(View.VISIBLE);
            ViewUtils.setPhoneAddressBookIcon(mActivity, id, icon);
        } else if (room == 4) {
            // The contact may be null here; both icon helpers receive it as is.
            LiteContact contact = data.getContact(chatRoomId);

            icon.setVisibility(View.VISIBLE);
            // Location JIDs also show a colored phone status.
            if (JidUtil.isLocationJid(chatRoomId)) {
                status.setVisibility(View.VISIBLE);
                status.setTextColor(ContextCompat.getColor(mActivity, R.color.conference_list_item_title));

                ViewUtils.setColoredPhoneStatusTextView(contact, mActivity, status);
                ViewUtils.setPublicPhoneIcon(mActivity, contact, icon);
            } else {
                ViewUtils.setContactIcon(mActivity, contact, icon);
            }
        } else if (room == 2 || room == 1) {
            // Both types share this branch. Conference JIDs get a fixed icon; other rooms get a
            // composite photo built from the participants.
            if (JidUtil.isConfJid(info.getChatRoomId())) {
                // The room number shows only when present, otherwise it stays hidden from the
                // reset above.
                if (StringUtils.isNotBlank(search.getRoomNo())) {
                    titleRoomNo.setVisibility(View.VISIBLE);
                    titleRoomNo.setText(search.getRoomNo());
                }

                icon.setVisibility(View.VISIBLE);

                // The icon shows whether anyone is currently in the conference room.
                if (search.getConfRoomUserCount() == 0) {
                    icon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.conference_idle));
                } else {
                    icon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.conference_using));
                }
            } else {
                if (StringUtils.isNotBlank(search.getRoomNo())) {
                    titleRoomNo.setVisibility(View.VISIBLE);
                    titleRoomNo.setText(search.getRoomNo());
                }
                icon.setVisibility(View.VISIBLE);
                ViewUtils.setMixedPhotoContent(mActivity, search.getParticipants(), icon, data.getContactMap());
            }
        }

        // A non-blank draft replaces the last message: the time and the owner name then stay
        // empty, so the time view is cleared and no owner format is applied.
        String pending = search.getPendingText();
        String time = "";
        String msg = null;
        String mobile = "";

        boolean hasMe = (search.getHasMeCount() > 0);
        boolean pendingText = false;

        if (StringUtils.isBlank(pending)) {
            time = search.getLastMsgTimeDisp();
            msg = search.getLastMsgContent();
            mobile = search.getLastMsgOwnerName();
        } else {
            pendingText = true;
            msg = pending;
        }

        timeView.setText(time);

        String prefix = "";
        // The mention label goes first, and the draft label is then put in front of it. Example: a
        // draft that mentions the user reads [draft] [mention] text.
        if (hasMe) {
            prefix = "[" + mActivity.getString(R.string.chat_label_at_by_others) + "] ";
        }

        if (pendingText) {
            prefix = "[" + mActivity.getString(R.string.chat_msg_type_draft) + "] " + prefix;
        }

        // A sticker is shown as a bracketed label, and this check runs before the owner name is
        // added.
        if (EmoticonUtils.isStickerContent(mActivity, msg)) {
            msg = "[" + mActivity.getString(R.string.chat_msg_type_sticker) + "]";
        }

        String content;
        // With an owner, the message goes through the chat_last_msg_with_owner format string;
        // otherwise it is used as is.
        if (StringUtils.isNotBlank(mobile)) {
            content = mActivity.getString(R.string.chat_last_msg_with_owner, mobile, msg);
        } else {
            content = msg;
        }

        // The prefix goes in front of the owner-formatted text, so labels always lead the line.
        content = prefix + content;

        // The line height is used to size emoticon images to the text.
        int cellHeight = lastMsgView.getLineHeight();
        SpannableString spannableString = EmoticonUtils.getEmotionsString(mActivity, cellHeight, content, true, true);
        // The converted spans replace the emoticon spans built from the same content.
        spannableString = AppUtils.convertMsg(spannableString, content, true, null, false);
        lastMsgView.setText(spannableString);
        // Marks the view selected and focused; a TextView set to marquee ellipsizing scrolls only
        // while selected.
        lastMsgView.setSelected(true);
        lastMsgView.requestFocus();
        lastMsgView.setVisibility(View.VISIBLE);
    }
}
