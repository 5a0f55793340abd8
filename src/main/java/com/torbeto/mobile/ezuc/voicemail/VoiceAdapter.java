/*
 * Backs a two-group expandable list where group 0 holds voicemail messages and group 1 holds
 * personal recordings. setContent replaces the full lists, and doFilter then copies or narrows
 * each one into a per-group filtered list. Every row count, child lookup, row view and delete
 * selection reads only the filtered lists, so doFilter must run after setContent before new data
 * shows. A filter matches a case-insensitive substring of the name or number, or of its toneless
 * pinyin unless the context is Traditional Chinese. Group headers show unread and row counts, and
 * child rows show a checkbox while delete mode is on.
 */
package com.torbeto.mobile.ezuc.voicemail;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.manager.task.GetVoiceDataTask;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.DateTimeUtil;
import com.github.stuxuhai.jpinyin.PinyinException;
import com.github.stuxuhai.jpinyin.PinyinFormat;
import com.github.stuxuhai.jpinyin.PinyinHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class VoiceAdapter extends BaseExpandableListAdapter {

	/**
	 * Full lists filled by setContent; destroy sets them to null, after which setContent and
	 * doFilter skip them.
	 */
	private Vector<VoiceItem> mVoiceMessages;
	private Vector<VoiceItem> mPersonalRecords;
	/**
	 * Filtered lists that the list callbacks read: mFilterVoice for group 0 and mFileterRecord for
	 * group 1.
	 */
	private final Vector<VoiceItem> mFilterVoice;
	private final Vector<VoiceItem> mFileterRecord;
	private final Context mCtx;
	private boolean mDeleteMode;
	private int mDeleteCount;
	/**
	 * Unread counts shown in the headers; -1 means no filter has run yet for that group, so its
	 * header gets no count suffix.
	 */
	private int mVoiceMessageUnreadCount;
	private int mRecordUnreadCount;
	/**
	 * Format applied in getGroupView to two ints: the unread count, then the filtered row count.
	 */
	private final String mFormatString;
    /**
     * Unread totals passed to setContent, used as-is when the filter is blank instead of
     * recounting.
     */
    private int                     mTotalVoiceUnread;
    private int                     mTotalRecordUnread;

    public VoiceAdapter(final Context ctx, String formStr) {
        this.mCtx = ctx;
        mFormatString = formStr;
        mVoiceMessages = new Vector<VoiceItem>();
        mPersonalRecords = new Vector<VoiceItem>();
        mFilterVoice = new Vector<VoiceItem>();
        mFileterRecord = new Vector<VoiceItem>();
        mDeleteMode = false;
        mVoiceMessageUnreadCount = -1;
        mRecordUnreadCount = -1;
        mTotalVoiceUnread = 0;
        mTotalRecordUnread = 0;

    }

	public void destroy() {

        if (mVoiceMessages != null) {
            mVoiceMessages.clear();
            mVoiceMessages = null;
        }

        if (mPersonalRecords != null) {
            mPersonalRecords.clear();
            mPersonalRecords = null;
        }

        mFilterVoice.clear();
        mFileterRecord.clear();
    }

    /**
     * Refills the full lists in place and updates each item's display name, but leaves the
     * filtered lists untouched; a null argument leaves that group empty.
     */
    public void setContent(List<VoiceItem> voiceMessage, List<VoiceItem> personalRecords, int recordUnread, int voiceUnread) {
        this.mTotalRecordUnread = recordUnread;
        this.mTotalVoiceUnread = voiceUnread;

        if (mVoiceMessages != null) {
            mVoiceMessages.clear();

            if (voiceMessage != null)
                mVoiceMessages.addAll(voiceMessage);

            for (VoiceItem item : mVoiceMessages) {
                GetVoiceDataTask.updateNameForDisp(mCtx, item);
            }
        }

        if (mPersonalRecords != null) {
            mPersonalRecords.clear();

            if (personalRecords != null)
                mPersonalRecords.addAll(personalRecords);

            for (VoiceItem item : mPersonalRecords) {
                GetVoiceDataTask.updateNameForDisp(mCtx, item);
            }
        }
	}

	/**
	 * A null, empty or whitespace-only filter copies the whole list for the group and takes the
	 * unread total from setContent. Any groupPosition other than 0 is treated as recordings.
	 */
	public void doFilter(final String filterString, int groupPosition) {
		if (!StringUtils.isNotBlank(filterString)) {
			if (groupPosition == 0) {
				mFilterVoice.clear();
				if (mVoiceMessages != null)
					mFilterVoice.addAll(mVoiceMessages);

				mVoiceMessageUnreadCount = mTotalVoiceUnread;
			}
			else {
				mFileterRecord.clear();
				if (mPersonalRecords != null)
					mFileterRecord.addAll(mPersonalRecords);

				mRecordUnreadCount = mTotalRecordUnread;
			}
			return;
		}

		if (groupPosition == 0)
			mVoiceMessageUnreadCount = doFilter(mVoiceMessages, mFilterVoice, filterString);
		else
			mRecordUnreadCount = doFilter(mPersonalRecords, mFileterRecord, filterString);
	}

	/**
	 * Rebuilds filterList and returns how many matches are unplayed. It also zeroes mDeleteCount
	 * and clears every item's delete flag, matched or not, so changing a non-blank filter drops
	 * any selection.
	 */
	private int doFilter(final List<VoiceItem> list, final List<VoiceItem> filterList, final String filterString) {
		filterList.clear();
		mDeleteCount = 0;

		// Pattern.quote makes characters such as "." or "+" literal, and the surrounding ".*" with
		// find() gives a substring match; for example the filter "li" matches the token "Alice".
		String regexString = ".*" + Pattern.quote(filterString) + ".*";
		Pattern pattern = Pattern.compile(regexString, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

		int count = 0;
		if (list != null) {
			String token;
			for (VoiceItem item : list) {
                item.setDelete(false);
                // The name is matched unless it is blank, in which case the number is used.
                token = StringUtils.isBlank(item.getName()) ? item.getNumber() : item.getName();
				if (pattern.matcher(token).find()) {
					filterList.add(item);
					if (!item.isPlayed())
						count++;
					// Skips the pinyin check so a matched item is added and counted only once.
					continue;
				}

				// Pinyin matching is skipped for Traditional Chinese
				if (CommonUtil.isTraditionalChinese(mCtx)) {
					continue;
				}

				try {
					// Turns Chinese characters into space-separated toneless syllables so a Latin
					// filter can match a Chinese name; if conversion throws, the error is logged
					// and the item is left out.
					String resultString = PinyinHelper.convertToPinyinString(token, " ", PinyinFormat.WITHOUT_TONE);
					if (pattern.matcher(resultString).find()) {
						filterList.add(item);
						if (!item.isPlayed())
							count++;
						continue;
					}
				} catch (PinyinException e) {
					Log.e("VoiceAdapter", "ERROR:" + e.getMessage(), e);
				}
			}
        }

        return count;
    }

	@Override
	public VoiceItem getChild(int groupPosition, int childPosition) {
		Log.i(this.getClass().getSimpleName(), "getChild :g:" + groupPosition + " c:" + childPosition
				+ "mFileterRecord " + mPersonalRecords.size() + " mFilterVoice:" + mVoiceMessages.size());
		// Group 1 is recordings and any other group is voicemail; an out-of-range child returns
		// null, which getChildView renders as the placeholder row.
		if (groupPosition == 1) {
			if (childPosition >= 0 && childPosition < mFileterRecord.size())
				return mFileterRecord.get(childPosition);

		} else {
			if (childPosition >= 0 && childPosition < mFilterVoice.size())
				return mFilterVoice.get(childPosition);
		}
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		VoiceItem item = getChild(groupPosition, childPosition);
		// The placeholder row gets id 0.
		return item != null ? item.getId() : 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {

		VoiceItem voiceItem = getChild(groupPosition, childPosition);

		if (voiceItem != null) {
			// A recycled view may be the empty placeholder, which lacks txtTitle, so a fresh row
			// layout is inflated in that case.
			if (convertView == null || convertView.findViewById(R.id.txtTitle) == null) {
				convertView = View.inflate(parent.getContext(), R.layout.adapter_item_voicemail_list, null);
			}

			TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
			ImageView imgPlayIndicate = (ImageView) convertView.findViewById(R.id.imgPlay);
			TextView txtSummary = (TextView) convertView.findViewById(R.id.txtSummary);
			ImageView imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
			ImageView imgCheck = (ImageView) convertView.findViewById(R.id.imgCheck);

			final String number = voiceItem.getNumber();
			final String displayName = StringUtils.isNotBlank(voiceItem.getName()) ? voiceItem.getName() : number;
			// For outbound-trunk items with the fuzzy-number preference on, the title shows the
			// number passed through WebAgent.fuzzyNum instead of the name.
			txtTitle.setText((voiceItem.isOutboundTrunk() && PreferencesUtil.isFuzzyOutboundNumber(parent.getContext()))
					? WebAgent.getInstance(parent.getContext()).fuzzyNum(voiceItem.getNumber()) : displayName);

			// The icon is shown only while the item is unplayed.
			if (voiceItem.isPlayed())
				imgIcon.setVisibility(View.INVISIBLE);
			else
				imgIcon.setVisibility(View.VISIBLE);

			if (voiceItem.isCurrentPlayed())
				imgPlayIndicate.setVisibility(View.VISIBLE);
			else
				imgPlayIndicate.setVisibility(View.GONE);

			if (mDeleteMode) {
				imgCheck.setVisibility(View.VISIBLE);
				if (voiceItem.isDelete())
					imgCheck.setImageDrawable(ContextCompat.getDrawable(parent.getContext(), R.drawable.selecton));
				else
					imgCheck.setImageDrawable(ContextCompat.getDrawable(parent.getContext(), R.drawable.selectoff));

			} else
				imgCheck.setVisibility(View.GONE);

			txtSummary.setText(DateTimeUtil.getVoicemailTimeStr(parent.getContext(), voiceItem.getBeginTime()));

			return convertView;

		}

		// The same check in reverse: a recycled item row lacks itemEmptyText, so the placeholder
		// layout is inflated.
		if (convertView == null || convertView.findViewById(R.id.itemEmptyText) == null) {
			convertView = View.inflate(parent.getContext(), R.layout.adapter_item_empty, null);
		}

		TextView textView = (TextView) convertView.findViewById(R.id.itemEmptyText);
		if (groupPosition == 0) {
			textView.setText(R.string.common_no_voicemail_found);
		}
		else if (groupPosition == 1) {
			textView.setText(R.string.common_no_recording_found);
		}

		return convertView;
	}

	/**
	 * Updates just the checkbox of an already bound row, using the same rule as getChildView, so a
	 * toggled selection shows without rebinding the row.
	 */
	public void updateItem(View itemView, VoiceItem voiceItem) {
		ImageView imgCheck = (ImageView) itemView.findViewById(R.id.imgCheck);
		if (mDeleteMode) {
			imgCheck.setVisibility(View.VISIBLE);
			if (voiceItem.isDelete())
				imgCheck.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.selecton));
			else
				imgCheck.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.selectoff));

		} else
			imgCheck.setVisibility(View.GONE);
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		// An empty filtered list still reports one child so the placeholder row appears;
		// isChildSelectable returns false for it.
		if (groupPosition == 1)
			return !mFileterRecord.isEmpty() ? mFileterRecord.size() : 1;
		else
			return !mFilterVoice.isEmpty() ? mFilterVoice.size() : 1;
	}

	/**
	 * An overload, not the adapter callback: it returns the true filtered size, 0 when empty, and
	 * the header uses it as the row total.
	 */
	public int getGroupCount(int groupPosition) {
		return (groupPosition == 1) ? mFileterRecord.size() : mFilterVoice.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		// Always exactly two groups: voicemail and recordings.
		return 2;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.adapter_item_voicemail_list_header, null);
		}

		TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
		String voiceString = "";
		if (groupPosition == 1) {
			// Binding a header also saves that group's collapsed state to preferences.
			PreferencesUtil.setRecordingGroupCollapsed(parent.getContext(), !isExpanded);
			txtTitle.setText(R.string.recording_title);
			txtTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.record, 0, 0, 0);
			if (mRecordUnreadCount != -1)
				voiceString = String.format(mFormatString, mRecordUnreadCount, getGroupCount(groupPosition));
		} else {
			PreferencesUtil.setVoicemailGroupCollapsed(parent.getContext(), !isExpanded);
			txtTitle.setText(R.string.tab_voicemail);
			txtTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.voicemail, 0, 0, 0);
			if (mVoiceMessageUnreadCount != -1)
				voiceString = String.format(mFormatString, mVoiceMessageUnreadCount, getGroupCount(groupPosition));
		}

		// The title text was reset just above, so the suffix does not pile up on a reused header;
		// with 2 unread of 5 filtered rows, the format receives 2 and 5.
		txtTitle.setText(txtTitle.getText().toString() + " " + voiceString);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		if (groupPosition == 1)
			return childPosition >= 0 && childPosition < mFileterRecord.size();
		else
			return childPosition >= 0 && childPosition < mFilterVoice.size();
	}

	/**
	 * The count is zeroed by doFilter and cancelDelete; otherwise it changes only through
	 * setDeleteCount.
	 */
	public int getDeleteCount() {
		return mDeleteCount;
	}

	public void setDeleteCount(int deleteCount) {
		this.mDeleteCount = deleteCount;
	}

	public boolean isDeleteMode() {
		return mDeleteMode;
	}

	public void setDeleteMode(boolean deleteMode) {
		this.mDeleteMode = deleteMode;
	}

	/**
	 * Collects checked items from the filtered voicemail list only, so items hidden by the current
	 * filter are never returned.
	 */
	public VoiceItem[] getVoiceDelteList() {
		final List<VoiceItem> list = new ArrayList<VoiceItem>();
		for (VoiceItem voiceItem : mFilterVoice) {
			if (voiceItem.isDelete())
				list.add(voiceItem);
		}

		return list.toArray(new VoiceItem[0]);
	}

	public VoiceItem[] getRecordDelteList() {
		final List<VoiceItem> list = new ArrayList<VoiceItem>();
		for (VoiceItem voiceItem : mFileterRecord) {
			if (voiceItem.isDelete())
				list.add(voiceItem);
		}

		return list.toArray(new VoiceItem[0]);
	}

	/**
	 * Clears selections in both filtered lists but leaves delete mode as it is; setDeleteMode
	 * controls that separately.
	 */
	public void cancelDelete() {
		for (VoiceItem voiceItem : mFilterVoice) {
			voiceItem.setDelete(false);
		}
		for (VoiceItem voiceItem : mFileterRecord) {
			voiceItem.setDelete(false);
		}
		mDeleteCount = 0;
	}

}
