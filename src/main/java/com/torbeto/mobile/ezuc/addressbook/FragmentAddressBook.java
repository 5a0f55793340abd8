/*
 * Shows the contacts tab in one of two modes chosen by mSearchKey: browsing, with a
 * license-dependent categories list and collapsible favorite and group lists, or searching, where
 * the categories list holds the search results and the group sections are hidden. Every load runs
 * FragmentAddressBookDataTask and hands its result to onLoadFinished, which fills the adapters for
 * the current mode. That load runs synchronously from onResume and asynchronously after searches,
 * bus events and scroll stops. The lists sit inside a ScrollView, so their heights are set by hand
 * from one cached row height. Whether each group is collapsed is kept in preferences, and click
 * handlers route items by their runtime type.
 */
package com.torbeto.mobile.ezuc.addressbook;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.action.DialLocation;
import com.torbeto.mobile.ezuc.action.PermissionCheck;
import com.torbeto.mobile.ezuc.action.ShowMobilePhoneContactAction;
import com.torbeto.mobile.ezuc.adapter.FavoriteAdapter;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.ListItem;
import com.torbeto.mobile.ezuc.conference.ConferenceList;
import com.torbeto.mobile.ezuc.contact.ContactInfoActivity;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.ContactPhotoChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.ConferenceHelper;
import com.torbeto.mobile.ezuc.util.ContactCardUtils;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PhotoCache;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.SearchBarController;
import com.torbeto.mobile.view.ExEditText;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment is its own item-click, view-click, search-bar, scroll and conference-verify
 * listener, so each handler checks view ids or item types to tell its sources apart.
 */
public class FragmentAddressBook extends BaseFragment implements
                             AdapterView.OnItemClickListener,
                             ConferenceHelper.VerifyComplete,
                             View.OnClickListener,
                             SearchBarController.ISearchAction,
                             AbsListView.OnScrollListener{

    private static class DropDown {
        static final int INDEX_ADDCONTACT     = 0;
    }

    /**
     * Tag compared with the clicked view's tag in onClick, so the positive and negative buttons
     * only act on the delete-confirm dialog.
     */
    private static class DialogTag {
        static final String CONFIRMDELETE           = "confirm delete";
    }

    /**
     * Ids stored in each categories ListItem by initCategoriesList and matched in onItemClick to
     * choose which screen to open.
     */
    public final static int TYPE_COMPANY_ADDRESS_BOOK      = 0;
    public final static int TYPE_CONFERENCE_EXTERNALCONTACT= 1;
    public final static int TYPE_CONFERENCE_LIST           = 2;
    public final static int TYPE_MOBILE_ADDRESS_BOOK       = 3;

    /**
     * Keys kept in the preference collapse list; a group whose key is present counts as collapsed
     * when onLoadFinished decides whether to expand it.
     */
    private static final String KEY_MY_FAVORITE = "MY_FAVORITE";
    private static final String KEY_MY_GROUP = "MY_GROUP";

    /**
     * Contact popup built in onCreateView around the search field; it is dismissed on pause, on
     * saving state and on view destruction.
     */
    private ContactCardUtils mContactCard;

    /**
     * Runner of the latest async load; refreshAddressBookList destroys the old one before starting
     * the next, and onDestroyView nulls it.
     */
    private TaskRunner mUpdateTaskRunner;
    private Dialog mDeleteConfirmDialog;

    private ListView mCategoriesList;
    private FavoriteAdapter mCategoriesListAdapter;
    private ListView mFavoriteList;
    private FavoriteAdapter mFavoriteAdapter;
    private ListView mMyGroupList;
    private FavoriteAdapter mGroupAdapter;
    /**
     * Null or blank means browsing mode; any other text means search mode. Set by searchAction and
     * cleared by deleteSearchAction.
     */
    private String mSearchKey;
    /**
     * Search field owned by the host activity's search bar; it is null when the host is not a
     * UCBaseActivity.
     */
    private ExEditText mInputSearch;
    private FrameLayout mFavoriteLayout;
    private FrameLayout mMyGroupLayout;
    private ImageView mFavoriteFoldImg;
    private ImageView mMyGroupFoldImg;
    private ScrollView mScrollView;

    /**
     * Row height measured once from row 0 of whichever list is sized first, then reused for all
     * three lists; 0 means not yet measured.
     */
    private int mItemHeight;

    /**
     * Registered in onCreate because the Activity Result API requires registration before the
     * fragment is started.
     */
    private ActivityResultLauncher<Intent> launcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Speech results come back here; the first match becomes the search text.
        launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled or empty recognition leaves the search field unchanged.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        ArrayList<String> matches = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        if (matches != null && !matches.isEmpty()) {
                            mInputSearch.setText(matches.get(0));
                        }
                    }
                }
        );
    }

    /**
     * Returns true only when the contact card reports that it closed something; false before
     * onCreateView has created the card.
     */
    public boolean dismiss() {
        if (mContactCard != null) {
            return mContactCard.dismiss();
        }
        return false;
    }

    /**
     * Flips a group list between shown and hidden and sets the matching fold icon.
     */
    private void switchGroup(ImageView foldImg, ListView listView) {
        if (listView.getVisibility() == View.VISIBLE) {
            listView.setVisibility(View.GONE);
            foldImg.setImageResource(R.drawable.ic_unfold);
        } else {
            listView.setVisibility(View.VISIBLE);

            // A ListView inside a ScrollView does not size itself, so its height must be
            // recomputed whenever it becomes visible.
            setListViewHeight(listView);

            foldImg.setImageResource(R.drawable.ic_fold);
        }
    }

    /**
     * Sets the host's title and shows its search bar with this fragment as listener, then returns
     * the bar's input field; returns null for other hosts.
     */
    private ExEditText initialGlobalView() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof UCBaseActivity) {
            UCBaseActivity ucActivity = (UCBaseActivity)activity;
            ucActivity.getTitleBarController().enableMainTitle(R.string.tab_contact);
            ucActivity.getSearchBarController().showSearch(true);
            ucActivity.getSearchBarController().setSearchListener(this);
            return ucActivity.getSearchBarController().getInputSearch();
        }
        return null;
    }

    /**
     * Resets the host's title, search and status bars; does nothing when the host is not a
     * UCBaseActivity.
     */
    private void clearGlobalView() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof UCBaseActivity) {
            UCBaseActivity ucActivity = (UCBaseActivity)activity;
            ucActivity.getTitleBarController().reset();
            ucActivity.getSearchBarController().reset();
            ucActivity.getStatusBarController().reset();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_address_book, container, false);

        // The bars are reset first so that initialGlobalView configures them from their defaults.
        clearGlobalView();
        mInputSearch = initialGlobalView();
        // The card is built after the search field is fetched because it is constructed with that
        // field.
        mContactCard = new ContactCardUtils(getActivity(), mInputSearch);

        mScrollView = (ScrollView) view.findViewById(R.id.scrollView1);
        // Each list gets its own FavoriteAdapter, built with second argument 0, 1 or 2.
        mCategoriesListAdapter = new FavoriteAdapter(getContext(), 0);
        mCategoriesList = (ListView) view.findViewById(R.id.categoriesList);
        mCategoriesList.setAdapter(mCategoriesListAdapter);
        mCategoriesList.setOnItemClickListener(this);
        // All three lists share this fragment as scroll listener; each stop of scrolling triggers
        // a reload.
        mCategoriesList.setOnScrollListener(this);

        // Called only after the adapter is attached, since it fills that adapter and sizes the
        // list from it.
        initCategoriesList();

        mFavoriteList = (ListView) view.findViewById(R.id.favoriteList);
        mFavoriteList.setOnItemClickListener(this);
        mFavoriteLayout = (FrameLayout) view.findViewById(R.id.favoriteLayout);
        mFavoriteFoldImg = (ImageView) view.findViewById(R.id.favoriteFoldImg);
        mFavoriteLayout.setOnClickListener(this);
        mFavoriteAdapter = new FavoriteAdapter(getContext(), 1);
        mFavoriteList.setAdapter(mFavoriteAdapter);
        mFavoriteList.setOnScrollListener(this);

        mGroupAdapter = new FavoriteAdapter(getContext(), 2);
        mMyGroupList = (ListView) view.findViewById(R.id.mygroupList);
        mMyGroupList.setAdapter(mGroupAdapter);
        mMyGroupList.setOnItemClickListener(this);
        mMyGroupList.setOnScrollListener(this);
        mMyGroupLayout = (FrameLayout) view.findViewById(R.id.mygroupLayout);
        mMyGroupFoldImg = (ImageView) view.findViewById(R.id.mygroupFoldImg);
        mMyGroupLayout.setOnClickListener(this);
        return view;
    }

    public void scrollToTop() {
        if (mScrollView != null) {
            mScrollView.fullScroll(ScrollView.FOCUS_UP);
        }
    }

    /**
     * Company entry always comes first; the mobile and external entries need the phone-call
     * license, and the conference entry needs the conference license. With both licenses the order
     * is company, mobile, external, conference: four rows.
     */
    private void initCategoriesList() {
        Context context = getContext();
        List<Object> vi = new ArrayList<Object>();
        ListItem item = new ListItem();
        item.setId(TYPE_COMPANY_ADDRESS_BOOK);
        item.setTitle(PreferencesUtil.getCompanyName(context));
        vi.add(item);

        if (PreferencesUtil.hasPhoneCallLicense(context)) {
            item = new ListItem();
            item.setId(TYPE_MOBILE_ADDRESS_BOOK);
            item.setTitle(getString(R.string.abook_phone_address_book));
            vi.add(item);

            item = new ListItem();
            item.setId(TYPE_CONFERENCE_EXTERNALCONTACT);
            item.setTitle(getString(R.string. abook_mycontact_list));
            vi.add(item);
        }

        if (PreferencesUtil.hasConferenceLicense(context)) {
            item = new ListItem();
            item.setId(TYPE_CONFERENCE_LIST);
            item.setTitle(getString(R.string.conference_label));
            vi.add(item);
        }

        mCategoriesListAdapter.setContent(vi);
        mCategoriesListAdapter.notifyDataSetChanged();

        // The row count has changed, so the list height inside the ScrollView must be set again.
        setListViewHeight(mCategoriesList);
    }

    /**
     * Sets the list height to rows times cached row height plus dividers between rows. Example:
     * row 60 px, 4 rows, divider 2 px gives 240 + 2 * 3 = 246. An empty adapter gives height 0.
     */
    private void setListViewHeight(ListView listView) {
        if (listView != null) {
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter != null) {
                int totalHeight = 0;
                int count = listAdapter.getCount();
                if (count > 0) {
                    // measure(0, 0) passes UNSPECIFIED specs, so the row reports its natural
                    // height.
                    if (mItemHeight == 0) {
                        View listItem = listAdapter.getView(0, null, listView);
                        listItem.measure(0, 0);
                        mItemHeight = listItem.getMeasuredHeight();
                    }
                    // Every row is taken to be as tall as the first measured row.
                    totalHeight = mItemHeight * listAdapter.getCount();
                }
                ViewGroup.LayoutParams params = listView.getLayoutParams();
                params.height = totalHeight + (listView.getDividerHeight() * Math.max(count - 1, 0));
                listView.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        refreshAddressBookListNoDelay();
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so events stop arriving
        // while paused.
        super.onPause();
        EventBus.getDefault().unregister(this);
        mContactCard.dismiss();
    }

    /**
     * Photo changes only need a redraw of the rows already loaded, not a reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ContactPhotoChangedEvent ev) {
        mFavoriteAdapter.notifyDataSetChanged();
        mGroupAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ContactHistoryChangedEvent ev) {
        refreshAddressBookList();
    }

    /**
     * Routes bus messages by tag; tags not listed here are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage ev) {
        switch (ev.getTag()) {
            // These tags only redraw the favorite rows.
            case 4017:
            case 4018: {
                mFavoriteAdapter.notifyDataSetChanged();
                break;
            }

            // These tags reload all list data.
            case 4203:
            case 6106:
            case 8000:
            case 8001: {
                refreshAddressBookList();
                break;
            }

            // Swaps the title to the download-data string; 2012 restores the contacts title.
            case 2011: {
                updateTitle(R.string.common_download_data);
                break;
            }

            case 2012:
                updateTitle(R.string.tab_contact);
                break;

            // Shows the contact card for the message's string data; showChatRoomDetail posts this
            // tag with a chat room id.
            case 5000:
                if (!ev.noStringData()) {
                    mContactCard.show(ev.getStringData());
                }
                break;

            // Marks the cached company logo invalid before rebuilding the categories and
            // reloading; 2018 does the same without touching the logo.
            case 2019:
                PhotoCache.getInstance().markCompanyLogoInvalid();
                initCategoriesList();
                refreshAddressBookList();
                break;

            case 2018:
                initCategoriesList();
                refreshAddressBookList();
                break;

            case 8009:
                mFavoriteAdapter.notifyDataSetChanged();
                mGroupAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Changes only the main title, and only when the host is a UCBaseActivity.
     */
    private void updateTitle(int resId) {
        final FragmentActivity activity = getActivity();
        if (activity instanceof UCBaseActivity) {
            ((UCBaseActivity) activity).getTitleBarController().enableMainTitle(resId);
        }
    }

    /**
     * Shows both group headers again; whether each list is visible is decided later in
     * onLoadFinished.
     */
    private void restroeViewVisiblity() {
        mFavoriteLayout.setVisibility(View.VISIBLE);
        mMyGroupLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides both group headers and lists so that only the categories list, now holding search
     * results, remains.
     */
    private void forceShowSearchView() {
        mFavoriteLayout.setVisibility(View.GONE);
        mMyGroupLayout.setVisibility(View.GONE);
        mFavoriteList.setVisibility(View.GONE);
        mMyGroupList.setVisibility(View.GONE);
    }

    /**
     * The fold icon appears only when the group has rows and shows the list's current state; the
     * height is then recomputed for the new count.
     */
    private void resetListView(ImageView foldImg, int count, ListView listView) {
        foldImg.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        foldImg.setImageResource(listView.getVisibility() == View.VISIBLE ? R.drawable.ic_fold : R.drawable.ic_unfold);

        setListViewHeight(listView);
    }

    /**
     * Reloads the address book data in the background, cancelling any load still pending.
     */
    private void refreshAddressBookList() {
        // Bus events and scroll callbacks can arrive while paused or detached, so no load starts
        // unless the fragment is resumed.
        Context context = getContext();
        if (context == null || !isResumed()) {
            return;
        }
        // Browsing mode needs the category entries and group headers restored before new data
        // arrives.
        if (mSearchKey == null || mSearchKey.trim().isEmpty()) {
            initCategoriesList();
            restroeViewVisiblity();
        }

        // The previous runner is destroyed first so that only the newest load delivers to
        // onLoadFinished.
        if (mUpdateTaskRunner != null) {
            mUpdateTaskRunner.onDestroy();
        }
        mUpdateTaskRunner = MyApplication.newTaskRunner();
        // The task is built with the current key, so changing mSearchKey later does not change a
        // load already running.
        mUpdateTaskRunner.executeAsync(new FragmentAddressBookDataTask(context,
                                       mSearchKey),
                                       this::onLoadFinished);
    }

    /**
     * Does the same load as refreshAddressBookList, but calls the task directly on this thread and
     * does not check isResumed.
     */
    private void refreshAddressBookListNoDelay() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (mSearchKey == null || mSearchKey.trim().isEmpty()) {
            initCategoriesList();
            restroeViewVisiblity();
        }

        FragmentAddressBookData ret = new FragmentAddressBookDataTask(context, mSearchKey).call();
        onLoadFinished(ret);
    }

    /**
     * In search mode the results replace the categories list content; otherwise the result list
     * feeds favorites and the group list feeds groups.
     */
    public void onLoadFinished(FragmentAddressBookData output) {
        Context context = getContext();

        if (mSearchKey != null && !mSearchKey.trim().isEmpty()) {
            mCategoriesListAdapter.setContent(output.getResultList());
            mCategoriesListAdapter.notifyDataSetChanged();
            forceShowSearchView();

            setListViewHeight(mCategoriesList);
        } else {
            mFavoriteAdapter.setContent(output.getResultList());
            mFavoriteAdapter.notifyDataSetChanged();
            mGroupAdapter.setContent(output.getGroupList());
            mGroupAdapter.notifyDataSetChanged();

            // Icons and heights are reset for the new counts before deciding whether to expand.
            resetListView(mFavoriteFoldImg, mFavoriteAdapter.getCount(), mFavoriteList);
            resetListView(mMyGroupFoldImg, mGroupAdapter.getCount(), mMyGroupList);

            // A group not recorded as collapsed is expanded if hidden; this method never collapses
            // a group, so the stored state only opens lists.
            if (!PreferencesUtil.isGeneralBookGroupCollapsed(context, KEY_MY_FAVORITE)) {
                if (mFavoriteList.getVisibility() == View.GONE) {
                    switchGroup(mFavoriteFoldImg, mFavoriteList);
                }
            }
            if (!PreferencesUtil.isGeneralBookGroupCollapsed(context, KEY_MY_GROUP)) {
                if (mMyGroupList.getVisibility() == View.GONE) {
                    switchGroup(mMyGroupFoldImg, mMyGroupList);
                }
            }
        }
    }

    /**
     * Opens the company book with the company name as the "title" extra and a right-to-left slide.
     */
    private void showCompany() {
        final FragmentActivity activity = getActivity();
        Intent intent = new Intent(activity, CompanyAddressBook.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", PreferencesUtil.getCompanyName(activity));
        intent.putExtras(bundle);

        startActivity(intent);
        activity.overridePendingTransition (R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Opens the external contacts book with the same slide.
     */
    private void showExternalAddressBook() {
        startActivity(new Intent(getActivity(), ExternalAddressBook.class));
        getActivity().overridePendingTransition (R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Opens the conference list with the same slide.
     */
    private void showConferenceList() {
        Log.i("FragmentAddressBook", "showConferenceList");
        final FragmentActivity activity = getActivity();
        startActivity(new Intent(activity, ConferenceList.class));
        activity.overridePendingTransition (R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Gives the host the action to show phone contacts and asks it to check the contacts
     * permission; does nothing for hosts that are not PermissionCheck.
     */
    private void showMobileAddressBook() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof PermissionCheck) {
            PermissionCheck p = (PermissionCheck)activity;
            p.setPermissionAction(new ShowMobilePhoneContactAction(getActivity()));
            p.checkContactsPermission();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mContactCard.dismiss();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Destroying and nulling the runner means a later refresh starts a fresh runner; the
        // adapters are then detached or destroyed.
        super.onDestroyView();

        if (mUpdateTaskRunner != null) {
            mUpdateTaskRunner.onDestroy();
            mUpdateTaskRunner = null;
        }

        mCategoriesList.setAdapter(null);
        mMyGroupList.setAdapter(null);
        mFavoriteAdapter.destroy();
        mGroupAdapter.destroy();
        mCategoriesListAdapter.destroy();
        mContactCard.dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (parent.getId() == R.id.categoriesList) {

            Object item = parent.getItemAtPosition(position);
            if (item != null) {
                if (item instanceof ListItem) {
                    ListItem l = (ListItem)item;
                    int listId = l.getId();

                    // Category entries open the screen matching the id they were given in
                    // initCategoriesList.
                    if (listId == TYPE_COMPANY_ADDRESS_BOOK) {
                        showCompany();
                    } else if (listId == TYPE_CONFERENCE_EXTERNALCONTACT) {
                        showExternalAddressBook();
                    } else if (listId == TYPE_CONFERENCE_LIST) {
                        showConferenceList();
                    } else if (listId == TYPE_MOBILE_ADDRESS_BOOK) {
                        showMobileAddressBook();
                    }

                } else if (item instanceof ChatRoomInfo) {
                    showChatRoomDetail((ChatRoomInfo)item);
                    return;

                } else if (item instanceof LiteContact) {
                    handleContactClick((LiteContact)item);

                } else if (item instanceof LiteMyContact) {
                    final LiteMyContact c = (LiteMyContact)item;
                    AppUtils.startViewContact(getActivity(), c.getId());
                }

            }
        } else if (parent.getId() == R.id.listview) {
            // Only position 0 is handled, opening ContactInfoActivity with type 2.
            if (position == 0) {
                Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("type", 2);
                intent.putExtras(bundle);
                startActivity(intent);
                return;
            }
        } else {

            // Favorite and group rows show the card for a contact directly, without the checks in
            // handleContactClick.
            Object item = parent.getItemAtPosition(position);

            if (item instanceof ChatRoomInfo) {
                showChatRoomDetail((ChatRoomInfo)item);
                return;

            } else if (item instanceof LiteContact) {
                final LiteContact c = (LiteContact)item;
                /// Show contact card here
                mContactCard.show(c.getJid());


            } else if (item instanceof LiteMyContact) {
                final LiteMyContact c = (LiteMyContact)item;
                AppUtils.startViewContact(getActivity(), c.getId());
            }

        }
    }

    /**
     * Checks run in order: own jid opens own info; with a video-call license the card is shown; a
     * location jid dials after the mic permission check; any other jid shows the card. Example: a
     * location jid still shows the card when the video license exists.
     */
    private void handleContactClick(LiteContact contact) {
        final String userJid = PreferencesUtil.getUserJid(getActivity());
        if (contact.getJid().equals(userJid)) {
            AppUtils.startContactInfo(getActivity(), contact.getJid());

        } else if (PreferencesUtil.hasVideoCallLicense(getActivity())) {
            mContactCard.show(contact.getJid());

        } else if (JidUtil.isLocationJid(contact.getJid())) {
            // The permission check runs only while attached; p is null after detach.
            final PermissionCheck p = (PermissionCheck)getActivity();
            if (p != null) {
                p.setPermissionAction(new DialLocation(getActivity(), contact.getJid(), false));
                p.checkMicPermission();
            }

        } else {
            /// Show contact card here
            mContactCard.show(contact.getJid());
        }
    }

    /**
     * Type 0 posts tag 5000 when the contact is known, which this fragment handles while resumed
     * by showing the card; unknown contacts open the chat. Types 1 and 2 call getMeetme, then open
     * the chat. Other types do nothing.
     */
    private void showChatRoomDetail(ChatRoomInfo chatRoomInfo) {
        Log.i("FragmentAddressBook", "按下 " + " type:"+chatRoomInfo.getType() + " roomId:"+chatRoomInfo.getChatRoomId());
        if(getContext() == null){
            return;
        }

        //1 對 1聊天
        if(chatRoomInfo.getType() == 0) {
            Log.i("FragmentAddressBook", "開啟一對一聊天:" + chatRoomInfo.getChatRoomId());
            LiteContact c = ContactManager.getContact(getActivity(), chatRoomInfo.getChatRoomId());
            if (c != null) {
                EventBus.getDefault().post(new EventBusMessage(5000, chatRoomInfo.getChatRoomId()));
            } else {
                AppUtils.startChat(getActivity(), chatRoomInfo.getChatRoomId(), null);
            }
        } else if(chatRoomInfo.getType() == 1                   //群組聊天
        || chatRoomInfo.getType() == 2){                        //密碼群組
            MeetmeManager.getMeetme(getActivity(), chatRoomInfo.getChatRoomId());
            AppUtils.startChat(getActivity(), chatRoomInfo.getChatRoomId(), null);
        }
    }

    @Override
    public void verifyComplete(String pin, long moderatorPin, String roomId) {
        AppUtils.startChatConference(getActivity(), roomId, null, pin);
    }

    @Override
    public void onClick(View view) {
        Context context = getContext();
        int viewId = view.getId();

        if (viewId == R.id.favoriteLayout) {
            switchGroup(mFavoriteFoldImg, mFavoriteList);
            // The flag is read after the toggle: a stored collapsed flag is removed because the
            // list was just opened.
            if (PreferencesUtil.isGeneralBookGroupCollapsed(context, KEY_MY_FAVORITE)) {
                PreferencesUtil.removeFromGeneralBookCollapseList(context, KEY_MY_FAVORITE);
            } else {
                PreferencesUtil.addToGeneralBookCollapseList(context, KEY_MY_FAVORITE);
            }

        } else if (viewId == R.id.mygroupLayout) {
            switchGroup(mMyGroupFoldImg, mMyGroupList);
            if (PreferencesUtil.isGeneralBookGroupCollapsed(context, KEY_MY_GROUP)) {
                PreferencesUtil.removeFromGeneralBookCollapseList(context, KEY_MY_GROUP);
            } else {
                PreferencesUtil.addToGeneralBookCollapseList(context, KEY_MY_GROUP);
            }

        } else if (viewId == R.id.positivebtn) {
            if (DialogTag.CONFIRMDELETE.equals(view.getTag())) {
                if (mDeleteConfirmDialog != null) {
                    mDeleteConfirmDialog.dismiss();
                    mDeleteConfirmDialog = null;
                }
            }

        } else if (viewId == R.id.negativebtn) {
            if (DialogTag.CONFIRMDELETE.equals(view.getTag())) {
                if (mDeleteConfirmDialog != null) {
                    mDeleteConfirmDialog.dismiss();
                    mDeleteConfirmDialog = null;
                }
            }
        }
    }

    @Override
    public void searchAction(String string) {
        mSearchKey = string;
        refreshAddressBookList();
    }

    @Override
    public void deleteSearchAction() {
        mSearchKey = null;
        refreshAddressBookList();
    }

    @Override
    public void speakSearchAction() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Specify language model
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        try {
            mInputSearch.setText("");
            launcher.launch(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Opps! Your device doesn't support Speech to Text",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Reloads when any of the three lists stops scrolling.
        if (scrollState == SCROLL_STATE_IDLE) {
            refreshAddressBookList();
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
