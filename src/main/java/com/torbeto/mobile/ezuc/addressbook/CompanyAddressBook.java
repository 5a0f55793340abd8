/*
 * Shows the company directory on top of BaseSearchableAddressBook. initial creates a
 * CompanyAddressBookAdapter and sets its alphabet, department or phone-status mode from the saved
 * menu choice. Choosing a sort-menu item through onItemClick changes the mode and reloads. Loads
 * run CompanyAddressBookDataTask inline on resume, or on a TaskRunner after searches, mode changes
 * and event-bus messages. dataLoadFinish then fills the adapter and shows or hides the empty-state
 * view. Tapping a contact opens the user's own info, a contact card, or a location dial behind a
 * microphone-permission check. Shaking the device collapses all groups while no search is active.
 */
package com.torbeto.mobile.ezuc.addressbook;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.action.DialLocation;
import com.torbeto.mobile.ezuc.adapter.BaseGroupListAdapter;
import com.torbeto.mobile.ezuc.adapter.CompanyAddressBookAdapter;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.event.ContactPhotoChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.ContactCardUtils;
import com.torbeto.mobile.ezuc.util.DropDownUtils;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CompanyAddressBook extends BaseSearchableAddressBook<Object> implements
        AdapterView.OnItemClickListener, SensorEventListener {

    /**
     * Acceleration magnitude, in multiples of standard gravity, above which a reading counts as a
     * shake.
     */
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.0F;
    /**
     * Accepted shakes closer together than this are ignored.
     */
    private static final int SHAKE_SLOP_TIME_MS = 500;
    /**
     * Gap after which the shake count starts again from one.
     */
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;
    private ImageView mRightBtn;
    private DropDownUtils mDropDownMenu;
    private ContactCardUtils mContactCard;
    private TextView mNoDataView;
    private RelativeLayout mNoDataViewLayout;
    private SensorManager mSensorManager;
    private Sensor mShake;
    private long mShakeTimestamp;
    private int mShakeCount;
    private String tmpJid;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only looked up here; the listener is registered in onResume and removed in onPause, so
        // shake readings arrive only while the activity is in the foreground.
        this.mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        this.mShake = this.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    @Override
    public final void onSensorChanged(final SensorEvent event) {
        super.onSensorChanged(event);
        try {
            // Readings with fewer than three axis values are ignored.
            if (event.values == null || event.values.length < 3) {
                return;
            } else {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                // Each axis is divided by standard gravity to give values in g. gX is a double, so
                // the sum below is computed in double and cast back to float.
                double gX = x / SensorManager.GRAVITY_EARTH;
                float gY = y / SensorManager.GRAVITY_EARTH;
                float gZ = z / SensorManager.GRAVITY_EARTH;
                // gForce will be close to 1 when there is no movement.
                float gForce = (float) Math.sqrt((gX * gX) + (gY * gY) + (gZ * gZ));

                // At rest, z of about 9.81 gives gForce of about 1.0, which is not a shake. x=15,
                // y=12, z=9.81 gives 1.53, 1.22 and 1.0 g, and sqrt(2.34+1.50+1.0) is about 2.20,
                // which exceeds 2.0.
                if ((gForce > SHAKE_THRESHOLD_GRAVITY)) {
                    final long now = System.currentTimeMillis();
                    // ignore shake events too close to each other (500ms)
                    if ((this.mShakeTimestamp + SHAKE_SLOP_TIME_MS) > now) {
                        return;
                    }
                    // reset the shake count after 3 seconds of no shakes
                    if ((this.mShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS) < now) {
                        this.mShakeCount = 0;
                    }

                    // Timestamp and count change only for accepted shakes. Shakes at 0, 300 and
                    // 700 ms: the one at 300 is dropped, and 700 makes the count 2. A shake at
                    // 4000 ms is more than 3000 ms after 700, so the count resets and becomes 1.
                    // The first shake always starts at 1 because the timestamp begins at zero.
                    this.mShakeTimestamp = now;
                    this.mShakeCount++;
                    onShake(this.mShakeCount);

                }
            }
        } catch (Throwable ex) {
        }

    }

    /**
     * The count is only logged. Every accepted shake collapses all groups, but only with a blank
     * search, since a search forces every group open.
     */
    public void onShake(final int count) {
        Log.i(this.getClass().getSimpleName(), "Shake count:" + count);
        if (StringUtils.isBlank(getIndexController().getSearchText())) {
            super.collpaseAll();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.mSensorManager.registerListener(this, this.mShake, SensorManager.SENSOR_DELAY_NORMAL);
        // A "findContactByMail" action is consumed by removing the extra, so later resumes of the
        // same intent do not repeat the lookup.
        Intent intent = getIntent();
        String action = intent.getStringExtra("action");
        if ("findContactByMail".equals(action)) {
            intent.removeExtra("action");
            String email = intent.getStringExtra("email");
            Log.i(this.getClass().getSimpleName(), "findContactByMail email:" + email);
            // A null jid means no contact matched the email, and nothing is shown.
            tmpJid = UCDBContact.getContactJidByEmail(this, email);
            if (tmpJid != null && mContactCard != null) {
                // After a 100 ms delay on the main looper, the user's own jid opens the
                // contact-info screen and any other jid opens the contact card.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    String myJid = PreferencesUtil.getUserJid(this);
                    if (tmpJid.equals(myJid)) {
                        AppUtils.startContactInfo(this, tmpJid);
                    } else {
                        mContactCard.show(tmpJid);
                    }
                }, 100);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tmpJid = null;
        if (mDropDownMenu != null) {
            mDropDownMenu.dismiss();
            mDropDownMenu = null;
        }

        if (mContactCard != null) {
            mContactCard.dismiss();
            mContactCard = null;
        }
    }

    @Override
    protected void refreshDataListNoDelayInternal(BaseGroupListAdapter<Object> adapter) {
        final String searchText = getIndexController().getSearchText();
        CompanyAddressBookAdapter caa = (CompanyAddressBookAdapter) adapter;
        CompanyAddressBookDataTask task = new CompanyAddressBookDataTask(this, searchText, caa);
        AddressBookData<Object> abd = task.call();
        onLoadFinished(abd);
    }

    @Override
    protected void getRefreshAsyncTask(TaskRunner taskRunner, BaseGroupListAdapter<Object> adapter) {
        final String searchText = getIndexController().getSearchText();
        CompanyAddressBookAdapter caa = (CompanyAddressBookAdapter) adapter;
        // A null result is skipped, so the list keeps its current content.
        taskRunner.executeAsync(new CompanyAddressBookDataTask(this, searchText, caa), data -> {
            if (data != null) {
                onLoadFinished(data);
            }
        });
    }

    @Override
    public void dataLoadFinish(BaseGroupListAdapter<Object> adapter, AddressBookData<Object> data) {
        CompanyAddressBookAdapter caa = (CompanyAddressBookAdapter) adapter;
        caa.setShowGroup(data.isShowGroup());
        caa.setContent(data.getGroupList());
        if (data.getGroupList() != null) {
            for (AddressBookGroup<Object> abg : data.getGroupList()) {
                if (!abg.getDataList().isEmpty()) {
                    mNoDataViewLayout.setVisibility(View.GONE);
                    mNoDataView.setVisibility(View.GONE);
                    return;
                }
            }
        }
        mNoDataViewLayout.setVisibility(View.VISIBLE);
        mNoDataView.setVisibility(View.VISIBLE);
        if (StringUtils.isBlank(getIndexController().getSearchText())) {
            mNoDataView.setText(R.string.common_no_item_all);
        } else {
            mNoDataView.setText(R.string.common_no_item_search);
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Only key-up events are inspected; every other action goes straight to the default
        // handling.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return super.dispatchKeyEvent(event);
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            // If back or home closes a visible contact card, super is skipped, so that key press
            // only closes the card.
            if (this.mContactCard.dismiss()) {
                return false;
            }
        }
        return super.dispatchKeyEvent(event);

    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // The contact card is dismissed before state is saved.
        this.mContactCard.dismiss();
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onChildClick(final ExpandableListView parent, final View v,
            final int groupPosition, final int childPosition, final long id) {
        final LiteContact contact = (LiteContact) ((CompanyAddressBookAdapter) parent
                .getExpandableListAdapter()).getChild(groupPosition, childPosition);
        // A null child leaves the click unhandled.
        if (contact == null) {
            return false;
        }
        handleContactClick(contact);
        return true;
    }

    /**
     * Checks run in order. The user's own jid opens contact info. With a video-call licence, every
     * other jid opens the card. Without it, a location jid stores a DialLocation as the pending
     * permissionAction and requests the microphone permission, and other jids open the card.
     */
    private void handleContactClick(LiteContact contact) {
        String myJid = PreferencesUtil.getUserJid(this);
        if (contact.getJid().equals(myJid)) {
            AppUtils.startContactInfo(this, contact.getJid());
        } else if (PreferencesUtil.hasVideoCallLicense(this)) {
            this.mContactCard.show(contact.getJid());
        } else {
            if (JidUtil.isLocationJid(contact.getJid())) {
                permissionAction = new DialLocation(this, contact.getJid(), false);
                checkMicPermission();
            } else {
                this.mContactCard.show(contact.getJid());
            }
        }
    }

    @Override
    public int getViewLayoutId() {
        return R.layout.activity_company_address_book;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ContactPhotoChangedEvent event) {
        Log.d(this.getClass().getSimpleName(), " onReceive PHOTO_CHANGED_ACTION" + event.getJid());
        refreshDataList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage event) {
        // Only these three tags reload the list; every other tag is ignored.
        switch (event.getTag()) {
            case 4017:
            case 4018:
            case 8001:
                refreshDataList();
                break;
            default:
                break;
        }
    }

    @Override
    public BaseGroupListAdapter<Object> initial(Bundle savedInstanceState) {
        final CompanyAddressBookAdapter adapter = new CompanyAddressBookAdapter(this);

        this.mNoDataView = this.findViewById(R.id.no_data_view);
        this.mNoDataViewLayout = this.findViewById(R.id.no_data_view_layout);
        this.mContactCard = new ContactCardUtils(this, getEdit());
        this.initialGlobalView();

        int menuIndex = PreferencesUtil.getEmpBookMenuSelection(this);
        switch (menuIndex) {
            case Menu.ALPHABET:
                adapter.setMode(CompanyAddressBookAdapter.Mode.Alphabet);
                break;
            case Menu.DEPARTMENT:
                adapter.setMode(CompanyAddressBookAdapter.Mode.Department);
                break;
            case Menu.PHONE_STATUS:
                adapter.setMode(CompanyAddressBookAdapter.Mode.PhoneStatus);
                break;
            default:
                break;
        }
        return adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int index, long row) {
        final CompanyAddressBookAdapter gba = (CompanyAddressBookAdapter) this.getAdapter();
        PreferencesUtil.setEmpBookMenuSelection(this, index);
        switch (index) {
            case Menu.ALPHABET:
                if (!gba.getMode().equals(CompanyAddressBookAdapter.Mode.Alphabet)) {
                    gba.setMode(CompanyAddressBookAdapter.Mode.Alphabet);
                    if (mDropDownMenu != null) {
                        mDropDownMenu.setFocusItem(index);
                    }
                    // Alphabet mode turns the index bar on and the other two modes turn it off.
                    // This is set before the reload and followed by updateVisibility.
                    this.getIndexController().setEnable(true);
                    refreshDataList();
                    this.getIndexController().updateVisibility();
                }
                break;
            case Menu.DEPARTMENT:
                if (!gba.getMode().equals(CompanyAddressBookAdapter.Mode.Department)) {
                    gba.setMode(CompanyAddressBookAdapter.Mode.Department);
                    if (mDropDownMenu != null) {
                        mDropDownMenu.setFocusItem(index);
                    }
                    this.getIndexController().setEnable(false);
                    refreshDataList();
                    this.getIndexController().updateVisibility();
                }
                break;
            case Menu.PHONE_STATUS:
                if (!gba.getMode().equals(CompanyAddressBookAdapter.Mode.PhoneStatus)) {
                    gba.setMode(CompanyAddressBookAdapter.Mode.PhoneStatus);
                    if (mDropDownMenu != null) {
                        mDropDownMenu.setFocusItem(index);
                    }
                    this.getIndexController().setEnable(false);
                    refreshDataList();
                    this.getIndexController().updateVisibility();
                }
                break;
        }
        if (mDropDownMenu != null) {
            mDropDownMenu.dismiss();
        }
    }

    /**
     * Sort-menu positions, shared by the saved preference, initial and onItemClick.
     */
    private static class Menu {

        static final int ALPHABET = 0;
        static final int DEPARTMENT = 1;
        static final int PHONE_STATUS = 2;
    }

    private void initialGlobalView() {
        final TitleBarController title = this.getTitleBarController();
        title.reset();
        title.enableNaviBackGroup(v -> this.finish());
        title.enableMainTitle(PreferencesUtil.getCompanyName(this));
        this.mRightBtn = title.enableSortBtn(v -> onSortClicked());
        getSearchBarController().showSearch(true);
        this.getSearchBarController().setSearchListener(this);
    }

    /**
     * Toggles the menu: a showing menu is dismissed; otherwise a new drop-down is built, focused
     * on the saved selection and shown.
     */
    private void onSortClicked() {
        if (this.mDropDownMenu != null && this.mDropDownMenu.isShow()) {
            this.mDropDownMenu.dismiss();
        } else {
            this.mDropDownMenu = new DropDownUtils(
                    this,
                    this.mRightBtn,
                    this.getResources().getStringArray(
                            R.array.companyaddressbook_menu),
                    this, true);
            int index = PreferencesUtil
                    .getEmpBookMenuSelection(this);
            this.mDropDownMenu.setFocusItem(index);
            this.mDropDownMenu.show();
        }
    }

    @Override
    public boolean isGroupCollapsed(String groupId) {
        final CompanyAddressBookAdapter adapter = (CompanyAddressBookAdapter) this.getAdapter();
        if (adapter.getMode().equals(CompanyAddressBookAdapter.Mode.Department)) {
            return PreferencesUtil.isOrgAddressBookGroupCollapsed(this, groupId);
        } else if (adapter.getMode().equals(CompanyAddressBookAdapter.Mode.PhoneStatus)) {
            return PreferencesUtil.isStatusAddressBookGroupCollapsed(this, groupId);
        } else if (adapter.getMode().equals(CompanyAddressBookAdapter.Mode.Alphabet)) {
            return PreferencesUtil.isCompanyAddressBookGroupCollapsed(this, groupId);
        }
        return false;
    }

    @Override
    public void onClick(final View v) {
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem,
            final int visibleItemCount, final int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
    }
}
