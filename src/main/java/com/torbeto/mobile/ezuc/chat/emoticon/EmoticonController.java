/*
 * Connects a paged picker of emoticons, stickers, symbols and saved sentences to a chat text
 * field. The four mode buttons call switchMode, which changes the mode of the shared
 * EmoticonPageAdapter and moves the pager back to the page last seen in that mode; a page listener
 * records that page as the user swipes. Item clicks insert plain text or an image span into the
 * EditText, or pass a sticker tag to the callback. The controller registers with the EmoticonModel
 * singleton when built, and destroy must be called to unregister it. A click on any other view
 * opens a dialog that edits a stored sentence, which a background UpdateTask then saves.
 */
package com.torbeto.mobile.ezuc.chat.emoticon;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.viewpager.widget.ViewPager;

import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.PageIndicator;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public class EmoticonController implements AdapterView.OnItemClickListener,
                                           View.OnClickListener,
                                           DialogInterface.OnClickListener,
                                           EmoticonModel.ModelLoadListener {
    public enum Mode {
        Emoticon,
        Sticker,
        Sentance,
        Symbol
    }

    /**
     * Remembered page position for each mode, all starting at page 0. onPageSelected writes them
     * and switchMode reads them back.
     */
    private int emoticonIndex = 0;
    private int stickerIndex = 0;
    private int sentanceIndex = 0;
    private int symbolIndex = 0;

    private EditText mEditContent;
    private Context mCtx;
    private ViewPager mPagerView;
    private EmoticonPageAdapter mPageAdapter;
    private ImageView mEmoticon;
    private ImageView mSticker;
    private ImageView mSentance;
    private ImageView mSymbol;
    private PageIndicator mPageIndicator;
    private EmoticonCallback mCallback;
    private Dialog mEditDialog;
    private EditText mSentanceEditor;
    private TaskRunner mUpdateTaskRunner;
    /**
     * When true, the sticker button is hidden, and the flag is also handed to the adapter.
     */
    private final boolean mIsWechat;
    private final ViewPager.OnPageChangeListener mPageListener;

    public EmoticonController(ViewPager pager,
                              PageIndicator indicator,
                              EditText editText,
                              Context ctx,
                              EmoticonCallback callback,
                              ImageView btnEmoticon,
                              ImageView btnSticker,
                              ImageView btnSymbol,
                              ImageView btnIdiomatic,
                              boolean isWechat) {
        mPagerView = pager;
        mPageIndicator = indicator;
        mCtx = ctx;
        mPagerView.setAdapter(mPageAdapter = new EmoticonPageAdapter(mCtx, this, this, isWechat));
        mPageIndicator.setViewPager(mPagerView);

        mEditContent = editText;
        mCallback = callback;

        mEmoticon = btnEmoticon;
        mSticker = btnSticker;
        mSymbol = btnSymbol;
        mSentance = btnIdiomatic;
        mEmoticon.setOnClickListener(this);
        mSentance.setOnClickListener(this);
        mSymbol.setOnClickListener(this);
        mSticker.setOnClickListener(this);

        // Registering keeps the shared model alive and makes this controller receive
        // loadCompleted; destroy removes the registration again.
        EmoticonModel.getInstance(mCtx).addReference(this);
        mIsWechat = isWechat;
        if (mIsWechat) mSticker.setVisibility(View.GONE);
        else mSticker.setVisibility(View.VISIBLE);
        // mPageListener is still null at this point, so switchMode skips its remove/add steps and
        // the listener is only attached further down.
        switchMode(Mode.Emoticon);

        mPageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Stores the selected page under whichever mode the adapter is showing, so
                // returning to that mode later restores the same page.
                switch (mPageAdapter.getMode()) {
                    case Emoticon:
                        emoticonIndex = position;
                        break;
                    case Sentance:
                        sentanceIndex = position;
                        break;
                    case Sticker:
                        stickerIndex = position;
                        break;
                    case Symbol:
                        symbolIndex = position;
                        break;
                }
            }
        };
        mPagerView.addOnPageChangeListener(mPageListener);
    }

    public boolean isReady() {
        return EmoticonModel.getInstance(mCtx).isReady();
    }

    public void switchMode(Mode mode) {
        Log.i("EmoticonController", "switchMode " + mode.toString());
        // The listener is detached while the adapter is refreshed and repositioned, so
        // page-selection events fired during the switch cannot overwrite the stored indexes.
        if (mPageListener != null) mPagerView.removeOnPageChangeListener(mPageListener);
        mPageAdapter.setMode(mode);
        mPageAdapter.notifyDataSetChanged();

        // Exactly one mode button ends up selected, and the pager jumps to that mode's remembered
        // page; for example, if Symbol was left on page 2, switching back to Symbol calls
        // setCurrentItem(2).
        switch (mode) {
            case Emoticon:
                mEmoticon.setSelected(true);
                mSticker.setSelected(false);
                mSymbol.setSelected(false);
                mSentance.setSelected(false);
                mPagerView.setCurrentItem(emoticonIndex);
                break;
            case Sentance:
                mEmoticon.setSelected(false);
                mSticker.setSelected(false);
                mSymbol.setSelected(false);
                mSentance.setSelected(true);
                mPagerView.setCurrentItem(sentanceIndex);
                break;
            case Sticker:
                mEmoticon.setSelected(false);
                mSticker.setSelected(true);
                mSymbol.setSelected(false);
                mSentance.setSelected(false);
                mPagerView.setCurrentItem(stickerIndex);
                break;
            case Symbol:
                mEmoticon.setSelected(false);
                mSticker.setSelected(false);
                mSymbol.setSelected(true);
                mSentance.setSelected(false);
                mPagerView.setCurrentItem(symbolIndex);
                break;
        }
        if (mPageListener != null) mPagerView.addOnPageChangeListener(mPageListener);
    }

    public void dismissAllDialog() {
        if (mEditDialog != null) {
            mEditDialog.dismiss();
            mEditDialog = null;
        }
    }

    /**
     * After this the controller cannot be reused, because mCtx and mPageAdapter are cleared.
     * Removing the model reference may tear the model down if no other controller holds it.
     */
    public void destroy() {
        Log.i(getClass().getSimpleName(), "destroy emiticon contoller");
        dismissAllDialog();
        EmoticonModel.getInstance(mCtx).removeReference(this);
        if (mUpdateTaskRunner != null) {
            mUpdateTaskRunner.onDestroy();
            mUpdateTaskRunner = null;
        }
        mCallback = null;
        if (mEmoticon != null) {
            mEmoticon.setOnClickListener(null);
            mEmoticon = null;
        }
        if (mSticker != null) {
            mSticker.setOnClickListener(null);
            mSticker = null;
        }
        if (mSentance != null) {
            mSentance.setOnClickListener(null);
            mSentance = null;
        }
        if (mSymbol != null) {
            mSymbol.setOnClickListener(null);
            mSymbol = null;
        }
        mEditContent = null;
        mCtx = null;
        mPageAdapter = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only rows given as ContentValues are handled; any other item type is ignored.
        final Object item = parent.getItemAtPosition(position);
        if (item instanceof ContentValues) {
            ContentValues data = (ContentValues) item;
            String content = data.getAsString("content");
            switch (mPageAdapter.getMode()) {
                case Emoticon: {
                    // The name is wrapped in brackets, for example "abc" becomes "[abc]", and
                    // insertEmoticon strips the brackets again to look up the drawable.
                    content = String.format("[%s]", content);
                    insertEmoticon(content);
                    return;
                }
                case Sentance: {
                    insertText(content);
                    return;
                }
                case Symbol: {
                    // The symbol's row id is counted against the "uc_symbol" table before the text
                    // itself is inserted.
                    Integer _id = data.getAsInteger("_id");
                    UserDatabaseManager.updateHitCountSticker(mCtx, _id, "uc_symbol");
                    insertText(content);
                    return;
                }
                case Sticker: {
                    Integer _id = data.getAsInteger("_id");
                    UserDatabaseManager.updateHitCountSticker(mCtx, _id, "uc_sticker");
                    // A sticker is not put into the text field. It is sent as "[sticker:name]" to
                    // the callback, which is null after destroy.
                    String result = String.format("[sticker:%s]", content);
                    if (mCallback != null) mCallback.handleStickerEvent(result);
                    return;
                }
            }
        }
    }

    private void insertEmoticon(String content) {
        // Drops the first and last character, which are the brackets. The name is tried as a V1
        // file and then as a V2 file; if it matches neither, nothing is inserted.
        String emotionid = content.substring(1, content.length() - 1);
        if (EmoticonUtils.isEmoticonV1File(emotionid)) {
            int res = AppUtils.getDrawableRes(mCtx, EmoticonUtils.getFileName(emotionid, 1, false));
            addSpanToText(res, content);
        } else if (EmoticonUtils.isEmoticonV2File(emotionid)) {
            int res = AppUtils.getDrawableRes(mCtx, EmoticonUtils.getFileName(emotionid, 2, false));
            addSpanToText(res, content);
        }
    }

    /**
     * Puts content at the cursor and shows it as an image. Any ForegroundColorSpan touching the
     * cursor is removed together with the text it covers, then the selection is replaced by
     * content and an ImageSpan is laid over those characters. The Editable keeps the text form,
     * for example "[abc]", while the view shows the drawable.
     */
    public void addSpanToText(int imgResId, String content) {
        int lineHeight = mEditContent.getLineHeight();
        Drawable mDrawable = AppCompatResources.getDrawable(mCtx, imgResId);
        if (mDrawable == null) {
            Log.e("EmoticonController", "drawable imgResId:" + imgResId + " does not exist.");
            return;
        }

        // The image is scaled to a square of the line height. If the line height is -1, the
        // drawable's intrinsic size is used instead.
        if (lineHeight != -1) mDrawable.setBounds(0, 0, lineHeight, lineHeight);
        else mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
        ImageSpan mImageSpan = new ImageSpan(mDrawable, content);

        //remove span in the position
        int mStart = -1;
        int mEnd = -1;
        int pos = mEditContent.getSelectionStart();
        // remove old span in the cursor position
        ForegroundColorSpan[] spans =
            mEditContent.getText().getSpans(pos, pos, ForegroundColorSpan.class);
        // The ranges of all such spans are merged into one: spans at 3–7 and 5–10 give a single
        // range of 3–10 to delete.
        if (spans != null) {
            for (ForegroundColorSpan span : spans) {
                int _start = mEditContent.getText().getSpanStart(span);
                int _end = mEditContent.getText().getSpanEnd(span);
                mStart = (mStart == -1) ? _start : Math.min(mStart, _start);
                mEnd = (mEnd == -1) ? _end : Math.max(mEnd, _end);
                mEditContent.getText().removeSpan(span);
            }
        }
        if (mStart != -1 && mEnd != -1) mEditContent.getText().replace(mStart, mEnd, "");
        //add new span in cursor position
        int _pos = mEditContent.getSelectionStart();
        // The cursor is read again because the deletion above may have moved it. The image span
        // covers exactly content.length() characters from _pos, and EXCLUSIVE_EXCLUSIVE keeps text
        // typed at either edge out of the span.
        mEditContent.getText().replace(_pos, mEditContent.getSelectionEnd(), content);
        mEditContent.getText().setSpan(mImageSpan, _pos, _pos + content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Replaces the current selection, or inserts at the cursor when nothing is selected, with
     * plain text that has no span.
     */
    private void insertText(String content) {
        mEditContent.getText().replace(mEditContent.getSelectionStart(), mEditContent.getSelectionEnd(), content);
    }

    /**
     * Any open dialog is closed first, so only one edit dialog exists at a time. The tag is cast
     * to ContentValues without a check, so callers must pass a sentence row. The tag is kept on
     * the editor so the OK path can find the row again.
     */
    private void showEditDialog(Object tag) {
        if (mEditDialog != null) {
            mEditDialog.dismiss();
            mEditDialog = null;
        }
        mEditDialog = DialogUtil.createSingleEditDialog(mCtx, mCtx.getString(R.string.chat_title_modify_idiomatic));
        DialogUtil.setButton(mEditDialog,
                             mCtx.getString(R.string.common_btn_cancel),
                             this,
                             mCtx.getString(R.string.common_btn_ok),
                             this);
        mSentanceEditor = mEditDialog.findViewById(R.id.edit);
        mSentanceEditor.setTag(tag);
        ContentValues data = (ContentValues) tag;
        String content = data.getAsString("content");
        mSentanceEditor.setText(content);
        mSentanceEditor.setSingleLine();
    }

    @Override
    public void onClick(View v) {
        // Views are routed by id: the four mode buttons, the dialog's OK and cancel buttons, and
        // anything else is treated as a sentence row to edit.
        int id = v.getId();
        if (id == R.id.emotion) {
            v.setSelected(true);
            switchMode(Mode.Emoticon);
        } else if (id == R.id.sticker) {
            v.setSelected(true);
            switchMode(Mode.Sticker);
        } else if (id == R.id.symbol) {
            v.setSelected(true);
            switchMode(Mode.Symbol);
        } else if (id == R.id.sentance) {
            v.setSelected(true);
            switchMode(Mode.Sentance);
        } else if (id == R.id.positivebtn) {
            // Blank input shows an error on the field and leaves the dialog open.
            String text = mSentanceEditor.getEditableText().toString();
            if (StringUtils.isBlank(text)) {
                mSentanceEditor.setError(mCtx.getString(R.string.common_validation_field_required));
                return;
            }
            if (mEditDialog != null) {
                mEditDialog.dismiss();
                mEditDialog = null;
            }
            // A pending earlier update is cancelled before the new one starts.
            if (mUpdateTaskRunner != null) {
                mUpdateTaskRunner.onDestroy();
                mUpdateTaskRunner = null;
            }

            Object tag = mSentanceEditor.getTag();
            if (tag instanceof ContentValues) {
                ContentValues data = (ContentValues) tag;
                // The id is read as a string here and parsed to an int inside UpdateTask.
                String _id = data.getAsString("_id");
                mUpdateTaskRunner = MyApplication.newTaskRunner();
                // Once the save finishes, switching to Sentance mode refreshes the adapter so the
                // edited sentence appears.
                mUpdateTaskRunner.executeAsync(new UpdateTask(mCtx, _id, text),
                                               v1 -> switchMode(Mode.Sentance));
            }
            // The callback is told that editing ended on both the OK path and the cancel path.
            mCallback.cancelSentanceEdit();
        } else if (id == R.id.negativebtn) {
            if (mEditDialog != null) {
                mEditDialog.dismiss();
                mEditDialog = null;
            }
            mCallback.cancelSentanceEdit();
        } else {
            showEditDialog(v.getTag());
        }
    }

    /**
     * Only the negative button is handled here; positive clicks are ignored.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (mEditDialog != null) {
                mEditDialog.dismiss();
                mEditDialog = null;
            }
        }
    }

    /**
     * Called by the model once its data is loaded. After destroy, mCallback is null and the call
     * does nothing.
     */
    @Override
    public void loadCompleted() {
        if (mCallback != null) {
            mPageAdapter.notifyDataSetChanged();
            mCallback.initialCompleted();
        }
    }

    /**
     * Saves an edited sentence off the main thread. updateSentance returns the fresh sentence
     * list, which replaces the model's copy. parseInt throws if the id string is not numeric. Only
     * the application context is kept.
     */
    private static class UpdateTask implements Callable<Void> {
        private final String mIdStr;
        private final String mContent;
        private final Context mCtx;

        public UpdateTask(Context ctx, String idStr, String content) {
            mCtx = ctx.getApplicationContext();
            mIdStr = idStr;
            mContent = content;
        }

        @Override
        public Void call() {
            int _id = Integer.parseInt(mIdStr);
            ArrayList<ContentValues> sentances = UserDatabaseManager.updateSentance(mCtx, mContent, _id);
            EmoticonModel.getInstance(mCtx).setSentances(sentances);
            return null;
        }
    }
}
