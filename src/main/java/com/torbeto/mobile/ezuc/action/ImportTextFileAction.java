/*
 * Imports shared text from a file path after permission is granted by passing the data type and
 * path to MainActivity.handleImportText; a refusal imports nothing.
 */
package com.torbeto.mobile.ezuc.action;

import com.torbeto.mobile.ezuc.MainActivity;

public class ImportTextFileAction implements PermissionAction {

    private final MainActivity mAct;
    private final String mDataType;
    private final String mFilePath;

    public ImportTextFileAction(MainActivity mAct, String mDataType, String mFilePath) {
        this.mAct = mAct;
        this.mDataType = mDataType;
        this.mFilePath = mFilePath;
    }

    @Override
    public void execute() {
        mAct.handleImportText(mDataType, mFilePath);
    }

    @Override
    public void reject() {
    }

}
