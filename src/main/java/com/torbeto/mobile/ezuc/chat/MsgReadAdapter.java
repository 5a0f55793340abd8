/*
 * Shows one row per reader of a message. Each row has the contact's name and icon, or the reader's
 * id marked as not existing, plus the formatted read time. The owner sets the list with setContent
 * and then calls notifyDataSetChanged; a null list shows no rows.
 */
package com.torbeto.mobile.ezuc.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.ContactReadTime;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.ViewUtils;
import com.torbeto.mobile.view.DateTimeUtil;

import java.util.List;

public class MsgReadAdapter extends BaseAdapter {

    /**
     * Null until setContent is called; getCount and getItem treat null as an empty list.
     */
    private List<ContactReadTime> readInfoList = null;
    private final int mResLayoutId;

    public MsgReadAdapter(int layoutId) {
        this.mResLayoutId = layoutId;
    }

    public void setContent(final List<ContactReadTime> infoList) {
        this.readInfoList = infoList;
    }

    @Override
    public int getCount() {
        if (this.readInfoList != null) {
            return this.readInfoList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (this.readInfoList != null) {
            return this.readInfoList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void destroy() {
    }

    /**
     * Clears the background, image and tag of a recycled icon view, so a row never keeps the
     * previous reader's picture before setContactIcon runs.
     */
    private void removeReference(ImageView imageView) {
        if (imageView == null) {
            return;
        }

        imageView.setBackgroundResource(0);
        imageView.setImageBitmap(null);
        imageView.setImageDrawable(null);
        imageView.setTag(null);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), this.mResLayoutId, null);
        }
        // A null list returns the bare row without binding it, since there is no item to read.
        if (this.readInfoList == null) {
            return convertView;
        }

        ImageView readerImgaeView = convertView.findViewById(R.id.readerImg);
        TextView readerNameView = convertView.findViewById(R.id.readerName);
        TextView readTimeView = convertView.findViewById(R.id.readTime);

        ContactReadTime readInfo = (ContactReadTime) getItem(position);

        removeReference(readerImgaeView);

        // A reader without a contact record shows the raw reader id followed by the localized
        // not-exist text.
        if (readInfo.getContact() != null) {
            readerNameView.setText(ContactManager.getContactFullName(readInfo.getContact()));
        } else {
            readerNameView.setText(readInfo.getReaderEmpId() + " ("
                    + parent.getContext().getString(R.string.common_msg_not_exist) + ")");
        }
        // Passes the contact even when it is null; the icon is always reset here after being
        // cleared above.
        ViewUtils.setContactIcon(parent.getContext(), readInfo.getContact(), readerImgaeView);
        // A timestamp of 0 or less counts as no read time and leaves the field empty.
        if (readInfo.getReadTimestamp() > 0) {
            readTimeView.setText(DateTimeUtil.getTimeStr(parent.getContext(), readInfo.getReadTimestamp(), true));
        } else {
            readTimeView.setText("");
        }

        return convertView;
    }
}
