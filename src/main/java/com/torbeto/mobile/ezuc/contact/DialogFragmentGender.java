/*
 * Single-choice dialog for the user's own gender, built from the listGenderType string array with
 * the current gender preselected. Tapping row 0 or 1 marks it, sends updatePersonalGender through
 * WebAgent only when the choice differs from the current gender, and closes the dialog.
 */
package com.torbeto.mobile.ezuc.contact;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import androidx.fragment.app.DialogFragment;

import com.torbeto.ezuc.bean.LiteGenderType;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.adapter.SelectDialogListAdapter;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.view.DialogUtil;

import java.util.Arrays;
import java.util.List;

public class DialogFragmentGender extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Row indexes in the list, distinct from the LiteGenderType ids that mOldValue holds.
     */
    private static final int MALE = 0;
    private static final int FEMALE = 1;
    private int mOldValue;

    public static DialogFragmentGender newInstance(LiteGenderType type) {

        Bundle args = new Bundle();
        // Stored by enum name so getOldValue can rebuild it with valueOf after recreation; a null
        // type throws here.
        args.putString("name", type.name());
        DialogFragmentGender f = new DialogFragmentGender();
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<String> names = Arrays.asList(getResources().getStringArray(R.array.listGenderType));
        String paramValue = getArguments().getString("name");
        int initValue = getOldValue(paramValue);

        return DialogUtil.createSingleSelectListViewDialog(getActivity(), getString(R.string.abook_label_gender_config), names, this, false, initValue);
    }

    /**
     * Maps the type to a row: FEMALE gives 1 and every other type gives 0, so a type that is
     * neither preselects the male row; it also records the type's id for setValue to compare
     * against.
     */
    private int getOldValue(String paramValue) {
        LiteGenderType genderType = LiteGenderType.valueOf(paramValue);
        mOldValue = genderType.getId();
        return (LiteGenderType.FEMALE.getId() == genderType.getId()) ? FEMALE : MALE;
    }

    /**
     * A position other than 0 or 1 matches no case, so nothing is sent and the dialog stays open;
     * picking the gender already set only dismisses.
     */
    public void setValue(int value) {
        switch (value) {
        case MALE:
            if (mOldValue != LiteGenderType.MALE.getId()) {
                WebAgent.getInstance(getContext()).updatePersonalGender(LiteGenderType.MALE.getId());
            }
            dismiss();
            break;
        case FEMALE:
            if (mOldValue != LiteGenderType.FEMALE.getId()) {
                WebAgent.getInstance(getContext()).updatePersonalGender(LiteGenderType.FEMALE.getId());
            }
            dismiss();
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Adapter adpt = parent.getAdapter();
        if (adpt instanceof SelectDialogListAdapter) {
            SelectDialogListAdapter listAdpt = (SelectDialogListAdapter) adpt;
            // Marks the row, acts on it, then redraws so the mark shows; a click through an
            // adapter of another class is ignored.
            listAdpt.select(position);
            setValue(position);
            listAdpt.notifyDataSetChanged();
        }
    }
}
