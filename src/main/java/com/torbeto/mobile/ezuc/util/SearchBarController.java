/*
 * Wires a search text field to a delete button and a speak button and forwards user actions to one
 * ISearchAction listener. Text in the field shows delete and hides speak; an empty field does the
 * reverse, with speak shown only when speech recognition was reported present. Every text change,
 * programmatic clears included, passes the whole current text to the listener.
 */
package com.torbeto.mobile.ezuc.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.view.ExEditText;

public class SearchBarController implements
        View.OnClickListener, TextWatcher {
    public interface ISearchAction {
        void deleteSearchAction();

        void searchAction(String aKey);

        void speakSearchAction();
    }

    private final boolean mSpeechRecognitionPresented;
    private final ExEditText mInputSearch;
    private final View mDeleteSearch;
    private final View mSpeakSearch;
    private final View mSearchLayout;
    private ISearchAction mSearchListener;

    public SearchBarController(
            ExEditText aInpurtSearch,
            View aDeleteSearch, View aSpeakSearch, View aSearchLayout, boolean speechRecognitionPresented) {
        mInputSearch = aInpurtSearch;
        mDeleteSearch = aDeleteSearch;
        mSpeakSearch = aSpeakSearch;
        mSearchLayout = aSearchLayout;
        mSpeechRecognitionPresented = speechRecognitionPresented;
        // Delete starts hidden and appears only through onTextChanged once the field holds text.
        aDeleteSearch.setVisibility(View.GONE);
        aDeleteSearch.setOnClickListener(this);

        aSpeakSearch.setVisibility(speechRecognitionPresented ? View.VISIBLE : View.GONE);
        aSpeakSearch.setOnClickListener(this);

        aInpurtSearch.addTextChangedListener(this);

    }

    public void reset() {
        // The listener is dropped before the text is cleared, so the resulting onTextChanged
        // updates the buttons without sending searchAction("") to the old listener.
        mSearchListener = null;
        mInputSearch.setText("");
    }

    public void showSearch(boolean show) {
        if (show)
            mSearchLayout.setVisibility(View.VISIBLE);
        else
            mSearchLayout.setVisibility(View.GONE);
    }

    public void setSearchListener(ISearchAction listener) {
        mSearchListener = listener;
    }

    public ExEditText getInputSearch() {
        return mInputSearch;
    }

    @Override
    public void onClick(View v) {
        v.getTag();
        int id = v.getId();
        // Buttons are told apart by view id, so the delete and speak views passed in must carry
        // R.id.deleteSearch and R.id.btnSpeak; other ids do nothing.
        if (id == R.id.deleteSearch) {
            if (mSearchListener != null) {
                mSearchListener.deleteSearchAction();
            }
            // Clearing the text fires onTextChanged, which sets the same visibility and also calls
            // searchAction with an empty string when a listener is set.
            mInputSearch.setText("");
            mDeleteSearch.setVisibility(View.GONE);
            mSpeakSearch.setVisibility(mSpeechRecognitionPresented ? View.VISIBLE : View.GONE);
        } else if (id == R.id.btnSpeak) {
            if (mSearchListener != null) {
                mSearchListener.speakSearchAction();
            }
        }
    }

    public void clearSearch() {
        // Unlike reset, this keeps the listener attached, so it receives searchAction with an
        // empty string.
        mInputSearch.setText("");
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Editable str = mInputSearch.getText();
        // Null and zero-length text both count as empty.
        if ((str != null) && (mInputSearch.getText().length() != 0)) {
            mDeleteSearch.setVisibility(View.VISIBLE);
            mSpeakSearch.setVisibility(View.GONE);
        } else {
            mDeleteSearch.setVisibility(View.GONE);
            mSpeakSearch.setVisibility(mSpeechRecognitionPresented ? View.VISIBLE : View.GONE);
        }
        if (mSearchListener != null) {
            mSearchListener.searchAction(mInputSearch.getEditableText().toString());
        }
    }
}
