/*
 * Shows the voice settings main page, with the prompt language summary, a record-email toggle and
 * an entry to the voice password page. One Bundle, mData, is the shared state. onCreateView
 * creates it, onResume fills it from the stored language list ("LANGUAGE_SETTING") and the stored
 * voice setting JSON, and updateView reads it back into fields and redraws. The same bundle is
 * handed to the host activity's language and password pages and sent to updateVoiceConfigNew when
 * the toggle changes. An event with tag 1014 reloads the language list, so onCreateView must run
 * before onResume or onMessage touch mData.
 */
package com.torbeto.mobile.ezuc.setting;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Voicesettings extends BaseFragment implements View.OnClickListener {

    /**
     * Carries every value this page knows: "defaultsiteId", "text" (language list JSON),
     * "languageId", "subscribeRecEmailFlag", the transfer rule keys, "dndFlag" and
     * "voicePassword"; it is replaced by a new Bundle each time the view is created.
     */
    private Bundle mData;
    private String mLanguages;
    private long mDefaultSite;
    private TextView mViewLanguage;
    private TextView mViewRecmail;
    /**
     * -1 selects the default prompt language, matching the default row the language page puts
     * first with id -1.
     */
    private int mLanguageId;
    private boolean mRecEmail;

    public static class TransferRuleType {
        public static final int NONE = 0;
        public static final int VOICE_MAIL = 1;
        public static final int MOBILE_PHONE = 2;
        public static final int HOME_PHONE = 3;
        public static final int OTHER_PHONE = 4;
        public static final int EXT = 5;
        public static final int DN = 6;
    }

    public static class TransferType {
        public static final int ALL = 0;
        public static final int BUSY = 1;
        public static final int NOANSWER = 2;
    }

    /**
     * A blank stored list is ignored, so the previous "text" and the current labels stay as they
     * were.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage event) {
        // Language list updated
        if (event.getTag() == 1014) {
            // Update voice setting
            String data = PreferencesUtil.getString(getContext(), "LANGUAGE_SETTING", "");
            Log.i(this.getClass().getSimpleName(), " UPDATE_LANGUAGELIST_EVENT :" + data);
            if (StringUtils.isNotBlank(data)) {
                mData.putString("text", data);
                updateView();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored language list, when present, overrides whatever "text" the bundle held.
        String data = PreferencesUtil.getString(getActivity(), "LANGUAGE_SETTING", "");
        if (StringUtils.isNotBlank(data))
            mData.putString("text", data);

        String voiceSetting = PreferencesUtil.getVoiceSetting(getActivity());
        if (StringUtils.isNotBlank(voiceSetting)) {
            // Only keys present in the stored JSON are copied, so keys missing from it keep their
            // earlier bundle values.
            parseDataContent(voiceSetting);
            // If the content container shows a voice settings page, that page is redrawn too; the
            // call after this block redraws this instance whether or not stored voice data was
            // found.
            FragmentManager fm = getParentFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.fragementcontent);
            if (fragment instanceof Fragment_Voicesettings) {
                ((Fragment_Voicesettings) fragment).updateView();
            }
        }
        updateView();
    }

    /**
     * Missing keys fall back to languageId 0, record-email off and a null language list.
     */
    private void getParameter() {
        mLanguageId = mData.getInt("languageId", 0);
        mRecEmail = mData.getBoolean("subscribeRecEmailFlag", false);
        mLanguages = mData.getString("text");
    }

    /**
     * Looks up the name of the selected id in the language JSON; e.g. with languageId 3 and
     * "[{\"id\":3,\"name\":\"French\"}]" the summary reads French. If no entry matches, or the
     * list is blank or fails to parse, the summary keeps its previous text.
     */
    private void setLanguageView() {
        if (mLanguageId == -1) {
            mViewLanguage.setText(R.string.setting_label_prompt_lang_default);
            return;
        }

        if (StringUtils.isNotBlank(mLanguages)) {
            try {
                JSONArray jsonArray = new JSONArray(mLanguages);
                String name;
                for (int index = 0, size = jsonArray.length(); index < size; index++) {
                    JSONObject data = (JSONObject) jsonArray.get(index);
                    int id = data.getInt("id");

                    if (id == mLanguageId) {
                        name = data.getString("name");
                        mViewLanguage.setText(name);
                        break;
                    }
                }
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), "setLanguage", e);
            }
        }
    }

    /**
     * The toggle state is shown only by the right-hand drawable, which is selecton when true and
     * selectoff when false.
     */
    private void setSelectionView(boolean value, TextView view) {
        if (value)
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selecton, 0);
        else
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selectoff, 0);
    }

    /**
     * getParameter must run first, since both draw calls read the fields it fills from mData.
     */
    private void updateView() {
        getParameter();
        setLanguageView();
        setSelectionView(mRecEmail, mViewRecmail);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle();

        View view = inflater.inflate(R.layout.view_voicesettingmainpage, container, false);
        View viewLanguage = view.findViewById(R.id.languageid);
        viewLanguage.setOnClickListener(this);
        mViewLanguage = (TextView) viewLanguage.findViewById(R.id.txtSummary);

        View viewPassword = view.findViewById(R.id.password);
        viewPassword.setOnClickListener(this);
        mViewRecmail = (TextView) view.findViewById(R.id.recmail);
        mViewRecmail.setOnClickListener(this);
        mData = new Bundle();
        // The PBX site from preferences goes into the bundle so that every request built from
        // mData carries it.
        mDefaultSite = PreferencesUtil.getSipUsePbxSite(getActivity());
        mData.putLong("defaultsiteId", mDefaultSite);
        // Registered per view; the matching unregister is in onDestroyView.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // The host must be an AdvanceSettingsActivity; this cast fails for any other activity.
        AdvanceSettingsActivity activity = (AdvanceSettingsActivity) getActivity();
        int id = view.getId();
        if (id == R.id.password) {
            activity.showPasswordPage(mData);
        } else if (id == R.id.languageid) {
            activity.showLanguagePage(mData);
        } else if (id == R.id.recmail) {
            // The toggle flips locally, is written into the bundle and redrawn at once, and then
            // the whole bundle is sent. The request therefore also carries the language, transfer
            // and password keys that mData currently holds.
            mRecEmail = !mRecEmail;
            mData.putBoolean("subscribeRecEmailFlag", mRecEmail);
            setSelectionView(mRecEmail, mViewRecmail);
            getWebAgent().updateVoiceConfigNew(mData);
        }
    }

    private void setTitle() {
        FragmentActivity activity = getActivity();
        // The title bar is set only when the host is a UCBaseActivity; otherwise the title is left
        // unchanged.
        if (activity instanceof UCBaseActivity) {
            UCBaseActivity ucActivity = (UCBaseActivity) activity;
            TitleBarController titleBarController = ucActivity.getTitleBarController();
            titleBarController.enableMainTitle(R.string.fun_title_auto_attendant_setting);
            titleBarController.hideRightBtnGroup();
        }
    }

    /**
     * A null string is only logged. Invalid JSON is logged and copies nothing, because the parse
     * fails before any key is read.
     */
    private void parseDataContent(String data) {
        if (data != null) {
            JSONObject json;
            try {

                json = new JSONObject(data);
                // Transfer all
                getTransferData(json, mData, "allAutoTransferRuleTypeId",
                        "allAutoTransferRuleNumber");
                // Transfer busy
                getTransferData(json, mData, "busyAutoTransferRuleTypeId",
                        "busyAutoTransferRuleNumber");
                // Transfer no answer
                getTransferData(json, mData, "noAnswerAutoTransferRuleTypeId",
                        "noAnswerAutoTransferRuleNumber");

                getVoiceData(json);

            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), "parseContent", e);
            }
        } else {
            Log.e(getClass().getSimpleName(), "parseContent data is empty");
        }

    }

    /**
     * Copies the type as an int and the number as a string, each only if present; e.g.
     * {"busyAutoTransferRuleTypeId":2,"busyAutoTransferRuleNumber":"100"} yields int 2 and string
     * "100" under the same key names. If reading the number fails, the type copied before it stays
     * in the bundle.
     */
    private void getTransferData(JSONObject json, Bundle data, String transferRuleTypeKey,
                                 String transferRuleNumberKey) {
        try {
            if (json.has(transferRuleTypeKey))
                data.putInt(transferRuleTypeKey, json.getInt(transferRuleTypeKey));
            if (json.has(transferRuleNumberKey))
                data.putString(transferRuleNumberKey, json.getString(transferRuleNumberKey));
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "parseContent data is empty ");

        }
    }

    /**
     * Keys are copied in this order, and a JSONException stops at the failing key, so the keys
     * read before it remain in mData.
     */
    private void getVoiceData(JSONObject json) {
        try {

            if (json.has("languageId"))
                mData.putInt("languageId", json.getInt("languageId"));

            if (json.has("subscribeRecEmailFlag"))
                mData.putBoolean("subscribeRecEmailFlag",
                        json.getBoolean("subscribeRecEmailFlag"));

            if (json.has("dndFlag"))
                mData.putBoolean("dndFlag", json.getBoolean("dndFlag"));

            if (json.has("voicePassword"))
                mData.putString("voicePassword", json.getString("voicePassword"));

        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "parseContent data is empty ");
        }
    }
}
