/*
 * Shows the do-not-disturb flag and three call-forwarding rules (all calls, busy, no answer), and
 * opens editors for them. The settings arrive as a JSON string from
 * PreferencesUtil.getVoiceSetting. parseDataContent copies the known keys into the Bundle mData,
 * getParameter reads them into fields and updateView renders the rows. mData is also the payload
 * sent to the web agent and handed to the host activity's transfer picker. EventBus registration
 * lasts from onCreateView to onDestroyView; tag 1013 re-parses the stored settings and tag 2016
 * only re-renders.
 */
package com.torbeto.mobile.ezuc.setting;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Advance_TransferSetting extends BaseFragment implements View.OnClickListener
{
    private TextView mViewDND;
    private TextView mViewTransfer_all;
    private TextView mViewTransfer_busy;
    private TextView mViewTransfer_noanswer;
    /**
     * Bundle keyed by the JSON field names, plus "defaultsiteId". A key is only overwritten when
     * the JSON contains it, so earlier values survive later partial updates. A new Bundle is made
     * each time the view is created.
     */
    private Bundle   mData;
    /**
     * Read once per view creation from the PBX-site preference and stored in mData under
     * "defaultsiteId".
     */
    private long     mDefaultSite;
    public static Fragment_Advance_TransferSetting getInstance()
    {
        return new Fragment_Advance_TransferSetting();
    }

    public Fragment_Advance_TransferSetting(){
        Log.i(this.getClass().getSimpleName(), "new");
    }

    /**
     * Each transfer row is a container whose txtSummary child shows its summary. The container is
     * the click target, so onClick compares container ids. Nothing is rendered here; onResume
     * fills the rows once stored settings exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View       layoutView;
        Log.i(this.getClass().getSimpleName(), "onCreateView");
        setTitle();
        layoutView = inflater.inflate(R.layout.view_advance_transfer_setting, container, false);

        mViewDND = layoutView.findViewById(R.id.dnd);
        mViewDND.setOnClickListener(this);
        View transferView = layoutView.findViewById(R.id.transfer_all);
        transferView.setOnClickListener(this);
        mViewTransfer_all = transferView.findViewById(R.id.txtSummary);

        transferView = layoutView.findViewById(R.id.transfer_busy);
        transferView.setOnClickListener(this);
        mViewTransfer_busy = transferView.findViewById(R.id.txtSummary);

        transferView = layoutView.findViewById(R.id.transfer_noanswer);
        transferView.setOnClickListener(this);
        mViewTransfer_noanswer = transferView.findViewById(R.id.txtSummary);
        mData = new Bundle();
        mDefaultSite = PreferencesUtil.getSipUsePbxSite(getActivity());
        mData.putLong("defaultsiteId", mDefaultSite);
        // Registered once per view. The matching unregister is in onDestroyView, so each view
        // lifetime holds a single registration.
        EventBus.getDefault().register(this);
        return layoutView;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(this.getClass().getSimpleName(), "onDestroyView.... ");
        EventBus.getDefault().unregister(this);
    }
    /**
     * Runs on the main thread because both branches touch views. Tag 1013 repeats the onResume
     * path. Tag 2016 re-renders from mData as it stands, without parsing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage message)
    {
        switch (message.getTag()) {
            case 1013:
            {
                String content = PreferencesUtil.getVoiceSetting(getContext());
                if (StringUtils.isNotBlank(content))
                {
                    parseDataContent(content);
                    updateView();
                }
            }
            break;
            case 2016:
            {
                updateView();
            }
            break;
        }
    }
    private void setTitle()
    {
        FragmentActivity activity = getActivity();
        TitleBarController titleBar;

        if (activity instanceof UCBaseActivity)
        {
            titleBar = ((UCBaseActivity) activity).getTitleBarController();
            titleBar.enableMainTitle(R.string.fun_title_callforward_setting);
            titleBar.hideRightBtnGroup();
        }
    }
    /**
     * A JSON syntax error is logged and leaves mData unchanged. The callers already skip blank
     * strings, so the null branch only matters for other callers.
     */
    private void parseDataContent( String content)
    {
        if (content != null)
        {
            Log.i(this.getClass().getSimpleName(), "parseDataContent");
            try
            {
                JSONObject rsData = new JSONObject(content);

                // JSON key names are reused as Bundle keys unchanged, so getParameter reads them
                // under the same strings.
                getTransferData(rsData, "allAutoTransferRuleTypeId", "allAutoTransferRuleNumber", "allAutoTransferRuleSiteId", "allAutoTransferRuleDeviceId");
                getTransferData(rsData, "busyAutoTransferRuleTypeId", "busyAutoTransferRuleNumber", "busyAutoTransferRuleSiteId", "busyAutoTransferRuleDeviceId");
                getTransferData(rsData, "noAnswerAutoTransferRuleTypeId", "noAnswerAutoTransferRuleNumber", "noAnswerAutoTransferRuleSiteId", "noAnswerAutoTransferRuleDeviceId");
                getVoiceData(rsData);
            } catch (JSONException e)
            {
                Log.e(this.getClass().getSimpleName(), "parseContent", e);
            }
        }else
            Log.e(this.getClass().getSimpleName(), "parseContent data is empty");
    }
    /**
     * Copies each of the four keys only if present. A key with the wrong type makes the get call
     * throw, which skips the rest of this rule's keys. The other rules are still parsed, because
     * each call has its own try.
     */
    private void getTransferData(JSONObject rsData, String jsonIntTypeId, String jsonStringNumber, String jsonSiteId, String jsonStringDeviceId) {
        try {
            if (rsData.has(jsonIntTypeId))
                mData.putInt(jsonIntTypeId, rsData.getInt(jsonIntTypeId));
            if (rsData.has(jsonStringNumber))
                mData.putString(jsonStringNumber, rsData.getString(jsonStringNumber));
            if (rsData.has(jsonSiteId))
                mData.putLong(jsonSiteId, rsData.getLong(jsonSiteId));
            if (rsData.has(jsonStringDeviceId))
                mData.putString(jsonStringDeviceId, rsData.getString(jsonStringDeviceId));
        }catch (JSONException ex) {
            Log.e(this.getClass().getSimpleName(), "parseContent data is empty ");
        }
    }
    /**
     * Only dndFlag is read back by getParameter. The other keys are kept in mData so they travel
     * with it to the web agent and the picker.
     */
    private void getVoiceData(JSONObject rsData) {
        try {
            if (rsData.has("languageId"))
                mData.putInt("languageId", rsData.getInt("languageId"));

            if (rsData.has("subscribeRecEmailFlag"))
                mData.putBoolean("subscribeRecEmailFlag", rsData.getBoolean("subscribeRecEmailFlag"));
            if (rsData.has("dndFlag"))
                mData.putBoolean("dndFlag", rsData.getBoolean("dndFlag"));
            if (rsData.has("voicePassword"))
                mData.putString("voicePassword", rsData.getString("voicePassword"));

        } catch (JSONException ex)
        {
            Log.e(this.getClass().getSimpleName(), "parseContent data is empty ", ex);
        }
    }

    /**
     * Snapshot of mData, refreshed by getParameter at the start of every updateView.
     */
    private int     mAllTransferType;
    private String  mAllTransferNumber;
    private long    mAllTransferSiteId;
    private String  mAllTransferDeviceId;
    private int     mBusyTransferType;
    private String  mBusyTransferNumber;
    private long    mBusyTransferSiteId;
    private String  mBusyTransferDeviceId;

    private int     mNoAnswerTransferType;
    private String  mNoAnswerTransferNumber;
    private long    mNoAnswerTransferSiteId;
    private String  mNoAnswerTransferDeviceId;

    private boolean mDNDFlag;

    /**
     * Public and driven by mData. The fields are reloaded first, so a render never shows stale
     * values.
     */
    public void updateView()
    {
        getParameter();

        setSelectionView(mDNDFlag, mViewDND);
        setTransferView(mViewTransfer_all, mAllTransferType, mAllTransferNumber, mAllTransferSiteId, mAllTransferDeviceId);
        setTransferView(mViewTransfer_busy, mBusyTransferType, mBusyTransferNumber, mBusyTransferSiteId, mBusyTransferDeviceId);
        setTransferView(mViewTransfer_noanswer, mNoAnswerTransferType, mNoAnswerTransferNumber, mNoAnswerTransferSiteId, mNoAnswerTransferDeviceId);
    }

    /**
     * Missing keys fall back as follows: type 0 shows the no-forward text, site -1 becomes the
     * default PBX site in setTransferView, and strings become null.
     */
    private void getParameter()
    {
        mAllTransferType = mData.getInt("allAutoTransferRuleTypeId", 0);
        mAllTransferNumber = mData.getString("allAutoTransferRuleNumber");
        mAllTransferSiteId = mData.getLong("allAutoTransferRuleSiteId", -1);
        mAllTransferDeviceId = mData.getString("allAutoTransferRuleDeviceId");

        mBusyTransferType = mData.getInt("busyAutoTransferRuleTypeId", 0);
        mBusyTransferNumber = mData.getString("busyAutoTransferRuleNumber");
        mBusyTransferSiteId = mData.getLong("busyAutoTransferRuleSiteId", -1);
        mBusyTransferDeviceId = mData.getString("busyAutoTransferRuleDeviceId");

        mNoAnswerTransferType = mData.getInt("noAnswerAutoTransferRuleTypeId", 0);
        mNoAnswerTransferNumber = mData.getString("noAnswerAutoTransferRuleNumber");
        mNoAnswerTransferSiteId = mData.getLong("noAnswerAutoTransferRuleSiteId", -1);
        mNoAnswerTransferDeviceId = mData.getString("noAnswerAutoTransferRuleDeviceId");

        mDNDFlag = mData.getBoolean("dndFlag", false);
    }

    private void setSelectionView(boolean mode, TextView textView)
    {
        if (mode)
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selecton, 0);
        else
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selectoff, 0);
    }

    /**
     * Returns early when detached, since getString and getContext need an attached fragment. The
     * arrow appears only with transfer-config permission, matching onClick, which opens the picker
     * only then.
     */
    private void setTransferView(TextView view, int set_type, String number, long siteId, String deviceId)
    {
        if (getActivity() == null)
        {
            Log.w(this.getClass().getSimpleName(), "view is null");
            return;
        }
        if(PreferencesUtil.hasCallTransferConfigPermission(getContext()))
          view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.arrow, 0);
        else
          view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        // The type chooses a label resource. Types 2, 3 and 4 append the number, types 5 and 6 may
        // add a site name, and types 0 and 1 show the label alone. Any other value leaves the
        // previous text.
        switch (set_type)
        {
            case 4:
            {
                view.setText(getString(R.string.setting_transfer_option_number_space_format,getString(R.string.setting_transfer_option_detail_other),number));
                break;
            }

            case 5:
            {
                // A site name is shown only when more than one site is stored. With a single site
                // the text omits it.
                if (UCDBSite.getSitesCount(getContext()) > 1)
                {
                    long    defaultSiteId = PreferencesUtil.getSipUsePbxSite(getContext());
                    LiteSite curSite;
                    long    siteId_tmp;

                    // -1 means no site set, fall back to the default PBX site
                    if (siteId == -1)
                        siteId_tmp = defaultSiteId;
                    else
                        siteId_tmp = siteId;
                    // getSite can return null, for example for an id not in the local site table.
                    // The text then falls back to the format without a site name.
                    curSite = UCDBSite.getSite(getContext(), siteId_tmp);

                    if (curSite != null)
                    {
                        view.setText(getString(R.string.setting_transfer_option_number_space_format_with_site,
                                getString(R.string.setting_transfer_option_company_ext_number), curSite.getName(), number));
                    } else
                    {
                        view.setText(getString(R.string.setting_transfer_option_number_space_format,
                                getString(R.string.setting_transfer_option_company_ext_number), number));
                    }
                } else
                {
                    view.setText(getString(R.string.setting_transfer_option_number_space_format,
                            getString(R.string.setting_transfer_option_company_ext_number), number));
                }
                break;
            }
            case 6:
            {
                // The device id wins when present. With deviceId "ABCDEFGH" and number "201", the
                // text uses "ABCDE...".
                String displayNumberX = deviceId == null ? number : deviceId;

                // shorten to the first five characters; short or missing values are shown as they are
                try
                {
                    displayNumberX = displayNumberX.substring(0, 5) + "...";
                } catch (Throwable th)
                {
                }

                // Same site resolution as in case 5, but with the shortened display value.
                if (UCDBSite.getSitesCount(getContext()) > 1)
                {
                    long    defaultSiteId = PreferencesUtil.getSipUsePbxSite(getContext());
                    LiteSite curSite;
                    long    siteId_tmp;
                    if (siteId == -1)
                        siteId_tmp = defaultSiteId;
                    else
                        siteId_tmp = siteId;
                    curSite = UCDBSite.getSite(getContext(), siteId_tmp);

                    if (curSite != null)
                    {
                        view.setText(getString(R.string.setting_transfer_option_number_space_format_with_site,
                                getString(R.string.setting_transfer_option_dn), curSite.getName(), displayNumberX));
                    } else
                    {
                        view.setText(getString(R.string.setting_transfer_option_number_space_format,
                                getString(R.string.setting_transfer_option_dn), displayNumberX));
                    }
                } else
                {
                    view.setText(getString(R.string.setting_transfer_option_number_space_format,
                            getString(R.string.setting_transfer_option_dn), displayNumberX));
                }
                break;
            }
            case 3:
            {
                 view.setText(getString(R.string.setting_transfer_option_number_space_format,getString(R.string.setting_transfer_option_detail_home),number));
                break;
            }
            case 2:
            {
                view.setText(getString(R.string.setting_transfer_option_number_space_format,getString(R.string.setting_transfer_option_detail_mobile),number));
                break;
            }
            case 1:
            {
                view.setText(getString(R.string.setting_transfer_option_space_format, getString(R.string.setting_transfer_option_voicemail)));
                break;
            }
            case 0:
            {
                view.setText(getString(R.string.setting_transfer_option_space_format, getString(R.string.setting_transfer_option_no_forward)));
            }
            break;
            default:
                break;
        }
    }

    /**
     * The cast needs the host to be an AdvanceSettingsActivity. The picker index 0, 1 or 2 tells
     * it which rule (all, busy, no answer) is being edited.
     */
    @Override
    public void onClick(View v)
    {
        AdvanceSettingsActivity acivity = (AdvanceSettingsActivity) getActivity();

        int id = v.getId();
        if (id == R.id.dnd)
        {
            // The flag is written into mData before sending. The request then carries the new
            // value, and a later getParameter won't restore the old one.
            mDNDFlag = !mDNDFlag;
            mData.putBoolean("dndFlag", mDNDFlag);
            setSelectionView(mDNDFlag, mViewDND);
            // Sends the whole Bundle, so every key parsed so far goes with the DND change.
            getWebAgent().updateVoiceConfigNew(mData);
            return;
        }
        if (id == R.id.transfer_all)
        {
            if(PreferencesUtil.hasCallTransferConfigPermission(getContext()))
               acivity.showTransferPikcerPageNew(mData, 0);
            return;
        }
        if (id == R.id.transfer_busy)
        {
            if(PreferencesUtil.hasCallTransferConfigPermission(getContext()))
               acivity.showTransferPikcerPageNew(mData, 1);
            return;
        }
        if (id == R.id.transfer_noanswer)
        {
            if(PreferencesUtil.hasCallTransferConfigPermission(getContext()))
               acivity.showTransferPikcerPageNew(mData, 2);
        }

    }
    /**
     * Re-reads the stored settings each time the fragment becomes visible. A blank string leaves
     * mData and the rows as they are.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        String content = PreferencesUtil.getVoiceSetting(getActivity());

        if (StringUtils.isNotBlank(content))
        {
            parseDataContent(content);
            updateView();
        }
    }
}
