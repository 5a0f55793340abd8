/*
 * Holds back the import of a single shared stream until permission is granted. It then hands the
 * data type, file Uri, subject and title to MainActivity.handleImportStream.
 */
package com.torbeto.mobile.ezuc.action;

import android.net.Uri;

import com.torbeto.mobile.ezuc.MainActivity;

public class ImportStreamFileAction implements PermissionAction {

    private final MainActivity mAct;
    private final String mDataType;
    private final Uri mfileUri;
    private final String mSubject;
    private final String mTitle;

    public ImportStreamFileAction(MainActivity mAct, String mDataType, Uri mfileUri,
                                  String mSubject, String mTitle) {
        this.mAct = mAct;
        this.mDataType = mDataType;
        this.mfileUri = mfileUri;
        this.mSubject = mSubject;
        this.mTitle = mTitle;
    }

    @Override
    public void execute() {
        mAct.handleImportStream(mDataType, mfileUri, mSubject, mTitle);
    }

    /**
     * reject does nothing, so a denied request drops the shared file without calling MainActivity.
     */
    @Override
    public void reject() {
    }

}
