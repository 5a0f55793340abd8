/*
 * Supplies the cells of the emoticon grid from a list of ContentValues, whose "content" string
 * drives each cell. setData swaps the mode and the list together. getView renders each cell by
 * mode: symbols and phrases as text, emoticons and stickers as drawables sized to the grid cell
 * set by setSize. Only phrase cells show the edit icon, which carries the row's values as its tag
 * and uses the listener given to the constructor.
 */
package com.torbeto.mobile.ezuc.chat.emoticon;

import android.content.ContentValues;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.util.AppUtils;

import java.util.ArrayList;

public class EmoticonAdapter extends BaseAdapter {

    /**
     * Can be replaced by null through setData, in which case getCount and getItem report no items.
     */
    private ArrayList<ContentValues> mData = new ArrayList<>();
    private final View.OnClickListener mListenter;
    private EmoticonController.Mode mMode = EmoticonController.Mode.Emoticon;
    /**
     * Cell size in pixels applied to icons. Both stay 0 until setSize is called.
     */
    private int mGridW, mGridH;

    public EmoticonAdapter(View.OnClickListener listenter) {
        mListenter = listenter;
    }

    public void setSize(int w, int h) {
        mGridW = w;
        mGridH = h;
    }
    
    public void setData(EmoticonController.Mode mode, ArrayList<ContentValues> data) {
        mMode = mode;
        mData = data;
    }

    public EmoticonController.Mode getMode() {
        return mMode;
    }
    
    @Override
    public int getCount() {
        if (mData != null)
            return mData.size();
        return 0;
    }

    @Override
    public ContentValues getItem(int position) {
        // A position past the end yields null rather than an exception.
        if (mData != null && position < mData.size())
            return mData.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        int id;
        if (row == null) {
            row = View.inflate(parent.getContext(), R.layout.emoticongridtem, null);
        }

        ContentValues cv = getItem(position);
        String content = cv.getAsString("content");

        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        TextView textvew = (TextView) row.findViewById(R.id.textcontent);
        ImageView edit = (ImageView) row.findViewById(R.id.edit);
        // A recycled row may still hold the listener from a phrase cell, so it is cleared before
        // the mode decides.
        edit.setOnClickListener(null);

        switch (mMode) {
        case Symbol:
            textvew.setText(content);
            textvew.setVisibility(View.VISIBLE);
            icon.setVisibility(View.GONE);
            edit.setVisibility(View.GONE);
            break;
        case Sentance:
            textvew.setText(content);
            textvew.setVisibility(View.VISIBLE);
            icon.setVisibility(View.GONE);
            edit.setVisibility(View.VISIBLE);
            // The tag lets the click listener find which phrase the edit icon belongs to.
            edit.setTag(cv);
            edit.setOnClickListener(mListenter);
            break;
        case Emoticon:
            Drawable emoticonicon = null;
            // Version one and version two names map to different drawable names. Content that
            // matches neither sets no drawable.
            if (EmoticonUtils.isEmoticonV1File(content)) {
                String filename = EmoticonUtils.getFileName(content, 1, true);
                id = AppUtils.getDrawableRes(parent.getContext(), filename);
                emoticonicon = ContextCompat.getDrawable(parent.getContext(), id);
            } else if (EmoticonUtils.isEmoticonV2File(content)) {
                String filename = EmoticonUtils.getFileName(content, 2, true);
                id = AppUtils.getDrawableRes(parent.getContext(), filename);
                emoticonicon = ContextCompat.getDrawable(parent.getContext(), id);
            }

            // The grid size is applied only when a drawable was found.
            if (emoticonicon != null) {
                ViewGroup.LayoutParams params = icon.getLayoutParams();
                params.width = mGridW;
                params.height = mGridH;

                icon.setImageDrawable(emoticonicon);
                icon.setLayoutParams(params);
            }
            icon.setVisibility(View.VISIBLE);
            textvew.setVisibility(View.GONE);
            edit.setVisibility(View.GONE);
            break;
        case Sticker:
            // The sticker name lies between the folder prefix and the first dot. For example,
            // content "sticker12.png" gives "12" and the drawable name "sticker_s_12".
            int indexofpoint = content.indexOf(".");
            String stickername = content.substring(EmoticonConsts.STICKERFOLDER.length(), indexofpoint);
            stickername = EmoticonConsts.STICKERFOLDER + "_s" + "_" + stickername;
            int stickerid = AppUtils.getDrawableRes(parent.getContext(), stickername);
            Drawable stickericon = ContextCompat.getDrawable(parent.getContext(), stickerid);

            if (stickericon != null) {
                ViewGroup.LayoutParams params = icon.getLayoutParams();
                params.width = mGridW;
                params.height = mGridH;
                icon.setImageDrawable(stickericon);
                icon.setLayoutParams(params);
            }
            icon.setVisibility(View.VISIBLE);
            textvew.setVisibility(View.GONE);
            edit.setVisibility(View.GONE);
            break;
        default:
            break;
        }

        return row;
    }
}
