/*
 * Multi-file form of ImportStreamFileAction. It holds a list of shared Uris with their type,
 * subject and title, and when permission is granted passes them together to
 * MainActivity.handleImportStreamList.
 */
package com.torbeto.mobile.ezuc.action;

import android.net.Uri;

import com.torbeto.mobile.ezuc.MainActivity;

import java.util.ArrayList;

public class ImportStreamFileListAction implements PermissionAction {

    private final MainActivity mAct;
    private final String mDataType;
    /**
     * The constructor stores the caller's list by reference, so changes the caller makes before
     * execute are seen when the import runs.
     */
    private final ArrayList<Uri> mfileUriList;
    private final String mSubject;
    private final String mTitle;

    public ImportStreamFileListAction(MainActivity mAct, String mDataType, ArrayList<Uri> mfileUriList,
                                      String mSubject, String mTitle) {
        this.mAct = mAct;
        this.mDataType = mDataType;
        this.mfileUriList = mfileUriList;
        this.mSubject = mSubject;
        this.mTitle = mTitle;
    }

    @Override
    public void execute() {
        mAct.handleImportStreamList(mDataType, mfileUriList, mSubject, mTitle);
    }

    @Override
    public void reject() {
    }

}
