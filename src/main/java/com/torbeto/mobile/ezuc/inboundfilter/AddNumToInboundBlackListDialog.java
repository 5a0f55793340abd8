/*
 * Shows a confirmation dialog that asks for a reason before a given phone number is added to the
 * inbound block list. The submit button starts out disabled and grey. A text watcher on the reason
 * field switches it between enabled blue and disabled grey as the text changes. Submit passes the
 * number and the reason text to WebAgent and closes the dialog, while cancel or a touch outside
 * closes it without sending anything.
 */
package com.torbeto.mobile.ezuc.inboundfilter;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.WebAgent;

import org.apache.commons.lang3.StringUtils;

public class AddNumToInboundBlackListDialog extends Dialog implements View.OnClickListener {
    /**
     * Number shown in the dialog and sent on submit; it is fixed at construction.
     */
    private final String mPhoneNum;
    private final TextView submitBtn;
    private final EditText reason;

    public AddNumToInboundBlackListDialog(Context ctx, String phoneNum) {
        super(ctx, R.style.voicemail_playback_dialog);
        mPhoneNum = phoneNum;
        setContentView(R.layout.fragment_phone_inbound_block_confirm);
        setCanceledOnTouchOutside(true);

        submitBtn = findViewById(R.id.submitBtn);
        submitBtn.setOnClickListener(this);
        // Stays disabled until the reason holds at least one non-whitespace character, so an
        // untouched field cannot be submitted.
        submitBtn.setEnabled(false);
        submitBtn.setTextColor(ContextCompat.getColor(ctx, R.color.DimGray));

        TextView cancelBtn = findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(this);

        reason =  findViewById(R.id.blockingReasonField);
        reason.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field itself rather than s; StringUtils.isNotBlank treats
                // whitespace-only text such as "   " as blank, so the button stays grey and
                // disabled.
                if(StringUtils.isNotBlank(reason.getText().toString())) {
                    submitBtn.setEnabled(true);
                    submitBtn.setTextColor(ContextCompat.getColor(ctx, R.color.DodgerBlue));
                } else {
                    submitBtn.setEnabled(false);
                    submitBtn.setTextColor(ContextCompat.getColor(ctx, R.color.DimGray));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        TextView blockingNumInfoText = findViewById(R.id.blockingNumInfo);
        blockingNumInfoText.setText(phoneNum);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.cancelBtn){
            dismiss();
        } else if(id == R.id.submitBtn){
           // The reason is sent as typed, without trimming, and the dialog closes right after this
           // call returns.
           WebAgent.getInstance(getContext()).addPhoneNumToInboundBlackList(mPhoneNum, reason.getText().toString());
            dismiss();
        }
    }
}
