/*
 * Supplies ListView rows for a list of bulletin headers: setContent swaps in the list, the count,
 * item and id methods read from it, and getView fills either a recycled row or a freshly inflated
 * one. Each row shows the type name, subject and start time, with unread items in bold and a read
 * or mark icon chosen from the read and mark flags. A null list yields zero rows, and setContent
 * does not call notifyDataSetChanged itself.
 */
package com.torbeto.mobile.ezuc.bulletin;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbeto.ezuc.bean.web.LiteBulletinHeader;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.view.DateTimeUtil;

import java.util.List;

public class BulletinAdapter extends BaseAdapter {

    private List<LiteBulletinHeader> mBulletinList = null;

    /**
     * Keeps a reference to the caller's list rather than a copy, so later changes to that list
     * appear once the adapter is told to redraw.
     */
    public void setContent(List<LiteBulletinHeader> bulletinList) {
        this.mBulletinList = bulletinList;

    }

    @Override
    public int getCount() {
        return (mBulletinList != null) ? mBulletinList.size() : 0;
    }

    @Override
    public LiteBulletinHeader getItem(int position) {
        return (mBulletinList != null) ? mBulletinList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        LiteBulletinHeader bulletin = getItem(position);
        // Returns 0 when no list is set, so id 0 also stands for a missing item.
        return bulletin != null ? bulletin.getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mBulletinList != null) {
            LiteBulletinHeader bulletin = getItem(position);
            if (bulletin == null) {
                // Hands back the recycled view unchanged, which may be null, when the entry itself
                // is null.
                return convertView;
            }

            // Inflates only when no recycled row is offered, so each list slot pays for inflation
            // once and later calls reuse the same view.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(),
                        R.layout.bulletin_list_item, null);
            }

            TextView bulletinTypeName = convertView.findViewById(R.id.bulletinTypeName);
            TextView bulletinSubject = convertView.findViewById(R.id.bulletinSubject);
            TextView bulletinTime = convertView.findViewById(R.id.bulletinTime);
            ImageView readStatusImg = convertView.findViewById(R.id.readStatusImg);
            ImageView markStatusImg = convertView.findViewById(R.id.markStatusImg);

            bulletinTypeName.setText(bulletin.getTypeName());
            bulletinSubject.setText(bulletin.getSubject());
            // A bold subject marks an unread bulletin; the typeface is set in both branches
            // because a recycled row keeps the style of the bulletin it last showed.
            if (bulletin.isRead()) {
                bulletinSubject.setTypeface(Typeface.DEFAULT);
            } else {
                bulletinSubject.setTypeface(Typeface.DEFAULT_BOLD);
            }

            bulletinTime.setText(DateTimeUtil.getBulletinTimeStr(parent.getContext(), bulletin.getStart()));

            // Three states: unread shows the unread icon and hides the mark; read and marked shows
            // only the mark icon; read and unmarked shows the read icon. Visibility is reset in
            // every branch for the same recycling reason.
            if (!bulletin.isRead()) {
                readStatusImg.setImageDrawable(ContextCompat.getDrawable(parent.getContext(),
                        R.drawable.bulletin_list_unread));
                markStatusImg.setVisibility(View.GONE);
                readStatusImg.setVisibility(View.VISIBLE);
            } else {
                if (bulletin.isMark()) {
                    markStatusImg.setVisibility(View.VISIBLE);
                    readStatusImg.setImageDrawable(ContextCompat.getDrawable(parent.getContext(),
                            R.drawable.bulletin_list_read));
                    readStatusImg.setVisibility(View.GONE);
                } else {
                    markStatusImg.setVisibility(View.GONE);
                    readStatusImg.setImageDrawable(ContextCompat.getDrawable(parent.getContext(), R.drawable.bulletin_list_read));
                    readStatusImg.setVisibility(View.VISIBLE);
                }
            }
        }
        // When no list is set, convertView passes back untouched and may be null.
        return convertView;
    }
}
