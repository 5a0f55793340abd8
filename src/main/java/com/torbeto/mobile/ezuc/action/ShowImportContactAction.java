/*
 * Opens ImportContactActivity from the stored Activity once permission is granted; on refusal,
 * reject does nothing and no screen opens.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;
import android.content.Intent;

import com.torbeto.mobile.ezuc.contact.ImportContactActivity;

public class ShowImportContactAction implements PermissionAction {

    private final Activity mAct;

    public ShowImportContactAction(Activity mAct) {
        this.mAct = mAct;
    }

    @Override
    public void execute() {
        Intent intent = new Intent(mAct, ImportContactActivity.class);
        mAct.startActivity(intent);
    }

    @Override
    public void reject() {
    }

}
