/*
 * Hosts PhoneAddressBookFragment for the contact id passed as the "id" intent extra, showing it in
 * the main panel and hiding the sub panel.
 */
package com.torbeto.mobile.ezuc.addressbook;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;

public class PhoneAddressBookInfoActivity extends UCBaseActivity {

    private View mSubPanel;
    private View mMainPanel;
    @Override
    public int getViewLayoutId() {
        return R.layout.activity_contactinfo;
    }

    @Override
    public void initialView(Bundle savedInstanceState) {

        mSubPanel = findViewById(R.id.subpanel);
        mMainPanel = findViewById(R.id.mainpanel);

        Intent intent = getIntent();
        long keyId = intent.getLongExtra("id",0);
        Log.i(getClass().getSimpleName(),"keyid:" + keyId);

        // A missing extra defaults to 0. Only a positive id opens the page; otherwise both panels
        // stay as laid out.
        if(keyId>0)
        {
            showAddMyContactPage(keyId);
        }
    }

    public void showAddMyContactPage(long id)
    {
        PhoneAddressBookFragment fragment = PhoneAddressBookFragment.newInstance(id);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tr = fm.beginTransaction();
        // replace removes any fragment already in the main panel. commit only schedules the
        // change, while the panels are switched at once below.
        tr.replace(R.id.mainpanel,fragment);
        tr.commit();

        mSubPanel.setVisibility(View.GONE);
        mMainPanel.setVisibility(View.VISIBLE);
    }
}
