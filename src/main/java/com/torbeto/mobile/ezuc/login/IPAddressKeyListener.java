/*
 * Key listener that accepts only digits and dots and limits where dots may go. filter first
 * applies NumberKeyListener's character filtering. It then blocks a new dot next to an existing
 * one or when three dots are already present, keeps at most one dot per insertion and drops a dot
 * typed at the very start. The input type asks for a numeric keyboard with a decimal point, and
 * instances are shared through getInstance.
 */
package com.torbeto.mobile.ezuc.login;

import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

public class IPAddressKeyListener extends NumberKeyListener {

    private static final char[] CHARACTERS = new char[] {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.'
    };

    @Override
    protected char[] getAcceptedChars() {
        return mAccepted;
    }

    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static IPAddressKeyListener sInstance;
    private final char[] mAccepted;

    private IPAddressKeyListener() {
        mAccepted = CHARACTERS;
    }

    public static IPAddressKeyListener getInstance() {
        if (sInstance != null) {
            return sInstance;
        }

        sInstance = new IPAddressKeyListener();

        return sInstance;
    }

    @Override
    public CharSequence filter(CharSequence source,
                               int start, int end, Spanned dest, int dstart, int dend) {
        // The parent filter removes characters not in the accepted set; if it changed the text,
        // the rest of the method works on its result.
        CharSequence out = super.filter(source, start, end, dest, dstart, dend);

        if (out != null) {
            source = out;
            start = 0;
            end = out.length();
        }

        int destLength = dest.length();
        int dotIndex = -1;

        //Check if there already is a dot before and/or after position of where we will insert text?
        int addedAfter = -1;
        int addedBefore = -1;
        // A dotIndex of 0 or more means no new dot may be added. A dot right before or after the
        // edited range blocks one; for example, with 10. in the field and the cursor at the end,
        // addedBefore is 2 and a typed dot is removed.
        if (dstart > 0 && dest.charAt(dstart - 1) == '.') {
            addedBefore = dstart - 1;
        }

        if (dend < destLength && dest.charAt(dend) == '.') {
            addedAfter = dend;
        }

        if (addedBefore != -1 || addedAfter != -1) {
            dotIndex = (addedBefore != -1) ? addedBefore : addedAfter;
        } else {
            //Count the existing dots; with three already present no further dot is allowed.
            int dotCount = 0;
            for (int i = 0; i < dstart; i++) {
                if (dest.charAt(i) == '.') {
                    dotCount++;
                    dotIndex = i;
                }
            }

            for (int i = dend; i < destLength; i++) {
                if (dest.charAt(i) == '.') {
                    dotCount++;
                    dotIndex = i;
                }
            }

            if (dotCount < 3) {
                dotIndex = -1;
            }
        }

        SpannableStringBuilder stripped = null;
        boolean deleteDot = false;
        // The scan runs from the end so deleting a character does not shift the ones not yet
        // visited. The last dot in the inserted text is kept and sets dotIndex, so any earlier
        // dots in the same insertion are removed. A dot at the very start of the field always
        // fails the keep condition.
        for (int i = end - 1; i >= start; i--) {
            deleteDot = false;
            char c = source.charAt(i);
            if (c == '.') {
                deleteDot = true;
                if (((i != start) || (dstart != 0)) && dotIndex < 0) {
                    dotIndex = i;
                    deleteDot = false;
                }
            }

            if (deleteDot) {
                // A one-character insertion that would be stripped returns an empty string, which
                // rejects the keystroke.
                if (end == start + 1) {
                    // There is a single character and we are deleting it
                    return "";
                }

                if (stripped == null) {
                    stripped = new SpannableStringBuilder(source, start, end);
                }

                stripped.delete(i - start, i - start + 1);
            }
        }

        // The method returns the stripped text, or the parent's changed text, or null, which under
        // the InputFilter rules accepts the source unchanged.
        if (stripped != null) {
            return stripped;
        } else if (out != null) {
            return out;
        } else {
            return null;
        }
    }

    @Override
    public int getInputType() {
        // A numeric input type with the decimal flag gives a keyboard that has the dot key.
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }
}
