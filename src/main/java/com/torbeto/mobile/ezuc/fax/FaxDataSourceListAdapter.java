package com.torbeto.mobile.ezuc.fax;

import com.torbeto.mobile.ezuc.adapter.SimpleDialogListAdapter;

/**
 * A SimpleDialogListAdapter that adds nothing; it only forwards the layout resource to its parent.
 */
public class FaxDataSourceListAdapter extends SimpleDialogListAdapter {

    public FaxDataSourceListAdapter(int layoutResource) {
        super(layoutResource);
    }
}
