/*
 * Shows one contact's details screen and, when the contact is the signed-in user, lets them edit
 * their photo, gender, birthday and phones. onCreateView reads the id from the arguments, decides
 * edit mode, then calls updateContactPhoto, which calls refreshView to load the contact and
 * rebuild two row lists: department and extensions, then phones, birthday and email.
 * ViewUtils.initialDataView renders those lists and calls initialItemView back for each row, which
 * binds it through initialEditView or initialActionView and stores the Node as the view tag that
 * onClick later reads. A photo change passes through three result launchers via files in the
 * external cache directory and ends in an upload through the web agent. EventBus messages arrive
 * only between onResume and onPause and trigger reloads.
 */
package com.torbeto.mobile.ezuc.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteGenderType;
import com.torbeto.ezuc.bean.web.LiteDepartment;
import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.ezuc.bean.web.LiteTeleNumberType;
import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.action.DialEmp;
import com.torbeto.mobile.ezuc.action.DialEmpExtendSys;
import com.torbeto.mobile.ezuc.action.DialEmpNumber;
import com.torbeto.mobile.ezuc.action.DialNode;
import com.torbeto.mobile.ezuc.action.PermissionCheck;
import com.torbeto.mobile.ezuc.bean.ActionNode;
import com.torbeto.mobile.ezuc.bean.ExtenNode;
import com.torbeto.mobile.ezuc.bean.ExtendedSysNode;
import com.torbeto.mobile.ezuc.bean.Node;
import com.torbeto.mobile.ezuc.db.UCDBDept;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.SiteManager;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.BitmapUtil;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.EmpExtendedSysPhoneConfig;
import com.torbeto.mobile.ezuc.util.LiteContactHelper;
import com.torbeto.mobile.ezuc.util.PhotoTask;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.ezuc.util.UriUtil;
import com.torbeto.mobile.ezuc.util.ViewUtils;
import com.torbeto.mobile.ezuc.util.WaitDialogFragment;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment showing one contact; it also serves as the click listener, the per-row binder for
 * ViewUtils, the activity's refresh hook and the date-picker callback target.
 */
public class ContactFragment extends BaseFragment implements View.OnClickListener, ViewUtils.ItemCreatedListener,
        ContactInfoActivity.IContactFragment, DialogFragmentDate.IDateSetListener {
    /**
     * Id of the shown contact, read from the "id" argument; it is compared with the user's jid to
     * decide edit mode.
     */
    private String mId;
    private LiteContact mContact;
    /**
     * True only when mId equals the signed-in user's jid; it switches the row binding between edit
     * and action behaviour.
     */
    private boolean mEditMode;
    private Button mChatBtn;
    private LinearLayout mDepartmentView;
    private LinearLayout mContactInfoView;
    private ImageView mPhotoImage;
    private ImageView mFavorite;
    private TextView mName;
    private View mBtnpanel;
    private View mEditHint;
    /**
     * Local copy of the favorite state; addOrRemoveFavorite flips it at once, and
     * refreshFavoriteView reloads it from ContactManager.
     */
    private boolean mFlagIsFavorite;
    /**
     * Set just before a cropped photo is sent and cleared in updateContactPhoto; onResume reads it
     * to show the upload progress dialog again.
     */
    private boolean mUploadingPhoto;
    /**
     * Runner for the current full-size photo load; it is replaced on each reload and destroyed
     * with the view so a late result is not delivered.
     */
    private TaskRunner taskRunner;
    /**
     * Row models for the lower panel and the upper panel; each rebuild clears and refills them
     * rather than replacing the lists.
     */
    private ArrayList<Node> mInfoData;
    private ArrayList<Node> mDepartmentData;
    /**
     * When true, extension rows show the site name before the number.
     */
    private boolean mShowSite;
    /**
     * Registered in onCreate; the camera and picker launchers both hand their image to
     * photoCropLauncher, which performs the upload.
     */
    private ActivityResultLauncher<Intent> takePictureLauncher;
    private ActivityResultLauncher<Intent> photoPickerLauncher;
    private ActivityResultLauncher<Intent> photoCropLauncher;

    /**
     * Tags for finding this fragment's dialogs in the parent fragment manager. showAccountError
     * uses the same "ACCOUNTERROR" value as a literal.
     */
    private static class DialogTag {
        static final String ACCOUNTERROR = "ACCOUNTERROR";
        static final String GENDERPICKER = "GENDERPICKER";
        static final String CHOOSEDIALOG = "CHOOSEDIALOG";
        static final String PROGRESS = "PROGRESS";
        static final String CONFIRMHALT = "CONFIRMHALT";
    }


    /**
     * Reloads the contact by mId and rebuilds the name, icon and both panels; when the contact
     * cannot be found, only the account-error dialog is shown and the panels keep their old rows.
     */
    @Override
    public synchronized void refreshView() {
        Log.i(getClass().getSimpleName(), "refreshView");
        // Held in a field, so every later method that reads mContact sees this copy until the next
        // refresh.
        mContact = ContactManager.getContact(getActivity(), mId);

        if (mContact == null) {
            showAccountError();
        } else {
            Log.i(getClass().getSimpleName(), "refreshView mContact.getGender() " + mContact.getGender());
            // Every gender other than FEMALE gets the male icon; the right-hand arrow marks the
            // name as tappable in edit mode.
            int controlIcon = R.drawable.user_male;
            if (mContact.getGender() == LiteGenderType.FEMALE) {
                controlIcon = R.drawable.user_female;
            }
            mName.setCompoundDrawablesWithIntrinsicBounds(controlIcon, 0, mEditMode ? R.drawable.arrow : 0, 0);
            mName.setText(ContactManager.getTwoLineName(mContact));

            // The lists must be refilled before initialDataView, because that call renders
            // whatever the lists hold at that moment.
            initialDepartmentData();
            initialContactInfoData();
            ViewUtils.initialDataView(mDepartmentView, mDepartmentData, R.layout.adapter_item_contactdepartment, this);
            ViewUtils.initialDataView(mContactInfoView, mInfoData, R.layout.adapter_item_contactinfo, this);
        }
        // Runs on both branches so the title reflects mContact and any upload progress dialog is
        // closed.
        updateTitle();
        cancelProgress();
    }

    /**
     * Refreshes the whole view and then, if the contact has a photo, shows the cached icon right
     * away and swaps in the full-size image once the background load finishes.
     */
    @Override
    public void updateContactPhoto() {
        Log.i(getClass().getSimpleName(), "updateContactPhoto");
        refreshView();
        // Reaching this point means any upload has finished, so onResume will no longer bring back
        // the progress dialog.
        mUploadingPhoto = false;
        if (mContact != null && mContact.isPhotoFlag()) {
            ViewUtils.setContactIcon(getActivity(), mContact, mPhotoImage);
            // Only one load runs at a time; a repeated call stops the earlier runner before
            // starting a new one.
            if (taskRunner != null) {
                taskRunner.onDestroy();
            }
            taskRunner = MyApplication.newTaskRunner();
            // The request path is passed with the contact id and jid; PhotoTask builds the request
            // and returns a Bitmap, or null on failure.
            taskRunner.executeAsync(new PhotoTask(getActivity(), "/ucrm/employee/showBigPhoto?employeeId=",
                    mContact.getId(), mContact.getJid()), new TaskRunner.Callback<Bitmap>() {

                @Override
                public void onComplete(Bitmap result) {
                    if (result != null && mPhotoImage != null) {
                        // Resets the background, image and tag set by setContactIcon so the loaded
                        // bitmap is not mixed with the placeholder state.
                        photoCleanup();
                        mPhotoImage.setImageBitmap(result);
                    } else {
                        Log.i(getClass().getSimpleName(), "load image fail");
                    }
                }
            });
        }
        cancelProgress();
    }


    /**
     * Safe to call after the view is gone: it does nothing when mPhotoImage is null.
     */
    private void photoCleanup() {
        if (mPhotoImage != null) {
            mPhotoImage.setBackgroundResource(0);
            mPhotoImage.setImageBitmap(null);
            mPhotoImage.setImageDrawable(null);
            mPhotoImage.setTag(null);
        }
    }

    /**
     * Reads the favorite state for this contact and redraws the star; it does nothing until
     * refreshView has loaded mContact.
     */
    @Override
    public void refreshFavoriteView() {

        if (mContact == null) {
            return;
        }
        // The favorite key is the numeric id as text, e.g. id 42 becomes "42"; 1 is the same kind
        // value that addOrRemoveFavorite passes.
        String no = String.valueOf(mContact.getId().longValue());
        mFlagIsFavorite = ContactManager.isInMyFavorite(getActivity(), no, 1);
        resetFavoriteView();
        // Re-enables the button that addOrRemoveFavorite disables while a change is pending.
        mFavorite.setEnabled(true);
    }

    /**
     * Picks the filled or empty star from mFlagIsFavorite; with no attached context it leaves the
     * image unchanged.
     */
    private void resetFavoriteView() {
        Context context = getContext();

        if (context == null) {
            return;
        }
        if (mFlagIsFavorite) {
            mFavorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.addressbook_popup_favorite_yes));
        } else {
            mFavorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.addressbook_popup_favorite_no));
        }
    }

    /**
     * Builds the fragment with its arguments; onCreateView returns no view when these arguments
     * are missing.
     */
    public static ContactFragment newInstance(String id, boolean showSite) {
        ContactFragment f = new ContactFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        // The show-site flag is stored under the "siteId" key, and onCreateView reads it back
        // under the same key.
        args.putBoolean("siteId", showSite);
        f.setArguments(args);
        return f;
    }


    /**
     * Registers the three photo result launchers, which has to happen while the fragment is being
     * created; they pass the image along through fixed file names in the external cache directory.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Camera result: the picture is expected to be in uc_photo.jpg already, so only the file's
        // existence is checked before it is sent on to cropping.
        takePictureLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() != Activity.RESULT_OK) {
                        return;
                    }
                    // The intent data is not read; a missing file is reported with a toast.
                    File tempFile = new File(getActivity().getExternalCacheDir(), "uc_photo.jpg");
                    if (tempFile.exists()) {
                        Uri uploadedImageUri = FileProvider.getUriForFile(getActivity(), "com.torbeto.mobileapp.ezuc.provider", tempFile);
                        File cropFile = new File(getActivity().getExternalCacheDir(), "uc_crop.jpg");
                        AppUtils.cropPhoto(uploadedImageUri, getActivity(), photoCropLauncher, cropFile);
                    } else {
                        Log.e(getClass().getSimpleName(), "Can't find photo!");
                        ToastUtil.show(getActivity(), "Can't find photo!", 0);
                    }
                });

        // Gallery result: the chosen content URI is copied into uc_photo.jpg so the crop step gets
        // a FileProvider URI for a file this app owns.
        photoPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() != Activity.RESULT_OK) {
                        return;
                    }
                    if (result.getData() != null) {
                        Uri uploadedImageUri = result.getData().getData();
                        if (uploadedImageUri == null) {
                            Log.e(getClass().getSimpleName(), "Return null URI!");
                            ToastUtil.show(getActivity(), "Return null URI!", 0);
                            return;
                        }

                        File tempFile = new File(getActivity().getExternalCacheDir(), "uc_photo.jpg");
                        // Returns false when the copy fails, and the flow then stops without any
                        // message.
                        boolean isSuccess = UriUtil.readFileFromUri(getActivity(), uploadedImageUri, tempFile);
                        if (isSuccess) {
                            Uri fileUri = FileProvider.getUriForFile(getActivity(), "com.torbeto.mobileapp.ezuc.provider", tempFile);
                            File cropFile = new File(getActivity().getExternalCacheDir(), "uc_crop.jpg");
                            AppUtils.cropPhoto(fileUri, getActivity(), photoCropLauncher, cropFile);
                        }
                    }
                });


        // Crop result: reads uc_crop.jpg, encodes it as base64 and sends it as the signed-in
        // user's new photo.
        photoCropLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (result.getResultCode() != Activity.RESULT_OK) {
                        return;
                    }

                    File tempFile = new File(getActivity().getExternalCacheDir(), "uc_crop.jpg");
                    if (tempFile.exists()) {
                        Uri fileUri = FileProvider.getUriForFile(getActivity(), "com.torbeto.mobileapp.ezuc.provider", tempFile);
                        try {
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), fileUri);
                            // Set before the request goes out, so a pause and resume during the
                            // upload brings the progress dialog back.
                            mUploadingPhoto = true;
                            // The upload targets the signed-in account, not mId; photo editing is
                            // reachable only in edit mode, where mId is the user's own jid.
                            getWebAgent().changePersonalPhoto(PreferencesUtil.getUserAccount(getActivity()), BitmapUtil.encodeTobase64(bitmap));
                        } catch (IOException ex) {
                            Log.e("ContactFragment", "ERROR:" + ex.getMessage(), ex);
                        }
                    } else {
                        Log.e(getClass().getSimpleName(), "Return null data!");
                        ToastUtil.show(getActivity(), "Return null data!", 0);
                    }
                });
    }


    /**
     * Reads the arguments, inflates the layout, applies edit or read-only mode, then loads the
     * data; the row lists are created here, before the first refresh fills them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Resets the host activity's title, search and status bars before this screen sets its own
        // title.
        clearGlobalView();

        Bundle args = getArguments();
        // Without arguments no view is created at all.
        if (args == null) {
            return null;
        }
        mId = args.getString("id");
        mShowSite = args.getBoolean("siteId", false);
        mUploadingPhoto = false;

        View rootView = inflater.inflate(R.layout.fragment_contactinfo, container, false);

        String selfJid = PreferencesUtil.getUserJid(getActivity());
        // Compares the contact id with the user's jid, so viewing your own entry turns on editing.
        mEditMode = mId.equals(selfJid);
        // Called before mContact is loaded, so at first the title for another person is shown;
        // refreshView calls it again once the contact is known.
        updateTitle();

        mChatBtn = rootView.findViewById(R.id.chatbtn);
        mDepartmentView = rootView.findViewById(R.id.toppanel);
        mContactInfoView = rootView.findViewById(R.id.bottompanel);
        mPhotoImage = rootView.findViewById(R.id.imgPhoto);
        mFavorite = rootView.findViewById(R.id.favorite);
        mName = rootView.findViewById(R.id.name);
        mBtnpanel = rootView.findViewById(R.id.btnpanel);
        mEditHint = rootView.findViewById(R.id.edithint);

        // Edit mode hides the chat panel and the favorite star and makes the photo and name
        // clickable; read-only mode does the opposite.
        if (mEditMode) {
            enableModify();
        } else {
            disableModify();
        }

        mFavorite.setOnClickListener(this);
        mChatBtn.setOnClickListener(this);

        // Must exist before updateContactPhoto, since the init methods log and return when their
        // list is null.
        mInfoData = new ArrayList<>();
        mDepartmentData = new ArrayList<>();

        // Order matters. updateContactPhoto calls refreshView, which loads mContact, and the
        // favorite update returns early while it is null.
        updateContactPhoto();
        refreshFavoriteView();
        return rootView;
    }

    /**
     * Runs on the main thread; it is registered only while the fragment is resumed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage msg) {
        // Tag 2016 reloads the photo and updates the edit hint; 4006 and 8010 both just refresh
        // the view, and other tags are ignored.
        switch (msg.getTag()) {
            case 2016: {
                updateContactPhoto();
                // The permission is checked again because it may have changed; the hint shows only
                // for your own entry when editing is allowed.
                boolean isPrivilege = PreferencesUtil.hasPhotoEditPermission(getContext());

                if (mEditMode && isPrivilege) {
                    mEditHint.setVisibility(View.VISIBLE);
                } else {
                    mEditHint.setVisibility(View.GONE);
                }
            }
            break;
            case 4006: {
                refreshView();
            }
            break;
            case 8010: {
                refreshView();
            }
            break;
        }
    }

    /**
     * Turns on editing for your own entry: taps on the photo and the name go to onClick, and the
     * edit hint shows only if photo editing is permitted.
     */
    private void enableModify() {
        mPhotoImage.setOnClickListener(this);
        mName.setOnClickListener(this);
        mBtnpanel.setVisibility(View.GONE);
        boolean isPrivilege = PreferencesUtil.hasPhotoEditPermission(getActivity());

        if (isPrivilege) {
            mEditHint.setVisibility(View.VISIBLE);
        } else {
            mEditHint.setVisibility(View.GONE);
        }
        // Favoriting yourself is not offered, so the star is hidden.
        mFavorite.setVisibility(View.GONE);
        mName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow, 0);
    }

    /**
     * Read-only mode: shows the action buttons and the star, and removes the edit arrow from the
     * name.
     */
    private void disableModify() {
        mBtnpanel.setVisibility(View.VISIBLE);
        mEditHint.setVisibility(View.GONE);
        mFavorite.setVisibility(View.VISIBLE);
        mName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }


    /**
     * Rebuilds the lower panel from mContact: phone rows built by the helper, then a birthday row
     * of type 5 and an email row of type 1, each marked undefined when its text is blank.
     */
    private void initialContactInfoData() {
        if (mInfoData == null) {
            Log.e(getClass().getSimpleName(), "initialContactInfoData failed: mInfoData is null");
            return;
        }

        FragmentActivity activity = getActivity();
        // The list is cleared first, so repeated refreshes do not pile up rows.
        mInfoData.clear();
        //homePhone and mobilePhone
        LiteContactHelper.addTelephonesByContact(activity, mInfoData, mEditMode, mContact.getMobilePhone(), mContact.getHomePhone(), mContact.getJid());

        //birth date
        ActionNode dateNode = new ActionNode(mContact.getJid(), getString(R.string.abook_birthday), mContact.getBirthDayStr(), StringUtils.isNotBlank(mContact.getBirthDayStr()) ? false : true, 5);
        dateNode.setResid(R.drawable.date);
        mInfoData.add(dateNode);

        //email
        ActionNode emailNode = new ActionNode(mContact.getJid(), getString(R.string.abook_email), mContact.getEmail(),
                StringUtils.isNotBlank(mContact.getEmail()) ? false : true, 1);
        // Only the email row is given an action here, so in read-only mode it is drawn as a link
        // when it has text.
        emailNode.setHasAction(true);
        emailNode.setResid(R.drawable.email);
        mInfoData.add(emailNode);
    }

    /**
     * Rebuilds the upper panel: the department row, the extension rows from the helper, then up to
     * four extended-system numbers.
     */
    private void initialDepartmentData() {
        if (mDepartmentData == null) {
            Log.e(getClass().getSimpleName(), "initialDepartmentData failed: mDepartmentData is null");
            return;
        }

        Context context = getContext();

        if (context == null) {
            return;
        }

        mDepartmentData.clear();
        // Starts from the raw department path and uses the database display name when a department
        // with that path is found.
        String deptName = mContact.getDepartmentNamePath();
        LiteDepartment dept = UCDBDept.getDeptByNamePath(context, mContact.getDepartmentNamePath());

        if (dept != null) {
            deptName = dept.getDispName();
        }
        Node departmentNode = new Node(mContact.getJid(), getString(R.string.abook_department), deptName, false);
        mDepartmentData.add(departmentNode);
        // The true argument is passed unchanged to the helper, whatever mEditMode is.
        LiteContactHelper.addExtNoByContact(context, mDepartmentData, true, mContact);

        //extended number 1, if enabled and number not empty, then show it
        EmpExtendedSysPhoneConfig config = PreferencesUtil.getEmpExtendedSysPhoneConfig(context);

        // Each extended number is added only when its flag is on and the number is not blank; e.g.
        // flag 1 on with a number, and flag 2 on with a blank number, gives just one row. Labels
        // come from the config in the preferred locale.
        if (config.isEmpExtendedSystemPhoneFlag1() && StringUtils.isNotBlank(mContact.getExtendedPhoneNumber1())) {
            String text = config.getEmpExtendedSysPhoneName1(CommonUtil.getPreferredLocale(context));
            mDepartmentData.add(new ExtendedSysNode(mContact.getJid(), text, mContact.getExtendedPhoneNumber1(), false));
        }

        //extended number 2, if enabled and number not empty, then show it
        if (config.isEmpExtendedSystemPhoneFlag2() && StringUtils.isNotBlank(mContact.getExtendedPhoneNumber2())) {
            String text = config.getEmpExtendedSysPhoneName2(CommonUtil.getPreferredLocale(context));
            mDepartmentData.add(new ExtendedSysNode(mContact.getJid(), text, mContact.getExtendedPhoneNumber2(), false));
        }

        //extended number 3,  if enabled and number not empty, then show it
        if (config.isEmpExtendedSystemPhoneFlag3() && StringUtils.isNotBlank(mContact.getExtendedPhoneNumber3())) {
            String text = config.getEmpExtendedSysPhoneName3(CommonUtil.getPreferredLocale(context));
            mDepartmentData.add(new ExtendedSysNode(mContact.getJid(), text, mContact.getExtendedPhoneNumber3(), false));
        }

        //extended number 4, if enabled and number not empty, then show it
        if (config.isEmpExtendedSystemPhoneFlag4() && StringUtils.isNotBlank(mContact.getExtendedPhoneNumber4())) {
            String text = config.getEmpExtendedSysPhoneName4(CommonUtil.getPreferredLocale(context));
            mDepartmentData.add(new ExtendedSysNode(mContact.getJid(), text, mContact.getExtendedPhoneNumber4(), false));
        }
    }

    /**
     * Binds a summary cell in edit mode: text in black, and only action rows other than email get
     * an arrow and a click listener, so in edit mode the email row is not editable.
     */
    private void initialEditView(View view, TextView textView, Node data) {
        Context context = getContext();

        if (context == null) {
            return;
        }

        // The hint shows "not yet set" whenever the text is empty.
        textView.setHint(R.string.common_not_yet_setting);

        if (data instanceof ActionNode) {
            ActionNode actionNode = (ActionNode) data;
            textView.setText(actionNode.getSubText());
            textView.setTextColor(ContextCompat.getColor(context, R.color.Black));
            textView.setGravity(Gravity.END);

            // Type 1 is the email row built in this fragment; every other action row, such as
            // birthday or phone, opens its editor through doEdit.
            if (actionNode.getType() == 1) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow, 0);
                view.setClickable(true);
                view.setOnClickListener(this);
            }
            view.setTag(actionNode);
        } else if (data instanceof ExtenNode) {
            ExtenNode extenNode = (ExtenNode) data;

            // With site display on, the format string gets the site name plus a space, or an empty
            // string when the site cannot be found.
            if (mShowSite) {
                LiteSite site = SiteManager.getSite(context, extenNode.getSiteId());
                textView.setText(getString(R.string.site_subtext_format, site != null ? (site.getName() + " ") : "", data.getSubText()));
            } else {
                textView.setText(data.getSubText());
            }
            textView.setTextColor(ContextCompat.getColor(context, R.color.Black));
        } else if (data instanceof ExtendedSysNode) {
            textView.setText(data.getSubText());
            textView.setTextColor(ContextCompat.getColor(context, R.color.Black));
        } else {
            textView.setTextColor(ContextCompat.getColor(context, R.color.Black));
            textView.setText(data.getSubText());
        }
    }

    /**
     * Binds a summary cell in read-only mode: fills the text, chooses alignment and colour, and
     * shows call or video buttons depending on the node type.
     */
    private void initialActionView(View view, TextView textView, Node data) {
        Context context = getContext();

        if (context == null) {
            return;
        }

        // A literal "null" string in any letter case is treated like a missing value.
        if (StringUtils.isBlank(data.getSubText()) || "null".equalsIgnoreCase(data.getSubText())) {
            textView.setText(R.string.common_not_yet_setting);
        } else {
            if (data instanceof ExtenNode) {
                ExtenNode extenNode = (ExtenNode) data;

                if (mShowSite) {
                    LiteSite site = SiteManager.getSite(context, extenNode.getSiteId());
                    textView.setText(getString(R.string.site_subtext_format, site != null ? (site.getName() + " ") : "", extenNode.getSubText()));
                } else {
                    textView.setText(extenNode.getSubText());
                }
            } else if (data instanceof ExtendedSysNode) {
                textView.setText(data.getSubText());
            } else {
                textView.setText(data.getSubText());
            }
        }

        // Action rows of types 2, 3 and 4 are phone entries: they are left-aligned and get call
        // buttons through showMobileCallBtn.
        if (data instanceof ActionNode) {
            ActionNode actionNode = (ActionNode) data;

            // phone entries get call buttons
            if (actionNode.getType() == 2 || actionNode.getType() == 3 || actionNode.getType() == 4) {
                textView.setGravity(Gravity.START);
                showMobileCallBtn(view, actionNode);
            } else {
                textView.setGravity(Gravity.END);
            }

            // A row becomes a clickable link only when it has text, is not undefined and carries
            // an action; otherwise it stays black and is not clickable.
            if (StringUtils.isNotBlank(data.getSubText()) && actionNode.isUndefine() == false && actionNode.hasAction()) {
                textView.setTextColor(ContextCompat.getColor(context, R.color.contactinfo_linktextcolor));
                view.setClickable(true);
                view.setOnClickListener(this);
            } else {
                textView.setTextColor(ContextCompat.getColor(context, R.color.Black));
            }

            view.setTag(actionNode);
        } else {
            textView.setTextColor(ContextCompat.getColor(context, R.color.Black));
            // Extension rows get a voice-call button tagged with the node; the video button is
            // shown only when the user holds a video-call licence.
            if (data instanceof ExtenNode) {
                ImageView imgcallemp = view.findViewById(R.id.imgCallEmp);
                ImageView imgVideoEmp = view.findViewById(R.id.imgVideoEmp);
                imgcallemp.setTag(data);

                if (data.isUndefine()) {
                    imgcallemp.setVisibility(View.GONE);
                    imgVideoEmp.setVisibility(View.GONE);
                    textView.setGravity(Gravity.END);
                } else {
                    imgcallemp.setVisibility(View.VISIBLE);
                    imgcallemp.setOnClickListener(this);

                    // Undefined extensions hide both buttons and right-align the text, matching
                    // rows that have no actions.
                    if (PreferencesUtil.hasVideoCallLicense(context)) {
                        imgVideoEmp.setVisibility(View.VISIBLE);
                        imgVideoEmp.setOnClickListener(this);
                    } else {
                        imgVideoEmp.setVisibility(View.GONE);
                    }

                    textView.setGravity(Gravity.START);
                }
            } else if (data instanceof ExtendedSysNode) {
                // Extended-system rows get the voice-call button only; video is always hidden for
                // them.
                ImageView imgcallemp = view.findViewById(R.id.imgCallEmp);
                ImageView imgVideoEmp = view.findViewById(R.id.imgVideoEmp);
                imgcallemp.setTag(data);

                if (data.isUndefine()) {
                    imgcallemp.setVisibility(View.GONE);
                    imgVideoEmp.setVisibility(View.GONE);
                    textView.setGravity(Gravity.END);
                } else {
                    imgcallemp.setVisibility(View.VISIBLE);
                    imgcallemp.setOnClickListener(this);
                    imgVideoEmp.setVisibility(View.GONE);
                    textView.setGravity(Gravity.START);
                }
            } else {
                textView.setGravity(Gravity.END);
            }
        }
    }

    /**
     * Called by ViewUtils for each row; it sets the title, then passes the summary to the edit or
     * action binder.
     */
    @Override
    public void initialItemView(Node data, View convertView) {
        TextView txtTitle = convertView.findViewById(R.id.txtTitle);
        if (txtTitle != null) {
            txtTitle.setText(data.getMainText());
            txtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        TextView txtSummary = convertView.findViewById(R.id.txtSummary);
        // Clears any earlier listener, so a row is clickable only if the binder below turns that
        // on again.
        convertView.setOnClickListener(null);
        convertView.setClickable(false);

        if (txtSummary != null) {
            // Only the read-only path clears the summary's drawables; the edit binder sets its own
            // arrow or none.
            if (mEditMode) {
                initialEditView(convertView, txtSummary, data);
            } else {
                txtSummary.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                initialActionView(convertView, txtSummary, data);
            }
        }
    }

    /**
     * Shows the call-out buttons for a phone row, each tagged with the node so onClick can read
     * the number.
     */
    private void showMobileCallBtn(View convertView, ActionNode data) {
        // The native mobile dial button is skipped on tablets; the in-app call button is shown on
        // all devices.
        if (!AppUtils.isTablet(getActivity())) {
            ImageView mobileCallBtn = convertView.findViewById(R.id.imgMobileCallOut);

            if (mobileCallBtn != null) {
                mobileCallBtn.setVisibility(View.VISIBLE);
                mobileCallBtn.setOnClickListener(this);
                mobileCallBtn.setTag(data);
            }
        }

        ImageView ucCallBtn = convertView.findViewById(R.id.imgUcCallOut);

        if (ucCallBtn != null) {
            ucCallBtn.setVisibility(View.VISIBLE);
            ucCallBtn.setOnClickListener(this);
            ucCallBtn.setTag(data);
        }
    }

    /**
     * Does nothing unless the host is a UCBaseActivity, since only that class offers the bar
     * controllers.
     */
    private void clearGlobalView() {
        Activity activity = getActivity();
        if (activity instanceof UCBaseActivity) {
            UCBaseActivity ucna = (UCBaseActivity) activity;
            TitleBarController titleBarView = ucna.getTitleBarController();
            titleBarView.reset();

            ucna.getSearchBarController().reset();

            ucna.getStatusBarController().reset();
        }
    }

    /**
     * Stops the photo load so its callback does not reach a view that has been destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (taskRunner != null) {
            taskRunner.onDestroy();
            taskRunner = null;
        }
    }

    /**
     * Toggles the favorite and changes the star right away, without waiting for the result.
     */
    private void addOrRemoveFavorite() {
        // Disabled to block repeated taps; it is enabled again only by refreshFavoriteView.
        mFavorite.setEnabled(false);
        String nodeId = String.valueOf(mContact.getId().longValue());

        if (mFlagIsFavorite) {
            AppUtils.doRemoveMyFavorite(getActivity(), nodeId, 1);
        } else {
            AppUtils.doAddMyFavorite(getActivity(), nodeId, 1);
        }

        // Flipped right after the add or remove call, so the star shows the requested state.
        mFlagIsFavorite = !mFlagIsFavorite;
        resetFavoriteView();
    }

    /**
     * Dispatches by view id; row clicks that match no known id go to doEdit or doAction depending
     * on mode.
     */
    @Override
    public void onClick(View v) {
        FragmentActivity thisFragmentActivity = getActivity();
        int id = v.getId();
        if (id == R.id.chatbtn) {
            AppUtils.startChat(thisFragmentActivity, mId, null);
        } else if (id == R.id.imgPhoto) {
            boolean isPrivilege = PreferencesUtil.hasPhotoEditPermission(thisFragmentActivity);
            if (isPrivilege) {
                showChooseDialog();
            } else {
                ToastUtil.show(thisFragmentActivity, R.string.setting_no_photo_edit_permission, 1);
            }
        } else if (id == R.id.name) {
            showGenderPicker();
        } else if (id == R.id.favorite) {
            addOrRemoveFavorite();
        } else if (id == R.id.imgCallEmp) {
            Log.i(getClass().getSimpleName(), "imgCallEmp");
            // A call button with no tag dials the contact as a whole; tagged buttons dial the
            // specific extension or extended-system number. Each call waits for the microphone
            // permission check in the host activity.
            if (v.getTag() == null) {
                if (thisFragmentActivity instanceof PermissionCheck) {
                    PermissionCheck permissionCheck = (PermissionCheck) thisFragmentActivity;
                    permissionCheck.setPermissionAction(new DialEmp(thisFragmentActivity, mId, false));
                    permissionCheck.checkMicPermission();
                }
            } else if (v.getTag() instanceof ExtenNode) {
                // Passes the site id with the number so the dial action can target the right site.
                ExtenNode extNode = (ExtenNode) v.getTag();
                if (thisFragmentActivity instanceof PermissionCheck) {
                    PermissionCheck permissionCheck = (PermissionCheck) thisFragmentActivity;
                    permissionCheck.setPermissionAction(new DialEmpNumber(thisFragmentActivity, extNode.getSubText(), extNode.getSiteId(), mId, false));
                    permissionCheck.checkMicPermission();
                }
            } else if (v.getTag() instanceof ExtendedSysNode) {
                // Extended-system numbers are dialled with no site id.
                ExtendedSysNode node = (ExtendedSysNode) v.getTag();
                if (thisFragmentActivity instanceof PermissionCheck) {
                    PermissionCheck permissionCheck = (PermissionCheck) thisFragmentActivity;
                    permissionCheck.setPermissionAction(new DialEmpExtendSys(thisFragmentActivity, node.getSubText(), mId, false));
                    permissionCheck.checkMicPermission();
                }
            }
        } else if (id == R.id.imgVideoEmp) {
            // Video calls ask for both microphone and camera permission; only the untagged and
            // extension cases are handled, and other tags are ignored.
            Log.i(getClass().getSimpleName(), "imgVideoEmp");
            if (v.getTag() == null) {
                if (thisFragmentActivity instanceof PermissionCheck) {
                    PermissionCheck permissionCheck = (PermissionCheck) thisFragmentActivity;
                    permissionCheck.setPermissionAction(new DialEmp(thisFragmentActivity, mId, true));
                    permissionCheck.checkMicAndCameraPermission();
                }
            } else if (v.getTag() instanceof ExtenNode) {
                ExtenNode extNode = (ExtenNode) v.getTag();
                if (thisFragmentActivity instanceof PermissionCheck) {
                    PermissionCheck permissionCheck = (PermissionCheck) thisFragmentActivity;
                    permissionCheck.setPermissionAction(new DialEmpNumber(thisFragmentActivity, extNode.getSubText(), extNode.getSiteId(), mId, true));
                    permissionCheck.checkMicAndCameraPermission();
                }
            }
        } else if (id == R.id.imgUcCallOut) {
            // The in-app call button reuses the row action, so it behaves like a tap on the row in
            // read-only mode.
            Log.i(getClass().getSimpleName(), "imgUcCallOut");
            doAction(v);
        } else if (id == R.id.imgMobileCallOut) {
            Log.i(getClass().getSimpleName(), "imgMobileCallOut");
            // The native dialer receives the row text as the number.
            if (v.getTag() instanceof ActionNode) {
                ActionNode actionNode = (ActionNode) v.getTag();
                Log.i(getClass().getSimpleName(), "imgMobileCallOut:" + actionNode.getSubText());
                AppUtils.startMobileDialOut(thisFragmentActivity, actionNode.getSubText());
            }
        } else {
            // Covers plain row clicks, whose tag was set by the edit or action binder.
            if (mEditMode) {
                doEdit(v);
            } else {
                doAction(v);
            }
        }
    }

    /**
     * Runs the read-only action of the tapped row's ActionNode; views whose tag is not an
     * ActionNode are only logged.
     */
    private void doAction(View convertView) {
        Object obj = convertView.getTag();
        if (!(obj instanceof ActionNode)) {
            Log.i(getClass().getSimpleName(), "doAction null?" + (obj == null));
            return;
        }
        ActionNode data = (ActionNode) obj;

        // Type 1 opens an email draft to the contact; types 3 and 4 place a voice call through
        // DialNode; type 2 and every other type fall to the default branch and only log.
        switch (data.getType()) {
            case 1: {
                AppUtils.doSendEmail(getActivity(), "", mContact.getEmail(), "", "plain/text", getString(R.string.abook_title_send_email_dialog));
            }
            break;
            // DialNode gets the whole node and false, the same flag value the voice-call paths in
            // onClick pass.
            case 3:
            case 4: {
                Log.i(getClass().getSimpleName(), "call out " + data.getSubText());
                FragmentActivity thisFragmentActivity = getActivity();
                if (thisFragmentActivity instanceof PermissionCheck) {
                    PermissionCheck permissionCheck = (PermissionCheck) thisFragmentActivity;
                    permissionCheck.setPermissionAction(new DialNode(getActivity(), data, false));
                    permissionCheck.checkMicPermission();
                }
            }
            break;
            default:
                Log.i(getClass().getSimpleName(), "onItemClick do nothing");
        }
    }

    /**
     * Opens the editor that matches the tapped row in edit mode; tags that are not ActionNodes are
     * ignored.
     */
    private void doEdit(View v) {
        FragmentActivity fragmentActivity = getActivity();
        Object obj = v.getTag();
        if (obj instanceof ActionNode) {
            ActionNode data = (ActionNode) obj;

            switch (data.getType()) {
                // The birthday row opens a separate activity instead of the date picker dialog.
                case 5: {
                    Intent intent = new Intent(fragmentActivity, MyBirthdayActivity.class);
                    fragmentActivity.startActivity(intent);
                }
                break;
                // Both phone types open the same group editor with the two number lists; type 4
                // puts the home numbers first with the HOME type, and type 3 puts the mobile
                // numbers first with MOBILE.
                case 4: {
                    if (fragmentActivity instanceof ContactInfoActivity) {
                        String home = LiteContactHelper.getNumbers(mContact.getHomePhone());
                        String mobile = LiteContactHelper.getNumbers(mContact.getMobilePhone());
                        ((ContactInfoActivity) fragmentActivity).showPhoneGroup(home, mobile, LiteTeleNumberType.HOME.toString(), true);
                    }
                }
                break;
                case 3: {
                    if (fragmentActivity instanceof ContactInfoActivity) {
                        String home = LiteContactHelper.getNumbers(mContact.getHomePhone());
                        String mobile = LiteContactHelper.getNumbers(mContact.getMobilePhone());
                        ((ContactInfoActivity) fragmentActivity).showPhoneGroup(mobile, home, LiteTeleNumberType.MOBILE.toString(), true);
                    }
                }
                break;
                default: {
                    Log.i(getClass().getSimpleName(), "onItemClick do nothing");
                }
            }
        }
    }

    /**
     * Closes every known dialog of this fragment before state is saved, so none is restored
     * without its callback.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        FragmentManager fm = getParentFragmentManager();

        // Looked up by the same literal that showDatePicker uses.
        DialogFragment datePickerFragment = (DialogFragment) fm.findFragmentByTag("DATEPICKER");
        if (datePickerFragment != null) {
            datePickerFragment.dismiss();
        }

        datePickerFragment = (DialogFragment) fm.findFragmentByTag(DialogTag.GENDERPICKER);
        if (datePickerFragment != null) {
            datePickerFragment.dismiss();
        }

        DialogFragment fragmentAccoutError = (DialogFragment) fm.findFragmentByTag(DialogTag.ACCOUNTERROR);
        if (fragmentAccoutError != null) {
            fragmentAccoutError.dismiss();
        }

        DialogFragment fragmentDlg = (DialogFragment) fm.findFragmentByTag(DialogTag.CHOOSEDIALOG);
        if (fragmentDlg != null) {
            fragmentDlg.dismiss();
        }

        DialogFragment dialogFragment = (DialogFragment) fm.findFragmentByTag(DialogTag.PROGRESS);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }

        DialogFragment confirmFragment = (DialogFragment) fm.findFragmentByTag(DialogTag.CONFIRMHALT);
        if (confirmFragment != null) {
            confirmFragment.dismiss();
        }
    }

    /**
     * The tag here is the same literal as DialogTag.ACCOUNTERROR, so onSaveInstanceState finds
     * this dialog.
     */
    private void showAccountError() {
        FragmentManager fm = getParentFragmentManager();
        DialogFragmentAccoutError dialog = new DialogFragmentAccoutError();
        dialog.show(fm, "ACCOUNTERROR");
    }

    /**
     * Passes this fragment as the listener, which receives onDateSet or onDateClear.
     */
    private void showDatePicker(String birthDate) {
        FragmentManager fm = getParentFragmentManager();
        DialogFragmentDate dialog = DialogFragmentDate.newInstance(birthDate, this);
        dialog.show(fm, "DATEPICKER");
    }


    /**
     * The choose dialog gets the camera and gallery launchers, so its choice flows back into the
     * callbacks registered in onCreate.
     */
    private void showChooseDialog() {
        FragmentManager fm = getParentFragmentManager();
        DialogFragmentPhoto dialog = new DialogFragmentPhoto(takePictureLauncher, photoPickerLauncher);
        dialog.show(fm, DialogTag.CHOOSEDIALOG);
    }

    /**
     * Starts the picker on the contact's current gender.
     */
    private void showGenderPicker() {
        FragmentManager fm = getParentFragmentManager();
        DialogFragmentGender dialog = DialogFragmentGender.newInstance(mContact.getGender());
        dialog.show(fm, DialogTag.GENDERPICKER);
    }

    /**
     * Shows the upload wait dialog under the PROGRESS tag, which cancelProgress looks up.
     */
    private void showProgressDialog() {
        FragmentManager fm = getParentFragmentManager();
        DialogFragment fragment = (DialogFragment) fm.findFragmentByTag(DialogTag.PROGRESS);
        // Skips only when an existing progress dialog is detached; in every other case a new wait
        // dialog is requested.
        if (fragment != null && fragment.isDetached()) {
            return;
        }
        AppUtils.showWaitingDialog(fm, getString(R.string.abook_notice_image_is_uploading), true, DialogTag.PROGRESS);
    }

    /**
     * Dismisses only when the tagged fragment is a WaitDialogFragment, so it is harmless when no
     * dialog is open.
     */
    private void cancelProgress() {
        FragmentManager fm = getParentFragmentManager();
        Fragment fragment = fm.findFragmentByTag(DialogTag.PROGRESS);
        if (fragment instanceof WaitDialogFragment) {
            ((WaitDialogFragment) fragment).dismiss();
        }
    }


    /**
     * Registers for events on every resume, matching the unregister in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Brings the progress dialog back if an upload started before the pause and has not
        // finished.
        if (mUploadingPhoto) {
            showProgressDialog();
        }
        EventBus.getDefault().register(this);
    }


    /**
     * Unregisters, so events sent while paused are not delivered here.
     */
    @Override
    public void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
    }


    /**
     * Sets the back button and title for this screen, but only when the host is a UCBaseActivity
     * and no sub screen of ContactInfoActivity is on top.
     */
    @Override
    public void updateTitle() {
        Activity activity = getActivity();
        if (!(activity instanceof UCBaseActivity)) {
            return;
        }
        String selfJid = PreferencesUtil.getUserJid(activity);

        // Leaves the title alone while a sub screen owns it.
        if (activity instanceof ContactInfoActivity
                && ((ContactInfoActivity) activity).isSubOnTop() == true) {
            return;
        }

        UCBaseActivity ucna = (UCBaseActivity) activity;
        TitleBarController titleBarView = ucna.getTitleBarController();
        titleBarView.reset();
        titleBarView.enableNaviBackGroup(v -> onBackClicked());

        // The title is the personal-settings label only once mContact is loaded and its jid
        // matches the user's; before loading, the other-person title is shown.
        if (null != mContact && null != selfJid && selfJid.equals(mContact.getJid())) {
            titleBarView.enableMainTitle(R.string.setting_label_personal_info);
        } else {
            titleBarView.enableMainTitle(R.string.fun_title_personal_info);
        }

        ucna.getSearchBarController().showSearch(false);
    }

    /**
     * Back closes the whole host activity, not just this fragment.
     */
    private void onBackClicked() {
        FragmentActivity activity = getActivity();
        activity.finish();
    }

    /**
     * Rebuilds only the lower panel from edited phone data rather than from the stored contact;
     * birthday and email still come from mContact.
     */
    @Override
    public void refreshView(String phoneData) {
        Context context = getContext();

        if (context == null) {
            return;
        }
        // Splits the parsed numbers by type; numbers that are neither HOME nor MOBILE are dropped.
        List<LiteTeleNumber> telNo = LiteContactHelper.getPhoneDatas(phoneData);

        ArrayList<LiteTeleNumber> home = new ArrayList<>();
        ArrayList<LiteTeleNumber> mobile = new ArrayList<>();

        // e.g. entries typed HOME, MOBILE and HOME give two home numbers and one mobile number.
        for (LiteTeleNumber num : telNo) {
            if (num.getType().equals(LiteTeleNumberType.HOME)) {
                home.add(num);
            } else if (num.getType().equals(LiteTeleNumberType.MOBILE)) {
                mobile.add(num);
            }
        }

        // Same row order as initialContactInfoData: phones, birthday, then email.
        mInfoData.clear();
        //homePhone and mobilePhone
        LiteContactHelper.addTelephonesByContact(context, mInfoData, mEditMode, mobile, home, mContact.getJid());

        //birth date
        ActionNode dateNode = new ActionNode(mContact.getJid(), getString(R.string.abook_birthday), mContact.getBirthDayStr(), StringUtils.isNotBlank(mContact.getBirthDayStr()) ? false : true, 5);
        dateNode.setResid(R.drawable.date);
        mInfoData.add(dateNode);

        //email
        ActionNode emailNode = new ActionNode(mContact.getJid(), getString(R.string.abook_email), mContact.getEmail(),
                StringUtils.isNotBlank(mContact.getEmail()) ? false : true, 1);
        emailNode.setHasAction(true);
        emailNode.setResid(R.drawable.email);
        mInfoData.add(emailNode);
        // Only the contact-info panel is redrawn; the department panel keeps its rows.
        ViewUtils.initialDataView(mContactInfoView, mInfoData, R.layout.adapter_item_contactinfo, this);
    }

    /**
     * Clearing the date sends an empty birthday to the server.
     */
    @Override
    public void onDateClear() {
        getWebAgent().updatePersonalBirthday("");
    }

    /**
     * Sends the picked date string as given by the date dialog.
     */
    @Override
    public void onDateSet(String birthDate) {
        getWebAgent().updatePersonalBirthday(birthDate);
    }
}
