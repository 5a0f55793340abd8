/*
 * Shows one phone contact's details read-only, reusing the contact screen of its parent fragment
 * with the editing controls hidden. The contact id comes from the fragment arguments. onCreateView
 * derives a jid from it, fills a company list (organization and job title) and an info list (phone
 * numbers, birthday, email) from the phone's address book, and then draws both panels through
 * refreshView. Rows are set up by initialItemView, which adds call buttons to phone-number rows
 * and makes rows with an action clickable. onClick then dials through the app, dials through the
 * phone, opens an email composer or finishes the activity, depending on which view was tapped and
 * the row's type.
 */
package com.torbeto.mobile.ezuc.addressbook;

import android.content.Context;
import android.os.Bundle;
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

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.action.DialMobileContact2;
import com.torbeto.mobile.ezuc.action.PermissionCheck;
import com.torbeto.mobile.ezuc.bean.ActionNode;
import com.torbeto.mobile.ezuc.bean.Node;
import com.torbeto.mobile.ezuc.contact.AddMyContactFragment;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.MobileAddressBookUtil;
import com.torbeto.mobile.ezuc.util.MobileAddressOrgEntry;
import com.torbeto.mobile.ezuc.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class PhoneAddressBookFragment extends AddMyContactFragment {

    private long mId;
    private String mJid;
    private Button mDeleteBtn;
    private View mPhotoEditHint;
    private ImageView mFavorite;
    private String mDispName;
    /**
     * The id is stored under the key "id", which onCreateView reads back, so both places must use
     * the same key.
     */
    public static PhoneAddressBookFragment newInstance(long pid){

        PhoneAddressBookFragment fragment = new PhoneAddressBookFragment();
        Bundle args = new Bundle();
        args.putLong("id",pid);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle argBundle = getArguments();
        // Without arguments, no view is created.
        if(argBundle==null){
            return null;
        }

        mChangePhoto = false;
        mId = argBundle.getLong("id");
        // Example: id 42 gives "42@mobilecontact". Locale.US keeps the digits ASCII on any device
        // locale.
        mJid = String.format(Locale.US,"%d%s",mId,
                "@mobilecontact");
        View view = inflater.inflate(R.layout.fragment_viewmycontact,container,false);

        updateTitle();

        mDeleteBtn = (Button)view.findViewById(R.id.delete);
        mCompanyPanel = (LinearLayout)view.findViewById(R.id.toppanel);
        mDataPanel = (LinearLayout)view.findViewById(R.id.bottompanel);
        mPhotoImage = (ImageView)view.findViewById(R.id.imgPhoto);
        mFavorite = (ImageView)view.findViewById(R.id.favorite);
        mName = (EditText)view.findViewById(R.id.name);
        mPhotoEditHint = view.findViewById(R.id.edithint);
        // The lists must be created before initialCompanyData and initialPhoneData, which log an
        // error and add nothing when their list is null.
        mInfoData = new ArrayList<>();
        mCompanyData = new ArrayList<>();

        // disableModify uses the views just looked up and the inherited right button, so it has to
        // run after the lookups.
        disableModify();
        refreshFavoriteView();

        ViewUtils.setPhoneAddressBookIcon(getActivity(),mId,mPhotoImage);
        initialCompanyData();
        initialPhoneData();
        // refreshView draws the lists as they stand, so it must come after both data loads.
        refreshView();

        return view;
    }

    @Override
    public synchronized void refreshView(){
        ViewUtils.initialDataView(mCompanyPanel,mCompanyData,this);
        ViewUtils.initialDataView(mDataPanel,mInfoData,this);
    }

    private void disableModify() {
        mDeleteBtn.setVisibility(View.GONE);
        mName.setOnClickListener(null);
        mName.setFocusableInTouchMode(false);
        mName.setFocusable(false);
        mPhotoEditHint.setVisibility(View.GONE);
        mFavorite.setVisibility(View.GONE);
        // INVISIBLE, unlike GONE, keeps the button's space in the title layout.
        mRightBtn.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the row title with no icons, then hands the summary to initialActionView. A row without
     * a summary view stays non-clickable.
     */
    public void initialItemView(Node node,View v)
    {
        TextView txtTitle = v.findViewById(R.id.txtTitle);
        if(txtTitle!=null)
        {
            txtTitle.setText(node.getMainText());
            txtTitle.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }

        // Click handling is cleared first, so only initialActionView can make the row clickable
        // again.
        v.setOnClickListener(null);
        v.setClickable(false);
        TextView subTitle = v.findViewById(R.id.txtSummary);
        if(subTitle!=null) {
            subTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            initialActionView(v,subTitle,node);
        }
    }

    private void initialActionView(View baseView,TextView subTitle,Node node) {

        Context ctx = getContext();
        // When the fragment has no context, the summary is left untouched.
        if (ctx == null) return;
        if (StringUtils.isNotBlank(node.getSubText())) {
            subTitle.setText(node.getSubText());
        } else {
            // Blank text shows a "not yet set" placeholder. For nodes that are not ActionNodes,
            // this is overwritten below with the raw text anyway.
            subTitle.setText(R.string.common_not_yet_setting);
        }

        if (node instanceof ActionNode) {
            ActionNode action = (ActionNode)node;
            // phone number types get call buttons
            if (action.getType() == 2 ||
                action.getType() == 3 ||
                action.getType() == 4 ||
                action.getType() == 6) {
                subTitle.setGravity(Gravity.START);
                showMobileCallBtn(baseView,action);
            } else {
                // Other action types are right-aligned without call buttons. These include email
                // (1), birthday (5) and the company rows (-1, -3) built in this class.
                subTitle.setGravity(Gravity.END);
            }

            // Link color and row and text clicks apply only when the text is non-blank, the node
            // is defined and it has an action. Everything else shows in black.
            if (StringUtils.isNotBlank(node.getSubText()) &&
                    !(action.isUndefine()) && action.hasAction()) {
                subTitle.setOnClickListener(this);
                subTitle.setTextColor(ContextCompat.getColor(ctx, R.color.contactinfo_linktextcolor));
                baseView.setClickable(true);
                baseView.setOnClickListener(this);
            } else {
                subTitle.setTextColor(ContextCompat.getColor(ctx, R.color.Black));
            }

            // Both the row and the summary carry the node, so onClick can read it from whichever
            // view was tapped.
            baseView.setTag(action);
            subTitle.setTag(action);
        } else {
            subTitle.setGravity(Gravity.START);
            subTitle.setTextColor(ContextCompat.getColor(ctx, R.color.Black));
            subTitle.setText(node.getSubText());
        }

        subTitle.setFocusable(false);
        subTitle.setFocusableInTouchMode(false);
    }

    private void showMobileCallBtn(View rootView,ActionNode node)
    {
        Log.i(getClass().getSimpleName(),"showMobileCallBtn");
        // The phone-dial button is shown only on devices that are not tablets; the in-app call
        // button is shown on every device. Both carry the node for onClick.
        if(!AppUtils.isTablet(getActivity()))
        {
            ImageView btn = rootView.findViewById(R.id.imgMobileCallOut);
            if(btn!=null)
            {
                btn.setVisibility(View.VISIBLE);
                btn.setOnClickListener(this);
                btn.setTag(node);
            }
            else
            {
                Log.i(getClass().getSimpleName(),"imgMobileCallOut nn");
            }
        }
        ImageView ucCallBtn = rootView.findViewById(R.id.imgUcCallOut);
        if(ucCallBtn!=null)
        {
            ucCallBtn.setVisibility(View.VISIBLE);
            ucCallBtn.setOnClickListener(this);
            ucCallBtn.setTag(node);
        }
        else
        {
            Log.i(getClass().getSimpleName(),"imgUcCallOut nn");
        }
    }

    /**
     * Builds exactly two rows, company name (type -1) and job title (type -3), with no action.
     * When no organization is found, both rows have empty text and show the placeholder. The list
     * is cleared first, so calling this again does not add more rows.
     */
    protected void initialCompanyData() {

        if(mCompanyData==null)
        {
            Log.e(getClass().getSimpleName(),"initialDepartmentData fail");
            return;
        }
        mCompanyData.clear();
        Log.i(getClass().getSimpleName(),"initialDepartmentData:");
        StringBuffer deptName = new StringBuffer();
        StringBuffer title = new StringBuffer();
        // The id travels as a string and is parsed back into a long by setOrganization.
        String idStr = mId+"";
        setOrganization(idStr,deptName,title);
        ActionNode deptNode = new ActionNode(mJid,getString(R.string.abook_mycontact_label_company_name),deptName.toString(),false,-1);
        deptNode.setLayoutId(R.layout.adapter_item_viewcontactdept);
        mCompanyData.add(deptNode);
        ActionNode titleNode = new ActionNode(mJid,getString(R.string.abook_mycontact_label_job_title),title.toString(),false,-3);
        titleNode.setLayoutId(R.layout.adapter_item_viewcontactdept);
        mCompanyData.add(titleNode);
    }
    /**
     *   strId : contact id
     */
    private void setOrganization(String strId, StringBuffer deptName, StringBuffer title)
    {
        MobileAddressOrgEntry entry = MobileAddressBookUtil.getOrganization(getActivity(), Long.parseLong(strId));
        if (entry != null)
        {
            String dept = entry.getOrg();
            // A value that is null, blank or the literal text "null" is skipped, leaving that
            // buffer empty.
            if( (dept!=null)&&(StringUtils.isNotBlank(dept))&&(!"null".equals(dept)) )
            {
                deptName.append(dept);
            }

            String t = entry.getTitle();
            if( (t!=null)&&(StringUtils.isNotBlank(t))&&(!"null".equals(t)) )
            {
                title.append(t);
            }
        }
    }

    protected void initialPhoneData() {
        if(mInfoData==null)
        {
            Log.e(getClass().getSimpleName(),"initialPhoneData fail");
            return;
        }

        // The display name is kept because the in-app dial action in onClick needs it.
        mDispName = MobileAddressBookUtil.getName(getActivity(),mId);
        mName.setText(mDispName);

        // The row order is phone numbers, then birthday, then email. This list is not cleared
        // first.
        List<Node> phoneList = MobileAddressBookUtil.getPhoneNumberList(getActivity(),mId);
        mInfoData.addAll(phoneList);

        setBirthday();
        setEmail();
    }

    protected void onBackClicked() {
        getActivity().finish();
    }

    public void onClick(View v) {
        Log.i(getClass().getSimpleName(),"onClick:" + v.getId());
        FragmentActivity act = getActivity();
        // Every view wired to this listener here carries an ActionNode tag. A view without a tag
        // gives null, and the tap does nothing.
        ActionNode node = (ActionNode)v.getTag();
        if (node != null) {
            String dialNum = node.getSubText();
            // A row with blank text does nothing, including email rows.
            if (StringUtils.isBlank(dialNum))
            {
                Log.w(getClass().getSimpleName(),"dialNum null");
                return;
            }

            Log.i(getClass().getSimpleName(),"onClick:" + dialNum);
            switch (v.getId()) {
                case R.id.imgUcCallOut: {
                    Log.i(getClass().getSimpleName(),"imgUcCallOut");
                    // The in-app call happens only when the hosting activity implements
                    // PermissionCheck. The dial action is handed over before the microphone
                    // permission check starts.
                    if (act instanceof PermissionCheck) {
                        PermissionCheck permissionCheck = (PermissionCheck) getActivity();
                        DialMobileContact2 action = new DialMobileContact2(act,dialNum,mJid,mDispName,false);
                        permissionCheck.setPermissionAction(action);
                        permissionCheck.checkMicPermission();
                    }
                }
                    break;
                case R.id.imgMobileCallOut:{
                    Log.i(getClass().getSimpleName(),"imgMobileCallOut");
                    AppUtils.startMobileDialOut(act,dialNum);
                }
                    break;
                default: {
                    // A tap on a row or its summary opens an email composer with the row's text
                    // for type 1 (email). For any other clickable type, the activity finishes.
                    if (node.getType() == 1) {
                        AppUtils.doSendEmail(
                                act,
                                "",
                                dialNum,
                                "",
                                "plain/text",
                                getString(R.string.abook_title_send_email_dialog));
                    } else {
                        act.finish();
                    }
                }
            }
        }
    }


    private void setEmail() {
        String email = MobileAddressBookUtil.getEmail(getActivity(),mId);
        // Type 1 with an action, so a non-blank address is shown as a link that onClick sends to
        // the email composer.
        ActionNode emailNode = new ActionNode(mJid,getString(R.string.abook_email),email,false,1);
        emailNode.setHasAction(true);
        emailNode.setResid(R.drawable.email);
        emailNode.setLayoutId(R.layout.adapter_item_viewcontactdept);
        mInfoData.add(emailNode);
    }

    private void setBirthday() {
        String birthday = MobileAddressBookUtil.getBirthday(getActivity(),mId);
        // Type 5 without an action, so the birthday row is never clickable and is shown in black.
        ActionNode birthdayNode = new ActionNode(mJid,getString(R.string.abook_birthday),birthday,false,5);
        birthdayNode.setHasAction(false);
        birthdayNode.setLayoutId(R.layout.adapter_item_viewcontactdept);
        mInfoData.add(birthdayNode);
    }
}
