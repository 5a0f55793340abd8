/*
 * Lists bulletin attachments in a ListView using the same scheme as the header adapter: a
 * replaceable list, zero rows when that list is null, and rows inflated only when no recycled view
 * is offered. Each row is a single text line naming the file and its size.
 */
package com.torbeto.mobile.ezuc.bulletin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbeto.ezuc.bean.web.LiteBulletinAttachment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.util.List;

public class BulletinAttachmentAdapter extends BaseAdapter {

    private List<LiteBulletinAttachment> mBulletinAttachmentList = null;

    public void setContent(List<LiteBulletinAttachment> bulletinAttachmentList) {
        this.mBulletinAttachmentList = bulletinAttachmentList;

    }

    @Override
    public int getCount() {
        return (mBulletinAttachmentList != null) ? mBulletinAttachmentList.size() : 0;
    }

    @Override
    public LiteBulletinAttachment getItem(int position) {
        return (mBulletinAttachmentList != null) ? mBulletinAttachmentList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        LiteBulletinAttachment bulletinAttachment = getItem(position);
        // Falls back to id 0 when no list is set.
        return bulletinAttachment != null ? bulletinAttachment.getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mBulletinAttachmentList != null) {
            LiteBulletinAttachment bulletinAttachment = getItem(position);
            if (bulletinAttachment == null) {
                return convertView;
            }

            if (convertView == null) {
                convertView = View.inflate(parent.getContext(),
                        R.layout.bulletin_attachment_list_item, null);
            }

            TextView bulletinAttachmentNameTextView = convertView.findViewById(R.id.attachmentName);
            // Builds one line from the file name and a readable size, passing both as the two
            // arguments of the chat_title_with_note format string.
            bulletinAttachmentNameTextView.setText(parent.getContext().getString(R.string.chat_title_with_note, bulletinAttachment.getFileName(), FileUtil.convertFileSizeDisplay(bulletinAttachment.getSize())));

        }
        return convertView;
    }
}
