/*
 * Shows a list of simple rows through SimpleAdapter and, on the row at position 1, shows or hides
 * a notice view depending on whether the stored preferences report a new version ready.
 */
package com.torbeto.mobile.ezuc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.List;
import java.util.Map;

public class AboutListAdapter extends SimpleAdapter {

    private final Context mCtx;

    public AboutListAdapter(Context context,
                            List<? extends Map<String, ?>> data, int resource, String[] from,
                            int[] to) {
        super(context, data, resource, from, to);
        mCtx    = context;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // Only position 1 carries the notice; rows are recycled, so visibility is set on both
        // branches rather than only when the flag is on.
        if(position == 1) {
            // notice shown when a new version is ready
            TextView txtNotice  = v.findViewById(R.id.txtSummary_notice);
            if(txtNotice != null) {
                if(PreferencesUtil.hasVersionReady(mCtx)) {
                    txtNotice.setVisibility(View.VISIBLE);
                } else {
                    txtNotice.setVisibility(View.GONE);
                }
            }
        }
        return v;
    }
}
