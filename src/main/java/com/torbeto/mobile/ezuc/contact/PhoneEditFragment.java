/*
 * Edits the phone numbers of one type (office, mobile or home) as a column of editable rows built
 * from the fragment arguments. mData is the working list, and the panel is rebuilt from it after
 * every add or delete; each row's edit box and delete icon carry the row's list position as a tag,
 * which links typed text back to its entry. On save, non-blank numbers are validated and appended
 * to a JSON array seeded from the "text" argument. An employee's result goes to
 * updatePersonalPhones behind a wait dialog until actionCompleted; otherwise the host
 * ContactInfoActivity is told the sub-fragment is done.
 */
package com.torbeto.mobile.ezuc.contact;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.ezuc.bean.web.LiteTeleNumberType;
import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.LiteContactHelper;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.ezuc.util.WaitDialogFragment;
import com.torbeto.mobile.view.ToastUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class PhoneEditFragment extends BaseFragment
        implements View.OnClickListener, View.OnFocusChangeListener, ContactInfoActivity.IContactSubFragment {
    private LinearLayout mPanel;
    private String mNumbers, mOtherNumber, mPhones;
    private LiteTeleNumberType mType;
    private TextView mRightButton;
    private WaitDialogFragment mProgressDialog;
    private List<LiteTeleNumber> mData;
    private Button mSaveBtn;
    private boolean isEmployee;

    /**
     * The type string must be the exact name of a LiteTeleNumberType constant, because
     * onCreateView passes it to valueOf. callType chooses between the server update path and the
     * local completion path in save.
     */
    public static PhoneEditFragment newInstance(String number, String otherNumber, String type, boolean callType) {
        PhoneEditFragment f = new PhoneEditFragment();
        Bundle args = new Bundle();
        args.putString("number", number);
        args.putString("type", type);
        args.putString("text", otherNumber);
        args.putBoolean("callType", callType);
        f.setArguments(args);
        return f;
    }

    /**
     * Undoes what save did on the employee path: closes the wait dialog and re-enables the save
     * button. It returns the JSON string from the last save that passed validation, or null if
     * there was none.
     */
    @Override
    public String actionCompleted() {
        closeProgressDialog();
        mSaveBtn.setEnabled(true);

        return mPhones;
    }

    /**
     * Clearing the field lets the next save open a fresh dialog, since save only shows one while
     * this is null.
     */
    private void closeProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        clearGlobalView();

        View view = inflater.inflate(R.layout.fragment_phonegroup, container, false);
        Bundle bundle = getArguments();
        // Without arguments no view is returned and mPanel, mData and the type stay unset.
        if (bundle == null) {
            return null;
        }

        String typeString = bundle.getString("type");
        mType = LiteTeleNumberType.valueOf(typeString);

        mNumbers = bundle.getString("number");
        mOtherNumber = bundle.getString("text");
        isEmployee = bundle.getBoolean("callType");
        mData = LiteContactHelper.getPhoneDatas(mNumbers);
        mPanel = view.findViewById(R.id.editphonepanel);
        mSaveBtn = view.findViewById(R.id.button);
        mSaveBtn.setOnClickListener(this);
        Context context = getContext();
        // Off the employee path, save sends nothing and only completes the sub-fragment, so the
        // button gets the done/back label.
        if(!isEmployee){
            mSaveBtn.setText(context.getString(R.string.common_btn_done_back));
        }
        // updateTitle must follow, because it creates mRightButton, which updateBtn reads.
        refreshDataView();
        updateTitle();
        return view;
    }

    private void clearGlobalView() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof UCBaseActivity)) {
            return;
        }

        UCBaseActivity ucActivity = (UCBaseActivity) activity;
        ucActivity.getTitleBarController().reset();
        ucActivity.getSearchBarController().reset();
        ucActivity.getStatusBarController().reset();
    }

    /**
     * Office allows one number and the other types allow three. For example, a mobile list of 2
     * shows the add button and a list of 3 hides it. INVISIBLE keeps the button's space in the
     * title bar.
     */
    public void updateBtn(){
        if(mType == LiteTeleNumberType.OFFICE) {
            if(mData.isEmpty()){
                mRightButton.setVisibility(View.VISIBLE);
            }else {
                mRightButton.setVisibility(View.INVISIBLE);
            }
        }else {
            if(mData.size() < 3){
                mRightButton.setVisibility(View.VISIBLE);
            }else {
                mRightButton.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * An empty list gets one blank entry of the current type, so at least one row is always shown.
     * That blank entry counts toward updateBtn's limit: deleting the only office number refills
     * the list to size 1, so the add button stays hidden.
     */
    private synchronized void refreshDataView() {
        Log.i(getClass().getSimpleName(), "initialDataView ");

        mPanel.removeAllViews();

        if (mData.isEmpty()) {
            LiteTeleNumber t = new LiteTeleNumber();
            t.setType(mType);

            mData.add(t);
        }

        int size = mData.size();
        for (int i = 0; i < size; i++) {
            // Rows are added in list order, so row i's tags equal its position in mData until the
            // next change to the list.
            View itemView = View.inflate(mPanel.getContext(), R.layout.item_contactinfo, null);

            initialItemView(i, mData.get(i), itemView, true);

            mPanel.addView(itemView);
        }
    }

    /**
     * The tags set here are the only link between a row and its entry. They go stale if mData is
     * reordered or resized without a rebuild.
     */
    private void initialItemView(int index, LiteTeleNumber data, View itemView, boolean isDeletable) {
        View deleteIcon = itemView.findViewById(R.id.delete);
        EditText numberEdit = itemView.findViewById(R.id.number);

        numberEdit.setText(data.getNumber());
        if (isDeletable) {
            deleteIcon.setVisibility(View.VISIBLE);
            deleteIcon.setOnClickListener(this);
            deleteIcon.setClickable(true);
            deleteIcon.setTag(index);
        } else {
            deleteIcon.setVisibility(View.GONE);
        }

        numberEdit.setTag(index);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Walks the rows and writes each one's text into the entry at its tag position. Blank text is
     * stored untrimmed and unchecked, while non-blank text is trimmed and checked first. On the
     * first invalid number, a toast is shown and an exception is thrown, so earlier rows are
     * already written and later rows are not.
     */
    private void saveCurrentEdit() throws Exception {
        int childCount = mPanel.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = mPanel.getChildAt(i);
            EditText numberText = view.findViewById(R.id.number);
            if (numberText == null) {
                continue;
            }

            Object tag = numberText.getTag();
            if (!(tag instanceof Integer)) {
                continue;
            }

            int index = (Integer) tag;

            String number = numberText.getEditableText().toString();
            if (StringUtils.isNotBlank(number)) {
                number = number.trim();

                // Accepts 3 to 30 characters: either a plus sign, a digit and 1 to 28 digits or
                // commas, or a digit followed by 2 to 29 digits or commas. For example, "+12" and
                // "1,2" pass, while "12" and "+1" fail.
                Pattern pattern = Pattern.compile("^[+][0-9][0-9,]{1,28}$|^[0-9][0-9,]{2,29}$");
                Matcher m = pattern.matcher(number);
                if (!m.matches()) {
                    ToastUtil.show(getActivity(), getString(R.string.abook_validation_phone_format_incorrect),
                            Toast.LENGTH_LONG);
                    throw new Exception("abook_validation_phone_format_incorrect");
                }
            }
            mData.get(index).setNumber(number);
        }
    }

    /**
     * A validation failure has already shown its toast, so save just stops. mPhones is set before
     * branching so that actionCompleted can return it.
     */
    private void save() {
        try {
            saveCurrentEdit();
        } catch (Exception e) {
            return;
        }
        mPhones = getPhoneParams();

        if (isEmployee) {
            // The button stays disabled until actionCompleted runs, which blocks a second request
            // while one is pending.
            mSaveBtn.setEnabled(false);

            getWebAgent().updatePersonalPhones(mPhones);

            if (mProgressDialog == null) {
                mProgressDialog = AppUtils.showWaitingDialog(getActivity());
            }
        } else {
            FragmentActivity activity = getActivity();
            if (activity instanceof ContactInfoActivity) {
                ((ContactInfoActivity) activity).completeSubFragment();
            }
        }
    }

    /**
     * The array starts from mOtherNumber's elements, and this type's numbers are appended after
     * them. For example, one element plus two edited numbers gives three elements. If mOtherNumber
     * is not a valid JSON array, params stays null and the method returns null.
     */
    private String getPhoneParams() {
        JSONArray params = null;
        try {
            if (StringUtils.isNotBlank(mOtherNumber)) {
                params = new JSONArray(mOtherNumber);
            } else {
                params = new JSONArray();
            }

            JSONArray array = new JSONArray(LiteContactHelper.getNumbers(mData));

            int length;
            if (array.length() > 0) {
                length = array.length();
                for (int i = 0; i < length; i++) {
                    params.put(array.get(i));
                }
            }

            Log.i(getClass().getSimpleName(), "phone parameter:" + params);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "getPhoneParams", e);
        }

        return params != null ? params.toString() : null;
    }

    /**
     * updateBtn runs on the new size before the rebuild. For example, a mobile list going from 2
     * to 3 hides the add button.
     */
    private void addItem() {
        try {
            // A validation failure is logged and no row is added, so the typed text stays in place.
            saveCurrentEdit();
        } catch (Exception e) {
            Log.e("PhoneEditFragment", "ERROR:" + e.getMessage(), e);
            return;
        }

        LiteTeleNumber t = new LiteTeleNumber();
        t.setType(mType);

        mData.add(t);

        updateBtn();
        refreshDataView();
    }

    private void deleteItem(View button) {
        try {
            saveCurrentEdit();
        } catch (Exception e) {
            Log.e("PhoneEditFragment", "ERROR:" + e.getMessage(), e);
            // Every row keeps its text as typed, so the rebuild below loses no edit.
            for (int i = 0; i < mPanel.getChildCount(); i++) {
                EditText numberText = mPanel.getChildAt(i).findViewById(R.id.number);
                mData.get((Integer) numberText.getTag()).setNumber(numberText.getEditableText().toString());
            }
        }
        // The index comes from the delete icon's tag, which still matches mData because nothing
        // has resized the list since the last rebuild.
        Object tag = button.getTag();
        if (tag instanceof Integer) {
            int index = (Integer) tag;
            // index is a primitive int, so remove(int) removes by position rather than searching
            // for an equal Integer element.
            mData.remove(index);
        }

        refreshDataView();
        // The rebuild runs first so that a blank row refilled into an emptied list is counted by
        // updateBtn.
        updateBtn();
    }

    @Override
    public void onClick(View button) {
        // actionBtn is the title bar add button registered in updateTitle, delete is the row icon
        // registered in initialItemView, and button is the save button.
        if (R.id.actionBtn == button.getId()) {
            addItem();
            return;
        } else if (R.id.delete == button.getId()) {
            deleteItem(button);
            return;
        }  else if(R.id.button == button.getId()){
            save();
        }
    }

    /**
     * When an edit box loses focus, its text is copied into the entry at its tag position as
     * typed, with no trimming or validation.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            return;
        }

        Object tag = v.getTag();
        if ((tag instanceof Integer)) {
            int index = (Integer) tag;

            if (v instanceof EditText) {
                EditText numberEdit = (EditText) v;
                mData.get(index).setNumber(numberEdit.getEditableText().toString());
            }
        }
    }

    /**
     * Resets the title bar, then sets the back action and a title for the three known types; any
     * other type gets no main title. The add button view returned here becomes mRightButton, and
     * updateBtn then sets its visibility.
     */
    @Override
    public void updateTitle() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof UCBaseActivity)) {
            return;
        }
        UCBaseActivity ucActivity = (UCBaseActivity) activity;
        TitleBarController titleBar = ucActivity.getTitleBarController();
        titleBar.reset();

        titleBar.enableNaviBackGroup(view -> onBackClicked());

        if (mType == LiteTeleNumberType.OFFICE) {
            titleBar.enableMainTitle(R.string.abook_office);
        } else if (mType == LiteTeleNumberType.MOBILE) {
            titleBar.enableMainTitle(R.string.abook_mobile);
        } else if (mType == LiteTeleNumberType.HOME) {
            titleBar.enableMainTitle(R.string.abook_home);
        }

        mRightButton = titleBar.enableActionBtn(R.string.common_btn_add, this);
        ucActivity.getSearchBarController().showSearch(false);
        updateBtn();
    }

    /**
     * Back leaves without validating anything or building mPhones.
     */
    private void onBackClicked() {
        FragmentActivity activity = getActivity();
        if (activity instanceof ContactInfoActivity) {
            ((ContactInfoActivity) activity).cancelSubFragment();
        }
    }
}
