/*
 * Backs a list of punch records by their ids only. Each row's record is fetched from
 * UCDBPunchRecord when the row is drawn. setData swaps the id list and asks the list to redraw. A
 * null list counts as empty.
 */
package com.torbeto.mobile.ezuc.punch;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.PunchRecord;
import com.torbeto.mobile.ezuc.db.UCDBPunchRecord;
import com.torbeto.mobile.view.FormatterMap;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PunchHistoryAdapter extends BaseAdapter {
    private final int mResLayoutId;
    /**
     * The ids are row data and also stable row ids. The list is kept as given, without a copy.
     */
    private List<Long> punchRecordIdList;

    public PunchHistoryAdapter(int resLayoutId) {
        this.mResLayoutId = resLayoutId;

    }

    public void setData(List<Long> data) {
        punchRecordIdList = data;
        notifyDataSetChanged();
    }


    public int getCount() {
        // A null list reports zero rows, so the list view asks for no rows before setData supplies
        // data.
        return punchRecordIdList != null ? punchRecordIdList.size() : 0;
    }


    public Object getItem(int position) {
        return punchRecordIdList != null ? punchRecordIdList.get(position) : null;
    }


    public long getItemId(int position) {
        // The record id itself is the row id, so the id of a fetched row matches its database key.
        return punchRecordIdList != null ? punchRecordIdList.get(position) : 0L;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled view is reused; its text fields are overwritten below, or cleared when
            // the record is missing.
            convertView = View.inflate(parent.getContext(), mResLayoutId, null);
        }
        // Guards getView, which a caller may reach without going through getCount.
        if (punchRecordIdList == null)
            return convertView;
        Long itemId = (Long) getItem(position);
        // One database read per drawn row. Only the ids are held in memory.
        PunchRecord punchRecord = UCDBPunchRecord.fetchOne(parent.getContext(), itemId);
        TextView punchTitle = convertView.findViewById(R.id.punchTitle);
        RelativeLayout punchItem = convertView.findViewById(R.id.punchItem);
        TextView punchTime = convertView.findViewById(R.id.punchTime);
        TextView punchDetails = convertView.findViewById(R.id.punchDetails);
        // The row stays visible but blank when its id no longer matches a stored record.
        if (punchRecord == null) {
            punchTitle.setText("");
            punchTime.setText("");
            punchDetails.setText("");
            return convertView;
        }
        // Type 0 is styled as punch-in and type 1 as punch-out. Each gets its own title, color and
        // background.
        if (punchRecord.getPunchType() == 0) {
            punchTitle.setText(R.string.punch_btn_title_punch_in);
            punchTitle.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.punch_in_color));
            punchItem.setBackground(ContextCompat.getDrawable(parent.getContext(), R.drawable.background_punch_in_2));
        } else if (punchRecord.getPunchType() == 1) {
            punchTitle.setText(R.string.punch_btn_title_punch_out);
            punchTitle.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.punch_out_color));
            punchItem.setBackground(ContextCompat.getDrawable(parent.getContext(), R.drawable.background_punch_out_2));
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(punchRecord.getPunchTime());
        // Same yyyy-MM-dd HH:mm:ss format in default time zone and Locale.US as the punch action
        // screen.
        punchTime.setText(FormatterMap.format("yyyy-MM-dd HH:mm:ss", Locale.US, calendar.getTime()));

        punchDetails.setText(punchRecord.getDetails(parent.getContext()));
        return convertView;
    }
}
