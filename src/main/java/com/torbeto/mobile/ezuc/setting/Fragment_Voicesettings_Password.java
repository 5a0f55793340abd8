/*
 * Edits the voice password. When the host is a UCBaseActivity, its title bar gets a Save button
 * wired to this fragment. A tap validates the field as non-blank digits, writes it into the
 * arguments bundle as "voicePassword" and sends that bundle through updateVoiceConfigNew. An event
 * with tag 1012 then pops the back stack to leave the page.
 */
package com.torbeto.mobile.ezuc.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.TitleBarController;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Fragment_Voicesettings_Password extends BaseFragment implements View.OnClickListener {

    private EditText mPwdEdit;

    /**
     * The bundle becomes the arguments, which onClick later writes into and sends; it must be
     * non-null for Save to work.
     */
    public static Fragment_Voicesettings_Password getInstance(Bundle bundle) {
        Fragment_Voicesettings_Password fragment = new Fragment_Voicesettings_Password();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_voicesettingseditor, container, false);
        // The title bar Save button gets this fragment as its listener, which is how onClick
        // receives taps on actionBtn.
        initialGlobalView();
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.setting_label_voice_new_pwd);
        mPwdEdit = view.findViewById(R.id.edit);
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    private void initialGlobalView() {
        FragmentActivity activity = getActivity();
        if (activity instanceof UCBaseActivity) {
            UCBaseActivity ucActivity = (UCBaseActivity) activity;
            TitleBarController titleBarController = ucActivity.getTitleBarController();
            titleBarController.enableMainTitle(R.string.setting_label_voice_pwd_full);
            // Set Rightbtn
            titleBarController.enableActionBtn(R.string.common_btn_save, this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.actionBtn) {
            String str = mPwdEdit.getEditableText().toString();

            // The blank check must come first: TextUtils.isDigitsOnly returns true for an empty
            // string, so "" would otherwise pass.
            if (StringUtils.isBlank(str)) {
                mPwdEdit.setError(getString(R.string.common_validation_field_required));
                return;
            }
            // E.g. "1234" passes, while "12a4" shows the numbers-only error and nothing is sent.
            if (!TextUtils.isDigitsOnly(str)) {
                mPwdEdit.setError(getString(R.string.setting_label_voice_pwd_only_number));
                return;
            }
            Bundle bundle = getArguments();
            // The password is written into the arguments bundle in place, so every other key it
            // carries is sent along with it.
            bundle.putString("voicePassword", str);
            getWebAgent().updateVoiceConfigNew(bundle);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage event) {
        // Edit result received: leave this page
        if (event.getTag() == 1012) {
            // Leaves only if there is a back stack entry to pop; otherwise the page stays after a
            // result.
            FragmentManager fm = getParentFragmentManager();
            if (fm.getBackStackEntryCount() > 0)
                fm.popBackStack();
        }

    }

}
