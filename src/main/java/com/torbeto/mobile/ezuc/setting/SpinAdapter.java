/*
 * Adapter for LiteSite lists: both the closed view and each dropdown row reuse the base
 * ArrayAdapter's TextView for the given resource, then set black text and replace the text with
 * the site's name.
 */
package com.torbeto.mobile.ezuc.setting;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torbeto.ezuc.bean.web.LiteSite;

import java.util.List;

public class SpinAdapter extends ArrayAdapter<LiteSite> {
    public SpinAdapter(Context ctx, int txtViewResourceId, List<LiteSite> objects) {
        super(ctx, txtViewResourceId, objects);
    }

    @Override
    public View getView(int position, View cnvtView, ViewGroup prnt) {
        LiteSite item = this.getItem(position);
        // The resource passed to the constructor must produce a TextView, since the base view is
        // cast directly.
        TextView v = (TextView) super.getView(position, cnvtView, prnt);
        v.setTextColor(Color.BLACK);
        v.setText(item.getName());
        return v;
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        LiteSite item = this.getItem(position);
        TextView v = (TextView) super.getDropDownView(position, cnvtView, prnt);
        v.setTextColor(Color.BLACK);
        v.setText(item.getName());
        return v;
    }
}
