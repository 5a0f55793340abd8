/*
 * Turns the emoticon, sticker, sentence or symbol lists from EmoticonModel into swipeable pages,
 * each page a GridView showing one fixed-size slice of the current list. setMode picks the list
 * and computes how many columns fit across the screen. getCount and instantiateItem then split
 * that list into pages of columns × rows items for the mode, so both must read the same list and
 * use the same row count. Every page gets its own EmoticonAdapter and shares the click listeners
 * given to the constructor. getItemPosition always reports POSITION_NONE, so a data-set change
 * rebuilds every page, and that is how a new mode reaches pages already created.
 */
package com.torbeto.mobile.ezuc.chat.emoticon;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.torbeto.mobile.ezuc.R;

import java.util.ArrayList;
import java.util.List;

public class EmoticonPageAdapter extends PagerAdapter {

    private final Context mCtx;

    private final LayoutInflater mLayoutInflater;
    private final View.OnClickListener mClickListener;
    private final AdapterView.OnItemClickListener mItemClickListener;
    /**
     * Set by setMode. getCount and instantiateItem branch on it, and a value without a case there
     * yields zero pages and an empty grid.
     */
    private EmoticonController.Mode mCurrentMode;
    /**
     * Number of items per grid row, recomputed only by setMode. It sets both the GridView column
     * count and the page size.
     */
    private int numColumns;

    private final int mScreenWidth;

    private final int mPadding;
    private final int mEmotionGridW;
    private final int mEmotionGridH;

    private final int mEmotionHgap;
    private final int mEmotionVgap;

    private final int mEmotionNumRow;

    private final int mStickerPhotoWidth;
    private final int mStickerNumRow;

    private final int mSentanceNumRow;
    private final int mSentanceVgap;

    private final int mSymbolNumRow;
    private final int mSymbolGridWidth;
    /**
     * Selects getSymbolsWechat over getSymbols for symbol pages. It is fixed at construction.
     */
    private final boolean mIsWechat;

    public EmoticonPageAdapter(Context ctx, View.OnClickListener clickListener, AdapterView.OnItemClickListener itemClickListener, boolean isWechat) {
        mCtx = ctx;
        mClickListener = clickListener;
        mItemClickListener = itemClickListener;
        mIsWechat = isWechat;
        mLayoutInflater = LayoutInflater.from(ctx);
        // Display width in pixels, read once into a final field, so later width changes do not
        // alter the column counts.
        mScreenWidth = ctx.getResources().getDisplayMetrics().widthPixels;

        mPadding = ctx.getResources().getDimensionPixelSize(R.dimen.chat_gridpadding);
        mEmotionGridW = ctx.getResources().getDimensionPixelSize(R.dimen.emotion_width);
        mEmotionGridH = ctx.getResources().getDimensionPixelSize(R.dimen.emotion_height);
        mEmotionHgap = ctx.getResources().getDimensionPixelSize(R.dimen.emotion_horizontalgap);
        mEmotionVgap = ctx.getResources().getDimensionPixelSize(R.dimen.emotion_verticalgap);
        mEmotionNumRow = ctx.getResources().getInteger(R.integer.emotion_rowcount);

        mStickerPhotoWidth = ctx.getResources().getDimensionPixelSize(R.dimen.stickerphoto_width);
        mStickerNumRow = ctx.getResources().getInteger(R.integer.sticker_rowcount);

        mSentanceNumRow = ctx.getResources().getInteger(R.integer.sentance_rowcount);
        mSentanceVgap = ctx.getResources().getDimensionPixelSize(R.dimen.text_verticalgap);

        mSymbolNumRow = ctx.getResources().getInteger(R.integer.symbol_rowcount);
        mSymbolGridWidth = ctx.getResources().getDimensionPixelSize(R.dimen.symbol_gridwidth);
        // Starts in emoticon mode so numColumns is set before the pager first asks for the count.
        setMode(EmoticonController.Mode.Emoticon);
    }

    /**
     * Columns are the usable width (screen minus padding on both sides) divided by one cell plus
     * its horizontal gap, rounded down. Example: width 1080, padding 16, cell 100 and gap 8 give
     * 1048 / 108 = 9 columns. Calling this alone does not redraw existing pages.
     */
    public void setMode(EmoticonController.Mode mode){
        mCurrentMode = mode;

        switch (mCurrentMode) {

            case Emoticon:
                numColumns = (mScreenWidth - 2 * mPadding) / (mEmotionGridW + mEmotionHgap);
                break;

            case Sticker:
                numColumns = (mScreenWidth - 2 * mPadding) / (mStickerPhotoWidth  + mEmotionHgap);
                break;

            case Sentance:
                // Each sentence takes a full row, so there is one column.
                numColumns = 1;
                break;

            case Symbol:
                numColumns = (mScreenWidth - 2 * mPadding) / (mSymbolGridWidth  + mEmotionHgap);
                break;
        }
    }

    public EmoticonController.Mode getMode(){
        return mCurrentMode;
    }

    @Override
    public int getCount() {

        // Page count is the ceiling of list size over columns × rows. With 129 items and 9 × 3 =
        // 27 per page, 129 / 27 = 4 remainder 21, so 5 pages. A null list falls through to 0.
        switch (mCurrentMode) {

            case Emoticon:
                List<ContentValues> emotions = EmoticonModel.getInstance(mCtx).getEmotions();
                if(emotions != null) {
                    int length = emotions.size() % (numColumns * mEmotionNumRow);
                    int page = emotions.size() / (numColumns * mEmotionNumRow);

                    return length == 0 ? page : page + 1;
                }
                break;
            case Sticker:
                List<ContentValues> stickers = EmoticonModel.getInstance(mCtx).getStickers();
                if(stickers != null) {
                    int length = stickers.size() % (numColumns * mStickerNumRow);
                    int page = stickers.size() / (numColumns * mStickerNumRow);

                    return length == 0 ? page : page + 1;
                }
                break;
            case Sentance:
                List<ContentValues> sentances = EmoticonModel.getInstance(mCtx).getSentances();
                if(sentances != null) {
                    int length = sentances.size() % (numColumns * mSentanceNumRow);
                    int page = sentances.size() / (numColumns * mSentanceNumRow);

                    return length == 0 ? page : page + 1;
                }
                break;
            case Symbol:
                // Must pick the same list as instantiateItem, or the page count and the page
                // contents disagree.
                List<ContentValues> symbols = mIsWechat ? EmoticonModel.getInstance(mCtx).getSymbolsWechat() : EmoticonModel.getInstance(mCtx).getSymbols();
                if(symbols != null) {
                    int length = symbols.size() % (numColumns * mSymbolNumRow);
                    int page = symbols.size() / (numColumns * mSymbolNumRow);

                    return length == 0 ? page : page + 1;
                }
                break;
        }
        return 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View layout = mLayoutInflater.inflate(R.layout.view_chat_item, container, false);
        GridView gridView = layout.findViewById(R.id.grid);
        gridView.setNumColumns(numColumns);

        ArrayList<ContentValues> list = new ArrayList<>();
        // A fresh adapter per page; it is never shared between pages.
        EmoticonAdapter emotionAdapter = new EmoticonAdapter(mClickListener);

        switch (mCurrentMode) {

            case Emoticon:
                List<ContentValues> emotions = EmoticonModel.getInstance(mCtx).getEmotions();
                if(emotions != null){

                    // The page holds indices from position × total up to, but not including,
                    // (position + 1) × total, clipped to the list size. With 129 items and 27 per
                    // page, page 4 holds indices 108 to 128, which is 21 items.
                    int total = numColumns * mEmotionNumRow;
                    int end = (position + 1) * total;
                    end = Math.min(end, emotions.size());
                    for(int i = position * total; i < end; i++){
                        list.add(emotions.get(i));
                    }
                }

                emotionAdapter.setData(mCurrentMode, list);
                emotionAdapter.setSize(mEmotionGridW, mEmotionGridH);
                gridView.setAdapter(emotionAdapter);
                gridView.setHorizontalSpacing(mEmotionHgap);
                gridView.setVerticalSpacing(mEmotionVgap);
                break;
            case Sticker:
                List<ContentValues> stickers = EmoticonModel.getInstance(mCtx).getStickers();
                if(stickers != null) {

                    int total = numColumns * mStickerNumRow;
                    int end = (position + 1) * total;
                    end = Math.min(end, stickers.size());
                    for(int i = position * total; i < end; i++){
                        list.add(stickers.get(i));
                    }
                }

                emotionAdapter.setData(mCurrentMode, list);
                // Sticker and sentence cells size to their content instead of a fixed cell size.
                emotionAdapter.setSize(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                gridView.setAdapter(emotionAdapter);
                gridView.setHorizontalSpacing(mEmotionHgap);
                gridView.setVerticalSpacing(mEmotionVgap);
                break;
            case Sentance:
                List<ContentValues> sentances = EmoticonModel.getInstance(mCtx).getSentances();
                if(sentances != null) {

                    int total = numColumns * mSentanceNumRow;
                    int end = (position + 1) * total;
                    end = Math.min(end, sentances.size());
                    for(int i = position * total; i < end; i++){
                        list.add(sentances.get(i));
                    }
                }

                emotionAdapter.setData(mCurrentMode, list);
                emotionAdapter.setSize(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                gridView.setAdapter(emotionAdapter);
                // Sentence rows use the grid padding as horizontal spacing and their own vertical
                // gap.
                gridView.setHorizontalSpacing(mPadding);
                gridView.setVerticalSpacing(mSentanceVgap);
                break;
            case Symbol:
                List<ContentValues> symbols = mIsWechat ? EmoticonModel.getInstance(mCtx).getSymbolsWechat() : EmoticonModel.getInstance(mCtx).getSymbols();
                if(symbols != null) {

                    int total = numColumns * mSymbolNumRow;
                    int end = (position + 1) * total;
                    end = Math.min(end, symbols.size());
                    for(int i = position * total; i < end; i++){
                        list.add(symbols.get(i));
                    }
                }

                emotionAdapter.setData(mCurrentMode, list);
                gridView.setAdapter(emotionAdapter);
                gridView.setHorizontalSpacing(mEmotionHgap);
                // Symbols reuse the emoticon horizontal gap but take the sentence vertical gap.
                gridView.setVerticalSpacing(mSentanceVgap);
                break;
        }
        // Every mode reports taps to the same shared item listener; destroyItem clears it again.
        gridView.setOnItemClickListener(mItemClickListener);
        // The page is added to the container here. The same view is returned as the page key,
        // which isViewFromObject compares by identity.
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object viewObj) {
        // The cast requires the root of view_chat_item to be a LinearLayout; any other root throws
        // ClassCastException here.
        LinearLayout layout = (LinearLayout) viewObj;
        GridView gridView = layout.findViewById(R.id.grid);
        if(gridView != null){
            // Detaching drops the page's link to the shared listener before the view leaves the
            // container.
            gridView.setOnItemClickListener(null);
        }
        container.removeView(layout);
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes the pager destroy and reinstantiate every page on notifyDataSetChanged, so a mode
        // or data change shows up on pages already created.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

}
