/*
 * Lets the user enter an enterprise number or IP address, verifies it in the background and, on
 * success, runs two more background checks before moving the hosting LoginActivity to its account
 * page. The OK click shows a waiting dialog, disables the field and calls fetchEnterpriseInfo,
 * which picks the IP or number verification task; the task's result code comes back through
 * onCheckCompleted. Code 0 runs CheckAuthOptionTask and then, through runBackgroundTask,
 * CheckAppBackgroundTask. Codes 1 to 3 dismiss the waiting dialog and show either a
 * connection-error dialog or a field error. Each runner and dialog is kept in a field, so a new
 * request can destroy the previous runner and onDestroyView can release everything still held.
 */
package com.torbeto.mobile.ezuc.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.manager.task.VerifyEnterpriseIpTask;
import com.torbeto.mobile.ezuc.manager.task.VerifyEnterpriseNoTask;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.WaitDialogFragment;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import org.apache.commons.lang3.StringUtils;

public class FragmentEnterprise extends BaseFragment implements View.OnClickListener {

    /**
     * The tag is put on the connection-error dialog's button, so onClick can tell that button
     * apart from any other view with the positivebtn id.
     */
    private static class Tag {
        static final String CONNECTIONERROR = "connectionerror";
    }

    private EditText mEditText;
    /**
     * Runner for the current verification request; it is destroyed and replaced each time a new
     * check starts.
     */
    private TaskRunner taskRunner;
    private WaitDialogFragment mWaitingDialog;
    private Dialog mConnectionErrDialog;
    /**
     * Runner for the background check that runs after the auth option task completes.
     */
    private TaskRunner mLoadBackgroundTaskRunner = null;
    /**
     * Runner for the auth option check that starts once verification returns code 0.
     */
    private TaskRunner mLoadAuthOptionTaskRunner = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enterprise, container, false);

        mEditText = view.findViewById(R.id.edit);
        View btnImServiceCenter = view.findViewById(R.id.guest);
        View btnServiceCenter = view.findViewById(R.id.servicecenter);
        View btnOK = view.findViewById(R.id.btn_ok);

        btnImServiceCenter.setOnClickListener(this);
        btnServiceCenter.setOnClickListener(this);
        btnOK.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Each runner and dialog the fragment may still hold is released and its field nulled, so
        // the null checks elsewhere start fresh.
        if (mLoadBackgroundTaskRunner != null) {
            mLoadBackgroundTaskRunner.onDestroy();
            mLoadBackgroundTaskRunner = null;
        }

        if (mLoadAuthOptionTaskRunner != null) {
            mLoadAuthOptionTaskRunner.onDestroy();
            mLoadAuthOptionTaskRunner = null;
        }

        if (taskRunner != null) {
            taskRunner.onDestroy();
            taskRunner = null;
        }

        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }

        if (mConnectionErrDialog != null) {
            mConnectionErrDialog.dismiss();
            mConnectionErrDialog = null;
        }

        super.onDestroyView();
    }

    private void fetchEnterpriseInfo(String enterpriseNo) {
        Context context = getContext();
        if (context == null) return;

        // Destroying the previous runner first means only one verification runner is held at a
        // time.
        if (taskRunner != null) {
            taskRunner.onDestroy();
        }

        taskRunner = MyApplication.newTaskRunner();

        if (IPValidator.isIpAddress(enterpriseNo)) {
            taskRunner.executeAsync(new VerifyEnterpriseIpTask(context, enterpriseNo), result ->
                onCheckCompleted(enterpriseNo, result));
        } else {
            taskRunner.executeAsync(new VerifyEnterpriseNoTask(context, enterpriseNo), result ->
                onCheckCompleted(enterpriseNo, result));
        }
    }

    private void runBackgroundTask() {
        Context context = getContext();
        if (context == null) return;

        if (mLoadBackgroundTaskRunner != null) {
            mLoadBackgroundTaskRunner.onDestroy();
        }

        mLoadBackgroundTaskRunner = MyApplication.newTaskRunner();

        // The task's result is ignored: the page change happens whenever the task completes, but
        // only if the host is a LoginActivity.
        mLoadBackgroundTaskRunner.executeAsync(new CheckAppBackgroundTask(context), result -> {
            FragmentActivity activity = getActivity();
            if (activity instanceof LoginActivity) {
                ((LoginActivity) activity).gotoAccountPage();
            }
        });
    }

    private void hideSoftKeypad() {
        FragmentActivity activity = getActivity();

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            Log.d(getClass().getSimpleName(), "hideSoftKeypad");
            // The window token comes from the edit field, so the field must still be attached for
            // the keyboard to be hidden.
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.guest) {
            Context context = getContext();
            if (context == null) return;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.officialwebsite)));
            // Checking that some app can handle the website link avoids starting an activity that
            // has no handler; in that case a toast is shown instead.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                startActivity(intent);
            } else {
                ToastUtil.show(context, getString(R.string.setting_warning_no_browser_app_found), 0);
            }
        } else if (id == R.id.servicecenter) {
            FragmentActivity activity = getActivity();
            if (activity instanceof LoginActivity) {
                ((LoginActivity) activity).gotoServiceCenter();
            }
        } else if (id == R.id.btn_ok) {
            hideSoftKeypad();
            // Trimming makes input of only spaces count as blank, so it gets the required-field
            // error and no request is made.
            String enterpriseNo = mEditText.getEditableText().toString().trim();

            if (StringUtils.isNotBlank(enterpriseNo)) {
                mWaitingDialog = AppUtils.showWaitingDialog(getActivity(), false);
                // The field stays disabled until onCheckCompleted re-enables it, so the input
                // cannot change while its check is running.
                mEditText.setEnabled(false);
                fetchEnterpriseInfo(enterpriseNo);
                return;
            }

            mEditText.setError(getString(R.string.common_validation_field_required));
        } else if (id == R.id.positivebtn) {
            // The positivebtn click reaches this fragment because onCheckCompleted registers it as
            // the dialog button's listener; the tag check makes sure only the connection-error
            // dialog is closed here.
            if (Tag.CONNECTIONERROR.equals(v.getTag())) {
                if (mConnectionErrDialog != null) {
                    mConnectionErrDialog.dismiss();
                    mConnectionErrDialog = null;
                }
            }
        }
    }

    /**
     * Code 0 continues the login chain, 1 shows the connection-failure dialog, and 2 and 3 set
     * field errors with the number and IP failure messages. Any other code only re-enables the
     * field and leaves the waiting dialog open.
     */
    public void onCheckCompleted(Object enterpriseNo, int resultCode) {
        Context context = getContext();
        if (context == null) return;
        mEditText.setEnabled(true);

        // The waiting dialog is not dismissed in this branch; it stays open through the follow-up
        // tasks until onDestroyView releases it.
        if (resultCode == 0) {
            ToastUtil.show(context, R.string.login_enterprise_no_verified, 0);
            if (mLoadAuthOptionTaskRunner != null) {
                mLoadAuthOptionTaskRunner.onDestroy();
            }

            mLoadAuthOptionTaskRunner = MyApplication.newTaskRunner();
            // The auth option result is ignored, and completion always moves on to
            // runBackgroundTask.
            mLoadAuthOptionTaskRunner.executeAsync(new CheckAuthOptionTask(context), result -> {
                runBackgroundTask();
            });
        } else if (resultCode == 1) {
            if (mWaitingDialog != null) {
                mWaitingDialog.dismiss();
                mWaitingDialog = null;
            }

            // Any earlier error dialog is closed first, so repeated failures replace the dialog
            // instead of stacking new ones.
            if (mConnectionErrDialog != null) {
                mConnectionErrDialog.dismiss();
                mConnectionErrDialog = null;
            }

            mConnectionErrDialog = DialogUtil.showSimpleDialog(context, getString(R.string.login_ucds_conn_failed));

            // This fragment becomes the OK button's listener, with the CONNECTIONERROR tag, which
            // sends the press to the positivebtn branch of onClick.
            DialogUtil.setButton(Tag.CONNECTIONERROR, mConnectionErrDialog, null, null, getString(R.string.common_btn_ok), this);
        } else if (resultCode == 2) {
            if (mWaitingDialog != null) {
                mWaitingDialog.dismiss();
                mWaitingDialog = null;
            }

            mEditText.setError(getString(R.string.login_enterprise_no_failed));
            // Focus goes back to the field so the error is shown there and the user can correct
            // the input.
            mEditText.requestFocus();
        } else if (resultCode == 3) {
            if (mWaitingDialog != null) {
                mWaitingDialog.dismiss();
                mWaitingDialog = null;
            }

            mEditText.setError(getString(R.string.login_enterprise_ip_failed));
            mEditText.requestFocus();
        }
    }
}
