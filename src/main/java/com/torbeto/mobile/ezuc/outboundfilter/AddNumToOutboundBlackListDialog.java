/*
 * Confirms adding one phone number to the outbound blacklist. The dialog shows the number, and on
 * submit it sends the number with the typed reason through WebAgent and then closes. Cancel, or a
 * touch outside the dialog, just closes it.
 */
package com.torbeto.mobile.ezuc.outboundfilter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.WebAgent;

public class AddNumToOutboundBlackListDialog extends Dialog implements View.OnClickListener {

    private final String mPhoneNum;

    public AddNumToOutboundBlackListDialog(Context context, String phoneNum) {
        super(context, R.style.voicemail_playback_dialog);
        mPhoneNum = phoneNum;
        setContentView(R.layout.fragment_phone_outbound_block_confirm);
        setCanceledOnTouchOutside(true);
        TextView submitBtn = findViewById(R.id.submitBtn);
        submitBtn.setOnClickListener(this);

        TextView cancelBtn = findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(this);

        TextView blockingNumInfo = findViewById(R.id.blockingNumInfo);
        blockingNumInfo.setText(phoneNum);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancelBtn) {
            dismiss();
        } else if (id == R.id.submitBtn) {
            EditText blockingReasonField = findViewById(R.id.blockingReasonField);
            // The reason is read from the field only at submit time, so an empty field sends an
            // empty string along with the number.
            WebAgent.getInstance(getContext()).addPhoneNumToOutboundBlackList(mPhoneNum, blockingReasonField.getText().toString());
            dismiss();
        }
    }
}
