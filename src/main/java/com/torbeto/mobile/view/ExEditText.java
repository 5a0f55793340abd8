/*
 * An EditText that tells a registered listener when Back is released, which can happen while the
 * soft keyboard still has the key. The key is still passed on to the normal handling afterwards.
 */
package com.torbeto.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class ExEditText extends AppCompatEditText {

	public ExEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ExEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExEditText(Context context) {
		super(context);
	}

	public interface EditTextImeBackListener {

		public abstract void onImeBack();

	}

	private EditTextImeBackListener mOnImeBack;

	public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {

		mOnImeBack = listener;

	}

	/**
	 * Key events reach here before the input method sees them. Only ACTION_UP triggers the
	 * listener, so it fires once per press, and super still runs so the keyboard's own Back
	 * handling is unchanged.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			if (event.getAction() == KeyEvent.ACTION_UP) {

				if (mOnImeBack != null)

					mOnImeBack.onImeBack();

			}

		}

		return super.onKeyPreIme(keyCode, event);

	}

}
