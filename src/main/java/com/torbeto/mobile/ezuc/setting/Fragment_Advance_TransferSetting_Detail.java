/*
 * Shows the choices for one call-forwarding rule as checkable rows, and sends the user's choice
 * through the web agent. The "type" argument picks the rule (0, 1 or 2), and getParameter reads
 * that rule's current settings from the arguments before onCreateView builds the rows. Clicking a
 * row either sends an update at once or opens an input dialog for an extension or another number;
 * the dialog's OK button validates the input before sending. Replies arrive as EventBus messages:
 * tag 1012 closes the dialog, checks the row stored in clickedView and pops the back stack, and
 * tag 1021 shows an error on the dialog's input. The dialog, its input and its spinner are shared
 * fields that onClick and onMessage read, so they always refer to the most recently built dialog.
 */
package com.torbeto.mobile.ezuc.setting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.DialogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One OnClickListener serves both the option rows and the dialog buttons; onClick tells them apart
 * by view id.
 */
public class Fragment_Advance_TransferSetting_Detail extends BaseFragment implements View.OnClickListener {

    /**
     * Loaded for the current user in onCreateView. When no contact is found, mobilePhone and
     * homePhone stay null and no phone rows are built.
     */
    private LiteContact mContact;
    /**
     * Row tags "2_i" index into this list, so it must not change while the rows are shown.
     */
    private List<LiteTeleNumber> mobilePhone;
    private List<LiteTeleNumber> homePhone;

    /**
     * Set from the arguments only when a site id is stored for the rule; otherwise it stays null.
     */
    private LiteSite dataSite;
    private String dataDeviceId;
    /**
     * Current option code of the rule; it decides which row starts checked: 0 no forward, 1
     * voicemail, 2 mobile, 3 home, 4 other number, 5 company extension, 6 the row labelled
     * setting_transfer_option_dn.
     */
    private int dataType;
    private String dataNumber;

    /**
     * Argument key of the selected rule, passed as the rule key in every updateVoiceConfigTransfer
     * call; it stays null for a type other than 0 to 2.
     */
    private String mKey;
    private int mType; //0:allAutoTransferRuleTypeId, 1:busyAutoTransferRuleTypeId, 2:noAnswerAutoTransferRuleTypeId

    private int mTransferType;

    /**
     * Every option row, in display order; switchViewOn unchecks all of them through this list.
     */
    private List<TextView> tvList = null;
    private List<TextView> tvMobileList = null;
    private List<TextView> tvHomeList = null;
    /**
     * Rebound each time a dialog is built, so it always points at the input of the latest dialog.
     */
    private EditText mEditView;
    private Spinner mSpinner;
    /**
     * Non-null only while an input dialog is open; onClick and onMessage use it as the guard for
     * reading the input.
     */
    private Dialog mInputExtDialog;

    /**
     * Set to the last clicked option row. It is the row checked when tag 1012 arrives.
     */
    private View clickedView = null;

    /**
     * A public no-argument constructor is needed so the framework can recreate the fragment.
     */
    public Fragment_Advance_TransferSetting_Detail(){
        Log.i(getClass().getSimpleName(), "new");
    }

    /**
     * Writes "type" into the caller's own bundle and uses that bundle as the arguments, so the
     * bundle must also carry the per-rule keys that getParameter reads.
     */
    public static Fragment_Advance_TransferSetting_Detail getInstance(final Bundle bundle, int type){
        Fragment_Advance_TransferSetting_Detail fragment =  new Fragment_Advance_TransferSetting_Detail();
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Runs on the main thread because both branches touch views and the fragment manager.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage eventBusMessage) {
        if(eventBusMessage.getTag() == 1012) {
            if (mInputExtDialog != null) {
                mInputExtDialog.dismiss();
                mInputExtDialog = null;
            }

            // Checks the row clicked last, before the screen is popped; if no row was clicked, the
            // checkboxes stay as they were.
            if(clickedView != null)
                switchViewOn(clickedView);
            FragmentManager fm = getParentFragmentManager();
            if(fm.getBackStackEntryCount() > 0)
                fm.popBackStack();
        } else if(eventBusMessage.getTag() == 1021 && mInputExtDialog != null){
            String errMsg = eventBusMessage.getStringData();
            if(StringUtils.isBlank(errMsg))
                mEditView.setError(getString(R.string.common_notice_update_failed));
            else
                mEditView.setError(errMsg);
        }
    }

    /**
     * Each case reads the same four values under its own rule's key names, then sets the title.
     * For example, type 1 reads busyAutoTransferRuleTypeId (default 0),
     * busyAutoTransferRuleNumber, busyAutoTransferRuleSiteId and busyAutoTransferRuleDeviceId.
     */
    private void getParameter(){
        Bundle bundle = getArguments();
        mType = bundle.getInt("type");
        switch(mType){
            case 0:
                mKey = "allAutoTransferRuleTypeId";
                dataType = bundle.getInt(mKey,0);
                dataNumber = bundle.getString("allAutoTransferRuleNumber");
                // -1 is the "no site stored" sentinel; the database is queried only for a real id.
                long l = bundle.getLong("allAutoTransferRuleSiteId", -1l);
                if(l != -1l)
                    dataSite = UCDBSite.getSite(getContext(),l);
                dataDeviceId = bundle.getString("allAutoTransferRuleDeviceId");
                setTitle(getString(R.string.setting_transtype_all_calls));
                break;
            case 1:
                mKey = "busyAutoTransferRuleTypeId";
                dataType = bundle.getInt(mKey,0);
                dataNumber = bundle.getString("busyAutoTransferRuleNumber");
                l = bundle.getLong("busyAutoTransferRuleSiteId", -1l);
                if(l != -1l)
                    dataSite = UCDBSite.getSite(getContext(),l);
                dataDeviceId = bundle.getString("busyAutoTransferRuleDeviceId");
                setTitle(getString(R.string.setting_transtype_busy_in));
                break;
            case 2:
                mKey = "noAnswerAutoTransferRuleTypeId";
                dataType = bundle.getInt(mKey,0);
                dataNumber = bundle.getString("noAnswerAutoTransferRuleNumber");
                l = bundle.getLong("noAnswerAutoTransferRuleSiteId", -1l);
                if(l != -1l)
                    dataSite = UCDBSite.getSite(getContext(),l);
                dataDeviceId = bundle.getString("noAnswerAutoTransferRuleDeviceId");
                setTitle(getString(R.string.setting_transtype_no_answer));
                break;
        }
        mTransferType = bundle.getInt(mKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Has to run first, because every row's checked state and label depend on dataType and
        // dataNumber.
        getParameter();

        tvList = new ArrayList<>();
        tvMobileList = new ArrayList<>();
        tvHomeList = new ArrayList<>();

        final Context context = getContext();
        // More than one site means the labels of the extension row and row 6 include the site
        // name.
        long sitesCount = UCDBSite.getSitesCount(context);

        View contentView = inflater.inflate(R.layout.view_advance_transfer_setting_detail, container, false);
        final LinearLayout rLayout = (LinearLayout) contentView.findViewById(R.id.outlayout);

        TextView textView;

        //no forward
        textView = (TextView)inflater.inflate(R.layout.view_advance_transfer_setting_textview_template, container, false);
        // Fixed options use integer tags, and phone rows use string tags "2_i" and "3_i"; onClick
        // turns each tag into a string and checks its first digit.
        textView.setTag(0);

        setTextViewStyle(context, textView);

        if(dataType == 0)
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_on, 0);
        else
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_off, 0);

        textView.setBackgroundResource(R.drawable.selector_rounded_corner_top);
        textView.setText(super.getString(R.string.setting_transfer_option_no_forward));
        textView.setOnClickListener(this);

        rLayout.addView(textView);
        tvList.add(textView);

        //voicemail
        textView = (TextView)inflater.inflate(R.layout.view_advance_transfer_setting_textview_template, container, false);
        textView.setTag(1);

        setTextViewStyle(context, textView);

        if(dataType == 1)
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_on, 0);
        else
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_off, 0);

        textView.setBackgroundResource(R.drawable.selector_rounded_corner_middle);
        textView.setText(super.getString(R.string.setting_transfer_option_voicemail));
        textView.setOnClickListener(this);

        rLayout.addView(textView);
        tvList.add(textView);

        //mobile phone:
        String userId = PreferencesUtil.getUserJid(super.getActivity());
        mContact = ContactManager.getContact(getActivity(), userId);
        if(mContact != null){
            homePhone = mContact.getHomePhone();
            mobilePhone = mContact.getMobilePhone();
        }
        // A mobile row is checked when the rule is type 2 and its number equals dataNumber. For
        // example, dataNumber "0912" with mobile numbers ["0911", "0912"] checks row "2_1"; two
        // equal numbers would both be checked.
        if(mobilePhone != null)
            for(int i=0;i<mobilePhone.size();i++){
                LiteTeleNumber number = mobilePhone.get(i);
                Log.i(getClass().getSimpleName(), "mobilePhone:"+number.getNumber());

                textView = (TextView)inflater.inflate(R.layout.view_advance_transfer_setting_textview_template, container, false);
                textView.setTag("2_"+i);

                setTextViewStyle(context, textView);

                if(dataType == 2 && number.getNumber().equals(dataNumber))
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_on, 0);
                else
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_off, 0);

                textView.setBackgroundResource(R.drawable.selector_rounded_corner_middle);

                textView.setText(getString(R.string.setting_transfer_option_number_format,getString(R.string.setting_transfer_option_detail_mobile), number.getNumber()));
                textView.setOnClickListener(this);

                rLayout.addView(textView);
                tvList.add(textView);
                tvMobileList.add(textView);
            }

        //home phone:
        if(homePhone != null){
            // Same layout as the mobile rows, but with type 3 and tags "3_i".
            for(int i=0;i<homePhone.size();i++){
                LiteTeleNumber number = homePhone.get(i);
                Log.i(getClass().getSimpleName(), "homePhone:"+number.getNumber());
                textView = (TextView)inflater.inflate(R.layout.view_advance_transfer_setting_textview_template, container, false);
                textView.setTag("3_"+i);

                setTextViewStyle(context, textView);

                if(dataType == 3 && number.getNumber().equals(dataNumber))
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_on, 0);
                else
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_off, 0);

                textView.setBackgroundResource(R.drawable.selector_rounded_corner_middle);

                textView.setText(getString(R.string.setting_transfer_option_number_format,getString(R.string.setting_transfer_option_detail_home), number.getNumber()));
                textView.setOnClickListener(this);

                rLayout.addView(textView);
                tvList.add(textView);
                tvHomeList.add(textView);
            }
        }

        // The extension row (tag 5) is added before the other-number row (tag 4), so the display
        // order does not follow the tag numbers.
        textView = (TextView)inflater.inflate(R.layout.view_advance_transfer_setting_textview_template, container, false);
        textView.setTag(5);

        setTextViewStyle(context, textView);

        // When this option is active, the label shows the saved extension, plus the site name when
        // there is more than one site.
        if(dataType == 5) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_on, 0);
            if(sitesCount > 1)
                textView.setText(getString(R.string.setting_transfer_option_number_format_with_site, getString(R.string.setting_transfer_option_company_ext_number), dataSite.getName(), dataNumber));
            else
                textView.setText(getString(R.string.setting_transfer_option_number_format, getString(R.string.setting_transfer_option_company_ext_number), dataNumber));
        } else{
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_off, 0);
            textView.setText(super.getString(R.string.setting_transfer_option_company_ext_number));
        }

        textView.setBackgroundResource(R.drawable.selector_rounded_corner_middle);
        textView.setOnClickListener(this);

        rLayout.addView(textView);
        tvList.add(textView);

        textView = (TextView)inflater.inflate(R.layout.view_advance_transfer_setting_textview_template, container, false);
        textView.setTag(4);

        setTextViewStyle(context, textView);

        // When this option is active, the label shows the saved number; otherwise it shows only
        // the option name.
        if(dataType == 4) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_on, 0);
            textView.setText(getString(R.string.setting_transfer_option_number_format,getString(R.string.setting_transfer_option_detail_other), dataNumber));
        } else{
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_off, 0);
            textView.setText(super.getString(R.string.setting_transfer_option_detail_other));
        }

        textView.setBackgroundResource(R.drawable.selector_rounded_corner_middle);
        textView.setOnClickListener(this);

        rLayout.addView(textView);
        tvList.add(textView);

        // Row 6 is added only when it is already the rule's current setting, so it cannot be
        // picked on a fresh rule; a click on it matches no branch in onClick.
        if(dataType == 6){
            textView = (TextView)inflater.inflate(R.layout.view_advance_transfer_setting_textview_template, container, false);
            textView.setTag(6);

            setTextViewStyle(context, textView);

            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_on, 0);

            // The device id is shown when present, with the number as fallback; this applies only
            // to the multi-site label.
            String crNumber = dataDeviceId;
            if(crNumber == null)
                crNumber = dataNumber;
            if(sitesCount > 1) //for multi site case
                textView.setText(getString(R.string.setting_transfer_option_number_format_with_site, getString(R.string.setting_transfer_option_dn), dataSite.getName(), crNumber));
            else
                textView.setText(getString(R.string.setting_transfer_option_number_format, getString(R.string.setting_transfer_option_dn), dataNumber));

            textView.setBackgroundResource(R.drawable.selector_rounded_corner_middle);
            textView.setOnClickListener(this);

            rLayout.addView(textView);
            tvList.add(textView);
        }


        // textView now refers to the last row added, either row 4 or row 6, so the bottom corners
        // go on whichever row ends the list.
        textView.setBackgroundResource(R.drawable.selector_rounded_corner_bottom);

        // Registered at the end of view creation and unregistered in onDestroyView, so
        // registrations follow the view's lifecycle; EventBus throws if the same subscriber is
        // registered twice.
        EventBus.getDefault().register(this);

        return contentView;
    }

    /**
     * Gives each row a fixed height, vertical centering, equal padding on all sides and black
     * text, all taken from resources. It is applied before each row's checkbox and text are set.
     */
    private void setTextViewStyle(final Context context, TextView textView) {
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPx(context, R.dimen.notification_settings_itemheight)));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(getPx(context, R.dimen.voicemail_text_padding)
                , getPx(context, R.dimen.voicemail_text_padding)
                , getPx(context, R.dimen.voicemail_text_padding)
                , getPx(context, R.dimen.voicemail_text_padding));
        textView.setTextColor(ContextCompat.getColor(context, R.color.Black));
    }

    /**
     * getDimensionPixelSize rounds the dimension to whole pixels.
     */
    private int getPx(final Context context, int id){
        return context.getResources().getDimensionPixelSize(id);
    }

    /**
     * Unregistering here stops later messages from touching views that are gone, and dismissing
     * keeps a dialog from outliving the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        if (mInputExtDialog != null) {
            mInputExtDialog.dismiss();
            mInputExtDialog = null;
        }
        Log.i(getClass().getSimpleName(),"onDestroyView.... ");
    }

    /**
     * Changes the title bar only when the host is a UCBaseActivity; it also hides that bar's
     * right-hand buttons.
     */
    private void setTitle(String voicePage) {
        FragmentActivity fa = getActivity();
        if(fa instanceof UCBaseActivity) {
            TitleBarController tbc = ((UCBaseActivity) fa).getTitleBarController();
            tbc.enableMainTitle(voicePage);
            tbc.hideRightBtnGroup();
        }
    }

    /**
     * Handles three kinds of clicks: the dialog's OK button (positivebtn), its Cancel button
     * (negativebtn), and any option row (every other id).
     */
    @Override
    public void onClick(View view) {
        Log.i(getClass().getSimpleName(),"onClick");
        final Context context = getContext();
        if(context == null)
            return;

        // The OK button's tag is compared with "EXT" and "OTHER", the same strings the two dialog
        // builders pass to DialogUtil.setButton.
        if(view.getId() == R.id.positivebtn) {
            String btnName = String.valueOf(view.getTag());
            if ("EXT".equals(btnName)) {

                // Null if the spinner holds no sites.
                LiteSite site = (LiteSite) mSpinner.getSelectedItem();

                String ext = mEditView.getEditableText().toString().trim();

                // If the dialog is already gone, nothing is sent.
                if (mInputExtDialog != null) {
                    if (StringUtils.isBlank(ext)) {
                        mEditView.setError(getString(R.string.setting_trans_validation_ext_num_empty));
                        return;
                    } else if (!Pattern.compile("\\d*").matcher(ext).matches()) {
                        mEditView.setError(getString(R.string.setting_validation_digit_only));
                        return;
                    }

                    // Rejects an extension the user already owns on the chosen site. Entries look
                    // like "prefix_ext": with site prefix "A1", the entry "A1_201" blocks the
                    // input "201". Entries that do not split into exactly two parts are skipped.
                    String userId = PreferencesUtil.getUserJid(getActivity());
                    LiteContact contact = ContactManager.getContact(getActivity(), userId);
                    if(contact != null) {
                        List<String> ext_list = contact.getExtList();
                        if (ext_list != null && !ext_list.isEmpty()) {
                            for (String e : ext_list) {
                                String[] s = e.split("_");
                                if (s.length == 2) {
                                    String site_id = s[0];
                                    String extension = s[1];

                                    if (site != null && site.getPrefix().equals(site_id) && extension.equalsIgnoreCase(ext)) {
                                        mEditView.setError(getString(R.string.setting_trans_validation_ext_num_same));
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                else return;

                // Starts from the site stored in preferences, which the spinner's site replaces
                // whenever one is selected.
                long site_id = PreferencesUtil.getSipUsePbxSite(context);

                if(site != null)
                    site_id = site.getId();

                Bundle bundle = getArguments();
                // Sends option 5 with the site id and extension. The dialog stays open until a
                // 1012 or 1021 message arrives.
                getWebAgent().updateVoiceConfigTransfer(bundle, mKey, site_id, 5, ext, true);

            } else if("OTHER".equals(btnName)){
                String number = mEditView.getEditableText().toString().trim();
                if (mInputExtDialog != null) {
                    if (StringUtils.isBlank(number)) {
                        mEditView.setError(getString(R.string.setting_trans_validation_other_num_empty));
                        return;
                    }
                    else if (!Pattern.compile("^[+][0-9][0-9,]{1,28}$|^[0-9][0-9,]{2,29}$").matcher(number).matches()) {
                        mEditView.setError(getString(R.string.abook_validation_phone_format_incorrect_short));
                        return;
                    }
                    Bundle bundle = getArguments();
                    // -1 stands for no site, since an outside number is not tied to a site.
                    getWebAgent().updateVoiceConfigTransfer(bundle, mKey, -1l, 4, number, true);
                }
            }
        } else if(view.getId() == R.id.negativebtn) {
            // Cancel only closes the dialog; nothing is sent.
            if (mInputExtDialog != null) {
                mInputExtDialog.dismiss();
                mInputExtDialog = null;
                return;
            }
        } else{

            String btnName = String.valueOf(view.getTag());
            // Stored before any request goes out, so a later 1012 message knows which row to
            // check.
            clickedView = view;

            // Tags begin with one digit from 0 to 6, so startsWith on a single digit cannot
            // confuse two options.
            if(btnName.startsWith(String.valueOf(0))){
                Bundle bundle = getArguments();
                // No-forward and voicemail send only the option code, with no number or site.
                getWebAgent().updateVoiceConfigTransfer(bundle, mKey, 0);

            } else if(btnName.startsWith(String.valueOf(1))){
                Bundle bundle = getArguments();
                getWebAgent().updateVoiceConfigTransfer(bundle, mKey, 1);

            } else if(btnName.startsWith(String.valueOf(5))) {
             //show dialog for input number
                showInputTransferExtDialog();

            } else if(btnName.startsWith(String.valueOf(2))) {
                // The index comes after the underscore: "2_1" splits to ["2", "1"] and selects
                // mobilePhone.get(1).
                String[] s = btnName.split("_");
                int i = Integer.parseInt(s[1]);

                LiteTeleNumber number = mobilePhone.get(i);

                Bundle bundle = getArguments();
                getWebAgent().updateVoiceConfigTransfer(bundle, mKey, -1l, 2, number.getNumber(), false);

            } else if(btnName.startsWith(String.valueOf(3))) {
                String[] s = btnName.split("_");
                int i = Integer.parseInt(s[1]);

                // Valid because homePhone is the same list the "3_i" rows were built from.
                LiteTeleNumber number = homePhone.get(i);

                Bundle bundle = getArguments();
                getWebAgent().updateVoiceConfigTransfer(bundle, mKey, -1l, 3, number.getNumber(), false);

            } else if(btnName.startsWith(String.valueOf(4))){
                //show dialog for input number
                showInputTransferOtherDialog();
            }
        }
    }

    /**
     * Unchecks every row, then checks the given one. The view must be one of the TextView rows.
     */
    private void switchViewOn(final View view){

        for(TextView t: tvList)
            t.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_off, 0);

        TextView t = (TextView)view;
        t.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_on, 0);
    }

    /**
     * Replaces any open dialog with one for an outside number. The site spinner and its label are
     * hidden because this option has no site, and the current number is filled in when the rule
     * already uses this option.
     */
    private void showInputTransferOtherDialog() {
        Context context = getContext();
        if (context == null)
            return;

        if(mInputExtDialog != null){
            mInputExtDialog.dismiss();
            mInputExtDialog = null;
        }

        mInputExtDialog = DialogUtil.createSimpleDialog(context, getString(R.string.setting_trans_label_otherphone));

        ViewGroup contentView = mInputExtDialog.findViewById(R.id.dialogcontent);
        // Both dialogs inflate the same ext_transfer_dialog layout into the dialog's content area,
        // which is why the two builders show or hide different parts of it.
        View.inflate(mInputExtDialog.getContext(), R.layout.ext_transfer_dialog, contentView);

        TextView qt = mInputExtDialog.findViewById(R.id.inputExtLabel);
        qt.setText(getString(R.string.setting_trans_label_other_num));

        DialogUtil.setButton("OTHER", mInputExtDialog, getString(R.string.common_btn_cancel), this, getString(R.string.common_btn_ok), this);

        // Rebinding here makes onClick validate this dialog's input and not that of an earlier
        // one.
        mEditView = mInputExtDialog.findViewById(R.id.inputExt);
        mEditView.setInputType(InputType.TYPE_CLASS_PHONE);
        mEditView.setText("");
        mEditView.setHint(R.string.setting_transfer_option_detail_other);

        mSpinner = mInputExtDialog.findViewById(R.id.siteList);
        mSpinner.setVisibility(View.GONE);
        if(dataType == 4)
            mEditView.setText(dataNumber);

        TextView siteLabel = mInputExtDialog.findViewById(R.id.selectSiteLabel);
        siteLabel.setVisibility(View.GONE);

        mInputExtDialog.show();
    }

    /**
     * Builds the extension dialog with a spinner of every site from the database. When the rule
     * already uses an extension, it preselects the saved site and fills in the saved number.
     */
    private void showInputTransferExtDialog() {
        Context context = getContext();
        if (context == null)
            return;

        if(mInputExtDialog != null){
            mInputExtDialog.dismiss();
            mInputExtDialog = null;
        }
        mInputExtDialog = DialogUtil.createSimpleDialog(context, getString(R.string.setting_trans_label_company_exten));
        ViewGroup contentView = mInputExtDialog.findViewById(R.id.dialogcontent);
        View.inflate(mInputExtDialog.getContext(), R.layout.ext_transfer_dialog, contentView);

        TextView siteLabel = mInputExtDialog.findViewById(R.id.selectSiteLabel);
        siteLabel.setText(getString(R.string.setting_trans_label_ext_site));

        TextView qt = mInputExtDialog.findViewById(R.id.inputExtLabel);
        qt.setText(getString(R.string.setting_trans_label_ext_num));

        DialogUtil.setButton("EXT", mInputExtDialog, getString(R.string.common_btn_cancel), this, getString(R.string.common_btn_ok), this);

        mEditView = mInputExtDialog.findViewById(R.id.inputExt);
        mEditView.setInputType(InputType.TYPE_CLASS_NUMBER);
        mEditView.setText("");
        mEditView.setHint(R.string.setting_transfer_option_company_ext_number);

        mSpinner = mInputExtDialog.findViewById(R.id.siteList);
        List<LiteSite> pbxList = UCDBSite.getAllSites(context);

        SpinAdapter adapter = new SpinAdapter(context, android.R.layout.simple_spinner_item, pbxList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner.setAdapter(adapter);
        if(dataType == 5) {
            //get site id
            int pos = adapter.getPosition(dataSite);
            mSpinner.setSelection(pos);
            //get number
            mEditView.setText(dataNumber);
        }

        // With one site or none, the spinner and its label are hidden. A single hidden site still
        // stays selected by default, so its id is used in onClick.
        if(pbxList.size() <= 1){
            mSpinner.setVisibility(View.GONE);
            siteLabel.setVisibility(View.GONE);
        } else{
            mSpinner.setVisibility(View.VISIBLE);
            siteLabel.setVisibility(View.VISIBLE);
        }

        mInputExtDialog.show();
    }
}
