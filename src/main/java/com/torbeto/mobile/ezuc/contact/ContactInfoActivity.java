/*
 * Hosts one contact page in a main panel and an optional phone editor in a sub panel, with only
 * one of the two visible at a time. The intent's type extra picks the main page: add-my-contact,
 * external contact, or otherwise the employee page built from the contact id. showPhoneGroup opens
 * the editor, completeSubFragment hands its result back to the main page, and cancelSubFragment or
 * Back returns to it. Event-bus messages arrive on the main thread and are forwarded to the main
 * fragment only when it has the matching class or interface.
 */
package com.torbeto.mobile.ezuc.contact;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.event.EventBusMessage;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactInfoActivity extends UCBaseActivity {
    /**
     * Calls this activity makes on its main-panel fragment; a main fragment that does not
     * implement this is skipped by every forwarding method here.
     */
    public interface IContactFragment {
        void refreshFavoriteView();

        void refreshView();

        void refreshView(String output);

        void updateContactPhoto();

        void updateTitle();
    }

    /**
     * completeSubFragment reads a result only from a PhoneEditFragment, checked by class rather
     * than through this interface.
     */
    public interface IContactSubFragment {
        String actionCompleted();

        void updateTitle();
    }

    /**
     * Values of the intent's type extra; GROUP has no branch of its own in initialView, so it
     * opens the employee page like any unmatched value, including the -1 default.
     */
    public static final int FRAGMENT_EMPOLYEE = 0;
    public static final int FRAGMENT_GROUP = 1;
    public static final int FRAGMENT_ADDMYCONTACT = 2;
    public static final int FRAGMENT_EXTERNALCONTACT = 3;

    private View mSubPanel;
    private View mMainPanel;
    private int mType;
    private String mId;
    /**
     * Set in initialView to whether more than one site is stored, and only passed on to
     * ContactFragment.
     */
    private boolean mShowSite;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Back closes an open sub panel first and leaves the screen only when the main panel is
        // showing; mSubPanel must already be assigned by initialView.
        getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mSubPanel.getVisibility() == View.VISIBLE) {
                    cancelSubFragment();
                } else {
                    // Disabling this callback before re-dispatching lets the dispatcher fall
                    // through to the next handler or the default finish; left enabled, the call
                    // would land back here and loop.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
    }

    private synchronized void refreshView() {
        Log.i(this.getClass().getSimpleName(), "refreshView");
        // Only a main fragment implementing IContactFragment is refreshed; other pages ignore the
        // request.
        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.mainpanel);
        if (mainFragment instanceof IContactFragment)
            ((IContactFragment) mainFragment).refreshView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // must clear Sub Fragment by avoiding exist again.
        cancelSubFragment();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("contactid", mId);

        // The main fragment writes its state into the same bundle, so its keys must not clash with
        // contactid.
        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.mainpanel);
        if (mainFragment != null)
            mainFragment.onSaveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    /**
     * Replaces any editor already in the sub panel and hides the main page; commit is
     * asynchronous, so the fragment attaches after this method returns.
     */
    public void showPhoneGroup(String id, String label, String action, boolean canEdit) {
        Fragment fragment = PhoneEditFragment.newInstance(id, label, action, canEdit);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.subpanel, fragment);
        transaction.commit();

        mSubPanel.setVisibility(View.VISIBLE);
        mMainPanel.setVisibility(View.GONE);
    }

    /**
     * Each show method replaces the main panel's fragment and forces the main panel visible,
     * hiding any open editor.
     */
    private void showEmployeePage() {
        Fragment fragment = ContactFragment.newInstance(mId, mShowSite);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainpanel, fragment);
        transaction.commit();

        mSubPanel.setVisibility(View.GONE);
        mMainPanel.setVisibility(View.VISIBLE);
    }

    public void showAddMyContactPage() {
        Fragment fragment = AddMyContactFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainpanel, fragment);
        transaction.commit();

        mSubPanel.setVisibility(View.GONE);
        mMainPanel.setVisibility(View.VISIBLE);
    }

    public void showExternalContactPage(long id) {
        Fragment fragment = ExternalContactFragment.newInstance(id);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainpanel, fragment);
        transaction.commit();

        mSubPanel.setVisibility(View.GONE);
        mMainPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public int getViewLayoutId() {
        return R.layout.activity_contactinfo;
    }

    private void updateFavroiteView() {
        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.mainpanel);
        if (mainFragment instanceof IContactFragment)
            ((IContactFragment) mainFragment).refreshFavoriteView();
    }

    @Override
    public void initialView(Bundle savedInstanceState) {
        mSubPanel = findViewById(R.id.subpanel);
        mMainPanel = findViewById(R.id.mainpanel);
        mShowSite = UCDBSite.getAllSites(this).size() > 1;

        // After recreation the fragment manager restores the panels' fragments itself, so only the
        // fields are read back and no page is replaced.
        if (null != savedInstanceState) {
            mId = savedInstanceState.getString("contactid");
            mType = savedInstanceState.getInt("type");
        } else {
            // For the external-contact type the id must be a decimal long; a null or non-numeric
            // id makes Long.parseLong throw NumberFormatException.
            mId = getIntent().getStringExtra("contactid");
            mType = getIntent().getIntExtra("type", -1);
            if (mType == FRAGMENT_ADDMYCONTACT)
                showAddMyContactPage();
            else if (mType == FRAGMENT_EXTERNALCONTACT)
                showExternalContactPage(Long.parseLong(mId));
            else
                showEmployeePage();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage message) {
        Fragment fragment;
        // Tags not listed are ignored, and each handler first checks the main fragment's class, so
        // a message arriving while another page is shown has no effect.
        switch (message.getTag()) {
        case 8001:
            refreshView();
            break;

        case 6106:
            updateFavroiteView();
            break;

        case 5001:
            completeSubFragment();
            break;

        case 8006:
            // Only messages that carry JSON data are passed on to AddMyContactFragment.
            if (!message.noJsonData())
            {
                fragment = getSupportFragmentManager().findFragmentById(R.id.mainpanel);
                if (fragment instanceof AddMyContactFragment)
                    ((AddMyContactFragment) fragment).notifyAddComplete(message.getJsonData());
            }
            break;
            
        case 8008:
            fragment = getSupportFragmentManager().findFragmentById(R.id.mainpanel);
            if (fragment instanceof ExternalContactFragment)
                ((ExternalContactFragment) fragment).updateComplete();
            break;
            
        case 8009:
            fragment = getSupportFragmentManager().findFragmentById(R.id.mainpanel);
            if (fragment instanceof ExternalContactFragment)
                ((ExternalContactFragment) fragment).updateContactPhoto();
            break;
        }
    }

    /**
     * The sub panel's visibility is the only record of which panel is on top.
     */
    public boolean isSubOnTop() {
        return mSubPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Only toggles visibility; the fragment in the sub panel stays attached until the next
     * showPhoneGroup replaces it, and the main page then resets its title.
     */
    public void cancelSubFragment() {
        mSubPanel.setVisibility(View.GONE);
        mMainPanel.setVisibility(View.VISIBLE);

        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.mainpanel);
        if (mainFragment != null && mainFragment instanceof IContactFragment)
            ((IContactFragment) mainFragment).updateTitle();
    }

    public void completeSubFragment() {
        // Stays null when the sub panel holds no PhoneEditFragment, and the main page then
        // receives refreshView(null).
        String output = null;

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.subpanel);
        if (fragment instanceof PhoneEditFragment)
            output = ((PhoneEditFragment) fragment).actionCompleted();

        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.mainpanel);
        if (mainFragment != null && mainFragment instanceof IContactFragment)
            ((IContactFragment) mainFragment).refreshView(output);

        // Closing comes last so the editor is still in place while its result is read and the main
        // page refreshed.
        cancelSubFragment();
    }
}
