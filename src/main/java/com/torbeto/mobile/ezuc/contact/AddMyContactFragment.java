/*
 * Collects the details of a new external contact: name, company, department, job title, phone
 * groups, birthday, email and an optional cropped photo. onCreateView builds two panels of Node
 * rows through ViewUtils, and this fragment, as the item listener, binds each row in
 * initialItemView and sends row clicks back to onClick. For a photo, the camera or picker result
 * is stored as uc_photo.jpg in the external cache, passed to a crop step, and the crop's
 * uc_crop.jpg is decoded into mBitmap. Saving copies the edited row text into the nodes in
 * processInput, validates it and calls the web agent. When the add finishes, notifyAddComplete
 * uploads the photo under the returned id and closes the activity. processInput also writes
 * onSaveInstanceState, and onViewStateRestored reads the same bundle keys back.
 */
package com.torbeto.mobile.ezuc.contact;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.ezuc.bean.web.LiteTeleNumberType;
import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.bean.ActionNode;
import com.torbeto.mobile.ezuc.bean.Node;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.BitmapUtil;
import com.torbeto.mobile.ezuc.util.LiteContactHelper;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.ezuc.util.UriUtil;
import com.torbeto.mobile.ezuc.util.ViewUtils;
import com.torbeto.mobile.ezuc.util.WaitDialogFragment;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMyContactFragment extends BaseFragment implements View.OnClickListener, ViewUtils.ItemCreatedListener, ContactInfoActivity.IContactFragment, DialogFragmentDate.IDateSetListener {

    /**
     * Builds the fragment with an empty argument bundle; no arguments are read back in this class.
     */
    public static AddMyContactFragment newInstance() {
         AddMyContactFragment fragment = new  AddMyContactFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Negative type codes for the three company-panel rows; processInput and onViewStateRestored
     * switch on them to map each row to its bundle key.
     */
    protected static class ContactItem{
        public final static int COMPANY = -1;
        public final static int DEPARTMENT = -2;
        public final static int TITLE = -3;
    }

    /**
     * Fragment manager tag used when showing the photo source dialog.
     */
    private static class DialogTag {
        final static String CHOOSEDIALOG = "1";
    }

    /**
     * Save action button returned by the title bar in updateTitle; doSave disables it before
     * sending the request.
     */
    protected TextView mRightBtn;
    /**
     * Reset to false in onCreateView, so a rebuilt view does not upload a photo unless a crop or a
     * restored bitmap sets it again.
     */
    protected boolean mChangePhoto;
    protected ImageView mPhotoImage;
    protected LinearLayout mCompanyPanel;
    protected LinearLayout mDataPanel;
    protected EditText mName;
    protected ArrayList<Node> mCompanyData;
    protected ArrayList<Node> mInfoData;
    /**
     * Raw phone string last given to refreshView; LiteContactHelper.getPhoneDatas parses it, and
     * it is sent unchanged as the "phones" value.
     */
    private String mPhones;
    /**
     * Birthday text from the date dialog: null until one is picked, and the empty string after
     * onDateClear.
     */
    private String mBirthday;
    /**
     * Email text kept across panel rebuilds; resetData reads it from the email row before
     * initialData recreates that row from this field.
     */
    private String mEmail;
    private Bitmap mBitmap;
    /**
     * Phone numbers split by type in refreshView; null until refreshView first runs, which is why
     * onClick null-checks them.
     */
    private List<LiteTeleNumber> mMobileList;
    private List<LiteTeleNumber> mHomeList;
    private List<LiteTeleNumber> mOfficeList;
    /**
     * Summary view of the birthday row, captured in initialItemView so the date callbacks can
     * update the text without rebuilding the panel.
     */
    private TextView mBirthdayContent;
    /**
     * Progress dialog shown by doSave and dismissed in notifyAddComplete; reused if it is already
     * showing.
     */
    private WaitDialogFragment mWaitingDialog;
    private ActivityResultLauncher<Intent> takePictureLauncher;
    private ActivityResultLauncher<Intent> photoPickerLauncher;
    private ActivityResultLauncher<Intent> photoCropLauncher;

    /**
     * 新增聯絡人完成後的回調：上傳已選照片並關閉畫面.
     */
    public void notifyAddComplete(JSONObject json) {

        // The photo can only be uploaded once the server has returned the new contact's id. It is
        // sent only if a crop result, or its restored state, set mChangePhoto.
        if (json != null && mBitmap != null && mChangePhoto) {
            try {
                // getLong throws JSONException if "id" is missing or not numeric; it is logged,
                // and the dialog is still dismissed and the activity still finished.
                long contactID = json.getLong("id");

                getWebAgent().changeExternalContactPhoto(contactID, BitmapUtil.encodeTobase64(mBitmap));
            } catch (JSONException ex) {
                Log.e(this.getClass().getSimpleName(), "notifyAddComplete", ex);
            }
        }

        // Cleared after dismissing so a later doSave creates a new dialog instead of reusing this
        // dismissed one.
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }

        Activity activity = getActivity();

        // Closing the activity ends the add flow, whether or not the photo upload was attempted.
        if (activity != null)
            activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Activity Result API requires launchers to be registered while the fragment is being
        // created, so all three are set up here before any click can use them.
        takePictureLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() != Activity.RESULT_OK) return;

                    Activity activity = getActivity();

                    // The capture result is expected at this fixed cache path; the intent's own
                    // result data is not read.
                    File userPhotoFile = new File(activity.getExternalCacheDir(), "uc_photo.jpg");

                    if (userPhotoFile.exists()) {
                        // FileProvider gives a content URI for the app's own file, so the crop
                        // activity can read it.
                        Uri photoUri = FileProvider.getUriForFile(activity, "com.torbeto.mobileapp.ezuc.provider", userPhotoFile);

                        File cropFile = new File(activity.getExternalCacheDir(), "uc_crop.jpg");

                        // Chains into the crop step; its result comes back through
                        // photoCropLauncher and is read from cropFile.
                        AppUtils.cropPhoto(photoUri, activity, photoCropLauncher, cropFile);
                    } else {
                        Log.e(this.getClass().getSimpleName(), "Can't find photo!");

                        ToastUtil.show(activity, "Can't find photo!", Toast.LENGTH_SHORT);
                    }
                }
        );

        // The picked item is copied into uc_photo.jpg first, so the crop always starts from the
        // app's own file rather than the picker's URI.
        photoPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() != Activity.RESULT_OK) return;

                    Activity activity = getActivity();

                    if (result.getData() != null) {
                        Uri uri = result.getData().getData();

                        if (uri == null) {
                            Log.e(this.getClass().getSimpleName(), "Return null URI!");

                            ToastUtil.show(activity, "Return null URI!", Toast.LENGTH_SHORT);

                            return;
                        }

                        File userPhotoFile = new File(activity.getExternalCacheDir(), "uc_photo.jpg");

                        // If copying fails, nothing further happens and no message is shown here.
                        if (UriUtil.readFileFromUri(activity, uri, userPhotoFile)) {
                            Uri photoUri = FileProvider.getUriForFile(activity, "com.torbeto.mobileapp.ezuc.provider", userPhotoFile);

                            File cropFile = new File(activity.getExternalCacheDir(), "uc_crop.jpg");

                            AppUtils.cropPhoto(photoUri, activity, photoCropLauncher, cropFile);
                        }
                    }

                }
        );

        // Decodes the cropped file into the photo that is shown now and uploaded after the contact
        // is added.
        photoCropLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() != Activity.RESULT_OK) return;

                    Activity activity = getActivity();

                    File cropFile = new File(activity.getExternalCacheDir(), "uc_crop.jpg");

                    if (cropFile.exists()) {
                        Uri photoUri = FileProvider.getUriForFile(activity, "com.torbeto.mobileapp.ezuc.provider", cropFile);

                        try {
                            // Loads the whole cropped image as a bitmap; an IOException leaves the
                            // previous photo and flag unchanged.
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), photoUri);

                            if (bitmap != null) {
                                // Here and on state restore mChangePhoto becomes true, and it is
                                // what makes notifyAddComplete upload the photo.
                                mChangePhoto = true;

                                mBitmap = bitmap;
                                mPhotoImage.setImageBitmap(mBitmap);
                            }
                        } catch (IOException ex) {
                            Log.e(AddMyContactFragment.class.getSimpleName(), "ERROR:" + ex.getMessage(), ex);
                        }
                    } else {
                        // Reached when the crop activity reported success but did not write the
                        // output file.
                        Log.e(this.getClass().getSimpleName(), "Return null data!");

                        ToastUtil.show(activity, "Return null data!", Toast.LENGTH_SHORT);
                    }
                }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onViewStateRestored runs after this method, so a saved bitmap can still set the flag
        // back to true.
        mChangePhoto = false;

        // Runs before inflation because it only touches the activity's title bar; it is also where
        // mRightBtn is assigned.
        updateTitle();

        View view = inflater.inflate(R.layout.fragment_addmycontact, container, false);

        mCompanyPanel = view.findViewById(R.id.toppanel);
        mDataPanel = view.findViewById(R.id.bottompanel);

        mPhotoImage = view.findViewById(R.id.imgPhoto);

        mName = view.findViewById(R.id.name);
        View editHint = view.findViewById(R.id.edithint);
        editHint.setVisibility(View.VISIBLE);
        mName.setHint(R.string.abook_mycontact_placeholder_name);

        mName.setFocusable(true);
        mName.setClickable(true);
        mName.setFocusableInTouchMode(true);

        // The lists must exist before initialCompanyData and initialData run, since both log and
        // return early on null.
        mInfoData = new ArrayList<>();
        mCompanyData = new ArrayList<>();

        initialCompanyData();
        initialData();

        // Passes this fragment as the item listener, so each row created for a node is bound by
        // initialItemView.
        ViewUtils.initialDataView(mCompanyPanel, mCompanyData, this);
        ViewUtils.initialDataView(mDataPanel, mInfoData, this);

        mPhotoImage.setOnClickListener(this);

        return view;
    }

    /**
     * Fills the company panel with three empty rows: company, department and job title, each with
     * the department-style row layout.
     */
    protected void initialCompanyData() {
        if (mCompanyData == null) {
            Log.e(this.getClass().getSimpleName(), "initialCompanyData fail");
            return;
        }

        mCompanyData.clear();

        Log.i(this.getClass().getSimpleName(), "initialCompanyData:");

        // No contact is linked, because these rows describe a contact that has not been created
        // yet.
        String contact = null;

        ActionNode companyNode = new ActionNode(contact, getString(R.string.abook_mycontact_label_company_name), "", false, ContactItem.COMPANY);

        companyNode.setLayoutId(R.layout.adapter_item_viewcontactdept);
        mCompanyData.add(companyNode);

        ActionNode depNode = new ActionNode(contact, getString(R.string.abook_mycontact_label_department), "", false, ContactItem.DEPARTMENT);

        depNode.setLayoutId(R.layout.adapter_item_viewcontactdept);
        mCompanyData.add(depNode);

        ActionNode trNode = new ActionNode(contact, getString(R.string.abook_mycontact_label_job_title), "", false, ContactItem.TITLE);

        trNode.setLayoutId(R.layout.adapter_item_viewcontactdept);
        mCompanyData.add(trNode);
    }

    /**
     * Rebuilds the data panel after the phone lists change, while keeping any email the user has
     * typed.
     */
    protected void resetData() {
        int count = mDataPanel.getChildCount();

        for (int i = 0; i < count; i++) {
            View child = mDataPanel.getChildAt(i);
            Object data = child.getTag();
            if (data instanceof ActionNode) {
                ActionNode node = (ActionNode) data;

                // The email row is an editable field, so its text is saved into mEmail first;
                // otherwise initialData would rebuild it from a stale value.
                if (node.getType() == ContactItemType.EMAIL) {
                    EditText summaryView = child.findViewById(R.id.txtSummary);
                    mEmail = summaryView.getEditableText().toString();
                }
            }
        }

        initialData();

        ViewUtils.initialDataView(mDataPanel, mInfoData, this);
    }

    /**
     * Recreates the data-panel nodes in a fixed order: phone rows from the three lists, then
     * birthday, then email.
     */
    protected void initialData() {
        if (mInfoData == null) {
            Log.e(this.getClass().getSimpleName(), "initialContactInfoData fail");
            return;
        }

        mInfoData.clear();
        // The phone lists may still be null here if refreshView has not run yet.
        LiteContactHelper.addTelephonesByMyContact(getActivity(), mInfoData, true, mOfficeList, mMobileList, mHomeList, null);
        
        // Overrides the layout of the phone rows from the helper with the add-contact row layout.
        for (Node node : mInfoData) {
            node.setLayoutId(R.layout.adapter_item_addcontact);
        }

        String contact = null;

        // The fourth ActionNode argument is passed as !enable, so it is true when no birthday is
        // set.
        boolean enable = StringUtils.isNotBlank(mBirthday);
        Log.i(this.getClass().getSimpleName(), " birthday:" + mBirthday);
        ActionNode dateNode = new ActionNode(contact, getString(R.string.abook_birthday), mBirthday, !enable, ContactItemType.BIRTHDAY);
        dateNode.setResid(R.drawable.date);
        dateNode.setLayoutId(R.layout.adapter_item_addcontact);
        mInfoData.add(dateNode);

        // Email is shown with the editable row layout, unlike the birthday and phone rows.
        ActionNode emailNode = new ActionNode(contact, getString(R.string.abook_email), mEmail, false, ContactItemType.EMAIL);

        emailNode.setHasAction(true);
        emailNode.setResid(R.drawable.email);
        emailNode.setLayoutId(R.layout.adapter_item_viewcontactdept);
        mInfoData.add(emailNode);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Gives the dialog the camera and picker launchers; the crop step is started from their
     * callbacks, not from the dialog.
     */
    public void showChooseDialog() {
        DialogFragmentPhoto chooseDialog =new DialogFragmentPhoto(takePictureLauncher, photoPickerLauncher);
        chooseDialog.show(this.getParentFragmentManager(), DialogTag.CHOOSEDIALOG);
    }

    /**
     * Serves two callers: with null it validates for a save and returns a fresh bundle, or null if
     * the name is blank; with outState it fills the saved state without validating.
     */
    protected Bundle processInput(Bundle savedInstanceState) {
        boolean newBundle = false;

        Bundle bundle = savedInstanceState;

        if (bundle == null) {
            bundle = new Bundle();
            newBundle = true;
        }

        String name = mName.getEditableText().toString();
        String birthDay = mBirthday;

        // Example: a save with an empty or all-space name marks the field with an error and
        // returns null, so doSave stops; saving state with the same name still proceeds.
        if (newBundle && StringUtils.isBlank(name)) {
            mName.setError(getString(R.string.common_validation_field_required));
            return null;
        }

        String phones = mPhones;

        // Copies the current EditText text into the tagged nodes so the loops below read what the
        // user typed, not the values from when the rows were built.
        processViewData(mCompanyPanel);

        processViewData(mDataPanel);

        ArrayList<Node> panelData = mCompanyData;

        String company = null;
        String department = null;
        String title = null;

        if (panelData != null) {
            for (Node node : panelData) {
                if (node instanceof ActionNode) {
                    ActionNode actionNode = (ActionNode) node;
                    String data = node.getSubText();
                    switch (actionNode.getType()) {
                        case ContactItem.COMPANY:
                            company = data;
                            break;
                        case ContactItem.DEPARTMENT:
                            department = data;
                            break;
                        case ContactItem.TITLE:
                            title = data;
                            break;
                    }
                }
            }
        }

        panelData = mInfoData;

        String email = null;

        if (panelData != null) {
            for (Node node : panelData) {
                if (node instanceof ActionNode) {
                    ActionNode actionNode = (ActionNode) node;
                    switch (actionNode.getType()) {
                        case ContactItemType.EMAIL:
                            email = node.getSubText();
                            break;
                    }
                }
            }
        }

        bundle.putString("name", name);
        bundle.putString("phones", phones);
        bundle.putString("company", company);
        bundle.putString("title", title);
        // Department is stored under "organization"; onViewStateRestored and doSave read it back
        // under the same key.
        bundle.putString("organization", department);
        bundle.putString("birthDayStr", birthDay);
        bundle.putString("email", email);

        // The photo is put into the saved state as a Parcelable, so a restored view can show it
        // again and keep it marked for upload.
        if (mBitmap != null)
            bundle.putParcelable("image", mBitmap);

        return bundle;
    }

    /**
     * Validates the email and starts the add request; the photo is not sent here but uploaded
     * later in notifyAddComplete.
     */
    protected void doSave() {
        Bundle bundle = processInput(null);

        if (bundle == null)
            return;

        // A blank email skips validation and is sent as is.
        String email = bundle.getString("email");

        if (StringUtils.isNotBlank(email)) {
            // Trimmed before matching, and the trimmed value is what is sent.
            email = email.trim();
            Pattern p = Pattern.compile("^[_A-Za-z\\d-+]+(\\.[_A-Za-z\\d-]+)*@[A-Za-z\\d-]+(\\.[A-Za-z\\d]+)*(\\.[A-Za-z]{2,})$");
            Matcher m = p.matcher(email);

            if (!m.matches()) {
                ToastUtil.show(getActivity(), getString(R.string.abook_validation_email_format_incorrect), Toast.LENGTH_SHORT);
                return;
            } else if (email.length() > 50) {
                ToastUtil.show(getActivity(), getString(R.string.abook_validation_email_length_incorrect), Toast.LENGTH_SHORT);
                return;
            }
        }

        // Disabled before the request so repeated taps do not send it again.
        mRightBtn.setEnabled(false);

        if (mWaitingDialog == null)
            mWaitingDialog = AppUtils.showWaitingDialog(getActivity());

        // The trimmed email is passed instead of the bundle's value, and the last argument is left
        // null.
        getWebAgent().addExternalContact(bundle.getString("name"),
                bundle.getString("phones"),
                bundle.getString("company"),
                bundle.getString("organization"),
                bundle.getString("title"),
                bundle.getString("birthDayStr"),
                email,
                null
        );
    }

    /**
     * Runs after onCreateView, so the panels and nodes already exist and only need their values
     * put back.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            String name = savedInstanceState.getString("name");
            mName.setText(name);

            mPhones = savedInstanceState.getString("phones");
            String company = savedInstanceState.getString("company");
            String title = savedInstanceState.getString("title");
            String organization = savedInstanceState.getString("organization");

            // Company values are written into the nodes first, and assignViewData then rebinds the
            // rows so the views show them.
            ArrayList<Node> panelData = mCompanyData;

            if (panelData != null) {
                for (Node node : panelData) {
                    if (node instanceof ActionNode) {
                        ActionNode actionNode = (ActionNode) node;

                        switch (actionNode.getType()) {
                            case ContactItem.COMPANY:
                                actionNode.setSubText(company);
                                break;
                            case ContactItem.DEPARTMENT:
                                actionNode.setSubText(organization);
                                break;
                            case ContactItem.TITLE:
                                actionNode.setSubText(title);
                                break;
                        }
                    }
                }
            }

            assignViewData(mCompanyPanel);

            // Set before refreshView, which rebuilds the data panel through resetData and
            // initialData from these fields.
            mBirthday = savedInstanceState.getString("birthDayStr");
            mEmail = savedInstanceState.getString("email");

            refreshView(mPhones);

            Bitmap bitmap = savedInstanceState.getParcelable("image");

            // A restored photo counts as a changed photo, so it is still uploaded after the add
            // completes.
            if (bitmap != null) {
                mPhotoImage.setImageBitmap(mBitmap = bitmap);
                mChangePhoto = true;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Passes the non-null outState, so the name is not validated and every field is stored
        // even when empty.
        processInput(outState);
    }


    /**
     * Empty; this screen updates its panels through refreshView(String) instead.
     */
    @Override
    public void refreshView() {

    }

    @Override
    public void refreshFavoriteView() {

    }

    @Override
    public void updateContactPhoto() {
    }

    /**
     * Writes each row's txtSummary text into the node tagged on that row; rows whose summary is
     * not an EditText keep their node unchanged.
     */
    private void processViewData(ViewGroup panel) {
        int count = panel.getChildCount();

        for (int i = 0; i < count; i++) {
            View child = panel.getChildAt(i);
            Object data = child.getTag();
            View view = child.findViewById(R.id.txtSummary);

            if (view != null && view instanceof EditText) {
                EditText summaryView = (EditText) view;
                if (data instanceof Node) {
                    ((Node) data).setSubText(summaryView.getEditableText().toString());
                }
            }
        }
    }

    /**
     * Rebinds every row of the panel from the Node tagged on it; each child's tag must be a Node
     * set earlier by initialItemView.
     */
    private void assignViewData(ViewGroup panel) {
        int count = panel.getChildCount();

        for (int i = 0; i < count; i++) {
            View child = panel.getChildAt(i);
            Object data = child.getTag();

            initialItemView((Node) data, child);
        }
    }

    /**
     * The save button and the photo are matched by view id; any other click is handled through the
     * Node tagged on the clicked view.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.actionBtn) {
            doSave();
        } else if (id == R.id.imgPhoto) {
            showChooseDialog();
        } else {
            Object data = v.getTag();
            if (data instanceof Node) {
                Node node = (Node) data;
                if (node instanceof ActionNode) {
                    ActionNode actionNode = (ActionNode) node;
                    // For the office row, office numbers are shown as the group being edited, and
                    // mobile and home numbers are passed as the others; the mobile and home
                    // branches below swap the roles in the same way.
                    if (actionNode.getType() == ContactItemType.OFFICE) {//phone
                        Activity activity = getActivity();
                        if (activity instanceof ContactInfoActivity) {
                            List<LiteTeleNumber> others = new ArrayList<>();
                            if (mMobileList != null)
                                others.addAll(mMobileList);
                            if (mHomeList != null)
                                others.addAll(mHomeList);
                            ((ContactInfoActivity) activity).showPhoneGroup(LiteContactHelper.getNumbers(mOfficeList),
                                    LiteContactHelper.getNumbers(others),
                                    LiteTeleNumberType.OFFICE.name(), false);
                        }
                    } else if (actionNode.getType() == ContactItemType.MOBILE) {//phone
                        Activity activity = getActivity();
                        if (activity instanceof ContactInfoActivity) {
                            List<LiteTeleNumber> others = new ArrayList<>();
                            if (mOfficeList != null)
                                others.addAll(mOfficeList);
                            if (mHomeList != null)
                                others.addAll(mHomeList);
                            ((ContactInfoActivity) activity).showPhoneGroup(LiteContactHelper.getNumbers(mMobileList),
                                    LiteContactHelper.getNumbers(others),
                                    LiteTeleNumberType.MOBILE.name(), false);
                        }
                    } else if (actionNode.getType() == ContactItemType.HOME) {//phone
                        Activity activity = getActivity();
                        if (activity instanceof ContactInfoActivity) {
                            List<LiteTeleNumber> others = new ArrayList<>();
                            if (mOfficeList != null)
                                others.addAll(mOfficeList);
                            if (mMobileList != null)
                                others.addAll(mMobileList);
                            ((ContactInfoActivity) activity).showPhoneGroup(LiteContactHelper.getNumbers(mHomeList),
                                    LiteContactHelper.getNumbers(others),
                                    LiteTeleNumberType.HOME.name(), false);
                        }
                    } else if (actionNode.getType() == ContactItemType.BIRTHDAY) {//date
                        // Opens the date dialog preset with the current birthday; the result comes
                        // back through onDateSet or onDateClear.
                        showDatePicker(mBirthday);
                    }
                }
            }
        }
    }

    /**
     * Binds a row: the title comes from the node's main text, and the summary's hint, icon and
     * editability depend on the node type.
     */
    @Override
    public void initialItemView(@NonNull Node node, View parent) {
        TextView headerView = parent.findViewById(R.id.txtTitle);
        TextView viewSummary = parent.findViewById(R.id.txtSummary);

        headerView.setText(node.getMainText());

        // Both the row and its summary carry the node, so a click on either reaches onClick with
        // it, and processViewData and assignViewData can find it from the row.
        parent.setTag(node);

        viewSummary.setTag(node);
        viewSummary.setOnClickListener(this);
        parent.setOnClickListener(this);

        if (node instanceof ActionNode) {
            ActionNode actionNode = (ActionNode) node;
            switch (actionNode.getType()) {
                case ContactItemType.EMAIL://email
                    viewSummary.setHint(R.string.abook_mycontact_placeholder_general);
                    viewSummary.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    viewSummary.setText(actionNode.getSubText());
                    viewSummary.setFocusable(true);
                    viewSummary.setFocusableInTouchMode(true);
                    break;
                // Phone rows get an arrow and are not made focusable here; a tap opens the phone
                // group editor instead of editing text.
                case ContactItemType.OFFICE:
                case ContactItemType.MOBILE:
                case ContactItemType.HOME:
                    viewSummary.setHint(R.string.common_not_yet_setting);
                    viewSummary.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow, 0);
                    viewSummary.setText(actionNode.getSubText());
                    break;
                // Keeps a reference to this view for the date callbacks; if the panel is rebuilt,
                // the newest birthday row replaces it.
                case ContactItemType.BIRTHDAY://date
                    viewSummary.setHint(R.string.common_not_yet_setting);
                    viewSummary.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow, 0);
                    viewSummary.setText(actionNode.getSubText());
                    mBirthdayContent = viewSummary;
                    break;
                // Reached by the company, department and title rows, whose negative codes do not
                // match any ContactItemType case above, so they become editable text.
                default:
                    viewSummary.setHint(R.string.abook_mycontact_placeholder_general);
                    viewSummary.setText(actionNode.getSubText());
                    viewSummary.setFocusable(true);
                    viewSummary.setFocusableInTouchMode(true);
            }
        }
    }

    /**
     * Registers this fragment as the date listener, so the dialog reports to onDateSet or
     * onDateClear.
     */
    protected void showDatePicker(String date) {
        DialogFragmentDate dateDialog = DialogFragmentDate.newInstance(date, this);

        dateDialog.show(getParentFragmentManager(), "DATEPICKER");
    }

    @Override
    public void updateTitle() {
        Activity activity = getActivity();

        if (activity instanceof UCBaseActivity) {
            // When a sub-screen is on top, the title bar is left untouched, and mRightBtn is not
            // assigned in this call.
            if (activity instanceof ContactInfoActivity && ((ContactInfoActivity) activity).isSubOnTop()) {
            } else {
                // Resets the title bar, then adds back navigation, the title and a save button
                // that reports to onClick.
                TitleBarController controller = ((UCBaseActivity) activity).getTitleBarController();

                controller.reset();
                controller.enableNaviBackGroup(view -> onBackClicked());
                controller.enableMainTitle(R.string.fun_title_personal_info);
                mRightBtn = controller.enableActionBtn(R.string.common_btn_save, this);
                ((UCBaseActivity) activity).getSearchBarController().showSearch(false);
            }
        }
    }

    /**
     * Closes the activity without saving anything that was entered.
     */
    protected void onBackClicked() {
        Activity activity = getActivity();

        if (activity != null)
            activity.finish();
    }

    /**
     * Parses the phone string and splits the numbers into office, home and mobile lists; numbers
     * of any other type are dropped.
     */
    @Override
    public void refreshView(String phones) {
        mPhones = phones;

        List<LiteTeleNumber> list = LiteContactHelper.getPhoneDatas(phones);

        // New lists on every call, so numbers from a previous call never carry over.
        mOfficeList = new ArrayList<>();
        mHomeList = new ArrayList<>();
        mMobileList = new ArrayList<>();

        for (LiteTeleNumber phoneData : list) {
            if (phoneData.getType().equals(LiteTeleNumberType.HOME))
                mHomeList.add(phoneData);
            else if (phoneData.getType().equals(LiteTeleNumberType.MOBILE))
                mMobileList.add(phoneData);
            else if (phoneData.getType().equals(LiteTeleNumberType.OFFICE))
                mOfficeList.add(phoneData);
        }

        // Rebuilds the data panel so the phone rows show the new lists.
        resetData();
    }

    /**
     * Stores the date string as given by the dialog and updates the row text directly, without
     * rebuilding the panel.
     */
    @Override
    public void onDateSet(String dateStr) {
        mBirthday = dateStr;
        mBirthdayContent.setText(dateStr);
    }

    @Override
    public void onDateClear() {
        // Uses the empty string, which initialData treats as blank the next time the panel is
        // rebuilt.
        mBirthday = "";
        mBirthdayContent.setText("");
    }
}
