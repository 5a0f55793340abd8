/*
 * Requests a password reset for a login ID. The OK click checks the field, lowercases the ID,
 * shows a waiting dialog and calls fetchPassword. fetchPassword builds a forgotPassword URL on the
 * HTTPS host and port from CommonUtil and runs an HttpRequestUtil task. The response string
 * arrives in onRequestCompleted, which reads the rc object and shows a toast: the request-sent
 * message, the server's returnInfo, or a connection failure. The field is filtered to lowercase
 * and starts with the stored login ID.
 */
package com.torbeto.mobile.ezuc.login;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.agent.ConnectionAgent;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.HttpRequestUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.ezuc.util.WaitDialogFragment;
import com.torbeto.mobile.view.ToastUtil;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFetchPassword extends BaseFragment implements View.OnClickListener {

    private TaskRunner mTaskRunner;
    private EditText mEdit;
    private TextView mBtn;
    private WaitDialogFragment mWaitingDialog;
    private com.torbeto.mobile.ezuc.util.TitleBarController mTitleBarController;

    private void fetchPassword(Context context, String loginID) {

        ConnectionAgent connAgent = ConnectionAgent.getInstance(context);

        connAgent.checkInOfficeFlag("password");

        // The account is percent-encoded for the query string; for example, an ID containing a
        // space, such as user one, becomes account=user%20one.
        String url = String.format("https://%s", CommonUtil.getHttpsIpPort(context)) +
                String.format("/ucrm/mobileEmployeeAction/forgotPassword?account=%s", Uri.encode(loginID));

        String enterpriseNo  = PreferencesUtil.getEnterpriseNo(context);

        if (mTaskRunner != null) {
            mTaskRunner.onDestroy();
        }

        mTaskRunner = MyApplication.newTaskRunner();

        // The enterprise number is passed to the request only when one is stored and not blank;
        // otherwise null is passed in its place.
        if (StringUtils.isNotBlank(enterpriseNo)) {

            mTaskRunner.executeAsync(new HttpRequestUtil(context, enterpriseNo, url, new JSONObject(), null),
                    this::onRequestCompleted);

            return;

        }

        mTaskRunner.executeAsync(new HttpRequestUtil(context, null, url, new JSONObject(), null),
                this::onRequestCompleted);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_fetchpassword, container, false);

        mEdit = view.findViewById(R.id.edit);
        // This filter lowercases typed text, and onClick lowercases again with Locale.US so the
        // sent account does not depend on the device's default locale.
        mEdit.setFilters(new InputFilter[]{new FragmentAccount.AllLowercase()});
        mBtn = view.findViewById(R.id.btn_ok);
        mBtn.setOnClickListener(this);
        mTitleBarController = new TitleBarController(view);
        mTitleBarController.reset();
        mTitleBarController.enableNaviBackGroup(v -> onBackClicked());
        mTitleBarController.enableMainTitle(R.string.login_label_forgot_pwd_title);

        String loginID = PreferencesUtil.getLoginID(getActivity());
        if (StringUtils.isNotBlank(loginID)) {
            mEdit.setText(loginID);
        }

        return view;
    }

    private void onBackClicked() {
        getParentFragmentManager().popBackStack();
    }

    @Override
    public void onDestroyView() {
        if (mTaskRunner != null) {
            mTaskRunner.onDestroy();
            mTaskRunner = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            String loginID = mEdit.getEditableText().toString();

            // Blank includes input of only spaces; the value is not trimmed, so spaces around a
            // real ID are sent as part of the account.
            if (StringUtils.isBlank(loginID)) {

                mEdit.setError(getString(R.string.common_validation_field_required));

                return;
            }

            mWaitingDialog = AppUtils.showWaitingDialog(getActivity(), false);

            // The button stays disabled until onRequestCompleted re-enables it, which blocks a
            // second request while one is in flight.
            mBtn.setEnabled(false);

            String account = loginID.toLowerCase(Locale.US);

            if (mTaskRunner != null) {
                mTaskRunner.onDestroy();
                mTaskRunner = null;
            }

            fetchPassword(getActivity(), account);
        }
    }

    /**
     * A blank result gives the connection-failure message with the app name. JSON such as
     * {"rc":{"returnCode":0}} gives the request-sent message, and any other returnCode shows the
     * server's returnInfo. JSON without rc, or text that fails to parse, leaves resultInfo null
     * for the toast.
     */
    public void onRequestCompleted(String result) {
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }

        String resultInfo = null;

        if (StringUtils.isNotBlank(result)) {
            try {
                JSONObject jsonObj = new JSONObject(result);

                if (jsonObj.has("rc")) {
                    JSONObject rc = jsonObj.getJSONObject("rc");
                    if(rc.getInt("returnCode")==0){
                        resultInfo =getString(R.string.login_reset_pwd_request_sent);
                    }else {
                        resultInfo =rc.getString("returnInfo");
                    }
                }
            } catch (JSONException e) {
                Log.e(AppUtils.class.getSimpleName(), "sendPasswordEmail", e);
            }
        } else {
            resultInfo = getString(R.string.network_server_connect_fail,
                    getString(R.string.app_name));
        }

        // The button is re-enabled after every outcome, success or failure.
        mBtn.setEnabled(true);

        ToastUtil.show(getActivity(), resultInfo, 0);
    }
}
