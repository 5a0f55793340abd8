/*
 * Shows a customer's profile: photo, nickname, level, service name with a channel icon, and rows
 * for subscription, gender, location, language and creation time. onCreateView takes contactJID
 * from the host activity's intent, loads the customer through CustomerManager, builds Node lists
 * in initialData and passes them to ViewUtils.initialDataView together with this fragment as the
 * item listener, whose initialItemView styles each row. The fragment registers with EventBus in
 * onCreateView and unregisters in onDestroyView; an event tagged 8000 reloads the customer and
 * rebuilds both panels.
 */
package com.torbeto.mobile.ezuc.chat;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.bean.ActionNode;
import com.torbeto.mobile.ezuc.bean.Node;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.ezuc.util.ViewUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WeChatInfoFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener, ViewUtils.ItemCreatedListener{

    /**
     * Replaced by initialData with fresh lists each time the customer is loaded.
     */
    private ArrayList<Node> mEditData;
    private ArrayList<Node> mInfoData;
    private ImageView imgPhoto;
    private TextView nicknameView;
    private TextView textLvView;
    private TextView servNameView;
    private String jid;
    private LinearLayout mEditDataPanel;
    private LinearLayout mWechatDataPanel;

    /**
     * Only a UCBaseActivity host gets its title bar and search bar set.
     */
    private void initialTitleBar(){
        FragmentActivity activity = getActivity();
        if(activity instanceof UCBaseActivity) {
            UCBaseActivity ucBaseActivity = (UCBaseActivity) activity;
            TitleBarController tc = ucBaseActivity.getTitleBarController();
            tc.reset();
            tc.enableNaviBackGroup((v)->onBackClicked());
            tc.enableMainTitle(R.string.fun_title_personal_info);
            ucBaseActivity.getSearchBarController().showSearch(false);
        }
    }

    private void onBackClicked() {
        getActivity().finish();
    }

    /**
     * The shared bars are reset before initialTitleBar sets this page's title; in the other order
     * the reset would clear the new title.
     */
    private void clearGlobalView(){
        FragmentActivity activity = getActivity();
        if(activity instanceof UCBaseActivity) {
            UCBaseActivity ucBaseActivity = (UCBaseActivity) activity;
            ucBaseActivity.getTitleBarController().reset();
            ucBaseActivity.getSearchBarController().reset();
            ucBaseActivity.getStatusBarController().reset();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wechat_info, container, false);
        clearGlobalView();
        initialTitleBar();

        this.jid        = getActivity().getIntent().getStringExtra("contactJID");
        Log.i("WeChatInfoFragment", "jid:" + this.jid);
        // Without a contact the fragment returns no view and binds no fields.
        if (this.jid == null) {
            return null;
        }
        this.imgPhoto = rootView.findViewById(R.id.imgPhoto);
        this.nicknameView = rootView.findViewById(R.id.nickname);
        this.textLvView = rootView.findViewById(R.id.textLV);
        this.servNameView = rootView.findViewById(R.id.servName);
        this.mEditDataPanel = rootView.findViewById(R.id.editDataPanel);
        this.mWechatDataPanel = rootView.findViewById(R.id.bottompanel);
        LiteCustomer customer = CustomerManager.getCustomerInfo(getActivity(), JidUtil.convertKey(jid));
        // With no customer the panels stay as inflated; the fragment still registers, so a later
        // 8000 event can fill them.
        if (customer != null) {
            this.initialData(customer);
            ViewUtils.initialDataView(mEditDataPanel, mEditData, R.layout.adapter_item_contactdepartment, this);
            ViewUtils.initialDataView(mWechatDataPanel, mInfoData, R.layout.adapter_item_contactdepartment, this);
        }
        // Registered only after the view fields are bound, since onMessage writes to them.
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage event) {
        // 8000: customer info updated
        if (event.getTag() != 8000) {
            return;
        }
        // Reads the customer again and rebuilds both lists before redrawing the panels.
        LiteCustomer customer = CustomerManager.getCustomerInfo(getActivity(), JidUtil.convertKey(jid));
        if (customer != null) {
            this.initialData(customer);
            ViewUtils.initialDataView(mEditDataPanel, mEditData, R.layout.adapter_item_contactdepartment, this);
            ViewUtils.initialDataView(mWechatDataPanel, mInfoData, R.layout.adapter_item_contactdepartment, this);
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The image is dropped from the view when it is destroyed; unregistering pairs with the
        // registration in onCreateView.
        if(this.imgPhoto != null)
            this.imgPhoto.setImageBitmap(null);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Must run before ViewUtils.initialDataView, since it creates the lists that call renders.
     */
    private void initialData(LiteCustomer customer) {
        this.mEditData = new ArrayList<>();
        this.mInfoData = new ArrayList<>();
        this.nicknameView.setText(customer.getNickname());
        this.textLvView.setText(this.getString(R.string.wechat_level_format, customer.getLevel()));

        // Two leading spaces: the first is covered by the image span over range 0..1, leaving one
        // space between icon and name, so "  Support" shows as icon, space, Support.
        String servName = "  " + customer.getServName();
        Log.i("WeChatInfoFragment", "servName:" + jid);

        FragmentActivity activity = getActivity();
        ImageSpan font_img = null;
        // Types 0, 1 and 2 each pick one drawable; alignment 0 puts the icon at the bottom of the
        // line.
        if (customer.getType() == 0) {
            font_img = new ImageSpan(activity, R.drawable.customer_wechat, 0);
        }
        else if (customer.getType() == 1) {
            font_img = new ImageSpan(activity, R.drawable.customer_line, 0);
        }
        else if (customer.getType() == 2) {
            font_img = new ImageSpan(activity, R.drawable.customer_webchat, 0);
        }
        SpannableString ss = new SpannableString(servName);
        ss.setSpan(font_img, 0, 1, 0);
        this.servNameView.setText(ss);
        ViewUtils.setCustomerIcon(getActivity(), customer, imgPhoto);

//subscribe
        Node node = new Node(customer.getAccount(), this.getString(R.string.wechat_subscribe),
                this.getString((customer.getStatus() == 1)?R.string.common_btn_yes:R.string.common_btn_no)
        ,false);
        // Status 1 shows yes; any other status shows no.
        this.mInfoData.add(node);

//gender
        String gender = this.getString(R.string.abook_gender_other);
        // Sex 1 and 2 map to man and woman; any other value keeps the "other" text.
        if (customer.getSex() == 1)      gender = this.getString(R.string.abook_gender_man);
        else if (customer.getSex() == 2) gender = this.getString(R.string.abook_gender_woman);
        node = new Node(customer.getAccount(), this.getString(R.string.wechat_user_gender),gender,false);
        this.mInfoData.add(node);

//location
        String location = customer.getCountry() + " " + customer.getProvince() + " " + customer.getCity();
        node = new Node(customer.getAccount(), this.getString(R.string.wechat_location),location,false);
        this.mInfoData.add(node);


//language
        String language     = customer.getLanguage();
        // Underscores become hyphens because forLanguageTag expects BCP 47 separators: "en_US"
        // becomes "en-US" and shows as English when the preferred locale is English. A blank code
        // shows as an empty string.
        Locale bestLocale    = CommonUtil.getPreferredLocale(getActivity());
        // The customer's language is shown by name, written in the app's preferred locale.
        String displayLanguage = StringUtils.isBlank(language) ? ""
                : Locale.forLanguageTag(language.replace('_', '-')).getDisplayLanguage(bestLocale);
        node = new Node(customer.getAccount(), this.getString(R.string.wechat_language)
                ,displayLanguage,false);
        this.mInfoData.add(node);

//createtime
        String createTime = customer.getCreateTime();
        // The last colon and what follows are dropped, so "08:15:30" shows as "08:15"; blank
        // values and values without a colon are kept as they are.
        if (StringUtils.isNotBlank(createTime) && createTime.contains(":")) {
            createTime = createTime.substring(0, createTime.lastIndexOf(":"));
        }
        node = new Node(customer.getAccount(),this.getString(R.string.wechat_createtime)
                ,createTime,false);
        this.mInfoData.add(node);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View itemView, int position, long itemId) {
        // Clicks on items do nothing beyond logging.
        Log.i("WeChatInfoFragment","onItemClick "+"??");
    }

    @Override
    public void initialItemView(Node node, View rootView) {
        Log.i("WeChatInfoFragment","initialItemView "+"??");
        TextView txtTitle = rootView.findViewById(R.id.txtTitle);
        if(txtTitle!= null)
        {
            txtTitle.setText(node.getMainText());
            txtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0 );
        }
        TextView txtSummary = rootView.findViewById(R.id.txtSummary);
        // Click state is reset first so that only rows with a defined action become clickable
        // again, even when a view is reused.
        rootView.setOnClickListener(null);
        rootView.setClickable(false);
        if(txtSummary!=null)
        {
            txtSummary.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0 );
            this.initialActionView(rootView,txtSummary,node);
        }
    }

    private void initialActionView(View rootView, TextView txtSummary, Node node)
    {
        Context context = getContext();
        // Without a context (fragment detached) no colors can be resolved, so the summary stays
        // unstyled.
        if(context==null)
            return;
        if(node instanceof ActionNode)
        {
            ActionNode actionNode = (ActionNode)node;
            txtSummary.setText(node.getSubText());
            // Only a defined action gets link color and this fragment as click listener; the node
            // is stored as the view's tag in both cases.
            if(!actionNode.isUndefine()&&actionNode.hasAction()) {
                txtSummary.setTextColor(ContextCompat.getColor(context,R.color.contactinfo_linktextcolor));
                rootView.setClickable(true);
                rootView.setOnClickListener(this);
            }
            else {
                txtSummary.setTextColor(ContextCompat.getColor(context,R.color.Black));
            }
            rootView.setTag(actionNode);
        }
        else{
            txtSummary.setTextColor(ContextCompat.getColor(context,R.color.Black));
            txtSummary.setText(node.getSubText());
        }

    }

    /**
     * Clicks on action rows reach here but nothing happens.
     */
    @Override
    public void onClick(View v) {

    }
}
