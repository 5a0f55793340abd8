/*
 * Drives an on-screen dial pad. It shows and hides the keypad panel, inserts pressed keys into the
 * input field, plays a short DTMF tone for each key and resizes the input font to fit. Show and
 * hide can use a slide animation, and the end callback of the hide animation finishes the hide.
 * Each show or hide updates the toggle button and notifies an ISwitchListener. When the plus
 * keypad is enabled, every text change starts a background lookup over message history and three
 * contact sources, and only the newest result is shown in a list on the main thread. Call release
 * when done; the controller is unusable afterwards.
 */
package com.torbeto.mobile.ezuc.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.SimpleContactInfo;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.db.UCDBMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the animation listener so that the end of the hide animation can complete hiding the
 * panel.
 */
public class KeypadController implements Animation.AnimationListener {

    /**
     * Used both as the ToneGenerator volume, on its 0 to 100 scale, and as the length of each tone
     * in milliseconds.
     */
    private final static int TONE_PERIOD = 80;
    private final static String myPrefix = "";

    private Activity mAct;
    private View mSwitchBtn;
    private View mPhoneKeypadArea;
    private View mPhoneKeypad;
    private Animation mAnimationOn;
    private Animation mAnimationOff;
    private ToneGenerator mTone;
    private EditText mKeypadInputText;

    /**
     * Set by release; it stops new tones from being created and drops suggestion results that
     * arrive later.
     */
    private boolean mIsTerminated;
    private final int mOnRes;
    private final int mOffRes;
    private final ISwitchListener mListener;
    private final ImageView mBackImage;
    private String mLinkId;

    /**
     * Enables the long-press plus on zero and the whole suggestion list; without it those views
     * are never looked up.
     */
    private final boolean mHasPlusKeyPad;

    private final View mButtonZero;
    private final View mButtonStar;
    /**
     * One-shot flags set by a long press just before handleNumberKey runs and cleared there, so
     * they change only that one key.
     */
    private boolean isZeroToPlus = false;
    private boolean isStarToDot = false;
    private RecyclerView suggestions;
    /**
     * The same list is read by suggestionAdapter; updateSuggestionsUI replaces its contents on the
     * main thread.
     */
    private final List<HistoryItem> filteredHistory = new ArrayList<>();
    private SuggestionAdapter suggestionAdapter;
    private RelativeLayout topKeypadSpinner;

    public interface ISwitchListener {
        void switchView(boolean isKeypad);
    }

    /**
     * Looks up the keypad views in the activity's layout, so the activity must already have its
     * content view set. The panel starts hidden.
     */
    public KeypadController(Activity activity, View switchBtn, int onRes, int offRes, Animation animateOn, Animation animateOff, ISwitchListener listener, boolean hasPlusKeypad, boolean interceptTouchEvents) {
        mAct = activity;
        mOnRes = onRes;
        mOffRes = offRes;
        mSwitchBtn = switchBtn;
        mAnimationOn = animateOn;
        mAnimationOff = animateOff;
        mListener = listener;
        mIsTerminated = false;
        mHasPlusKeyPad = hasPlusKeypad;

        if (mAnimationOff != null) {
            // Only the off animation gets the listener; its end triggers
            // hideKeypadWithoutAnimation, which is what actually sets the panel GONE.
            mAnimationOff.setAnimationListener(this);
        }

        mPhoneKeypadArea = mAct.findViewById(R.id.phonekeypadareapanel);

        mKeypadInputText = mAct.findViewById(R.id.keypad_input);
        mKeypadInputText.setTextIsSelectable(true);
        mKeypadInputText.setCursorVisible(true);
        mKeypadInputText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Prevent pop up the screen keyboard
        mKeypadInputText.setShowSoftInputOnFocus(false);
        mBackImage = mAct.findViewById(R.id.keypad_backspace);
        mBackImage.setOnLongClickListener(v -> {
            mKeypadInputText.setText("");
            return true;
        });

        // Each touch handler below consumes every touch it receives and hides the keypad on press
        // down, so the touch never reaches views beneath.
        if (interceptTouchEvents) {
            mPhoneKeypadArea.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        hideKeypad(this + " onTouch " + view + " " + event);
                        view.performClick();
                    }
                    return true;
                }
            });
        }

        mPhoneKeypad = mAct.findViewById(R.id.phonekeypadarea);
        if (mPhoneKeypad != null) {
            mPhoneKeypad.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        hideKeypad(this + " onTouch " + view + " " + event);
                        view.performClick();
                    }
                    return true;
                }
            });
        }

        mKeypadInputText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-fits the font on every edit, including programmatic ones such as setText and
                // insert.
                calculateFontSize();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        mButtonZero = mAct.findViewById(R.id.keypad_zero);
        if (mHasPlusKeyPad) {
            mButtonZero.setOnLongClickListener(v -> {
                Log.d(KeypadController.class.getSimpleName(), "button long pressed --> 0");
                // Plus only when the field is blank, so '+' can only start a number; otherwise the
                // long press types a plain 0.
                isZeroToPlus = StringUtils.isBlank(mKeypadInputText.getText().toString());
                handleNumberKey(v);
                return true;
            });
        }

        mButtonStar = mAct.findViewById(R.id.keypad_star);
        mButtonStar.setOnLongClickListener(v -> {
            Log.d(KeypadController.class.getSimpleName(), "button long pressed --> *");
            // The reverse of zero: a comma only after something has been typed, a star on an empty
            // field.
            isStarToDot = !StringUtils.isBlank(mKeypadInputText.getText().toString());
            handleNumberKey(v);
            return true;
        });

        // Runs before the suggestion watcher is added, so clearing the text here does not start a
        // lookup.
        hideKeypadWithoutAnimation();

        if (mHasPlusKeyPad) {
            suggestions = mAct.findViewById(R.id.keypad_suggestions);
            suggestions.setLayoutManager(new LinearLayoutManager(mAct));
            suggestions.setVisibility(View.GONE);
            topKeypadSpinner = mAct.findViewById(R.id.keypad_toptop_row);
            topKeypadSpinner.setVisibility(View.GONE);
            suggestionAdapter = new SuggestionAdapter(filteredHistory, v -> {
                HistoryItem item = (HistoryItem) v.getTag();
                String phone = PhoneNoUtil.cleanPhoneNo(item.getNumber());
                mKeypadInputText.setText(phone);
                mKeypadInputText.setSelection(phone.length());
                // setText above already fired the suggestion watcher and bumped the sequence.
                // Bumping it again makes that lookup's result stale, so the list hidden here is
                // not reopened by it.
                mSuggestionSeq++;
                suggestions.setVisibility(View.GONE);
                topKeypadSpinner.setVisibility(View.GONE);
            });
            suggestions.setAdapter(suggestionAdapter);

            mKeypadInputText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        scheduleFilterSuggestions(s.toString());
                    } catch (Throwable e) {
                        Log.e("JIM", "ERROR:" + e.getLocalizedMessage(), e);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    /**
     * Gives the list 48dp per row, capped at 160dp; for example, 2 results give 96dp, and 5
     * results give 240dp, which is capped to 160dp.
     */
    private void adjustSuggestionHeight() {
        int itemHeightDp = 48;
        int maxHeightDp = 160;
        int heightDp = Math.min(filteredHistory.size() * itemHeightDp, maxHeightDp);

        int heightPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                heightDp,
                mAct.getResources().getDisplayMetrics()
        );

        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                heightPx
        );
        suggestions.setLayoutParams(params);
    }

    /**
     * Main-thread handler; background lookups post their results through it because views may only
     * be touched on that thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Runnable suggestionRunnable;

    /**
     * Incremented for each scheduled lookup and when a suggestion is chosen; a result is applied
     * only if the number it captured still equals this.
     */
    private int mSuggestionSeq;

    /**
     * Each call runs a fresh query on a new thread. Overlapping queries can finish in any order,
     * and the sequence check discards all but the newest.
     */
    private void scheduleFilterSuggestions(final String input) {
        if (!this.mHasPlusKeyPad || suggestions == null) {
            return;
        }

        if (this.suggestionRunnable != null) {
            this.mHandler.removeCallbacks(this.suggestionRunnable);
        }

        final int seq = ++mSuggestionSeq;
        this.suggestionRunnable = () -> {
            List<HistoryItem> results = querySuggestions(input);
            mHandler.post(() -> {
                // Also skipped after release, when the views may already be gone.
                if (!mIsTerminated && seq == mSuggestionSeq) {
                    updateSuggestionsUI(results);
                }
            });
        };

        // 背景執行資料庫查詢
        new Thread(this.suggestionRunnable).start();
    }

    /**
     * Runs off the main thread. Returns message-history entries first, each using the content as
     * both label and number, then contact entries; each source is asked for at most 10 matches.
     * Empty input returns nothing, which hides the list.
     */
    private List<HistoryItem> querySuggestions(String input) {
        List<HistoryItem> filtered = new ArrayList<>();
        if (input.length() == 0)
            return filtered;

        // hangup types of external calls to search in the message history
        final List<Integer> hangupTypeList = new ArrayList<>();
        hangupTypeList.add(221);
        hangupTypeList.add(222);
        hangupTypeList.add(223);
        hangupTypeList.add(225);

        final Activity act = this.mAct;
        if (act == null)
            return filtered;
        List<String> messageContents = UCDBMessage.findExternalCallMsgList2(act, hangupTypeList, input, 10);
        for (String content : messageContents) {
            filtered.add(new HistoryItem(content, content));
        }

        List<SimpleContactInfo> contacts = new ArrayList<>();
        contacts.addAll(UCDBContact.getContactListByPhoneNumber(act, input, 10));
        contacts.addAll(UCDBExternalContact.getContactListByPhoneNumber(act, input, 10));
        contacts.addAll(MobileAddressBookUtil.getContactListByPhoneNumber(act, input, 10));
        // One row per extension and per external number, each labelled with the contact name, so
        // the same person can appear several times.
        for (SimpleContactInfo contact : contacts) {
            final String name = contact.getName();
            for (String phone : contact.getInternalExtensions()) {
                filtered.add(new HistoryItem(name + " " + phone, phone));
            }

            for (String phone : contact.getExternalNumbers()) {
                filtered.add(new HistoryItem(name + " " + phone, phone));
            }
        }
        return filtered;
    }

    /**
     * Must run on the main thread, since it changes the adapter's list and the visibility of
     * views.
     */
    private void updateSuggestionsUI(List<HistoryItem> results) {
        filteredHistory.clear();
        filteredHistory.addAll(results);

        if (results.isEmpty()) {
            suggestions.setVisibility(View.GONE);
            topKeypadSpinner.setVisibility(View.GONE);
        } else {
            suggestionAdapter.notifyDataSetChanged();
            suggestions.setVisibility(View.VISIBLE);
            topKeypadSpinner.setVisibility(View.VISIBLE);
            adjustSuggestionHeight();
        }
    }

    public static String getDialPrefix() {
        return myPrefix;
    }

    /**
     * With animation, a second hide while the off animation is running is ignored, and nothing
     * happens if the panel is already hidden; the panel stays visible until onAnimationEnd. The
     * tone is released on every call, so the next key press creates a new generator.
     */
    public void hideKeypad(String reason) {
        if (mAnimationOff != null) // assume if this one is nonnull, then mAnimationOn is nonnull
        {
            if ((mAnimationOff.hasStarted() && !mAnimationOff.hasEnded())) {
                Log.i(getClass().getSimpleName(), "[" + reason + "] hideKeypad with animation but ignore, since animation off is on already ");
            } else {
                if (mPhoneKeypadArea.getVisibility() == View.VISIBLE) {
                    mPhoneKeypadArea.startAnimation(mAnimationOff);

                    // The listener reads visibility at call time, so here it still reports the
                    // keypad as shown. It is told hidden when the animation ends and
                    // hideKeypadWithoutAnimation calls this again.
                    setSwitchBtn(mOffRes, false);
                }
            }
        } else {
            Log.i(getClass().getSimpleName(), "[" + reason + "] hideKeypad without animation");
            hideKeypadWithoutAnimation();
        }

        releaseTone();
    }

    /**
     * An ImageView gets the resource as its image, a TextView gets it as the drawable above its
     * text plus white or dark gray text, and any other view gets it as its background. Callers
     * change visibility first because the listener reports the current visibility.
     */
    private void setSwitchBtn(int hideRes, boolean textWhite) {
        if (mSwitchBtn != null) {
            if (mSwitchBtn instanceof ImageView) {
                ((ImageView) mSwitchBtn).setImageResource(hideRes);
            } else if (mSwitchBtn instanceof TextView) {
                ((TextView) mSwitchBtn).setCompoundDrawablesWithIntrinsicBounds(0, hideRes, 0, 0);
                if (textWhite) {
                    ((TextView) mSwitchBtn).setTextColor(ContextCompat.getColor(mAct, R.color.White));
                } else {
                    ((TextView) mSwitchBtn).setTextColor(ContextCompat.getColor(mAct, R.color.DarkGray2));
                }
            } else {
                mSwitchBtn.setBackgroundResource(hideRes);
            }
        }

        if (mListener != null) {
            mListener.switchView(mPhoneKeypadArea.getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Does nothing when the panel is already hidden. Clearing the text fires the watchers, which
     * reset the font and, with an empty query, hide the suggestion list.
     */
    public void hideKeypadWithoutAnimation() {
        if (mPhoneKeypadArea != null) {
            if (mPhoneKeypadArea.getVisibility() == View.VISIBLE) {
                mPhoneKeypadArea.setVisibility(View.GONE);

                mKeypadInputText.setText("");

                setSwitchBtn(mOffRes, false);
            }
        }
    }

    /**
     * Stores linkId even when the panel is already shown. The input is inserted one character at a
     * time at the cursor, so it lands at the current cursor position. A panel that is already
     * shown only receives the text, without animation or a button change.
     */
    public void showKeypad(String input, String linkId) {
        mLinkId = linkId;

        if (mPhoneKeypadArea != null) {
            if (mPhoneKeypadArea.getVisibility() == View.GONE) {

                mPhoneKeypadArea.setVisibility(View.VISIBLE);

                // Uses the off animation as the sign that animations are in use, matching
                // hideKeypad.
                if (mAnimationOff != null) {
                    mPhoneKeypadArea.startAnimation(mAnimationOn);
                }

                if (input != null) {
                    for (int i = 0; i < input.length(); i++) {
                        final int iCursor = mKeypadInputText.getSelectionStart();
                        mKeypadInputText.getText().insert(iCursor, input.subSequence(i, i + 1));
                    }
                }
                setSwitchBtn(mOnRes, true);
            } else {
                if (input != null) {
                    for (int i = 0; i < input.length(); i++) {
                        final int iCursor = mKeypadInputText.getSelectionStart();
                        mKeypadInputText.getText().insert(iCursor, input.subSequence(i, i + 1));
                    }
                }
            }
        }
    }

    public void showKeypad() {
        // Passes a null link id, so a plain show clears any stored id.
        showKeypad("", null);
    }

    public void switchKeypad() {
        if (mPhoneKeypadArea != null) {
            if (mPhoneKeypadArea.getVisibility() == View.GONE) {
                showKeypad();
            } else {
                hideKeypad("switchKeypad");
            }
        }
    }

    /**
     * Lazily creates one generator and reuses it; after release it returns null, so no generator
     * is created again. Synchronized with releaseTone so that creation and release cannot
     * interleave.
     */
    private synchronized ToneGenerator getTone() {
        if (mIsTerminated) {
            return null;
        }
        if (mTone == null) {
            mTone = new ToneGenerator(AudioManager.STREAM_DTMF, TONE_PERIOD);
        }
        return mTone;
    }

    public boolean isShow() {
        return mPhoneKeypadArea.getVisibility() == View.VISIBLE;
    }

    public String getInputAll() {
        return mKeypadInputText.getText().toString();
    }

    public String getLinkId() {
        return mLinkId;
    }

    public void stopTone() {
        if (mTone != null) {
            Log.i("KeypadController", "STOP tone NOW");
            mTone.stopTone();
        }
    }

    public synchronized void releaseTone() {
        if (mTone != null) {
            Log.i("KeypadController", "release tone NOW");
            mTone.stopTone();
            mTone.release();
            mTone = null;
        }
    }

    /**
     * Inserts the key's character at the cursor, returns it and plays its tone on a separate
     * thread. Example: a long press on zero with an empty field sets isZeroToPlus, so '+' is
     * inserted with the 0 tone, and the flag is cleared for the next press.
     */
    public char handleNumberKey(View view) {
        char number = '1';    // an unrecognized button press is treated as '1'
        int dtmfToneTag = 1;
        if (view.getId() == R.id.keypad_one) {
            dtmfToneTag = 1;
            number = '1';
        } else if (view.getId() == R.id.keypad_two) {
            dtmfToneTag = 2;
            number = '2';
        } else if (view.getId() == R.id.keypad_three) {
            dtmfToneTag = 3;
            number = '3';
        } else if (view.getId() == R.id.keypad_four) {
            dtmfToneTag = 4;
            number = '4';
        } else if (view.getId() == R.id.keypad_five) {
            dtmfToneTag = 5;
            number = '5';
        } else if (view.getId() == R.id.keypad_six) {
            dtmfToneTag = 6;
            number = '6';
        } else if (view.getId() == R.id.keypad_seven) {
            dtmfToneTag = 7;
            number = '7';
        } else if (view.getId() == R.id.keypad_eight) {
            dtmfToneTag = 8;
            number = '8';
        } else if (view.getId() == R.id.keypad_nine) {
            dtmfToneTag = 9;
            number = '9';
        } else if (view.getId() == R.id.keypad_zero) {
            dtmfToneTag = 0;
            if (isZeroToPlus) {
                number = '+';
            } else {
                number = '0';
            }
            isZeroToPlus = false;
        } else if (view.getId() == R.id.keypad_star) {
            if (isStarToDot) {
                number = ',';
            } else {
                number = '*';
            }
            dtmfToneTag = 10;
            isStarToDot = false;
        } else if (view.getId() == R.id.keypad_pound) {
            dtmfToneTag = 11;
            number = '#';
        }

        final int iCursor = mKeypadInputText.getSelectionStart();
        mKeypadInputText.getText().insert(iCursor, number + "");

        // Copied into a final local so the lambda can capture it.
        final int toneTag = dtmfToneTag;
        new Thread(() -> {
            // Holds the controller's lock for the whole tone start, so a release on another thread
            // waits until the tone has started.
            synchronized (KeypadController.this) {
            ToneGenerator tone = getTone();

            if (tone != null) {
                switch (toneTag) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        // Tags 0 to 9 are passed straight through because ToneGenerator's
                        // TONE_DTMF_0 to TONE_DTMF_9 have those same values.
                        tone.startTone(toneTag, TONE_PERIOD);
                        break;
                    case 10:
                        // TONE_DTMF_S is the star tone and TONE_DTMF_P the pound tone.
                        tone.startTone(ToneGenerator.TONE_DTMF_S, TONE_PERIOD);
                        break;
                    case 11:
                        tone.startTone(ToneGenerator.TONE_DTMF_P, TONE_PERIOD);
                        break;
                    default:
                        // Do nothing.
                        break;
                }
            }
            }
        }).start();

        return number;
    }

    /**
     * Works in pixels between 15sp and 40sp. The first loop grows the current size one pixel at a
     * time while the text fits, stopping at the 40sp cap; the second shrinks from there while the
     * text overflows, stopping at 15sp. Example: scaledDensity 2, a 500px field, current size 60px
     * and text ten times its size wide. At 60px the text does not fit, so it shrinks to 50px,
     * where the width equals 500, and sets 25sp.
     */
    private void calculateFontSize() {
        Paint paint = new Paint();
        paint.set(this.mKeypadInputText.getPaint());
        final int controlWidth = this.mKeypadInputText.getWidth() - this.mKeypadInputText.getPaddingLeft() - this.mKeypadInputText.getPaddingRight();

        // the width is not layouted yet either the view is not set yet.
        if (controlWidth == 0) {
            this.mKeypadInputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
            return;
        }

        float textSize = this.mKeypadInputText.getTextSize();
        paint.setTextSize(textSize);
        float textHeight = spToPixels(this.mAct, 40f);
        float minTextSize = spToPixels(this.mAct, 15f);
        // Only the first iLength characters are measured, so longer input is sized as if it
        // stopped there and may not fully fit.
        int iLength = this.mAct.getResources().getInteger(R.integer.keypad_length_limit);

        String text = this.mKeypadInputText.getText().toString();
        if (text.length() > iLength)
            text = text.substring(0, iLength);
        float textWidth = paint.measureText(text);
        // grow the size while the text fits; keep the reached size unless the upper limit is hit
        while (true) {
            if (!(textSize <= textHeight && textWidth < controlWidth)) {
                // The text no longer fits or the cap is passed, so the current size becomes the
                // starting point for shrinking.
                textHeight = textSize;
                break;
            }
            textSize++;
            if (textSize >= textHeight)
                break;

            paint.setTextSize(textSize);
            textWidth = paint.measureText(text);
        }

        // shrink the size while the text overflows; fall back to the minimum if it is hit
        while (true) {
            if (!(textHeight > minTextSize && textWidth > controlWidth)) {
                // The text fits now, so this size becomes the result, held in minTextSize.
                minTextSize = textHeight;
                break;
            }
            textHeight--;
            // Hitting the minimum leaves minTextSize unchanged, so the result is 15sp even if the
            // text still overflows.
            if (textHeight <= minTextSize)
                break;
            paint.setTextSize(textHeight);
            textWidth = paint.measureText(text);
        }

        float fontSizeSp = pixelsToSp(this.mAct, minTextSize);
        this.mKeypadInputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeSp);
    }

    /**
     * Divides by scaledDensity, which includes the user's font scale; at scaledDensity 2, 80px
     * gives 40sp. spToPixels is the inverse.
     */
    public float pixelsToSp(Context context, float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    public float spToPixels(Context context, float sp) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return (sp * scaledDensity);
    }

    /**
     * Removes the single character before the cursor; at the start of the field nothing is
     * deleted.
     */
    public void handleBackspaceKey(View view) {
        final int iCursor = mKeypadInputText.getSelectionStart();
        if (iCursor - 1 >= 0) {
            mKeypadInputText.getText().delete(iCursor - 1, iCursor);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Finishes a hide begun by hideKeypad: it sets the panel GONE, clears the input and
        // updates the button and listener.
        hideKeypadWithoutAnimation();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Marks the controller terminated before dropping references, so pending tone threads and
     * suggestion posts see the flag. Other methods dereference the nulled fields, so nothing else
     * may be called afterwards.
     */
    public void release() {
        mIsTerminated = true;

        releaseTone();

        if (mPhoneKeypadArea != null) {
            mPhoneKeypadArea.clearAnimation();
            mPhoneKeypadArea = null;
        }

        mPhoneKeypad = null;
        mSwitchBtn = null;
        mKeypadInputText = null;
        mAct = null;
        mAnimationOn = null;
        mAnimationOff = null;
        mTone = null;
    }
}
