/*
 * Birthday picker for the user's own profile: it starts on a year-month-day string passed in, or
 * on today, and blocks dates after now. The neutral button formats the picked date and sends it to
 * IBirthdaySetListener.onDateSet; the positive button opens DialogFragmentClearConfirmMyBirthday,
 * which later calls onDateClear on the same listener; the negative button only closes.
 */
package com.torbeto.mobile.ezuc.contact;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.view.DateTimeUtil;
import com.torbeto.mobile.view.DialogUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.lang3.StringUtils;

public class DialogFragmentMyBirthday extends DialogFragment implements View.OnClickListener {

    public static final String DATEPICKER = "DATEPICKER";

    private IBirthdaySetListener mListener;

    private DatePicker mPicker;

    /**
     * The initial date is saved in the arguments under the key number, but the listener only in a
     * field.
     */
    public static DialogFragmentMyBirthday newInstance(String input, IBirthdaySetListener listener) {

        DialogFragmentMyBirthday frag = new DialogFragmentMyBirthday();
        Bundle args = new Bundle();
        args.putString("number", input);
        frag.setArguments(args);
        frag.setListener(listener);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // When this is null or blank, every field keeps today's value.
        String mParam = getArguments().getString("number");

        Calendar now = Calendar.getInstance();

        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);

        if (StringUtils.isNotBlank(mParam)) {
            Log.i(this.getClass().getSimpleName(), "param:" + mParam);
            // With limit 3, "1985-12-03" yields year 1985, month index 11 and day 3; fewer than
            // three parts, as in "1985-12", leaves the whole date at today, and any segment
            // holding non-digits keeps today's value for that part.
            String[] numbers = mParam.split("-", 3);
            if (numbers.length == 3) {
                if (TextUtils.isDigitsOnly(numbers[0])) {
                    year = Integer.parseInt(numbers[0]);
                }

                if (TextUtils.isDigitsOnly(numbers[1])) {
                    // Adjust the month segment
                    month = Integer.parseInt(numbers[1]) - 1;
                }

                if (TextUtils.isDigitsOnly(numbers[2])) {
                    day = Integer.parseInt(numbers[2]);
                }

            }
        }

        Dialog dialog = DialogUtil.createDateDialog(getActivity());
        mPicker = dialog.findViewById(R.id.pickerDialog);
        mPicker.updateDate(year, month, day);
        mPicker.updateDate(year, month, day);
        // The current time is the upper bound, so a birthday in the future can't be selected.
        mPicker.setMaxDate(System.currentTimeMillis());
        mPicker.setCalendarViewShown(false);

        // Buttons are told apart in onClick by id, not by these labels.
        DialogUtil.setButton(null, dialog, getString(R.string.common_btn_cancel), this, getString(R.string.common_btn_clear), this, getString(R.string.common_btn_ok), this);

        return dialog;
    }

    public void setDate(int year, int month, int day) {
        String birthdayStr = getDateString(year, month, day);

        if (getListener() != null) {
            getListener().onDateSet(birthdayStr);
        }
    }

    /**
     * Takes the zero-based month DatePicker reports; the fresh GregorianCalendar keeps the current
     * time of day, and DateTimeUtil sets the output format.
     */
    protected String getDateString(int year, int month, int day) {
        Log.i(this.getClass().getSimpleName(), " onDateSet year" + year + " month :" + month + " day " + day);
        Calendar c = new GregorianCalendar();
        c.set(year, month, day);


        String birthdayStr = DateTimeUtil.getBirthdayTimeStr(c.getTime());

        Log.i(this.getClass().getSimpleName(), "set birthday :" + birthdayStr);
        return birthdayStr;
    }

    protected IBirthdaySetListener getListener() {
        return mListener;
    }

    protected void setListener(IBirthdaySetListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.positivebtn) {
            FragmentManager manager = getParentFragmentManager();
            // The clear confirmation is shown on the parent fragment manager before this dialog
            // goes away, and it gets this dialog's listener, so its onDateClear lands at the same
            // caller.
            DialogFragmentClearConfirmMyBirthday newDialog = DialogFragmentClearConfirmMyBirthday.newInstance(getListener());
            newDialog.show(manager, DialogFragmentClearConfirmMyBirthday.CONFIRMCLEAR);
            dismiss();
        } else if (id == R.id.negativebtn) {
            dismiss();
        } else if (id == R.id.neutralbtn) {
            mPicker.requestFocus();
            // getMonth is zero-based and is passed to getDateString, and from there to Calendar,
            // without adjustment.
            setDate(mPicker.getYear(), mPicker.getMonth(), mPicker.getDayOfMonth());
            dismiss();
        }
    }

    /**
     * Gets either onDateSet with the formatted birthday or onDateClear after the user confirms
     * clearing it.
     */
    public interface IBirthdaySetListener {
        void onDateSet(String date);

        void onDateClear();
    }
}
