/*
 * Turns a ContactHistoryData into the rows of a conversation list RecyclerView and binds them to
 * four holder types. setData flattens the data into mItemList, which holds room rows, message
 * rows, section headers and "more" footers. DiffUtil then compares the old list with the new one,
 * so only changed rows are redrawn. getItemViewType picks a holder type from each row object's
 * class, and onCreateViewHolder reuses pre-inflated item views from HistoryViewCache when the
 * cache has one. mData is shared by setData, the row builders, getTitle and the lookup methods.
 * destroy clears both mData and mItemList.
 */
package com.torbeto.mobile.ezuc.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.adapter.holder.ChatFooterHolder;
import com.torbeto.mobile.ezuc.adapter.holder.ChatHistoryHolder;
import com.torbeto.mobile.ezuc.adapter.holder.ChatMsgCountHolder;
import com.torbeto.mobile.ezuc.adapter.holder.ChatTitleHolder;
import com.torbeto.mobile.ezuc.bean.ChatMsgSearch;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.ChatRoomSearch;
import com.torbeto.mobile.ezuc.bean.ContactHistoryFooter;
import com.torbeto.mobile.ezuc.bean.ContactHistoryHeader;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.contacthistory.ContactHistoryData;
import com.torbeto.mobile.ezuc.contacthistory.HistoryViewCache;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.util.ChatRoomUtil;
import com.torbeto.mobile.ezuc.util.CustomerUtils;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.LastMsg;
import com.torbeto.mobile.ezuc.util.MsgUtil;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.DateTimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversation list. Without a search key it shows one row per room. With a key it shows a
 * section of matching rooms and a section of rooms with matching messages, each headed by a title
 * and cut to SEARCH_LIMIT rows until its footer ("more") is tapped.
 */
public class ChatHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These values are also the switch keys in onBindViewHolder. TYPE_ROOM is the fallback for any
     * row object that is not a header, footer or ChatMsgSearch.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ROOM = 1;
    public static final int TYPE_MSG = 2;
    public static final int TYPE_FOOTER = 3;
    /**
     * A section with exactly 3 entries shows all three and no footer. With 4 or more entries, only
     * the first 3 are shown, followed by a footer, until the section's more flag is set.
     */
    private static final int SEARCH_LIMIT = 3;

    private final Activity mActivity;
    private final LayoutInflater mInflater;
    private final OnItemClickListener mListener;
    private final OnItemLongClickListener mLongListener;
    /**
     * setData replaces this list instead of changing it in place, so the old list stays intact for
     * the DiffUtil comparison. getItem reads positions from it.
     */
    private List<Object> mItemList = new ArrayList<>();
    /**
     * Holds the last data passed to setData. The row builders and title lookups read its maps, and
     * setMoreFlag1 and setMoreFlag2 rebuild from it. It is null before the first setData and after
     * destroy.
     */
    private ContactHistoryData mData;
    /**
     * mMoreFlag1 expands the room-match section, whose footer has type 0. mMoreFlag2 expands the
     * message-match section, whose footer has type 1.
     */
    private boolean mMoreFlag1;
    private boolean mMoreFlag2;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(int position);
    }

    /**
     * The same two listeners are passed to every holder this adapter creates.
     */
    public ChatHistoryAdapter(Activity activity, OnItemClickListener listener, OnItemLongClickListener longListener) {
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
        mListener = listener;
        mLongListener = longListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Headers and footers use their own layouts and are always inflated fresh, never taken
        // from the cache.
        if (viewType == TYPE_HEADER) {
            View view = mInflater.inflate(R.layout.contact_history_header, parent, false);
            return new ChatTitleHolder(view, mActivity, mListener, mLongListener);
        }
        if (viewType == TYPE_FOOTER) {
            View view = mInflater.inflate(R.layout.contact_history_footer, parent, false);
            return new ChatFooterHolder(view, mActivity, mListener, mLongListener);
        }
        // Room and message rows share one layout. A cached view is given RecyclerView.LayoutParams
        // with full width and content height, because only the inflate path gets params from the
        // parent.
        View view = HistoryViewCache.getInstance(mActivity).getView();
        if (view != null) {
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            view = mInflater.inflate(R.layout.contact_history_item, parent, false);
        }
        // Message and room rows differ only in the holder class that wraps the view.
        if (viewType == TYPE_MSG) {
            return new ChatMsgCountHolder(view, mActivity, mListener, mLongListener);
        }
        return new ChatHistoryHolder(view, mActivity, mListener, mLongListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object object = mItemList.get(position);
        // The switch uses the holder's view type, which getItemViewType derived from this same row
        // object. Room and message holders also receive mData for their own lookups.
        switch (holder.getItemViewType()) {
            case TYPE_HEADER:
                ((ChatTitleHolder) holder).bind(object);
                break;
            case TYPE_FOOTER:
                ((ChatFooterHolder) holder).bind(object);
                break;
            case TYPE_MSG:
                ((ChatMsgCountHolder) holder).bind(object, mData);
                break;
            default:
                ((ChatHistoryHolder) holder).bind(object, mData);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // ChatRoomSearch rows, and any class not tested here, fall through to TYPE_ROOM.
        Object o = mItemList.get(position);
        if (o instanceof ContactHistoryHeader) {
            return TYPE_HEADER;
        } else if (o instanceof ContactHistoryFooter) {
            return TYPE_FOOTER;
        } else if (o instanceof ChatMsgSearch) {
            return TYPE_MSG;
        }
        return TYPE_ROOM;
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    /**
     * Returns the raw row object, so callers can tell by its class whether a position holds a
     * header, footer, room row or message row.
     */
    public Object getItem(int position) {
        return mItemList.get(position);
    }

    public void setMoreFlag1(boolean flag) {
        // Rebuilds the list at once. Before the first setData, mData is null and the rebuild
        // returns without change, but the flag stays set for the next setData.
        mMoreFlag1 = flag;
        setData(mData);
    }

    public void setMoreFlag2(boolean flag) {
        mMoreFlag2 = flag;
        setData(mData);
    }

    /**
     * Returns both sections to their cut length without rebuilding, so the change shows only on
     * the next setData.
     */
    public void cleanFlag() {
        mMoreFlag1 = false;
        mMoreFlag2 = false;
    }

    public void setData(ContactHistoryData data) {
        // A null argument leaves both the rows and mData untouched.
        if (data == null) {
            return;
        }
        mData = data;
        List<Object> items = new ArrayList<>();
        // The same list feeds the plain list when no search is running and the room-match section
        // when a search is running.
        List<ChatRoomInfo> rooms = data.getRoomSeacrhResultList();
        if (!data.isDoSearch()) {
            for (int i = 0; i < rooms.size(); i++) {
                // top marks the first row and bottom the last, so with a single room that row gets
                // both flags set to true.
                items.add(toRoomRow(rooms.get(i), i == 0, i == rooms.size() - 1));
            }
        } else {
            if (!rooms.isEmpty()) {
                // The title is the tab_uclist string followed by getRoomSearchCount in
                // parentheses, which may differ from the number of rows shown below it.
                addHeader(items, mActivity.getString(R.string.tab_uclist) + " (" + data.getRoomSearchCount() + ")");
                // For example, 5 matching rooms with mMoreFlag1 false give count 3. Rows 0 to 2
                // are added, row 2 gets bottom, and a type-0 footer follows. With the flag set,
                // all 5 rows are shown and no footer is added.
                int count = (mMoreFlag1 || rooms.size() <= SEARCH_LIMIT) ? rooms.size() : SEARCH_LIMIT;
                for (int i = 0; i < count; i++) {
                    // bottom follows the last shown row, not the last room, so a cut section still
                    // closes on its third row.
                    items.add(toRoomRow(rooms.get(i), i == 0, i == count - 1));
                }
                if (count < rooms.size()) {
                    addFooter(items, 0);
                }
            }
            // The message section always comes after the room section, and each row in it is a
            // ChatMsgSearch built by toMsgRow.
            List<ChatRoomInfo> msgRooms = data.getMsgSearchResultList();
            if (!msgRooms.isEmpty()) {
                addHeader(items, mActivity.getString(R.string.contact_history_msg_found, data.getMsgSearchCount()));
                // This uses the same cut rule as the room section, but is controlled by
                // mMoreFlag2.
                int count = (mMoreFlag2 || msgRooms.size() <= SEARCH_LIMIT) ? msgRooms.size() : SEARCH_LIMIT;
                for (int i = 0; i < count; i++) {
                    items.add(toMsgRow(msgRooms.get(i), i == 0, i == count - 1));
                }
                if (count < msgRooms.size()) {
                    addFooter(items, 1);
                }
            }
        }
        // mItemList must be replaced before dispatchUpdatesTo. Otherwise the change notifications
        // would reach RecyclerView while the adapter still reports the old rows.
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ChatHistoryDiffCallback(mItemList, items));
        mItemList = items;
        diffResult.dispatchUpdatesTo(this);
    }

    private static void addHeader(List<Object> items, String title) {
        ContactHistoryHeader header = new ContactHistoryHeader();
        header.setTitle(title);
        items.add(header);
    }

    /**
     * The footer's type tells which section it belongs to: 0 for rooms and 1 for messages.
     */
    private static void addFooter(List<Object> items, int type) {
        ContactHistoryFooter footer = new ContactHistoryFooter();
        footer.setType(type);
        items.add(footer);
    }

    /**
     * Fills a ChatRoomSearch from mData's maps keyed by the room jid. A missing count map or entry
     * gives 0, and a missing pending-text map leaves the pending text unset.
     */
    private ChatRoomSearch toRoomRow(ChatRoomInfo info, boolean top, boolean bottom) {
        String jid = info.getChatRoomId();
        ChatRoomSearch row = new ChatRoomSearch();
        row.setChatRoomInfo(info);
        row.setTop(top);
        row.setBottom(bottom);
        row.setTitle(getTitle(info));
        row.setRoomNo(getRoomNo(jid));
        row.setConfRoomUserCount(getConfRoomUserCount(jid));
        row.setParticipants(mData.getParticipantJidMap().get(jid));
        row.setUnread(getCount(mData.getNotReadMsgCountMap() == null ? null : mData.getNotReadMsgCountMap().get(jid)));
        row.setHasMeCount(getCount(mData.getHasMeCountMap() == null ? null : mData.getHasMeCountMap().get(jid)));
        if (mData.getPandingTextMap() != null) {
            row.setPendingText(mData.getPandingTextMap().get(jid));
        }

        Message msg = (mData.getLastMsgMap() == null) ? null : mData.getLastMsgMap().get(jid);
        // This is true only for the fake external-call room while the fuzzy outbound preference is
        // on. MsgUtil receives it as its last argument.
        boolean hideFuzzyNumber = JidUtil.isFakeExternalCallJid(jid) && PreferencesUtil.isFuzzyOutboundNumber(mActivity);
        LastMsg lastMsg = MsgUtil.getLastMsgUtil(mActivity, msg, mData.getContactMap(), true, hideFuzzyNumber);
        // The content defaults to an empty string, so a room with no last message binds "" rather
        // than null.
        row.setLastMsgContent("");
        if (lastMsg != null) {
            row.setLastMsgContent(lastMsg.getDispContent());
            // Messages of type MSG_TYPE_FAX_NONE get no time text. All other messages show their
            // server time formatted by DateTimeUtil.
            row.setLastMsgTimeDisp(msg.getMsgType() == ChatRoomDBConst.MSG_TYPE_FAX_NONE ? "" : DateTimeUtil.getTimeStr(mActivity, msg.getServerTime()));
            // The sender name is set only when MsgUtil asks for it and only for room types 1 and
            // 2.
            if (lastMsg.isShowMsgSenderName() && (info.getType() == 1 || info.getType() == 2)) {
                row.setLastMsgOwnerName(MsgUtil.getFromName(mActivity, msg.getFromJid(), mData.getContactMap()));
            }
        }
        return row;
    }

    /**
     * Builds a lighter row than toRoomRow. It carries only the title, room number, conference
     * count and participants, with no last message, unread count or pending text.
     */
    private ChatMsgSearch toMsgRow(ChatRoomInfo info, boolean top, boolean bottom) {
        String jid = info.getChatRoomId();
        ChatMsgSearch row = new ChatMsgSearch();
        row.setChatRoomInfo(info);
        row.setTop(top);
        row.setBottom(bottom);
        row.setTitle(getTitle(info));
        row.setRoomNo(getRoomNo(jid));
        row.setConfRoomUserCount(getConfRoomUserCount(jid));
        row.setParticipants(mData.getParticipantJidMap().get(jid));
        return row;
    }

    /**
     * Unboxes a map count and turns a missing entry (null) into 0.
     */
    private static int getCount(Integer value) {
        return value == null ? 0 : value;
    }

    private String getRoomNo(String jid) {
        // Returns null for a room not in the conference map. Otherwise it joins the meetme prefix
        // and the room number, so prefix "8" and room "123" give "8123".
        LiteConferenceRoom room = (mData.getConferenceRoomMap() == null) ? null : mData.getConferenceRoomMap().get(jid);
        return room == null ? null : OutboundPrefixManager.getMeetmePrefix(mActivity) + room.getRoomNo();
    }

    private int getConfRoomUserCount(String jid) {
        // Gives 0 when the conference count map is missing or has no entry for the jid.
        return getCount(mData.getConferenceRoomCountMap() == null ? null : mData.getConferenceRoomCountMap().get(jid));
    }

    /**
     * Looks up the room's display name by room type. Customers, my contacts and message channels
     * found on the way are kept in the data for the holders' icons.
     */
    private String getTitle(ChatRoomInfo info) {
        String jid = info.getChatRoomId();
        int type = info.getType();
        // The fake external-call and fax jids are checked before the type, so they always get
        // fixed labels whatever their type is.
        if (JidUtil.isFakeExternalCallJid(jid)) {
            return mActivity.getString(R.string.phone_history_label_external);
        } else if (JidUtil.isFakeFaxDocJid(jid)) {
            return mActivity.getString(R.string.fax_doc_label_external);
        } else if (type == 3) {
            // A type 3 jid such as "A_@@_B" is split into "A" and "B" for PhoneNoUtil. A jid
            // without the separator is shown as it is.
            if (jid.contains("_@@_")) {
                String[] values = jid.split("_@@_");
                return PhoneNoUtil.getPhoneNumDisp(mActivity, values[0], values[1]);
            }
            return jid;
        } else if (type == 0) {
            // Within type 0, the announcer jid gets the app name. A customer jid is titled through
            // CustomerUtils even when the lookup finds nothing, though only a found customer is
            // stored in mData. All other jids get the employee title.
            if (JidUtil.isBcAnnouncerJid(jid)) {
                return mActivity.getString(R.string.app_name);
            } else if (JidUtil.isCustomerJid(jid)) {
                LiteCustomer customer = CustomerManager.getCustomerInfo(mActivity, JidUtil.convertKey(jid));
                if (customer != null) {
                    mData.addCustomer(jid, customer);
                }
                return CustomerUtils.getCustomerTitleString(mActivity, jid, customer);
            }
            return ChatRoomUtil.getEmpRoomTitle(mActivity, info, mData.getContact(jid), jid);
        } else if (type == 4) {
            return ChatRoomUtil.getLocationRoomTitle(mActivity, info, mData.getContact(jid), jid);
        } else if (type == 5) {
            // The result of the external contact lookup is stored in mData before the title is
            // built, even when it is null.
            LiteMyContact myContact = ContactManager.getExternalContact(mActivity, jid);
            mData.addMyContact(jid, myContact);
            return ChatRoomUtil.getMyContactRoomTitle(mActivity, info, myContact);
        } else if (type == 6) {
            return ChatRoomUtil.getMobileContactRoomTitle(mActivity, info, JidUtil.trimMobileContactId(jid));
        } else if (type == 7) {
            // The channel is read from the database for each title built.
            MessageChannel channel = UCDBMessageChannel.getMessageChannelByJid(mActivity, jid);
            mData.addMessageChannel(jid, channel);
            return ChatRoomUtil.getMessageChannelRoomTitle(mActivity, info, channel, jid);
        } else if (JidUtil.isConfJid(jid)) {
            LiteConferenceRoom room = (mData.getConferenceRoomMap() == null) ? null : mData.getConferenceRoomMap().get(jid);
            return ChatRoomUtil.getConfRoomTitle(mActivity, info, room, false);
        }
        return ChatRoomUtil.getChatRoomTitleForList(mActivity, info, mData.getParticipantJidMap().get(jid), mData.getContactMap());
    }

    /**
     * Redraws the rows whose room or members include the given jid.
     */
    public void onPhotoChanged(String jid) {
        // A null jid changes nothing.
        if (jid == null) {
            return;
        }
        for (int i = 0; i < mItemList.size(); i++) {
            Object o = mItemList.get(i);
            String roomId = null;
            List<String> participants = null;
            if (o instanceof ChatRoomSearch) {
                roomId = ((ChatRoomSearch) o).getChatRoomInfo().getChatRoomId();
                participants = ((ChatRoomSearch) o).getParticipants();
            } else if (o instanceof ChatMsgSearch) {
                roomId = ((ChatMsgSearch) o).getChatRoomInfo().getChatRoomId();
                participants = ((ChatMsgSearch) o).getParticipants();
            }
            // Headers and footers leave roomId and participants null, so they never match. A row
            // is redrawn when the jid is the room itself or one of its participants, so one
            // changed photo can refresh several rows.
            if (jid.equals(roomId) || (participants != null && participants.contains(jid))) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * True when a shown room is a chat with one of the given employee ids.
     */
    public boolean hasContactByEmpId(List<String> empIds) {
        // Only room rows whose jid maps to a contact in mData count. The contact's numeric id is
        // compared as text, so id 42 matches "42". In search mode, rooms cut off by SEARCH_LIMIT
        // are not shown and so are not counted.
        if (empIds == null || mData == null) {
            return false;
        }
        for (String roomId : getShownRoomIds()) {
            LiteContact contact = mData.getContact(roomId);
            if (contact != null && empIds.contains(String.valueOf(contact.getId()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a shown room is one of the given jids.
     */
    public boolean hasContactByEmpJid(List<String> jids) {
        // Unlike hasContactByEmpId, this needs no mData because it compares the shown room jids
        // directly.
        if (jids == null) {
            return false;
        }
        for (String roomId : getShownRoomIds()) {
            if (jids.contains(roomId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the jids of room rows in display order. Message rows, headers and footers are
     * skipped.
     */
    private List<String> getShownRoomIds() {
        List<String> ids = new ArrayList<>();
        for (Object o : mItemList) {
            if (o instanceof ChatRoomSearch) {
                ids.add(((ChatRoomSearch) o).getChatRoomInfo().getChatRoomId());
            }
        }
        return ids;
    }

    public void destroy() {
        // After this, setMoreFlag1 and setMoreFlag2 rebuild nothing, and hasContactByEmpId returns
        // false until the next setData.
        mItemList = new ArrayList<>();
        mData = null;
        notifyDataSetChanged();
    }
}
