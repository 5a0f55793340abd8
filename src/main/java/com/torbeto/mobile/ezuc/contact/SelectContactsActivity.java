/*
 * An Android picker screen that lists contacts, chat rooms, conference rooms, phone-book entries
 * or devices and returns the chosen ids to the caller. The intent extras (or saved state) set the
 * picker mode, single or multiple selection, and a purpose code that controls which buttons show
 * and which people are excluded. Data loads through the base class's refresh hooks into a
 * PickerAdapter, and dataLoadFinish pushes the result into it. Taps on list children go to
 * doSingleSelect or doMultipleSelect. In multiple mode, the adapter's selected-id list and the
 * photo strip in mSelectedPhotoMap are kept in step under the same id keys. A submit, voice or
 * video button finishes with RESULT_OK and a "jidList" extra, or with RESULT_CANCELED when nothing
 * is chosen.
 */
package com.torbeto.mobile.ezuc.contact;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.adapter.BaseGroupListAdapter;
import com.torbeto.mobile.ezuc.adapter.PickerAdapter;
import com.torbeto.mobile.ezuc.addressbook.AddressBookData;
import com.torbeto.mobile.ezuc.addressbook.AddressBookGroup;
import com.torbeto.mobile.ezuc.addressbook.BaseSearchableAddressBook;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.Device;
import com.torbeto.mobile.ezuc.bean.MobilePhoneContact;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBGroup;
import com.torbeto.mobile.ezuc.event.ContactPhotoChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.event.PhoneStateChangedEvent;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.util.DropDownUtils;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.ezuc.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectContactsActivity extends BaseSearchableAddressBook<Object> implements AdapterView.OnItemClickListener {

    /**
     * How the adapter lets rows be chosen; initial only ever passes Single or Multiple, based on
     * the "singleselect" extra.
     */
    public enum SelectionMode {
        Single,
        Multiple,
        None
    }

    /**
     * Which data set the picker shows. Callers pass the constant's name as the "type" string
     * extra, and valueOf turns it back into a constant, so renaming a constant breaks those
     * callers and changes the "type" echoed in the result.
     */
    public enum PickerMode {
        Empolyee,
        Department,
        MyChatRoom,
        Favoirte,
        MyContact,
        UCPlusList,
        UCPlusListEmpOnly,
        ConferenceRoom,
        PhoneAddressBook,
        MyDevicePhoneList,
        ChatRoomParticipantList
    }

    /**
     * Positions in the sort drop-down. The same values are stored as the saved menu selection, so
     * the order of the companyaddressbook_menu string array must match these numbers.
     */
    private static class Menu {
        static final int ALPHABET = 0;
        static final int DEPARTMENT = 1;
        static final int PHONE_STATUS = 2;
    }

    /**
     * Read from "singleselect", false by default. When true, the selected-photo strip is hidden
     * and the submit text never shows a count.
     */
    private boolean mSingleMode;
    private PickerMode mMode;
    private String mChatId;
    /**
     * Purpose code from "PURPOSE_MODE". Code 0 enables the call buttons, and codes 0, 2, 3 and 4
     * add to the exclusion set in getParticipants. It stays -1 only when no bundle at all is
     * supplied.
     */
    private int mPurposeMode = -1;
    private String mGroupName;

    private LinearLayout mLinearLayoutSelected;
    private LinearLayout mBtnGroupLayout;
    private Button mSubmitBtn;
    private Button mVoiceCallBtn;
    private Button mVideoCallBtn;
    private ImageView mImgEmpty;
    private ImageView mRightBtn;
    /**
     * Maps each selection id (jid, my-contact id, phone contact id or chat room id) to its
     * thumbnail in mLinearLayoutSelected, so removeSelect can find the view. Its size is the count
     * shown on the submit button.
     */
    private Map<String, ImageView> mSelectedPhotoMap;
    /**
     * Drop-down for the sort menu. It is built anew each time onSortClicked opens it and is null
     * until then.
     */
    private DropDownUtils mDropDownMenu;
    private TextView mNoDataView;
    private RelativeLayout mNoDataViewLayout;

    /**
     * Dismissing the drop-down here keeps its popup from staying attached after the activity's
     * window is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDropDownMenu != null) {
            mDropDownMenu.dismiss();
            mDropDownMenu = null;
        }
    }

    /**
     * Saved state takes priority over the launching intent's extras. When neither exists, every
     * field keeps its initial value.
     */
    private void getParameter(Bundle savedInstanceState) {
        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            bundle = getIntent().getExtras();
        }

        if (bundle != null) {
            mChatId = bundle.getString("chatId");
            mSingleMode = bundle.getBoolean("singleselect", false); // default multiple;
            mGroupName = bundle.getString("name");
            String type = bundle.getString("type");
            if (StringUtils.isNotBlank(type)) {
                // valueOf throws IllegalArgumentException for a name that matches no PickerMode
                // constant. A blank or missing "type" falls back to Empolyee instead.
                mMode = PickerMode.valueOf(type);
            } else {
                mMode = PickerMode.Empolyee;
            }

            // Bundle.getInt returns 0 when the key is absent, so a bundle without "PURPOSE_MODE"
            // behaves as purpose code 0, not -1.
            mPurposeMode = bundle.getInt("PURPOSE_MODE");

        }

        Log.i(getClass().getSimpleName(), "mChatId : " + mChatId);
    }

    /**
     * Handles taps in the sort drop-down. The position is saved as the preferred sort even when it
     * is already active, so the next launch restores it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        PickerAdapter adapter = (PickerAdapter) getAdapter();

        PreferencesUtil.setEmpBookMenuSelection(this, position);
        switch (position) {
            case Menu.ALPHABET:
                if (!adapter.getSortMode().equals(PickerAdapter.SortMode.Alphabet)) {
                    adapter.setSortMode(PickerAdapter.SortMode.Alphabet);
                    if (mDropDownMenu != null) {
                        mDropDownMenu.setFocusItem(position);
                    }
                    // The alphabet index bar is enabled only for alphabetical sorting. It must be
                    // set before refreshDataList, and updateVisibility runs after it so the bar
                    // matches the new mode.
                    getIndexController().setEnable(true);
                    refreshDataList();
                    getIndexController().updateVisibility();
                }
                break;
            case Menu.DEPARTMENT:
                if (!adapter.getSortMode().equals(PickerAdapter.SortMode.Department)) {
                    adapter.setSortMode(PickerAdapter.SortMode.Department);
                    if (mDropDownMenu != null) {
                        mDropDownMenu.setFocusItem(position);
                    }
                    getIndexController().setEnable(false);
                    refreshDataList();
                    getIndexController().updateVisibility();
                }
                break;
            case Menu.PHONE_STATUS:
                if (!adapter.getSortMode().equals(PickerAdapter.SortMode.PhoneStatus)) {
                    adapter.setSortMode(PickerAdapter.SortMode.PhoneStatus);
                    if (mDropDownMenu != null) {
                        mDropDownMenu.setFocusItem(position);
                    }
                    getIndexController().setEnable(false);
                    refreshDataList();
                    getIndexController().updateVisibility();
                }
                break;
            default:
                break;
        }
        // The menu closes after every pick, including a pick of the sort already active, when
        // nothing else changes.
        if (mDropDownMenu != null) {
            mDropDownMenu.dismiss();
        }
    }


    /**
     * Submit and voice call both pass video=false, so the caller can tell them apart only by the
     * "video" flag and the purpose it launched with. All three buttons finish the activity
     * whatever the result.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.submitBtn) {
            handleBtnClick(false);
            finish();
        } else if (id == R.id.voiceCallBtn) {
            handleBtnClick(false);
            finish();
        } else if (id == R.id.videoCallBtn) {
            handleBtnClick(true);
            finish();
        }
    }

    /**
     * Sets the result but does not finish; onClick does that. Null (single mode, nothing picked)
     * and an empty list both end as RESULT_CANCELED with no data.
     */
    private void handleBtnClick(boolean video) {
        ArrayList<String> mSelectedList = doSelect();
        if (mSelectedList == null || mSelectedList.isEmpty()) {
            setResult(RESULT_CANCELED);
            return;
        }

        Log.i(getClass().getSimpleName(), " mSelectedList" + mSelectedList);

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The result echoes the selection mode and picker type, so the caller can read "jidList"
        // ids as jids, my-contact ids, phone contact ids, chat room ids or device ids as the type
        // implies.
        bundle.putBoolean("singleselect", mSingleMode);
        bundle.putStringArrayList("jidList", mSelectedList);
        bundle.putString("type", mMode.name());
        bundle.putBoolean("video", video);
        intent.putExtras(bundle);

        setResult(RESULT_OK, intent);
    }


    @Override
    public int getViewLayoutId() {
        return R.layout.activity_select_contacts;
    }

    /**
     * A contact photo changed, so only a redraw is needed; the adapter is null before initial has
     * returned.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ContactPhotoChangedEvent event) {
        Log.i(getClass().getSimpleName(), "PHOTO_CHANGED_ACTION");
        BaseGroupListAdapter<Object> adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * When the call line named by the event goes idle, the picker closes with RESULT_OK and
     * "result" set to 1, dropping any pending selection.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(PhoneStateChangedEvent event) {
        int line = event.getLine();
        if (getPhoneAgent().getCallLine(line).getState() == CallState.IDLE) {
            Intent intent = new Intent();
            intent.putExtra("result", 1);
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    /**
     * Three tags always reload the list. Tag 8001 reloads in every mode except MyContact, and 8008
     * reloads only in MyContact or Favoirte. Tag 8009 just redraws the rows already loaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage msg) {
        switch (msg.getTag()) {
            case 4017:
            case 4018:
            case 4203:
                refreshDataList();
                break;
            case 8001:
                if (!mMode.equals(PickerMode.MyContact)) {
                    refreshDataList();
                }
                break;
            case 8009:
                BaseGroupListAdapter<Object> adapter = getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            case 8008:
                if (mMode.equals(PickerMode.MyContact) || mMode.equals(PickerMode.Favoirte)) {
                    refreshDataList();
                }

                break;
            default:
                break;
        }

    }

    /**
     * Called by the base class to build the adapter. getParameter must run first, because every
     * visibility and title decision below reads the mode fields it sets.
     */
    @Override
    public BaseGroupListAdapter<Object> initial(Bundle savedInstanceState) {
        mSelectedPhotoMap = new HashMap<>();
        getParameter(savedInstanceState);
        mNoDataView = findViewById(R.id.no_data_view);
        mNoDataViewLayout = findViewById(R.id.no_data_view_layout);
        mBtnGroupLayout = findViewById(R.id.btnGroupLayout);
        mSubmitBtn = findViewById(R.id.submitBtn);
        mSubmitBtn.setOnClickListener(this);

        mVoiceCallBtn = findViewById(R.id.voiceCallBtn);
        mVoiceCallBtn.setOnClickListener(this);

        mVideoCallBtn = findViewById(R.id.videoCallBtn);
        mVideoCallBtn.setOnClickListener(this);

        mImgEmpty = findViewById(R.id.imgEmpty);
        mLinearLayoutSelected = findViewById(R.id.linearLayoutSelected);
        // In single mode there is no selected strip, so the button group is stretched to full
        // width with default padding on both sides.
        if (mSingleMode) {
            mLinearLayoutSelected.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mBtnGroupLayout.getLayoutParams();
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            int default_padding = getResources().getDimensionPixelSize(R.dimen.default_padding);
            params.setMargins(default_padding, 0, default_padding, 0);
            mBtnGroupLayout.setLayoutParams(params);
        }
        // Call buttons appear only for purpose code 0 and only with a video-call license; in that
        // case the submit button is hidden. Any other purpose code, or no license, leaves only
        // submit.
        if (mPurposeMode == 0 && PreferencesUtil.hasVideoCallLicense(this)) {
            mVoiceCallBtn.setVisibility(View.VISIBLE);
            // no video call for my contacts and the phone address book
            if (!(mMode == PickerMode.MyContact || mMode == PickerMode.PhoneAddressBook)) {
                mVideoCallBtn.setVisibility(View.VISIBLE);
            }

            mSubmitBtn.setVisibility(View.GONE);
            mBtnGroupLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            mVoiceCallBtn.setVisibility(View.GONE);
            mVideoCallBtn.setVisibility(View.GONE);
            //  And Keep the [SUBMIT] button
            mSubmitBtn.setVisibility(View.VISIBLE);

            // make center for one kind button
            if (mPurposeMode == 4) {
                mBtnGroupLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                mBtnGroupLayout.setGravity(Gravity.END);
            }
        }
        // The adapter's selection mode is fixed here from mSingleMode; doSelect and onChildClick
        // later read it back from the adapter.
        PickerAdapter adapter = new PickerAdapter(this, mSingleMode ? SelectionMode.Single : SelectionMode.Multiple,
                mMode);

        // Only the employee book offers the sort button. Department mode matches none of the
        // branches and keeps an empty title.
        boolean showSort = false;
        String title = "";
        if ((adapter.isEqualMode(PickerMode.UCPlusList)) ||
                (adapter.isEqualMode(PickerMode.UCPlusListEmpOnly))) {
            title = getString(R.string.tab_uclist);
        } else if (adapter.isEqualMode(PickerMode.Favoirte)) {
            title = getString(R.string.abook_my_favorites);

        } else if (adapter.isEqualMode(PickerMode.MyChatRoom)) {
            title = getString(R.string.abook_my_chatrooms);

        } else if (adapter.isEqualMode(PickerMode.MyContact)) {
            title = getString(R.string.abook_mycontact_list);
        } else if (adapter.isEqualMode(PickerMode.Empolyee)) {
            title = getString(R.string.abook_company_address_book);
            showSort = true;

        } else if (adapter.isEqualMode(PickerMode.ConferenceRoom)) {
            title = getString(R.string.conference_label);
        } else if (adapter.isEqualMode(PickerMode.PhoneAddressBook)) {
            title = getString(R.string.abook_phone_address_book);
        } else if (adapter.isEqualMode(PickerMode.MyDevicePhoneList)) {
            title = getString(R.string.logindevice_my_hardphones);
        } else if (adapter.isEqualMode(PickerMode.ChatRoomParticipantList)) {
            title = getString(R.string.abook_title_select_participant_to_reply);
        }


        initialGlobalView(title, showSort);
        // Restores the last sort choice saved by onItemClick. A saved value outside the three Menu
        // positions leaves the adapter's own default sort in place.
        switch (PreferencesUtil.getEmpBookMenuSelection(this)) {
            case Menu.PHONE_STATUS:
                adapter.setSortMode(PickerAdapter.SortMode.PhoneStatus);
                break;
            case Menu.DEPARTMENT:
                adapter.setSortMode(PickerAdapter.SortMode.Department);
                break;
            case Menu.ALPHABET:
                adapter.setSortMode(PickerAdapter.SortMode.Alphabet);
                break;
        }

        return adapter;
    }


    /**
     * Background reload. The search text is captured before the task starts, and a null result is
     * dropped, so the list keeps its old content.
     */
    @Override
    protected void getRefreshAsyncTask(TaskRunner taskRunner, BaseGroupListAdapter<Object> adapter) {
        final String keyword = getIndexController().getSearchText();
        PickerAdapter pickerAdapter = (PickerAdapter) adapter;
        // Only PhoneAddressBook reads the device phone book; every other mode goes through
        // SelectContactDataTask with the purpose, chat id and group name.
        if (mMode == PickerMode.PhoneAddressBook) {
            taskRunner.executeAsync(new ImportContactDataTask(this, keyword), data -> {
                if (data != null) {
                    onLoadFinished(data);
                }
            });
        } else {
            taskRunner.executeAsync(new SelectContactDataTask(this, keyword, pickerAdapter, mPurposeMode,
                    mChatId, mGroupName, mMode), data -> {
                if (data != null) {
                    onLoadFinished(data);
                }
            });
        }
    }

    /**
     * Same choice of task as getRefreshAsyncTask, but call() runs on the calling thread. Its
     * result goes to onLoadFinished even when it is null.
     */
    @Override
    protected void refreshDataListNoDelayInternal(BaseGroupListAdapter<Object> adapter) {
        final String keyword = getIndexController().getSearchText();
        PickerAdapter pickerAdapter = (PickerAdapter) adapter;
        if (mMode == PickerMode.PhoneAddressBook) {
            final ImportContactDataTask importTask = new ImportContactDataTask(this, keyword);
            onLoadFinished(importTask.call());
        } else {
            final SelectContactDataTask selectTask = new SelectContactDataTask(this, keyword,
                    pickerAdapter, mPurposeMode, mChatId, mGroupName, mMode);
            onLoadFinished(selectTask.call());
        }
    }


    /**
     * Copies the loaded groups and lookup maps into the adapter. The contact and participant maps
     * set here are the ones addSelect and addSelectChatRoom read later.
     */
    @Override
    public void dataLoadFinish(BaseGroupListAdapter<Object> adapter, AddressBookData<Object> addressBookData) {
        PickerAdapter pickerAdapter = (PickerAdapter) adapter;
        pickerAdapter.setContent(addressBookData.getGroupList());
        pickerAdapter.setShowGroup(addressBookData.isShowGroup());
        pickerAdapter.setContactsMap(addressBookData.getContactsMap());
        pickerAdapter.setParticipantJidMap(addressBookData.getParticipantJidMap());
        pickerAdapter.setChairmanContactMap(addressBookData.getChairmanContactMap());

        // The empty view shows when there is no group list or when every group's data list is
        // empty. For example, two groups that each hold zero items leave hasData false. A blank
        // search then shows the "no items" text, and a non-blank search shows the "no search
        // match" text.
        if (addressBookData.getGroupList() != null) {
            boolean hasData = false;
            for (AddressBookGroup<Object> groupList : addressBookData.getGroupList()) {
                if (!groupList.getDataList().isEmpty()) {
                    hasData = true;
                    break;
                }
            }
            if (hasData) {
                mNoDataViewLayout.setVisibility(View.GONE);
                mNoDataView.setVisibility(View.GONE);
            } else {
                mNoDataViewLayout.setVisibility(View.VISIBLE);
                mNoDataView.setVisibility(View.VISIBLE);
                if (StringUtils.isBlank(getIndexController().getSearchText())) {
                    mNoDataView.setText(R.string.common_no_item_all);
                } else {
                    mNoDataView.setText(R.string.common_no_item_search);
                }
            }
        } else {
            mNoDataViewLayout.setVisibility(View.VISIBLE);
            mNoDataView.setVisibility(View.VISIBLE);
            if (StringUtils.isBlank(getIndexController().getSearchText())) {
                mNoDataView.setText(R.string.common_no_item_all);
            } else {
                mNoDataView.setText(R.string.common_no_item_search);
            }
        }
        pickerAdapter.notifyDataSetChanged();
    }

    /**
     * Returning true consumes the click, so the list does not apply its own child-click handling.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                                long id) {
        PickerAdapter pickerAdapter = (PickerAdapter) parent.getExpandableListAdapter();
        Object amigo = parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
        Object group = parent.getExpandableListAdapter().getGroup(groupPosition);
        if (pickerAdapter.getSelectionMode() == SelectionMode.Single) {
            doSingleSelect(amigo, group, v, pickerAdapter);
        } else {
            doMultipleSelect(amigo, group, v, pickerAdapter);
        }

        return true;
    }


    /**
     * The count is taken from the photo map, not the adapter's list, so a selection with no stored
     * thumbnail is not counted.
     */
    public void updateSelectedText() {
        if (!mSingleMode) {
            String text = getString(R.string.common_btn_ok_with_count, mSelectedPhotoMap.size());
            mSubmitBtn.setText(text);
        }
    }

    /**
     * An id with no thumbnail is a no-op. The view's image, background and tag are cleared so the
     * removed view no longer holds the bitmap.
     */
    public void removeSelect(String mKey) {
        ImageView imageView = mSelectedPhotoMap.remove(mKey);
        if (imageView != null) {
            mLinearLayoutSelected.removeView(imageView);
            imageView.setImageBitmap(null);
            imageView.setImageDrawable(null);
            imageView.setBackgroundResource(0);
            imageView.setTag(null);
        }
    }

    /**
     * The key chosen for each type must equal the id doMultipleSelect stores in the selected list,
     * or removeSelect could not find the thumbnail again. The empty placeholder's layout params
     * give each thumbnail the same size.
     */
    public void addSelect(Object contact) {
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setLayoutParams(mImgEmpty.getLayoutParams());
        if (contact instanceof LiteContact) {
            LiteContact temp = (LiteContact) contact;
            mSelectedPhotoMap.put(temp.getJid(), iv);
            ViewUtils.setContactIcon(this, temp, iv);
        } else if (contact instanceof LiteMyContact) {
            LiteMyContact temp = (LiteMyContact) contact;
            // My-contact ids are stored as the decimal string of the long id; for example, id 42
            // becomes the key "42".
            String myContactId = String.valueOf(temp.getId().longValue());
            mSelectedPhotoMap.put(myContactId, iv);
            ViewUtils.setMyContactIcon(this, temp, iv);
        } else if (contact instanceof MobilePhoneContact) {
            MobilePhoneContact temp = (MobilePhoneContact) contact;
            String contactId = String.valueOf(temp.getContactId());
            mSelectedPhotoMap.put(contactId, iv);
            ViewUtils.setPhoneAddressBookIcon(this, temp.getContactId(), iv);
        } else if (contact instanceof LiteConferenceRoom) {
            String chatRoomId = ((LiteConferenceRoom) contact).getChatRoomId();
            mSelectedPhotoMap.put(chatRoomId, iv);
            iv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.conference_using));
        } else if (contact instanceof ChatRoomInfo) {
            ChatRoomInfo temp = (ChatRoomInfo) contact;

            PickerAdapter adapter = (PickerAdapter) this.getAdapter();
            // The group photo is built from the room's participant jids looked up in the adapter's
            // participant map, which dataLoadFinish filled.
            List<String> jidList = adapter.getParticipantJidMap().get(temp.getChatRoomId());
            mSelectedPhotoMap.put(temp.getChatRoomId(), iv);
            ViewUtils.setMixedPhotoContent(this, jidList, iv, adapter.getContactsMap());
        } else {
            // Any other type, including null, gets a default icon but no map entry. It still shows
            // in the strip but is not counted or removable by id.
            ViewUtils.setDefaultIcon(this, iv);
        }

        // Inserting at index 0 puts the newest pick first in the strip.
        mLinearLayoutSelected.addView(iv, 0);
    }

    /**
     * Type 0 is a one-to-one chat whose room id is the contact's jid. If that jid is missing from
     * the contacts map, addSelect gets null and only a default icon appears. For other types, the
     * static meetme is used when MeetmeManager has one, otherwise the room itself.
     */
    public void addSelectChatRoom(ChatRoomInfo chatRoom) {
        String chatRoomId = chatRoom.getChatRoomId();
        int type = chatRoom.getType();
        PickerAdapter adapter = (PickerAdapter) this.getAdapter();
        // type 0 is a one-to-one chat keyed by the contact's jid
        if (type == 0) {
            LiteContact contact = adapter.getContactsMap().get(chatRoomId);
            addSelect(contact);
        } else {
            addSelect(Objects.requireNonNullElse(MeetmeManager.getStaticMeetme(this, chatRoomId), chatRoom));
        }
    }

    public void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Makes the selection exactly equal to the members of the selected groups, minus existing
     * participants. Any individually picked contact outside those groups is dropped. For example,
     * groups A={u1,u2} and B={u2,u3} with u3 a participant and u1,u9 selected give the list
     * {u1,u2}: u9 is removed and u2 added.
     */
    public synchronized void doGroupSelect(PickerAdapter adapter) {
        List<String> selectedGroup = adapter.getSelectedGroup();
        List<String> tempList = new ArrayList<>();

        // Members already taking part, and the user's own jid, are never offered as group picks.
        Set<String> participants = getParticipants();

        for (String groupName : selectedGroup) {
            List<String> tempGrp = UCDBGroup.findGroupParticipants(this, groupName);
            for (String groupMember : tempGrp) {
                if (!tempList.contains(groupMember) && !participants.contains(groupMember)) {
                    tempList.add(groupMember);
                }
            }
        }

        List<String> userSelectedList = adapter.getSelectedList();

        // Removals are collected first and applied afterwards, because removing from
        // userSelectedList while the for-each loop walks it would throw
        // ConcurrentModificationException.
        List<String> removeList = new ArrayList<>();
        for (String selectId : userSelectedList) {
            if (!tempList.contains(selectId)) {
                removeSelect(selectId);
                removeList.add(selectId);
            }
        }

        for (String temp : removeList) {
            userSelectedList.remove(temp);
        }

        for (String member : tempList) {
            if (!userSelectedList.contains(member)) {
                LiteContact contact = ContactManager.getContact(this, member);
                addSelect(contact);
                userSelectedList.add(member);
            }
        }

        updateSelectedText();
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the set of ids to exclude. It always contains the user's own jid. Codes 0 and 4 add
     * the chat id, and code 2 adds the chat id plus that room's participants when the room exists
     * locally. Code 3 adds the named group's members, and code 1 or any other value adds nothing
     * more.
     */
    private Set<String> getParticipants() {
        Set<String> participants = new HashSet<>();
        participants.add(PreferencesUtil.getUserJid(this));

        if (mPurposeMode == 0) {
            if (mChatId != null) {
                participants.add(mChatId);
            }
        } else if (mPurposeMode == 1) {
            Log.d(SelectContactsActivity.class.getSimpleName(), "mPurposeMode:" + mPurposeMode);
        } else if (mPurposeMode == 4) {
            if (mChatId != null) {
                participants.add(mChatId);
            }
        } else if (mPurposeMode == 2) {
            if (mChatId != null) {
                participants.add(mChatId);
                if (UCDBChatRoom.getChatRoom(this, mChatId) != null) {
                    participants.addAll(UCDBChatRoom.findChatRoomParticipants(this, mChatId));
                }
            }
        } else if (mPurposeMode == 3) {
            if (mGroupName != null) {
                participants.addAll(UCDBGroup.findGroupParticipants(this, mGroupName));
            }
        }
        return participants;
    }

    /**
     * Replaces the one selected id and only redraws. No thumbnail is added and the group argument
     * is unused. Device rows can be chosen here but not in multiple mode, and other types, such as
     * LiteConferenceRoom, are only logged.
     */
    public synchronized void doSingleSelect(Object amigoObj, Object groupObj, View childView, PickerAdapter adapter) {
        Log.i(getClass().getSimpleName(), "doSingleSelect");
        if (amigoObj instanceof LiteContact) {
            LiteContact amigo = (LiteContact) amigoObj;
            adapter.setSelectedId(amigo.getJid());
        } else if (amigoObj instanceof LiteMyContact) {
            LiteMyContact amigo = (LiteMyContact) amigoObj;
            adapter.setSelectedId(String.valueOf(amigo.getId().longValue()));
        } else if (amigoObj instanceof MobilePhoneContact) {
            MobilePhoneContact amigo = (MobilePhoneContact) amigoObj;
            adapter.setSelectedId(String.valueOf(amigo.getContactId()));
        } else if (amigoObj instanceof ChatRoomInfo) {
            ChatRoomInfo amigo = (ChatRoomInfo) amigoObj;
            adapter.setSelectedId(amigo.getChatRoomId());
        } else if (amigoObj instanceof Device) {
            Device amigo = (Device) amigoObj;
            adapter.setSelectedId(amigo.getDeviceId());
        } else {
            Log.e(getClass().getSimpleName(), "unknown amigo");
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Each branch toggles the row's id in the adapter's selected list and adds or removes its
     * thumbnail under the same key. Types not listed, such as Device, change nothing, but the
     * count and rows are still refreshed.
     */
    public synchronized void doMultipleSelect(Object amigoObj, Object groupObj, View childView, PickerAdapter adapter) {
        if (amigoObj instanceof LiteContact) {
            LiteContact amigo = (LiteContact) amigoObj;

            String amigoId = amigo.getJid();

            if (adapter.getSelectedList().contains(amigoId)) {
                adapter.getSelectedList().remove(amigoId);
                removeSelect(amigoId);
            } else {
                adapter.getSelectedList().add(amigoId);
                addSelect(amigo);
            }
        } else if (amigoObj instanceof LiteMyContact) {
            LiteMyContact amigo = (LiteMyContact) amigoObj;

            String amigoId = String.valueOf(amigo.getId().longValue());

            if (adapter.getSelectedList().contains(amigoId)) {
                adapter.getSelectedList().remove(amigoId);
                removeSelect(amigoId);
            } else {
                adapter.getSelectedList().add(amigoId);
                addSelect(amigo);
            }
        } else if (amigoObj instanceof MobilePhoneContact) {
            MobilePhoneContact amigo = (MobilePhoneContact) amigoObj;
            String amigoId = String.valueOf(amigo.getContactId());

            if (adapter.getSelectedList().contains(amigoId)) {
                adapter.getSelectedList().remove(amigoId);
                removeSelect(amigoId);
            } else {
                adapter.getSelectedList().add(amigoId);
                addSelect(amigo);
            }
        } else if (amigoObj instanceof ChatRoomInfo) {
            ChatRoomInfo amigo = (ChatRoomInfo) amigoObj;

            String amigoId = amigo.getChatRoomId();

            if (adapter.getSelectedList().contains(amigoId)) {
                adapter.getSelectedList().remove(amigoId);
                removeSelect(amigoId);
            } else {
                adapter.getSelectedList().add(amigoId);
                // Chat rooms go through addSelectChatRoom so a one-to-one room shows the contact's
                // photo rather than a group picture.
                addSelectChatRoom(amigo);
            }
        } else if (amigoObj instanceof LiteConferenceRoom) {
            LiteConferenceRoom amigo = (LiteConferenceRoom) amigoObj;
            String amigoId = amigo.getChatRoomId();
            if (adapter.getSelectedList().contains(amigoId)) {
                adapter.getSelectedList().remove(amigoId);
                removeSelect(amigoId);
            } else {
                adapter.getSelectedList().add(amigoId);
                addSelect(amigo);
            }
        }

        updateSelectedText();
        adapter.notifyDataSetChanged();
    }

    /**
     * Single mode returns a new one-element list, or null when no id or a blank id is chosen.
     * Multiple mode returns the adapter's selected list itself.
     */
    public ArrayList<String> doSelect() {
        PickerAdapter adapter = (PickerAdapter) getAdapter();
        ArrayList<String> result;

        if (adapter.getSelectionMode() == SelectionMode.Single) {
            String amigoId = adapter.getSelectedId();

            if (StringUtils.isNotBlank(amigoId)) {
                result = new ArrayList<>();
                result.add(amigoId);
                return result;
            } else {
                return null;
            }

        } else {
            result = adapter.getSelectedList();
        }

        return result;
    }

    /**
     * The sort button is created only when showSort is true, so mRightBtn stays null otherwise and
     * onSortClicked is reachable only from that button.
     */
    private void initialGlobalView(String title, boolean showSort) {
        TitleBarController t = this.getTitleBarController();
        t.reset();
        t.enableNaviBackGroup(v -> leftButtonClicked());
        t.enableMainTitle(title);

        if (showSort) {
            mRightBtn = t.enableSortBtn(view -> onSortClicked());
        }
        this.getSearchBarController().showSearch(true);
        this.getSearchBarController().setSearchListener(this);

    }

    private void leftButtonClicked() {
        finish();
    }


    /**
     * A second tap on the sort button while the menu is open closes it. Otherwise a new menu is
     * anchored to the sort button, with this activity as item listener so picks reach onItemClick,
     * and the saved sort position is highlighted.
     */
    private void onSortClicked() {
        if (mDropDownMenu != null && mDropDownMenu.isShow()) {
            mDropDownMenu.dismiss();
        } else {
            String[] names = getResources().getStringArray(R.array.companyaddressbook_menu);
            mDropDownMenu = new DropDownUtils(this, mRightBtn, names, this, true);

            int selection = PreferencesUtil.getEmpBookMenuSelection(this);
            mDropDownMenu.setFocusItem(selection);

            mDropDownMenu.show();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //nothing to do
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        //nothing to do
    }

    /**
     * Collapse state comes from the preference store for the current book: the employee book keeps
     * a separate store per sort mode, and MyContact and PhoneAddressBook have their own. Every
     * other mode reports each group as expanded.
     */
    @Override
    public boolean isGroupCollapsed(String groupId) {
        boolean ret = false;

        PickerAdapter adapter = (PickerAdapter) this.getAdapter();
        if (this.mMode == PickerMode.Empolyee) {
            if (adapter.getSortMode().equals(PickerAdapter.SortMode.PhoneStatus)) {
                ret = PreferencesUtil.isStatusAddressBookGroupCollapsed(this, groupId);
            } else if (adapter.getSortMode().equals(PickerAdapter.SortMode.Department)) {
                ret = PreferencesUtil.isOrgAddressBookGroupCollapsed(this, groupId);
            } else if (adapter.getSortMode().equals(PickerAdapter.SortMode.Alphabet)) {
                ret = PreferencesUtil.isCompanyAddressBookGroupCollapsed(this, groupId);
            }
        } else if (this.mMode == PickerMode.MyContact) {
            ret = PreferencesUtil.isMyAddressBookGroupCollapsed(this, groupId);
        } else if (this.mMode == PickerMode.PhoneAddressBook) {
            ret = PreferencesUtil.isPhoneAddressBookGroupCollapsed(this, groupId);
        }

        return ret;
    }
}
