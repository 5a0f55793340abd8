/*
 * Shows one external contact, loaded by the id in the fragment arguments, and lets the user switch
 * between a read-only view and an edit mode, save changes through the web agent, delete the
 * contact, toggle its favorite state, and dial or email from its fields. Rows are kept as two Node
 * lists, one for the company panel and one for the info panel, which ViewUtils renders while
 * calling back initialItemView for each row. Typed text flows from the row EditTexts into the
 * nodes and then into mContact in syncViewToContact, which runs before saves and before most
 * rebuilds. A new photo passes through three activity-result launchers: camera or picker fills a
 * cache file, the crop step writes a second cache file, and that file is decoded into
 * mPhotoBitmap. mEditMode controls both the title-bar button and how each row is wired, so
 * switchView or refreshView must run after it changes.
 */
package com.torbeto.mobile.ezuc.contact;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.ezuc.bean.web.LiteTeleNumberType;
import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.action.DialMyContact;
import com.torbeto.mobile.ezuc.action.PermissionCheck;
import com.torbeto.mobile.ezuc.bean.ActionNode;
import com.torbeto.mobile.ezuc.bean.Node;
import com.torbeto.mobile.ezuc.event.ChatMsgChangedEvent;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.BitmapUtil;
import com.torbeto.mobile.ezuc.util.LiteContactHelper;
import com.torbeto.mobile.ezuc.util.PhotoTask;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.ezuc.util.UriUtil;
import com.torbeto.mobile.ezuc.util.ViewUtils;
import com.torbeto.mobile.ezuc.util.WaitDialogFragment;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Serves as the row callback for ViewUtils, the contact fragment of its host activity, the click
 * listener for every clickable view it wires, and the target of the date picker, so a single
 * onClick dispatches by view id.
 */
public class ExternalContactFragment extends BaseFragment implements ViewUtils.ItemCreatedListener, ContactInfoActivity.IContactFragment, View.OnClickListener, DialogFragmentDate.IDateSetListener {
    public final static String EMAIL_PATTERN = "^[_A-Za-z\\d-+]+(\\.[_A-Za-z\\d-]+)*@[A-Za-z\\d-]+(\\.[A-Za-z\\d]+)*(\\.[A-Za-z]{2,})$";
    private long mId;
    /**
     * Set as soon as a delete is confirmed so refreshFavoriteView stops querying the favorite
     * state of a contact being removed.
     */
    private boolean mDeleteFalg;
    private boolean mFlagIsFavorite;
    /**
     * Saved and restored under the key "callType"; false each time the view is created.
     */
    private boolean mEditMode;
    private Button mDeleteBtn;
    /**
     * Title-bar action button returned by updateTitle; enableModify, disableModify, doSave and
     * updateComplete all use it, so updateTitle has to run before switchView.
     */
    private TextView mRightBtn;
    private LiteMyContact mContact;
    /**
     * Both lists are cleared and rebuilt on every refreshView; the row views hold these nodes as
     * tags, which is how processViewData writes typed text back into them.
     */
    private ArrayList<Node> mInfoData;
    private ArrayList<Node> mCompanyData;
    private LinearLayout mCompanyPanel;
    /**
     * True only after a successful crop or a restore of a cropped image; it gates the photo upload
     * in doSave and the bitmap saved in onSaveInstanceState.
     */
    private boolean mChangePhoto;
    /**
     * Also holds a photo downloaded from the server, so mChangePhoto, not this field being
     * non-null, marks a photo the user changed.
     */
    private Bitmap mPhotoBitmap;
    private ImageView mPhotoImage;
    private EditText mName;
    private ImageView mFavorite;
    private LinearLayout mDataPanel;
    /**
     * Runner for the current photo download; updateContactPhoto replaces it, and onDestroyView
     * shuts it down.
     */
    private TaskRunner taskRunner;
    private View mPhotoEditHint;

    /**
     * Launchers are registered in onCreate because AndroidX requires registration before the
     * fragment is started; the photo dialog starts the first two, and both hand off to the crop
     * launcher.
     */
    private ActivityResultLauncher<Intent> takePictureLauncher;
    private ActivityResultLauncher<Intent> photoPickerLauncher;
    private ActivityResultLauncher<Intent> photoCropLauncher;

    /**
     * Tags under which dialogs are shown, so onSaveInstanceState, showProgressDialog and
     * cancelProgress can find them again in the parent fragment manager.
     */
    private static class DialogTag {
        final static String PROGRESS = "PROGRESS";
        final static String CONFIRMDELETE = "CONFIRMDELETE";
        final static String CHOOSEDIALOG = "CHOOSEDIALOG";
        final static String CONFIRMHALT = "CONFIRMHALT";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera result intent is not read; success is judged only by whether the camera wrote
        // uc_photo.jpg in the external cache directory.
        takePictureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() != Activity.RESULT_OK) {
                return;
            }

            FragmentActivity fragmentActivity = getActivity();
            File photoFile = new File(fragmentActivity.getExternalCacheDir(), "uc_photo.jpg");
            if (photoFile.exists()) {
                // The crop step is given a FileProvider content URI for the cache file, not the
                // file path itself.
                Uri photoUri = FileProvider.getUriForFile(fragmentActivity, "com.torbeto.mobileapp.ezuc.provider", photoFile);
                // The crop output name must match the file that photoCropLauncher decodes
                // afterwards.
                File cropFile = new File(fragmentActivity.getExternalCacheDir(), "uc_crop.jpg");
                //crop起始畫面
                AppUtils.cropPhoto(photoUri, fragmentActivity, photoCropLauncher,cropFile);
            } else {
                Log.e(getClass().getSimpleName(), "Can't find photo!");
                ToastUtil.show(fragmentActivity, "Can't find photo!", Toast.LENGTH_SHORT);
            }
        });

        // A picked image is copied into the same uc_photo.jpg the camera uses, so both sources
        // reach the crop step the same way; a cancelled pick, null result data or failed copy ends
        // here without changing the photo.
        photoPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                FragmentActivity act = getActivity();
                if (result.getData() != null) {
                    // 取得檔案的 Uri
                    Uri photoUri = result.getData().getData();
                    if (photoUri != null) {
                        File photoFile = new File(act.getExternalCacheDir(), "uc_photo.jpg");
                        boolean bSuccess = UriUtil.readFileFromUri(act, photoUri, photoFile);
                        if (bSuccess) {
                            // 轉為永久URI 才能執行 Crop
                            Uri updateUri = FileProvider.getUriForFile(act, "com.torbeto.mobileapp.ezuc.provider", photoFile);
                            File cropFile = new File(act.getExternalCacheDir(), "uc_crop.jpg");
                            AppUtils.cropPhoto(updateUri, act, photoCropLauncher,cropFile);
                        }
                    } else {
                        Log.e(getClass().getSimpleName(), "Return null URI!");
                        ToastUtil.show(act, "Return null URI!", Toast.LENGTH_SHORT);
                    }
                }
            }
        });

        // Decodes uc_crop.jpg into the photo; mChangePhoto is set only when a bitmap was produced,
        // and an IOException is logged with the current photo left as it was.
        photoCropLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                FragmentActivity act = getActivity();
                File cropPhotoFile = new File(act.getExternalCacheDir(), "uc_crop.jpg");
                if (cropPhotoFile.exists()) {
                    Uri uri = FileProvider.getUriForFile(act, "com.torbeto.mobileapp.ezuc.provider", cropPhotoFile);
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(act.getContentResolver(), uri);
                        if (bitmap != null) {
                            mChangePhoto = true;
                            mPhotoBitmap = bitmap;
                            mPhotoImage.setImageBitmap(bitmap);
                        }
                    } catch (IOException e) {
                        Log.e("ExternalContactFragment", "ERROR:" + e.getMessage(),e);
                    }
                }else{
                    Log.e(getClass().getSimpleName(), "Return null data!");
                    ToastUtil.show(act, "Return null data!", Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resets the title, search and status bars first so that updateTitle below starts from a
        // clean title bar.
        clearGlobalView();
        mChangePhoto = false;
        Bundle bundle = getArguments();
        // Without arguments there is no contact id, so no view is built; everything below uses
        // mContact as loaded here.
        if (bundle != null) {
            mId = bundle.getLong("id");
            mContact = ContactManager.getExternalContact(getActivity(), mId);
            mDeleteFalg = false;
        } else {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_viewmycontact, container, false);
        // Every new view starts in read mode; onViewStateRestored, which runs later, may switch it
        // back to edit mode.
        mEditMode = false;

        // Must run before switchView, because it assigns mRightBtn, whose text enableModify and
        // disableModify set.
        updateTitle();
        mDeleteBtn = view.findViewById(R.id.delete);
        mCompanyPanel = view.findViewById(R.id.toppanel);
        mDataPanel = view.findViewById(R.id.bottompanel);
        mPhotoImage = view.findViewById(R.id.imgPhoto);
        mFavorite = view.findViewById(R.id.favorite);
        mName = view.findViewById(R.id.name);
        mPhotoEditHint = view.findViewById(R.id.edithint);

        mFavorite.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);

        // Fresh lists for this view; initialData and initialCompanyData log and return when these
        // are null.
        mInfoData = new ArrayList<>();
        mCompanyData = new ArrayList<>();

        mName.setText(mContact.getName());
        switchView();
        refreshFavoriteView();
        // Shows the default or cached icon at once; updateContactPhoto may replace it when the
        // download finishes.
        ViewUtils.setMyContactIcon(getActivity(), mContact, mPhotoImage);
        // When saved state holds a cropped image, the download is skipped so the server photo
        // cannot overwrite the image that onViewStateRestored puts back.
        if (savedInstanceState == null || savedInstanceState.getParcelable("image") == null) {
            updateContactPhoto();
        }

        return view;
    }

    /**
     * Called from DeleteConfirmFragement after the user confirms; removes the contact from
     * favorites first, then deletes it, posts events so history and chat lists refresh, and closes
     * the activity.
     */
    public void onDeleteClick() {
        mDeleteFalg = true;
        if (mId < 0) {
            return;
        }
        FragmentActivity activity = getActivity();
        String peer = String.valueOf(mId);

        if (ContactManager.isInMyFavorite(activity, peer, 2)) {
            getWebAgent().removeFavorite(peer, 2);
        }

        getWebAgent().deleteExternalContact(peer);
        EventBus.getDefault().post(new ContactHistoryChangedEvent());
        // The chat event uses the same "<id>@externalcontact" jid that the rows carry.
        EventBus.getDefault().post(new ChatMsgChangedEvent(peer + "@externalcontact"));
        activity.finish();
    }

    /**
     * Applies mEditMode to the header widgets, rebuilds both row panels, and dismisses any upload
     * progress dialog; called from onCreateView, onResume, the Edit button and updateComplete.
     */
    private void switchView() {
        Log.i(getClass().getSimpleName(), "switchView");
        if (mEditMode) {
            enableModify();
        } else {
            disableModify();
        }
        refreshView();

        cancelProgress();
    }

    @Override
    public synchronized void refreshView() {
        initialCompanyData();
        initialData();
        ViewUtils.initialDataView(mCompanyPanel, mCompanyData, this);
        ViewUtils.initialDataView(mDataPanel, mInfoData, this);
    }

    @Override
    public void updateContactPhoto() {
        Log.i(getClass().getSimpleName(), "updateContactPhoto");
        // Downloads only when the contact is marked as having a photo; otherwise the icon set in
        // onCreateView stays.
        if (mContact != null && mContact.isPhotoFlag()) {
            // The previous runner is shut down before a new one is created, so at most one runner
            // is kept at a time.
            if (taskRunner != null) {
                taskRunner.onDestroy();
            }

            taskRunner = MyApplication.newTaskRunner();

            PhotoTask data = new PhotoTask(getActivity(), "/ucrm/contact/showBigPhoto?contactId=", mContact.getId(), String.valueOf(mContact.getId().longValue()));
            taskRunner.executeAsync(data, result -> {
                // A null result means the download failed, and the default icon replaces whatever
                // icon was showing.
                if (result != null) {
                    mPhotoBitmap = result;
                    mPhotoImage.setImageBitmap(result);
                } else {
                    ViewUtils.setDefaultIcon(getActivity(), mPhotoImage);
                    Log.i(getClass().getSimpleName(), "load image fail");
                }
            });
        }
        // Runs right away and does not wait for the download.
        cancelProgress();
    }

    @Override
    public void refreshFavoriteView() {
        // Skipped once a delete is underway; otherwise it reads the favorite state and re-enables
        // the button that addOrRemoveFavorite disabled.
        if (!mDeleteFalg) {
            String peer = String.valueOf(mContact.getId().longValue());
            mFlagIsFavorite = ContactManager.isInMyFavorite(getActivity(), peer, 2);
            resetFavoriteView();
            mFavorite.setEnabled(true);
        }

    }

    private void resetFavoriteView() {
        // Returns when the fragment has no context, leaving the icon as it was.
        Context context = getContext();
        if (context == null) return;

        if (mFlagIsFavorite) {
            mFavorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.addressbook_popup_favorite_yes));
        } else {
            mFavorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.addressbook_popup_favorite_no));
        }
    }

    /**
     * The only place the "id" argument is set, which onCreateView needs in order to build a view.
     */
    public static ExternalContactFragment newInstance(long id) {
        ExternalContactFragment f = new ExternalContactFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("id", id);
        f.setArguments(bundle);
        return f;
    }


    private void enableModify() {
        // The photo listener is added here; disableModify leaves it in place, but onClick opens
        // the photo dialog only in edit mode.
        mPhotoImage.setOnClickListener(this);
        mName.setOnClickListener(this);
        mName.setFocusableInTouchMode(true);
        mName.setFocusable(true);
        mDeleteBtn.setVisibility(View.VISIBLE);
        mPhotoEditHint.setVisibility(View.VISIBLE);
        // The favorite toggle is hidden while editing and shown again by disableModify.
        mFavorite.setVisibility(View.GONE);
        mRightBtn.setText(R.string.common_btn_save);
    }

    private void disableModify() {
        // The delete button stays visible in both modes.
        mDeleteBtn.setVisibility(View.VISIBLE);
        mName.setOnClickListener(null);
        mName.setFocusableInTouchMode(false);
        mName.setFocusable(false);
        mPhotoEditHint.setVisibility(View.GONE);
        mFavorite.setVisibility(View.VISIBLE);
        mRightBtn.setText(R.string.common_btn_edit);
    }
    
    /**
     * Builds the info rows in a fixed order: phone rows from the helper, then birthday, then
     * email.
     */
    protected void initialData() {
        if (mInfoData == null) {
            Log.e(getClass().getSimpleName(), "initialContactInfoData fail");
            return;
        }

        mInfoData.clear();
        List<LiteTeleNumber> officelist = mContact.getOfficePhone();
        List<LiteTeleNumber> cellphonelist = mContact.getMobilePhone();
        List<LiteTeleNumber> homelist = mContact.getHomePhone();

        // This jid travels in each node and is what DialMyContact receives through getJid in
        // doAction.
        String contactId = mContact.getId() + "@externalcontact";
        LiteContactHelper.addTelephonesByMyContact(getActivity(), mInfoData, mEditMode, officelist, cellphonelist, homelist, contactId);

        // Every phone row gets the same layout, whatever the helper assigned.
        for (Node node : mInfoData) {
            node.setLayoutId(R.layout.adapter_item_addcontact);
        }

        // The undefine flag of the birthday node is the inverse of this value, so a blank birthday
        // marks the node as undefined.
        boolean enableEdit = StringUtils.isNotBlank(mContact.getBirthDayStr());
        ActionNode node = new ActionNode(contactId,
                getString(R.string.abook_birthday),
                mContact.getBirthDayStr(), !enableEdit,
                ContactItemType.BIRTHDAY);
        node.setResid(R.drawable.date);
        node.setLayoutId(R.layout.adapter_item_addcontact);
        mInfoData.add(node);

        boolean undefined = StringUtils.isBlank(mContact.getEmail());
        node = new ActionNode(
                contactId,
                getString(R.string.abook_email),
                mContact.getEmail(),
                undefined,
                ContactItemType.EMAIL
        );
        // Only the email row has an action, which lets initialActionView show it as a tappable
        // link when it holds a defined address.
        node.setHasAction(true);
        node.setResid(R.drawable.email);
        node.setLayoutId(R.layout.adapter_item_viewcontactdept);
        mInfoData.add(node);

    }

    /**
     * Builds the company, department and title rows in that order; syncViewToContact maps them
     * back to mContact by these same type constants.
     */
    protected void initialCompanyData() {
        if (mCompanyData == null) {
            Log.e(getClass().getSimpleName(), "initialDepartmentData fail");
            return;
        }

        mCompanyData.clear();

        String contactId = mContact.getId() + "@externalcontact";
        Log.i(getClass().getSimpleName(), "initialDepartmentData:");
        ActionNode companyNode = new ActionNode(
                contactId,
                getString(R.string.abook_mycontact_label_company_name),
                mContact.getCompany(),
                false,
                AddMyContactFragment.ContactItem.COMPANY
        );
        companyNode.setLayoutId(R.layout.adapter_item_viewcontactdept);
        mCompanyData.add(companyNode);

        ActionNode orgNode = new ActionNode(
                contactId,
                getString(R.string.abook_mycontact_label_department),
                mContact.getOrganization(),
                false,
                AddMyContactFragment.ContactItem.DEPARTMENT
        );
        orgNode.setLayoutId(R.layout.adapter_item_viewcontactdept);
        mCompanyData.add(orgNode);

        ActionNode titleNode = new ActionNode(
                contactId,
                getString(R.string.abook_mycontact_label_job_title),
                mContact.getTitle(),
                false,
                AddMyContactFragment.ContactItem.TITLE
        );
        titleNode.setLayoutId(R.layout.adapter_item_viewcontactdept);
        mCompanyData.add(titleNode);

    }

    /**
     * Edit-mode wiring: email and other free-text rows become focusable for in-place typing, while
     * birthday and phone rows get an arrow and a click listener that opens a picker or phone
     * editor; rows that are not ActionNodes are left alone.
     */
    private void initialEditView(final View parent, TextView txtSummary, final Node node) {
        Context context = getContext();
        if (context == null || !(node instanceof ActionNode)) return;

        ActionNode actionNode = (ActionNode) node;

        txtSummary.setGravity(Gravity.END);
        txtSummary.setText(actionNode.getSubText());

        // Tags on both views let processViewData find the node from the row and let doEdit find it
        // from the clicked summary.
        parent.setTag(node);
        txtSummary.setTag(node);

        txtSummary.setTextColor(ContextCompat.getColor(context, R.color.Black));
        int type = actionNode.getType();
        if (type == ContactItemType.EMAIL) {
            txtSummary.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            txtSummary.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            txtSummary.setFocusable(true);
            txtSummary.setFocusableInTouchMode(true);
            txtSummary.setHint(R.string.abook_mycontact_placeholder_general);
        } else if (type == ContactItemType.BIRTHDAY) {
            txtSummary.setHint(R.string.common_not_yet_setting);
            txtSummary.setOnClickListener(this);
            txtSummary.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow, 0);
        } else if (type != ContactItemType.OFFICE
                && type != ContactItemType.MOBILE
                && type != ContactItemType.HOME) {
            txtSummary.setHint(R.string.abook_mycontact_placeholder_general);
            txtSummary.setFocusable(true);
            txtSummary.setFocusableInTouchMode(true);
        } else {
            txtSummary.setHint(R.string.common_not_yet_setting);
            txtSummary.setOnClickListener(this);
            txtSummary.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow, 0);
        }
    }

    /**
     * Read-mode wiring: a blank value or the literal text "null" shows the not-yet-set string,
     * phone rows get call buttons and left alignment, and focus is turned off so nothing can be
     * typed.
     */
    private void initialActionView(final View parent, TextView txtSummary, final Node node) {
        Context context = getContext();
        if (context == null) return;

        if (!StringUtils.isNotBlank(node.getSubText()) || "null".equalsIgnoreCase(node.getSubText())) {
            txtSummary.setText(R.string.common_not_yet_setting);
        } else {
            txtSummary.setText(node.getSubText());
        }

        if (node instanceof ActionNode) {
            ActionNode actionNode = (ActionNode) node;
            int type = actionNode.getType();
            if (type == ContactItemType.OFFICE
                    || type == ContactItemType.MOBILE
                    || type == ContactItemType.HOME) {
                txtSummary.setGravity(Gravity.START);
                showMobileCallBtn(parent, actionNode);
            } else {
                txtSummary.setGravity(Gravity.END);
            }

            txtSummary.setOnClickListener(this);

            // Link color and a clickable row are given only to non-blank, defined nodes that have
            // an action, which in this file is the email row.
            if (StringUtils.isNotBlank(node.getSubText()) && !actionNode.isUndefine() && actionNode.hasAction()) {
                txtSummary.setTextColor(ContextCompat.getColor(context, R.color.contactinfo_linktextcolor));
                parent.setClickable(true);
                parent.setOnClickListener(this);
            } else {
                txtSummary.setTextColor(ContextCompat.getColor(context, R.color.Black));
            }

            parent.setTag(actionNode);
            txtSummary.setTag(actionNode);
        } else {
            txtSummary.setGravity(Gravity.START);
            txtSummary.setTextColor(ContextCompat.getColor(context, R.color.Black));
            txtSummary.setText(node.getSubText());
        }

        txtSummary.setFocusable(false);
        txtSummary.setFocusableInTouchMode(false);
    }


    @Override
    public void initialItemView(final Node node, View convertView) {
        TextView txtTitle = convertView.findViewById(R.id.txtTitle);
        if (txtTitle != null) {
            txtTitle.setText(node.getMainText());
            txtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        TextView txtSummary = convertView.findViewById(R.id.txtSummary);

        convertView.setOnClickListener(null);
        convertView.setClickable(false);

        if (txtSummary != null) {
            if (mEditMode) {
                initialEditView(convertView, txtSummary, node);
            } else {
                txtSummary.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                initialActionView(convertView, txtSummary, node);
            }
        }
    }

    /**
     * Both buttons carry the phone node as their tag; onClick reads it to pick the number to dial.
     */
    private void showMobileCallBtn(View parent, ActionNode actionNode) {
        Log.i(getClass().getSimpleName(), "showMobileCallBtn");
        // The mobile dial-out button is shown only on non-tablet devices; the other call button is
        // shown whenever the row layout has it.
        if (!AppUtils.isTablet(getActivity())) {
            ImageView imgMobileCallOut = parent.findViewById(R.id.imgMobileCallOut);
            if (imgMobileCallOut != null) {
                imgMobileCallOut.setVisibility(View.VISIBLE);
                imgMobileCallOut.setOnClickListener(this);
                imgMobileCallOut.setTag(actionNode);
            } else {
                Log.i(getClass().getSimpleName(), "imgMobileCallOut nn");
            }
        }
        ImageView imgCallOut = parent.findViewById(R.id.imgUcCallOut);
        if (imgCallOut != null) {
            imgCallOut.setVisibility(View.VISIBLE);
            imgCallOut.setOnClickListener(this);
            imgCallOut.setTag(actionNode);
        } else {
            Log.i(getClass().getSimpleName(), "imgUcCallOut nn");
        }
    }

    /**
     * Resets the three shared bars of the host activity; does nothing when the host is not a
     * UCBaseActivity.
     */
    private void clearGlobalView() {
        FragmentActivity activity = getActivity();
        if (activity instanceof UCBaseActivity) {
            UCBaseActivity ucBaseActivity = (UCBaseActivity) activity;
            ucBaseActivity.getTitleBarController().reset();
            ucBaseActivity.getSearchBarController().reset();
            ucBaseActivity.getStatusBarController().reset();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        switchView();
    }

    @Override
    public void onDestroyView() {
        // Shuts down the runner and nulls it, so the next updateContactPhoto creates a new one.
        super.onDestroyView();
        if (taskRunner != null) {
            taskRunner.onDestroy();
            taskRunner = null;
        }
    }

    /**
     * Returns the view to read mode and re-enables the action button that doSave disabled before
     * sending the update.
     */
    public void updateComplete() {
        Log.i(getClass().getSimpleName(), "updateComplete");
        switchView();
        mRightBtn.setEnabled(true);
    }

    /**
     * Validates, then sends the modify request and, if the user changed the photo, a separate
     * photo upload.
     */
    private void doSave() {
        String displayName = mName.getEditableText().toString();
        // A blank name sets an error on the field and leaves edit mode on.
        if (!StringUtils.isNotBlank(displayName)) {
            mName.setError(getString(R.string.common_validation_field_required));
            return;
        }

        // Copies typed text into mContact first, so the checks and the request below see the
        // edited values.
        syncViewToContact();
        String email = mContact.getEmail();

        // A blank email is not checked and is sent as it is.
        if (StringUtils.isNotBlank(email)) {
            email = email.trim();
            Pattern eMailRegex = Pattern.compile(EMAIL_PATTERN);
            Matcher eMailMatcher = eMailRegex.matcher(email);

            if (!eMailMatcher.matches()) {
                ToastUtil.show(getActivity(), getString(R.string.abook_validation_email_format_incorrect), Toast.LENGTH_SHORT);
                return;
            }

            // The limit applies to the trimmed address: 50 characters pass, 51 are rejected, and
            // edit mode stays on.
            if (email.length() > 50) {
                ToastUtil.show(getActivity(), getString(R.string.abook_validation_email_length_incorrect), Toast.LENGTH_SHORT);
                return;
            }
        }

        // 取得目前電話資料
        List<LiteTeleNumber> itemlist = mContact.getTelephones();
        String phoneList = LiteContactHelper.getNumbers(itemlist);

        // Edit mode ends before the request is sent; the button stays disabled until
        // updateComplete.
        mEditMode = false;
        mRightBtn.setEnabled(false);
        getWebAgent().modifyExternalContact(mId,
                displayName,
                phoneList,
                mContact.getCompany(),
                mContact.getOrganization(),
                mContact.getTitle(),
                mContact.getBirthDayStr(),
                email);

        if (mPhotoBitmap != null && mChangePhoto) {
            showProgressDialog();
            // The bitmap is sent base64-encoded; the progress dialog shown here is dismissed by
            // cancelProgress in a later switchView.
            getWebAgent().changeExternalContactPhoto(mId, BitmapUtil.encodeTobase64(mPhotoBitmap));
        }
        // Rebuilds only the rows, now in read mode; the header widgets keep their edit state until
        // switchView runs.
        refreshView();

    }

    /**
     * Visits only direct children of the panel and copies text only where the summary is an
     * EditText and the child's tag is a Node; other rows keep their node values.
     */
    private void processViewData(ViewGroup panel) {
        View child;
        int index = 0;
        int size = panel.getChildCount();
        Object data;
        while (index < size) {
            child = panel.getChildAt(index);
            data = child.getTag();
            View view = child.findViewById(R.id.txtSummary);
            if (view != null && view instanceof EditText) {
                EditText txtSummary = (EditText) view;
                if (data instanceof Node) {
                    Node node = (Node) data;
                    String text = txtSummary.getEditableText().toString();
                    node.setSubText(text);
                }
            }
            index++;
        }
    }


    /**
     * Disables the button until refreshFavoriteView re-enables it, and flips the local flag at
     * once rather than waiting for the add or remove to finish.
     */
    private void addOrRemoveFavorite() {
        mFavorite.setEnabled(false);
        if (mFlagIsFavorite) {
            AppUtils.doRemoveMyFavorite(getActivity(), String.valueOf(mContact.getId().longValue()), 2);
        } else {
            AppUtils.doAddMyFavorite(getActivity(), String.valueOf(mContact.getId().longValue()), 2);
        }

        mFlagIsFavorite = !mFlagIsFavorite;
        resetFavoriteView();
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();
        int viewId = v.getId();
        if (viewId == R.id.actionBtn) {
            // Leaving edit mode saves; entering it only switches the view
            boolean wasEditMode = mEditMode;
            if (wasEditMode) {
                doSave();
            } else {
                mEditMode = true;
                switchView();
            }
        } else if (viewId == R.id.imgPhoto) {
            if (mEditMode) {
                // Outside edit mode a tap on the photo does nothing.
                showChooseDialog();
            }
        } else if (viewId == R.id.delete) {
            showDeleteConfirm();
        } else if (viewId == R.id.favorite) {
            addOrRemoveFavorite();
        } else if (viewId == R.id.imgUcCallOut) {
            Log.i(getClass().getSimpleName(), "imgUcCallOut");
            doAction(v);
        } else if (viewId == R.id.imgMobileCallOut) {
            Log.i(getClass().getSimpleName(), "imgMobileCallOut");
            final Object tag = v.getTag();
            if (tag instanceof ActionNode) {
                ActionNode actionNode = (ActionNode) tag;
                Log.i(getClass().getSimpleName(), "imgMobileCallOut:" + actionNode.getSubText());
                // Dials the text of the phone node through the device dialer, unlike imgUcCallOut,
                // which goes through doAction.
                AppUtils.startMobileDialOut(activity, actionNode.getSubText());
            }
        } else {
            if (mEditMode) {
                doEdit(v);
            } else {
                doAction(v);
            }
        }
    }

    /**
     * The dialog receives the camera and picker launchers, so their results arrive at the
     * callbacks registered in onCreate.
     */
    public void showChooseDialog() {
        FragmentManager fm = getParentFragmentManager();
        DialogFragmentPhoto fragment = new DialogFragmentPhoto(takePictureLauncher, photoPickerLauncher);
        fragment.show(fm, DialogTag.CHOOSEDIALOG);
    }

    /**
     * Ignores blank rows and rows showing the not-yet-set text; email opens a send dialog for
     * mContact's address, and phone types dial the node's number.
     */
    private void doAction(final View v) {
        final Object tag = v.getTag();
        if (tag instanceof ActionNode) {
            ActionNode actionNode = (ActionNode) tag;
            FragmentActivity activity = getActivity();
            if (StringUtils.isNotBlank(actionNode.getSubText()) && !actionNode.getSubText().equals(getString(R.string.common_not_yet_setting))) {
                switch (actionNode.getType()) {
                    case ContactItemType.EMAIL:
                        AppUtils.doSendEmail(activity, "", mContact.getEmail(), "", "plain/text", getString(R.string.abook_title_send_email_dialog));
                        break;
                    case ContactItemType.OFFICE:
                    case ContactItemType.MOBILE:
                    case ContactItemType.HOME:
                        Log.i(getClass().getSimpleName(), "call out " + actionNode.getSubText());
                        // The dial action is stored on the activity and run by its microphone
                        // permission check; a host that is not a PermissionCheck gets no call.
                        if (activity instanceof PermissionCheck) {
                            PermissionCheck permissionCheck = (PermissionCheck) activity;
                            permissionCheck.setPermissionAction(new DialMyContact(activity, actionNode.getSubText(), actionNode.getJid(),false));
                            permissionCheck.checkMicPermission();
                        }
                        break;
                    default:
                        Log.i(getClass().getSimpleName(), "onItemClick do nothing");
                }
            }
        }
    }

    /**
     * Birthday opens the date picker; each phone type opens the host's phone-group editor with
     * that type's numbers and, as the second argument, the numbers of the other two types, for
     * example MOBILE passes the mobile list against office plus home.
     */
    private void doEdit(final View v) {
        final Object tag = v.getTag();
        if (tag instanceof ActionNode) {
            ActionNode actionNode = (ActionNode) tag;
            FragmentActivity activity = getActivity();
            String officeNum;
            String mobileNum;
            String homeNum;
            switch (actionNode.getType()) {
                case ContactItemType.BIRTHDAY:
                    showDatePicker(mContact.getBirthDayStr());
                    break;
                case ContactItemType.HOME:
                    if (activity instanceof ContactInfoActivity) {
                        List<LiteTeleNumber> officePhone = mContact.getOfficePhone();
                        List<LiteTeleNumber> mobilePhone = mContact.getMobilePhone();
                        List<LiteTeleNumber> homePhone = mContact.getHomePhone();
                        homeNum = LiteContactHelper.getNumbers(homePhone);

                        ArrayList<LiteTeleNumber> aryOtherPhone = new ArrayList<>();
                        if (officePhone != null) {
                            aryOtherPhone.addAll(officePhone);
                        }
                        if (mobilePhone != null) {
                            aryOtherPhone.addAll(mobilePhone);
                        }
                        String otherNumber = LiteContactHelper.getNumbers(aryOtherPhone);
                        ContactInfoActivity act = (ContactInfoActivity) activity;
                        // The edited numbers come back through refreshView(String); nothing
                        // happens when the host is not a ContactInfoActivity.
                        act.showPhoneGroup(homeNum, otherNumber, LiteTeleNumberType.HOME.name(), false);
                    }
                    break;
                case ContactItemType.MOBILE:
                    if (activity instanceof ContactInfoActivity) {
                        List<LiteTeleNumber> officePhone = mContact.getOfficePhone();
                        List<LiteTeleNumber> mobilePhone = mContact.getMobilePhone();
                        List<LiteTeleNumber> homePhone = mContact.getHomePhone();
                        mobileNum = LiteContactHelper.getNumbers(mobilePhone);

                        ArrayList<LiteTeleNumber> aryOtherPhone = new ArrayList<>();
                        if (officePhone != null) {
                            aryOtherPhone.addAll(officePhone);
                        }
                        if (homePhone != null) {
                            aryOtherPhone.addAll(homePhone);
                        }
                        String otherNumber = LiteContactHelper.getNumbers(aryOtherPhone);

                        ContactInfoActivity act = (ContactInfoActivity) activity;
                        act.showPhoneGroup(mobileNum, otherNumber, LiteTeleNumberType.MOBILE.name(), false);
                    }
                    break;
                case ContactItemType.OFFICE:
                    if (activity instanceof ContactInfoActivity) {
                        List<LiteTeleNumber> officePhone = mContact.getOfficePhone();
                        List<LiteTeleNumber> mobilePhone = mContact.getMobilePhone();
                        List<LiteTeleNumber> homePhone = mContact.getHomePhone();
                        officeNum = LiteContactHelper.getNumbers(officePhone);

                        ArrayList<LiteTeleNumber> aryOtherPhone = new ArrayList<>();
                        if (mobilePhone != null) {
                            aryOtherPhone.addAll(mobilePhone);
                        }
                        if (homePhone != null) {
                            aryOtherPhone.addAll(homePhone);
                        }
                        String otherNumber = LiteContactHelper.getNumbers(aryOtherPhone);

                        ContactInfoActivity act = (ContactInfoActivity) activity;
                        act.showPhoneGroup(officeNum, otherNumber, LiteTeleNumberType.OFFICE.toString(), false);
                    }
                    break;
                default:
                    Log.i(getClass().getSimpleName(), "onItemClick do nothing");
            }
        }
    }

    /**
     * The picker reports back through onDateSet or onDateClear on this fragment.
     */
    protected void showDatePicker(String birthday) {
        FragmentManager fm = getParentFragmentManager();
        DialogFragmentDate fragment = DialogFragmentDate.newInstance(birthday, this);
        fragment.show(fm, "DATEPICKER");
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mEditMode = savedInstanceState.getBoolean("callType");
            if (mEditMode) {
                enableModify();
            } else {
                disableModify();
            }
            mChangePhoto = savedInstanceState.getBoolean("txtStatus");
            // The saved bitmap exists only when the photo had been changed, matching the condition
            // used in onSaveInstanceState.
            if (mChangePhoto) {
                Bitmap bitmap = savedInstanceState.getParcelable("image");
                if (bitmap != null) {
                    mPhotoBitmap = bitmap;
                    mPhotoImage.setImageBitmap(bitmap);
                }
            }
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Open dialogs are dismissed before state is saved; the photo and delete dialogs take
        // launchers and this fragment through their constructors, and the framework does not pass
        // such arguments when it recreates fragments.
        FragmentManager fm = getParentFragmentManager();
        DialogFragment fragment;
        fragment = (DialogFragment) fm.findFragmentByTag("DATEPICKER");
        if (fragment != null) {
            fragment.dismiss();
        }

        fragment = (DialogFragment) fm.findFragmentByTag(DialogTag.CHOOSEDIALOG);
        if (fragment != null) {
            fragment.dismiss();
        }

        fragment = (DialogFragment) fm.findFragmentByTag(DialogTag.PROGRESS);
        if (fragment != null) {
            fragment.dismiss();
        }

        fragment = (DialogFragment) fm.findFragmentByTag(DialogTag.CONFIRMDELETE);
        if (fragment != null) {
            fragment.dismiss();
        }
        // The keys "callType" and "txtStatus" must match those read in onViewStateRestored.
        outState.putBoolean("callType", mEditMode);
        outState.putBoolean("txtStatus", mChangePhoto);
        // Only a user-changed photo is kept; a downloaded one is fetched again on recreation.
        if (mPhotoBitmap != null && mChangePhoto) {
            outState.putParcelable("image", mPhotoBitmap);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns without showing a dialog when a fragment with the progress tag already exists and is
     * detached.
     */
    private void showProgressDialog() {
        FragmentManager fm = getParentFragmentManager();
        DialogFragment oldFragment = (DialogFragment) fm.findFragmentByTag(DialogTag.PROGRESS);
        if (oldFragment != null && oldFragment.isDetached()) {
            return;
        }
        String mesg = getString(R.string.abook_notice_image_is_uploading);
        AppUtils.showWaitingDialog(fm, mesg, true, DialogTag.PROGRESS);
    }

    /**
     * Dismisses the tagged fragment only when it is a WaitDialogFragment; otherwise nothing
     * happens.
     */
    private void cancelProgress() {
        FragmentManager fm = getParentFragmentManager();
        Fragment fragment = fm.findFragmentByTag(DialogTag.PROGRESS);
        if (fragment instanceof WaitDialogFragment) {
            WaitDialogFragment wd = (WaitDialogFragment) fragment;
            wd.dismiss();
        }
    }

    @Override
    public void updateTitle() {
        FragmentActivity activity = getActivity();
        if (activity instanceof UCBaseActivity) {
            UCBaseActivity ucBaseActivity = (UCBaseActivity) activity;

            if (activity instanceof ContactInfoActivity && ((ContactInfoActivity) activity).isSubOnTop()) {
                return;
            }
            TitleBarController barController = ucBaseActivity.getTitleBarController();

            barController.enableNaviBackGroup(v -> onBackClicked());
            barController.enableMainTitle(R.string.fun_title_personal_info);
            if (mEditMode) {
                // The button label follows mEditMode, so calling this after a mode change keeps
                // the label and the click behaviour in step.
                mRightBtn = barController.enableActionBtn(R.string.common_btn_save, this);
            } else {
                mRightBtn = barController.enableActionBtn(R.string.common_btn_edit, this);
            }
            ucBaseActivity.getSearchBarController().showSearch(false);
        }
    }

    private void onBackClicked() {
        getActivity().finish();
    }

    @Override
    public void refreshView(String phoneList) {
        // 將電話號碼轉成 LiteTeleNumber 以利後續顯示
        List<LiteTeleNumber> phoneDataList = LiteContactHelper.getPhoneDatas(phoneList);
        mContact.setTelephones(phoneDataList);
        syncViewToContact();
        refreshView();
    }

    /**
     * Two steps: EditText text into the nodes, then node values into mContact by type; phones and
     * birthday are not copied here because refreshView(String) and the date callbacks set them on
     * mContact directly.
     */
    private void syncViewToContact() {
        processViewData(mCompanyPanel);
        processViewData(mDataPanel);

        if (mCompanyData != null) {
            for (Node node : mCompanyData) {
                if (node instanceof ActionNode) {
                    ActionNode actionNode = (ActionNode) node;
                    String text = node.getSubText();
                    switch (actionNode.getType()) {
                        case AddMyContactFragment.ContactItem.COMPANY:
                            mContact.setCompany(text);
                            break;
                        case AddMyContactFragment.ContactItem.DEPARTMENT:
                            mContact.setOrganization(text);
                            break;
                        case AddMyContactFragment.ContactItem.TITLE:
                            mContact.setTitle(text);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        if (mInfoData != null) {
            for (Node node : mInfoData) {
                if (node instanceof ActionNode) {
                    ActionNode actionNode = (ActionNode) node;
                    switch (actionNode.getType()) {
                        case ContactItemType.EMAIL:
                            mContact.setEmail(node.getSubText());
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The dialog holds this fragment and calls onDeleteClick when the user confirms.
     */
    private void showDeleteConfirm() {
        FragmentManager fm = getParentFragmentManager();
        DeleteConfirmFragement fragment = new DeleteConfirmFragement(this);
        fragment.show(fm, DialogTag.CONFIRMDELETE);
    }

    @Override
    public void onDateSet(String date) {
        syncViewToContact();
        mContact.setBirthDayStr(date);
        refreshView();
    }

    @Override
    public void onDateClear() {
        syncViewToContact();
        // An empty string counts as blank in initialData, so the birthday row becomes undefined
        // again.
        mContact.setBirthDayStr("");
        refreshView();
    }

    /**
     * Two-button confirmation; both buttons dismiss the dialog, and only the positive one then
     * starts the delete on the fragment passed in.
     */
    public static class DeleteConfirmFragement extends DialogFragment implements View.OnClickListener {
        private final ExternalContactFragment mCallback;

        public DeleteConfirmFragement(ExternalContactFragment callback) {
            mCallback = callback;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Dialog dialog = DialogUtil.showSimpleDialog(getContext(), getString(R.string.abook_confirm_mycontact_delete));
            DialogUtil.setButton(dialog, getString(R.string.common_btn_cancel), this, getString(R.string.common_btn_ok), this);
            return dialog;
        }

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.negativebtn) {
                this.dismiss();
            } else if (viewId == R.id.positivebtn) {
                this.dismiss();
                mCallback.onDeleteClick();
            }
        }
    }
}
