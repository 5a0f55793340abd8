/*
 * A RecyclerView row for one chat room in message search results, showing its title, an icon and
 * how many messages matched. The constructor looks up the child views and routes taps and long
 * presses to the adapter's listeners by bound position. bind then works in order: it sets the
 * background and dividers, hides the optional views, picks an icon by JID kind and room type, and
 * writes the match count. Because rows are recycled, every optional view is reset first and then
 * shown again only when the current room needs it. A customer room with no local customer record
 * starts a server lookup through WebAgent.
 */
package com.torbeto.mobile.ezuc.adapter.holder;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.adapter.ChatHistoryAdapter;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ChatMsgSearch;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.contacthistory.ContactHistoryData;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.ViewUtils;

import org.apache.commons.lang3.StringUtils;

public class ChatMsgCountHolder extends RecyclerView.ViewHolder {
    private final View view;
    private final Activity mActivity;
    private final TextView title;
    private final TextView titleRoomNo;
    private final TextView searchInfoView;
    private final ImageView icon;
    private final ImageView chatImage;
    private final TextView chatServiceName;
    private final View dividerTop;
    private final View dividerBottom;

    public ChatMsgCountHolder(View view, Activity activity, ChatHistoryAdapter.OnItemClickListener listener, ChatHistoryAdapter.OnItemLongClickListener longClickListener) {
        super(view);
        mActivity = activity;
        this.view = view;

        title = view.findViewById(R.id.txtTitle);
        titleRoomNo = view.findViewById(R.id.txtRoomNo);
        searchInfoView = view.findViewById(R.id.txtSummary2);
        icon = view.findViewById(R.id.imgIcon);
        chatImage = view.findViewById(R.id.chatImage);
        chatServiceName = view.findViewById(R.id.txtChatServiceName);
        dividerTop = view.findViewById(R.id.divider_view_top);
        dividerBottom = view.findViewById(R.id.divider_view_bottom);

        // getBindingAdapterPosition returns NO_POSITION once the holder is no longer tied to an
        // adapter item, for example during a removal, so the click is dropped rather than reported
        // as -1.
        view.setOnClickListener(v -> {
            if (listener != null) {
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            }
        });
        // The listener's return value decides whether the long press is consumed. With no listener
        // or no valid position it returns false, so the event is not consumed.
        view.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    return longClickListener.onItemLongClick(position);
                }
            }
            return false;
        });
    }

    /**
     * Clears the background, bitmap, drawable and tag, so a recycled row does not briefly show the
     * previous room's icon. A null view is ignored.
     */
    private void removeReference(ImageView iconTarget) {
        if (iconTarget == null) {
            return;
        }
        iconTarget.setBackgroundResource(0);
        iconTarget.setImageBitmap(null);
        iconTarget.setImageDrawable(null);
        iconTarget.setTag(null);
    }

    /**
     * object must be a ChatMsgSearch or the cast throws ClassCastException. The contactHistoryData
     * lookups supply the customer, contact, personal-contact and channel records used for icons.
     */
    public void bind(Object object, ContactHistoryData contactHistoryData) {
        final ChatMsgSearch chatMsgSearch = (ChatMsgSearch) object;
        final ChatRoomInfo chatRoomInfo = chatMsgSearch.getChatRoomInfo();

        // 置頂與非置頂的背景顏色區別
        if (chatRoomInfo.isOnTop()) {
            view.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.chat_history_on_top_background));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.chat_history_not_on_top_background));
        }

        // 分隔線
        dividerTop.setVisibility(View.VISIBLE);
        // The first item of a group gets an edge-to-edge top divider and the others get an inset
        // one. The bottom divider is shown only on the item flagged as the bottom.
        if (chatMsgSearch.isTop()) {
            dividerTop.setBackgroundResource(R.drawable.divider_with_no_padding);
        } else {
            dividerTop.setBackgroundResource(R.drawable.divider_with_padding);
        }
        if (chatMsgSearch.isBottom()) {
            dividerBottom.setVisibility(View.VISIBLE);
        } else {
            dividerBottom.setVisibility(View.GONE);
        }

        String jid = chatRoomInfo.getChatRoomId();
        LiteCustomer customer;
        LiteContact contact;
        MessageChannel messageChannel;
        LiteMyContact myContact;

        // Resets the optional views for recycling. Each branch below makes visible only what its
        // room type uses.
        icon.setVisibility(View.GONE);
        chatImage.setVisibility(View.GONE);
        chatServiceName.setVisibility(View.GONE);
        titleRoomNo.setVisibility(View.GONE);

        removeReference(icon);
        int chatRoomType = chatRoomInfo.getType();
        title.setText(chatMsgSearch.getTitle());

        // The fake external-call and fax JIDs are checked before the room type, so their fixed
        // icons win whatever getType returns.
        if (JidUtil.isFakeExternalCallJid(chatRoomInfo.getChatRoomId())) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.external_call_room));
        } else if (JidUtil.isFakeFaxDocJid(chatRoomInfo.getChatRoomId())) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.fax_room));
        } else if (chatRoomType == 3) {
            icon.setVisibility(View.VISIBLE);
            ViewUtils.setPhoneUserIcon(mActivity, icon);
        } else if (chatRoomType == 0) {
            // Customer rooms show a channel badge: customer type 0, 1 and 2 map to the WeChat,
            // LINE and web-chat drawables. With no customer record the badge stays hidden.
            if (JidUtil.isCustomerJid(jid)) {
                customer = contactHistoryData.getCustomer(jid);
                if (customer == null) {
                    chatImage.setVisibility(View.GONE);
                } else {
                    chatImage.setVisibility(View.VISIBLE);
                    if (customer.getType() == 0) {
                        chatImage.setImageResource(R.drawable.customer_wechat);
                    } else if (customer.getType() == 1) {
                        chatImage.setImageResource(R.drawable.customer_line);
                    } else if (customer.getType() == 2) {
                        chatImage.setImageResource(R.drawable.customer_webchat);
                    }
                }
                // Without a cached customer the icon stays cleared for this bind. The request uses
                // the key form of the JID, as produced by JidUtil.convertKey.
                if (customer != null) {
                    ViewUtils.setCustomerIcon(mActivity, customer, icon);
                } else {
                    // 查詢不到用戶的本機資料，上網取得資訊
                    WebAgent.getInstance(mActivity).getCustomerInfo(JidUtil.convertKey(jid));
                }
            } else if (JidUtil.isBcAnnouncerJid(jid)) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.greenhead));
            } else {
                contact = contactHistoryData.getContact(jid);
                ViewUtils.setContactIcon(mActivity, contact, icon);
            }
            // The icon is made visible for every type-0 room, including a customer whose record is
            // still being fetched.
            icon.setVisibility(View.VISIBLE);
        } else if (chatRoomType == 5) {
            myContact = contactHistoryData.getMyContact(jid);
            icon.setVisibility(View.VISIBLE);
            ViewUtils.setMyContactIcon(mActivity, myContact, icon);
        } else if (chatRoomType == 7) {
            messageChannel = contactHistoryData.getMessageChannel(jid);
            icon.setVisibility(View.VISIBLE);
            ViewUtils.setMsgChannelIcon(mActivity, messageChannel, icon);
        } else if (chatRoomType == 6) {
            // Phone address-book rooms carry the device contact ID inside the JID, so it is
            // trimmed out as a long before the photo lookup.
            long phoneContactId = JidUtil.trimMobileContactId(jid);
            icon.setVisibility(View.VISIBLE);
            ViewUtils.setPhoneAddressBookIcon(mActivity, phoneContactId, icon);
        } else if (chatRoomType == 4) {
            contact = contactHistoryData.getContact(jid);
            icon.setVisibility(View.VISIBLE);

            // Type-4 rooms whose JID is a location JID get the public-phone icon; all others get
            // the normal contact icon for the same contact record.
            if (JidUtil.isLocationJid(jid)) {
                ViewUtils.setPublicPhoneIcon(mActivity, contact, icon);
            } else {
                ViewUtils.setContactIcon(mActivity, contact, icon);
            }
        } else if (chatRoomType == 2 || chatRoomType == 1) {
            // conf 和一般群組分開顯示
            if (JidUtil.isConfJid(chatRoomInfo.getChatRoomId())) {
                // conf 會議室號碼放這裡
                if (StringUtils.isNotBlank(chatMsgSearch.getRoomNo())) {
                    // The room number shows only when it is non-blank; otherwise it stays hidden
                    // from the reset above.
                    titleRoomNo.setVisibility(View.VISIBLE);
                    titleRoomNo.setText(chatMsgSearch.getRoomNo());
                }
                icon.setVisibility(View.VISIBLE);
                // The conference icon reflects occupancy: a user count of 0 gives the idle
                // drawable, and any other count gives the in-use one.
                if (chatMsgSearch.getConfRoomUserCount() == 0) {
                    icon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.conference_idle));
                } else {
                    icon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.conference_using));
                }
            } else {
                // 群組房號放這裡
                if (StringUtils.isNotBlank(chatMsgSearch.getRoomNo())) {
                    titleRoomNo.setVisibility(View.VISIBLE);
                    titleRoomNo.setText(chatMsgSearch.getRoomNo());
                }
                icon.setVisibility(View.VISIBLE);
                // Group rooms get a composite photo built from the participant list, resolved
                // against the shared contact map.
                ViewUtils.setMixedPhotoContent(mActivity, chatMsgSearch.getParticipants(), icon, contactHistoryData.getContactMap());
            }
        }

        // The summary line uses the room's search count as the format argument. Selecting it and
        // requesting focus is what a marquee-ellipsized TextView needs in order to scroll.
        searchInfoView.setText(mActivity.getString(R.string.contact_history_msg_found, chatRoomInfo.getSearchCount()));
        searchInfoView.setSelected(true);
        searchInfoView.requestFocus();
        searchInfoView.setVisibility(View.VISIBLE);
    }
}
