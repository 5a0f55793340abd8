/*
 * Feeds a chat room's messages to a RecyclerView, choosing one of five holder classes per row and
 * rebuilding the row list whenever messages are loaded, appended, prepended or jumped to. Every
 * rebuild goes through applyMsgWithTime, which puts a date header before the first message of each
 * day and, on request, an unread marker, then diffs the old and new lists with DiffUtil and swaps
 * mItemList. The load methods return the row the caller should scroll to. Reload and delete edit
 * mItemList in place and send per-row notifications instead. mRegex, mTargetPacketId and the click
 * listener go to every holder created; the contact cache goes to the system, own and other-message
 * holders.
 */
package com.torbeto.mobile.ezuc.chat;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.ChatDataItem;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageNotice;
import com.torbeto.mobile.ezuc.bean.MessageUnreadNotice;
import com.torbeto.mobile.ezuc.chat.holder.MyMsgHolder;
import com.torbeto.mobile.ezuc.chat.holder.NoticeFileMsgHolder;
import com.torbeto.mobile.ezuc.chat.holder.NoticeImgMsgHolder;
import com.torbeto.mobile.ezuc.chat.holder.OtherMsgHolder;
import com.torbeto.mobile.ezuc.chat.holder.SystemMsgHolder;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.MsgUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.DateTimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ChatRoomMsgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and matched again in onCreateViewHolder and
     * onBindViewHolder; text, image and video notices share one holder and layout and are told
     * apart by the type passed to bind.
     */
    public static final int TYPE_VIEW_SYSTEM = 100;
    public static final int TYPE_VIEW_NOTICE_IMAGE = 101;
    public static final int TYPE_VIEW_NOTICE_VIDEO = 102;
    public static final int TYPE_VIEW_NOTICE_FILE = 103;
    public static final int TYPE_VIEW_NOTICE_TEXT = 104;
    public static final int TYPE_VIEW_MY_MSG = 105;
    public static final int TYPE_VIEW_OTHER_MSG = 106;

    private final ChatRoomActivity mActivity;
    private final LayoutInflater mInflater;
    private final String mUserJid;
    /**
     * Conference room for this chat, passed only to SystemMsgHolder.
     */
    private final LiteConferenceRoom mConfRoom;
    private final OnItemClickListener mListener;
    /**
     * Contact cache handed by reference to the system, own and other holders, so reload can empty
     * it for all of them at once.
     */
    private final HashMap<String, LiteContact> mUserCache;
    /**
     * Rows shown by the adapter: messages mixed with date headers and at most one unread marker;
     * replaced wholesale by applyMsgWithTime and edited in place by the delete and reload methods.
     */
    private List<ChatDataItem> mItemList;
    private final String mRegex;
    private final String mTargetPacketId;

    public static final int MSG_COUNT_INITIAL_PER_PAGE = 30;
    public static final int MSG_COUNT_PER_PAGE = 30;
    public static final int MSG_COUNT_FOR_JUMP = 15;

    public ChatRoomMsgAdapter(ChatRoomActivity activity, String regex, String targetPacketId, OnItemClickListener listener) {
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
        // The signed-in user's jid is read once here and compared with each sender to choose
        // between own and other rows.
        mUserJid = PreferencesUtil.getUserJid(activity);
        mConfRoom = MeetmeManager.getStaticMeetme(activity, activity.getChatId());
        mListener = listener;
        mUserCache = new HashMap<>();
        mItemList = new ArrayList<>();
        mRegex = regex;
        mTargetPacketId = targetPacketId;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_VIEW_SYSTEM) {
            view = mInflater.inflate(R.layout.adapter_item_chatroom_system, parent, false);
            return new SystemMsgHolder(view, mActivity, mRegex, mTargetPacketId, mUserCache, mConfRoom, mListener);
        }

        if (viewType == TYPE_VIEW_NOTICE_TEXT || viewType == TYPE_VIEW_NOTICE_IMAGE || viewType == TYPE_VIEW_NOTICE_VIDEO) {
            view = mInflater.inflate(R.layout.adapter_item_chatroom_notice_image, parent, false);
            return new NoticeImgMsgHolder(view, mActivity, mRegex, mTargetPacketId, mListener);
        }

        if (viewType == TYPE_VIEW_NOTICE_FILE) {
            view = mInflater.inflate(R.layout.adapter_item_chatroom_notice_file, parent, false);
            return new NoticeFileMsgHolder(view, mActivity, mRegex, mTargetPacketId, mListener);
        }

        if (viewType == TYPE_VIEW_MY_MSG) {
            // A pre-built view from MsgViewCache is used when there is one; it is given
            // RecyclerView layout params of full width and content height, which inflate with this
            // parent would otherwise supply.
            if ((view = MsgViewCache.getInstance(mActivity).getMyView()) != null) {
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                view = mInflater.inflate(R.layout.adapter_item_chatroom_my, parent, false);
            }
            return new MyMsgHolder(view, mActivity, mRegex, mTargetPacketId, mUserCache, mListener);
        }

        if (viewType == TYPE_VIEW_OTHER_MSG) {
            if ((view = MsgViewCache.getInstance(mActivity).getOtherView()) != null) {
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                view = mInflater.inflate(R.layout.adapter_item_chatroom_other, parent, false);
            }
            return new OtherMsgHolder(view, mActivity, mRegex, mTargetPacketId, mUserCache, mListener);
        }

        // default
        view = mInflater.inflate(R.layout.adapter_item_chatroom_system, parent, false);
        return new SystemMsgHolder(view, mActivity, mRegex, mTargetPacketId, mUserCache, mConfRoom, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChatDataItem dataItem = mItemList.get(position);
        // The holder's own view type is used rather than recomputing it, so each cast matches the
        // holder class onCreateViewHolder built for that type.
        int itemType = holder.getItemViewType();
        if (itemType == TYPE_VIEW_SYSTEM) {
            ((SystemMsgHolder) holder).bind(dataItem);
            return;
        }

        if (itemType == TYPE_VIEW_NOTICE_TEXT || itemType == TYPE_VIEW_NOTICE_IMAGE || itemType == TYPE_VIEW_NOTICE_VIDEO) {
            ((NoticeImgMsgHolder) holder).bind(dataItem, itemType);
            return;
        }

        if (itemType == TYPE_VIEW_NOTICE_FILE) {
            ((NoticeFileMsgHolder) holder).bind(dataItem);
            return;
        }

        if (itemType == TYPE_VIEW_MY_MSG) {
            ((MyMsgHolder) holder).bind(dataItem);
            return;
        }

        if (itemType == TYPE_VIEW_OTHER_MSG) {
            ((OtherMsgHolder) holder).bind(dataItem);
            return;
        }
    }

    @Override
    public int getItemViewType(int position) {
        ChatDataItem dataItem = mItemList.get(position);
        if (dataItem instanceof MessageNotice || dataItem instanceof MessageUnreadNotice) {
            return TYPE_VIEW_SYSTEM;
        }

        // Anything other than the two notice classes is expected to be a Message; recalled and
        // system messages both render as system rows.
        Message message = (Message) dataItem;

        int msgType = message.getMsgType();
        if (message.isRecalled() || MsgUtil.isSystemMsg(msgType)) {
            return TYPE_VIEW_SYSTEM;
        }

        if (msgType == ChatRoomDBConst.MSG_TYPE_NOTICE) {
            String fn = message.getFileNameForDisp();
            // without a file name it is shown as a text notice
            if (fn != null) {
                // The extension is lower-cased with a fixed locale before lookup, so a name like
                // Clip.MP4 is checked as mp4; an extension in neither the image nor the video set
                // gives a file notice.
                String fe = FileUtil.getFileExtension(fn.toLowerCase(Locale.US));
                if (MsgUtil.IMAGE_TYPES.contains(fe)) {
                    return TYPE_VIEW_NOTICE_IMAGE;
                } else if (MsgUtil.VIDEO_TYPES.contains(fe)) {
                    return TYPE_VIEW_NOTICE_VIDEO;
                }

                return TYPE_VIEW_NOTICE_FILE;
            }

            return TYPE_VIEW_NOTICE_TEXT;
        }

        // Sender matching here is case-sensitive, unlike containMsgJid, which ignores case.
        if (message.getFromJid().equals(mUserJid)) {
            // my
            return TYPE_VIEW_MY_MSG;
        }

        return TYPE_VIEW_OTHER_MSG;
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    /**
     * Index of the last row, or 0 when empty, so an empty list and a one-row list give the same
     * answer.
     */
    public int getLastPos() {
        if (mItemList == null || mItemList.isEmpty()) {
            return 0;
        }

        return mItemList.size() - 1;
    }

    /**
     * Rebuilds the rows from messageList: each Message may be preceded by an unread marker and a
     * date header, other items are copied as they are. nextTag starts at -1 so the first message
     * gets a header, then moves to the next local midnight; with messages in ascending time only
     * the first of each day gets one. Returns the index just after the unread marker, or -1 when
     * none was added.
     */
    private int applyMsgWithTime(List<ChatDataItem> messageList, boolean needUnread) {
        List<ChatDataItem> newItemList = new ArrayList<>();
        long nextTag = -1;
        int unreadPos = -1;
        for (int i = 0; i < messageList.size(); i++) {
            ChatDataItem dataItem = messageList.get(i);
            if (dataItem instanceof Message) {
                Message message = (Message) dataItem;
                // Example: read A then unread B on the same day gives [header, A, marker, B] and
                // returns 3, B's index; if B starts a new day its header comes after the marker
                // and 3 points at that header.
                if (needUnread && unreadPos == -1 && !message.isRead()) {
                    MessageUnreadNotice unreadNotice = new MessageUnreadNotice();
                    unreadNotice.setContent(mActivity.getString(R.string.chat_unread_message_below));
                    newItemList.add(unreadNotice);
                    unreadPos = newItemList.size();
                }
                long timeTag = message.getServerTime();
                if (timeTag >= nextTag) {
                    newItemList.add(new MessageNotice(DateTimeUtil.getTimeStr(mActivity, timeTag)));
                    nextTag = getNextDateTag(timeTag);
                }
            }
            newItemList.add(dataItem);
        }
        // The diff is computed against the old list before the swap, and the swap happens before
        // dispatch so the notified positions already match what getItemCount and onBindViewHolder
        // read.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ChatRoomDiffCallback(mItemList, newItemList));
        mItemList = newItemList;
        diffResult.dispatchUpdatesTo(this);
        return unreadPos;
    }

    /**
     * Rebuilds with no unread marker, so unreadPos is -1 and the fallback is the last row; with a
     * target id it returns that message's index, or -1 if it isn't shown.
     */
    public int loadLastFew(List<Message> messageList, String targetPacketId) {
        int unreadPos = applyMsgWithTime(new ArrayList<>(messageList), false);

        if (StringUtils.isNotBlank(targetPacketId)) {
            return getMessagePos(targetPacketId);
        }

        return (unreadPos == -1) ? getLastPos() : unreadPos;
    }

    /**
     * Like loadLastFew but inserts the unread marker; returns one row above a given target,
     * otherwise the first unread row when there is one, else the last row.
     */
    public int initLastFew(List<Message> messageList, String targetPacketId) {
        int unreadPos = applyMsgWithTime(new ArrayList<>(messageList), true);

        if (StringUtils.isNotBlank(targetPacketId)) {
            return getMessagePos(targetPacketId) - 1;
        }

        return (unreadPos == -1) ? getLastPos() : unreadPos;
    }

    /**
     * Keeps current messages and the unread marker in order, drops old date headers, and appends
     * new messages whose packet id isn't already shown; applyMsgWithTime then rebuilds the
     * headers. Returns the last row so the caller can scroll to the bottom.
     */
    public int appendNewMsgs(List<Message> messageList) {
        List<ChatDataItem> newItemList = new ArrayList<>();

        // re-add orig msg
        Set<String> msgIdSet = new HashSet<>();
        for (int i = 0; mItemList != null && i < mItemList.size(); i++) {
            ChatDataItem item = mItemList.get(i);
            if (item instanceof Message) {
                Message msg = (Message) item;
                newItemList.add(msg);
                msgIdSet.add(msg.getPacketId());
            } else if (item instanceof MessageUnreadNotice) {
                newItemList.add(item);
            }
        }

        // re-add new msg
        for (int i = 0; messageList != null && i < messageList.size(); i++) {
            Message msg = messageList.get(i);
            if (!msgIdSet.contains(msg.getPacketId())) {
                newItemList.add(msg);
            }
        }

        applyMsgWithTime(newItemList, false);
        return getLastPos();
    }

    /**
     * keepPos holds the database id of the topmost message now shown, used after the rebuild to
     * find where that message moved so the view can stay anchored on it.
     */
    public int prependPrevMsgs(List<Message> messageList) {
        long keepPos = -1;
        for (int i = 0; mItemList != null && i < mItemList.size(); i++) {
            ChatDataItem item = mItemList.get(i);
            if (item instanceof Message) {
                Message msg = (Message) item;
                keepPos = msg.getId();
                break;
            }
        }
        List<ChatDataItem> newItemList = new ArrayList<>();

        // re-add orig msg
        Set<String> msgIdSet = new HashSet<>();
        for (int i = 0; mItemList != null && i < mItemList.size(); i++) {
            ChatDataItem item = mItemList.get(i);
            if (item instanceof Message) {
                Message msg = (Message) item;
                newItemList.add(msg);
                msgIdSet.add(msg.getPacketId());
            } else if (item instanceof MessageUnreadNotice) {
                newItemList.add(item);
            }
        }

        // re-add new msg
        for (int i = 0; messageList != null && i < messageList.size(); i++) {
            Message msg = messageList.get(i);
            if (!msgIdSet.contains(msg.getPacketId())) {
                newItemList.add(0, msg);
            }
        }

        applyMsgWithTime(newItemList, false);
        int pos = -1;
        if (keepPos != -1) {
            // The backward scan has no break, so pos ends at the lowest index with that id; when
            // no message was shown before, the last row is returned.
            for (int i = mItemList.size() - 1; i >= 0; i--) {
                ChatDataItem item = mItemList.get(i);
                if (item instanceof Message) {
                    Message msg = (Message) item;
                    if (msg.getId() == keepPos) {
                        pos = i;
                    }
                }
            }
        }
        return (pos != -1) ? pos : getLastPos();
    }

    /**
     * Replaces the rows with messageList, without an unread marker, and returns the target's index
     * or -1.
     */
    public int jumpTo(List<Message> messageList, String targetPacketId) {
        applyMsgWithTime(new ArrayList<>(messageList), false);
        return getMessagePos(targetPacketId);
    }

    /**
     * Returns the start of the local day after time, in the default time zone: a message at 15:30
     * gives the following midnight, so later messages before that instant share its header.
     */
    private long getNextDateTag(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DATE, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * Linear search for the first message row with this packet id; rows without a packet id never
     * match, and null comes back when none does.
     */
    public Message getMessage(String packetId) {
        for (int i = 0; mItemList != null && i < mItemList.size(); i++) {
            ChatDataItem dataItem = mItemList.get(i);
            if (dataItem instanceof Message) {
                Message message = (Message) dataItem;
                if (message.getPacketId() != null && message.getPacketId().equals(packetId)) {
                    return message;
                }
            }
        }

        return null;
    }

    /**
     * Same search as getMessage but returns the row index, or -1.
     */
    public int getMessagePos(String packetId) {
        for (int i = 0; mItemList != null && i < mItemList.size(); i++) {
            ChatDataItem dataItem = mItemList.get(i);
            if (dataItem instanceof Message) {
                Message message = (Message) dataItem;
                if (message.getPacketId() != null && message.getPacketId().equals(packetId)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Swaps the row for packetId with a fresh copy from the database and also refreshes every
     * reply whose props JSON has refPacketId equal to it, so quoted content updates too. With no
     * database match the old object stays but the row is still redrawn. Returns whether any row
     * was notified.
     */
    public boolean reloadMessageByPacketId(String packetId) {
        Log.i("ChatRoomMsgAdapter", "reloadMessage ...packetId:" + packetId);

        List<Integer> diffPosList = new ArrayList<>();
        for (int i = 0; mItemList != null && i < mItemList.size(); i++) {
            ChatDataItem dataItem = mItemList.get(i);
            if (dataItem instanceof Message) {
                Message message = (Message) dataItem;
                if (message.getPacketId() != null && message.getPacketId().equals(packetId)) {
                    Message match = UCDBMessage.findMsgByPacketId(mActivity, packetId);
                    if (match != null) {
                        mItemList.set(i, match);
                    }
                    diffPosList.add(i);
                }

                // reply message, check ref packet id
                try {
                    if (message.getProps() != null) {
                        JSONObject json = new JSONObject(message.getProps());
                        if (json.has("refPacketId")) {
                            String refPacketId = json.getString("refPacketId");
                            if (refPacketId.equals(packetId)) {
                                diffPosList.add(i);
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.e("ChatRoomMsgAdapter", ex.getMessage(), ex);
                }
            }
        }

        for (Integer pos : diffPosList) {
            notifyItemChanged(pos);
        }
        return !diffPosList.isEmpty();
    }

    /**
     * Maps a database id to the packet id of the first row with that id; nothing happens when none
     * matches or the packet id is blank.
     */
    public void reloadMessageById(long msgId) {
        Log.i("ChatRoomMsgAdapter", "reloadMessage ...msgId:" + msgId);
        String packetId = null;
        for (int i = 0; mItemList != null && i < mItemList.size(); i++) {
            ChatDataItem dataItem = mItemList.get(i);
            if (dataItem instanceof Message) {
                Message message = (Message) dataItem;
                if (message.getId() == msgId) {
                    packetId = message.getPacketId();
                    break;
                }
            }
        }

        if (StringUtils.isNotBlank(packetId)) {
            reloadMessageByPacketId(packetId);
        }
    }

    /**
     * Same id-to-packet-id lookup as reloadMessageById, then deletion by packet id.
     */
    public void deleteMessage(long msgId) {
        String packetId = null;
        for (int i = 0; mItemList != null && i < mItemList.size(); i++) {
            ChatDataItem dataItem = mItemList.get(i);
            if (dataItem instanceof Message) {
                Message message = (Message) dataItem;
                if (message.getId() == msgId) {
                    packetId = message.getPacketId();
                    break;
                }
            }
        }

        if (StringUtils.isNotBlank(packetId)) {
            deleteMessage(packetId);
        }
    }

    /**
     * Refreshes replies quoting the message first, while their indices still hold, then removes
     * the first row with that packet id; a null id does nothing.
     */
    public void deleteMessage(String packetId) {
        if (packetId == null) {
            return;
        }

        for (int i = 0; mItemList != null && i < mItemList.size(); i++) {
            ChatDataItem dataItem = mItemList.get(i);
            if (dataItem instanceof Message) {
                Message message = (Message) dataItem;
                // Props that fail to parse are logged and that row is left as it is.
                try {
                    JSONObject json = new JSONObject(message.getProps());
                    if (json.has("refPacketId")) {
                        String refPacketId = json.getString("refPacketId");
                        if (refPacketId.equals(packetId)) {
                            notifyItemChanged(i);
                        }
                    }
                } catch (Exception ex) {
                    Log.e("ChatRoomMsgAdapter", ex.getMessage(), ex);
                }
            }
        }

        int pos = -1;
        for (int i = 0; mItemList != null && i < mItemList.size(); i++) {
            ChatDataItem dataItem = mItemList.get(i);
            if (dataItem instanceof Message) {
                Message message = (Message) dataItem;
                if (message.getPacketId() != null && message.getPacketId().equals(packetId)) {
                    pos = i;
                    break;
                }
            }
        }

        if (pos != -1) {
            mItemList.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    /**
     * True when any shown message's sender equals msgJid ignoring case; null senders never match.
     */
    public boolean containMsgJid(String msgJid) {
        for (int i = 0; mItemList != null && i < mItemList.size(); i++) {
            ChatDataItem dataItem = mItemList.get(i);
            if (dataItem instanceof Message) {
                Message message = (Message) dataItem;
                if (message.getFromJid() != null && message.getFromJid().equalsIgnoreCase(msgJid)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void destroy() {
    }

    /**
     * The size is taken before clearing so the removal notice covers every old row.
     */
    public void cleanData() {
        int size = mItemList.size();
        mItemList.clear();
        notifyItemRangeRemoved(0, size);
    }

    /**
     * Click callback handed to each holder.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * pos must lie within 0 to getItemCount() - 1.
     */
    public ChatDataItem getItem(int pos) {
        return (mItemList != null) ? mItemList.get(pos) : null;
    }

    /**
     * Empties the contact cache shared with the holders, then rebinds every row with the emptied
     * cache.
     */
    public void reload() {
        mUserCache.clear();
        notifyItemRangeChanged(0, mItemList.size());
    }

}
