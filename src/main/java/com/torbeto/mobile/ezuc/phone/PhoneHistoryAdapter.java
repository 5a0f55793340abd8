/*
 * Backs a list view of phone-call history rows: missed, answered, dialled and cancelled calls,
 * recordings and voicemails. setData either replaces the row list or merges a new page into it,
 * dropping messages whose packet id is already shown, and then asks the list to redraw. getView
 * picks the icon, status text, duration and play mark from each message's type, and draws an
 * unread dot for ids in the set passed to setData. Because getView reads that set, setData must
 * run before rows are drawn. A delete mode shows a checkbox per row, driven by each message's mark
 * flag, which the caller reads back through getDelteList and clears with cancelDelete.
 */
package com.torbeto.mobile.ezuc.phone;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.phone.number.PhoneNumberItem;
import com.torbeto.mobile.ezuc.phone.number.PhoneNumberUtil;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.view.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class PhoneHistoryAdapter extends BaseAdapter {
	/**
	 * Merge modes for setData: NONE replaces the rows, COMBINE_NEW puts unseen source messages
	 * ahead of the current rows, and NEXT_PAGE appends them after.
	 */
	public static final int MERGE_TYPE_NONE = 1;
	public static final int MERGE_TYPE_COMBINE_NEW = 2;
	public static final int MERGE_TYPE_NEXT_PAGE = 3;

	private final PhoneHistoryActivity mAct;
	/**
	 * Rows in display order; every setData call builds a new ArrayList for it, while deleteMessage
	 * removes from it in place.
	 */
	private List<Message> mValueList;
	private final int mResLayoutId;
	/**
	 * Ids of messages that get the unread icon; the caller's set is kept by reference, so later
	 * changes to it show on the next redraw.
	 */
	private Set<Long> mNewMsgIdSet;

	/**
	 * Count kept only for the caller; inside this class, only cancelDelete writes it, resetting it
	 * to zero.
	 */
	private int mDeleteCount;
	private boolean mDeleteMode;

	public PhoneHistoryAdapter( final int resourceLayoutId, PhoneHistoryActivity act ){
		mResLayoutId = resourceLayoutId;
		mValueList = new Vector<Message>();
		mDeleteMode = false;
		mAct = act;
	}

	public void setData( int mergeType, List<Message> sourceList, Set<Long> newList ) {
		mNewMsgIdSet = newList;
		List<Message> dataList = new ArrayList<Message>();
		// Packet ids of the current rows, used so a merged page does not repeat a message. It is
		// never filled from sourceList, so duplicates inside sourceList itself are kept.
		HashSet<String> packetSet = new HashSet<String>();

		int i = 0;

		// A null sourceList yields an empty row list.
		if ( mergeType == MERGE_TYPE_NONE ) {
			for ( i = 0; sourceList!= null && i < sourceList.size(); i++ ){
				dataList.add(sourceList.get(i));
			}
			mValueList = dataList;
		} else if ( mergeType == MERGE_TYPE_COMBINE_NEW  ) {
			for ( i = 0; mValueList!= null && i < mValueList.size(); i++ ){
				Message m = mValueList.get(i);
				packetSet.add(m.getPacketId());
			}
			for ( i = 0; sourceList!= null && i < sourceList.size(); i++ ){
				Message m = sourceList.get(i);
				if ( !packetSet.contains(m.getPacketId())){
					dataList.add(m);
				}
			}
			for ( i = 0; mValueList!= null && i < mValueList.size(); i++ ){
				dataList.add(mValueList.get(i));
			}
			mValueList = dataList;
		} else if ( mergeType == MERGE_TYPE_NEXT_PAGE ) {
			for ( i = 0; mValueList!= null && i < mValueList.size(); i++ ){
				Message m = mValueList.get(i);
				packetSet.add(m.getPacketId());
				dataList.add(m);
			}
			for ( i = 0; sourceList!= null && i < sourceList.size(); i++ ){
				Message m = sourceList.get(i);
				if ( !packetSet.contains(m.getPacketId())){
					dataList.add(m);
				}
			}
			mValueList = dataList;
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int size = 0;
		if(mValueList != null)
			size = mValueList.size();
		return size;
	}

	@Override
	public Object getItem(int pos) {
		if(mValueList != null)
			return mValueList.get(pos);
		return null;
	}

	@Override
	public long getItemId(int pos) {
		if(mValueList != null)
			return mValueList.get(pos).getId();
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// A recycled row is reused as is, so every widget below must be set for each message or it
		// keeps the old values.
		if(convertView == null)
			convertView = View.inflate(parent.getContext(), mResLayoutId, null);

		if(mValueList == null) return convertView;

        ImageView unreadIcon = convertView.findViewById(R.id.unreadIcon);
        ImageView callIcon = convertView.findViewById(R.id.callIcon);
        TextView callStatus = convertView.findViewById(R.id.callStatus);
        TextView callNumber = convertView.findViewById(R.id.callNumber);
        TextView callDuration = convertView.findViewById(R.id.callDuration);
        ImageView callPlayMark = convertView.findViewById(R.id.callPlayMark);
        TextView callTime = convertView.findViewById(R.id.callTime);
        ImageView markDeletedCheck = convertView.findViewById(R.id.markDeletedCheck);
        ImageView callRecording = convertView.findViewById(R.id.callRecording);

		Context ctx = convertView.getContext();

		Message msg = (Message) getItem(pos);

		if ( mNewMsgIdSet.contains(msg.getId()) ) {
			unreadIcon.setVisibility(View.VISIBLE);
		} else {
			unreadIcon.setVisibility(View.INVISIBLE);
		}

		// The recording icon is shown only when the activity's check returns 2.
		if ( mAct.canPlayAndDownload(msg) == 2 ) {
			callRecording.setVisibility(View.VISIBLE);
		} else {
			callRecording.setVisibility(View.GONE);
		}

		callTime.setText(DateTimeUtil.getTimeStr(ctx, msg.getServerTime(), true));

		int msgType = msg.getMsgType();

		PhoneNumberItem pnItem = PhoneNumberUtil.convertToPhoneNumber(ctx, msg);

		// Each branch explicitly sets duration and play-mark visibility, since a recycled row may
		// still carry the settings of another call type.
		if ( msgType == ChatRoomDBConst.MSG_TYPE_PHONE_INBOUND_CANCEL ) {
			callIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.phone_history_miss));
			callStatus.setText(ctx.getString(R.string.call_status_miss));
			callNumber.setText(pnItem.getNumberToDisp());
			callDuration.setVisibility(View.GONE);
			callDuration.setText("");
			callPlayMark.setVisibility(View.GONE);
		} else if ( msgType == ChatRoomDBConst.MSG_TYPE_PHONE_INBOUND_TALK ) {
			callIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.phone_history_answer));
			String durationText = "";
			// A zero duration leaves the text empty. Call rows format the value as seconds, while
			// recording and voicemail rows use the millisecond formatter.
			if ( msg.getDuration() != 0 ) {
				durationText = CommonUtil.getDurationSeconds(msg.getDuration());
			}

			callStatus.setText(ctx.getString(R.string.call_status_dialin));
			callNumber.setText(pnItem.getNumberToDisp());
			callDuration.setVisibility(View.VISIBLE);
			callDuration.setText(durationText);
			callPlayMark.setVisibility(View.GONE);

		} else if ( msgType == ChatRoomDBConst.MSG_TYPE_PHONE_OUTBOUND_TALK ) {
			callIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.phone_history_answer));
			String durationText = "";
			if ( msg.getDuration() != 0 ) {
				durationText = CommonUtil.getDurationSeconds(msg.getDuration());
			}

			callStatus.setText(ctx.getString(R.string.call_status_dialout));
			callNumber.setText(pnItem.getNumberToDisp());
			callDuration.setVisibility(View.VISIBLE);
			callDuration.setText(durationText);
			callPlayMark.setVisibility(View.GONE);

		} else if ( msgType == ChatRoomDBConst.MSG_TYPE_PHONE_OUTBOUND_CANCEL ) {
			callIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.phone_history_miss));

			// The reject text stays when the content is blank, has no separator, or splits into
			// fewer than four fields.
			String cancelReason = ctx.getString(R.string.call_status_reject);

			// Content is a "_@@_"-separated record; unless it is an outgoing cancel, field 3 holds the reason text
			if (StringUtils.isNotBlank(msg.getContent())){
				if ( msg.getContent().contains("_@@_") ){
					String[] termAry = msg.getContent().split("_@@_");
                    // Example: "a_@@_b_@@_c_@@_Busy" splits into four fields and shows "Busy",
                    // while content starting with "[PHONE_CANCEL_OUT]_@@_" keeps the reject text.
                    if ( "[PHONE_CANCEL_OUT]".equals(termAry[0]) ){
						cancelReason = ctx.getString(R.string.call_status_reject);
					} else if ( termAry.length > 3 ) {
						cancelReason = termAry[3];
					}
				}
			}

			callStatus.setText(cancelReason);

			callNumber.setText(pnItem.getNumberToDisp());
			callDuration.setVisibility(View.GONE);
			callDuration.setText("");
			callPlayMark.setVisibility(View.GONE);
		} else if ( msgType == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD_SERVER ||
				msgType == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD ) {
			callIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.phone_history_recording));
			String durationText = "";
			if ( msg.getDuration() != 0 ) {
				durationText = CommonUtil.getDurationMilliSeconds(msg.getDuration());
			}

			callStatus.setText(ctx.getString(R.string.chat_msg_type_recording));
			callNumber.setText(pnItem.getNumberToDisp());
			callDuration.setVisibility(View.VISIBLE);
			callDuration.setText(durationText);
			// The play mark flags recordings that have not been played yet.
			if ( msg.isPlayed() ) {
				callPlayMark.setVisibility(View.GONE);
			} else {
				callPlayMark.setVisibility(View.VISIBLE);
			}
		} else if ( msgType == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE_SERVER ||
				msgType == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE ) {
			callIcon.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.phone_history_voicemail));
			String durationText = "";
			if ( msg.getDuration() != 0 ) {
				durationText = CommonUtil.getDurationMilliSeconds(msg.getDuration());
			}
			callNumber.setText(pnItem.getNumberToDisp());
			callStatus.setText(ctx.getString(R.string.chat_msg_type_voicemail));
			callDuration.setVisibility(View.VISIBLE);
			callDuration.setText(durationText);
			if ( msg.isPlayed() ) {
				callPlayMark.setVisibility(View.GONE);
			} else {
				callPlayMark.setVisibility(View.VISIBLE);
			}
		}

		// Same checkbox logic as updateItem, so a full redraw and a single-row update show the
		// same state.
		if(mDeleteMode){
			markDeletedCheck.setVisibility(View.VISIBLE);
			if(msg.isMarkDeleted()){
				markDeletedCheck.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.selecton));
			}
			else{
				markDeletedCheck.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.selectoff));
			}
		}
		else{
			markDeletedCheck.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Removes only the first row with this id, and redraws even when nothing matched.
	 */
	public void deleteMessage(long id){
		for(int i=0; mValueList!=null && i<mValueList.size(); i++){
			Message m = mValueList.get(i);
			if(m.getId() == id){
				mValueList.remove(i);
				break;
			}
		}
		notifyDataSetChanged();
	}

	public int getDeleteCount() {
		return mDeleteCount;
	}

	public void setDeleteCount(int deleteCount) {
		mDeleteCount = deleteCount;
	}

	public boolean isDeleteMode() {
		return mDeleteMode;
	}

	public void setDeleteMode(boolean deleteMode) {
		this.mDeleteMode = deleteMode;
	}

	/**
	 * Returns the rows marked for deletion without clearing their marks.
	 */
	public List<Message> getDelteList(){
		List<Message> list = new ArrayList<Message>();
		for(Message m : mValueList)
			if(m.isMarkDeleted())
				list.add(m);
		return list;
	}

	/**
	 * Clears every mark and the count but does not redraw, so visible checkboxes change only when
	 * rows are next drawn or passed to updateItem.
	 */
	public void cancelDelete(){
		for(Message m : mValueList)
			m.setMarkDeleted(false);
		mDeleteCount = 0;
	}

	/**
	 * Refreshes only the checkbox of one row view, avoiding a redraw of the whole list.
	 */
	public void updateItem(View convertView, Message msg){
		ImageView markDeletedCheck = convertView.findViewById(R.id.markDeletedCheck);

		if(mDeleteMode){
			markDeletedCheck.setVisibility(View.VISIBLE);
			if(msg.isMarkDeleted()){
				markDeletedCheck.setImageDrawable(ContextCompat.getDrawable(convertView.getContext(), R.drawable.selecton));
			}
			else{
				markDeletedCheck.setImageDrawable(ContextCompat.getDrawable(convertView.getContext(), R.drawable.selectoff));
			}
		}
		else{
			markDeletedCheck.setVisibility(View.GONE);
		}
	}

	/**
	 * Reloads the played flag from the database into the first row with this packet id. Returns
	 * true once that row is found, even if the database lookup gives null, and does not redraw.
	 */
	public boolean updateMessageStatus( Context ctx, String packetId ) {
		for(int i=0; mValueList!=null && i<mValueList.size(); i++){
			Message m = mValueList.get(i);
			if(m.getPacketId()!= null && m.getPacketId().equals(packetId) ){
				Message oriM = UCDBMessage.getMsg(ctx, m.getId());
				if ( oriM != null ) {
					m.setPlayed(oriM.isPlayed());
				}
				return true;
			}
		}
		return false;
	}
}
