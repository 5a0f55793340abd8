/*
 * Shows the details of an available app update and starts its installation. Version, size, notes
 * and redirect URL come from the arguments, or from the saved state after recreation. onCreateView
 * starts a background lookup that turns the redirect path into a download URL, and the update
 * button stays disabled until that lookup returns a non-blank URL. A button press then checks, on
 * Android 8.0 and later, that the app may install packages, sends the user to the system setting
 * if not, and resumes through onActivityResult. Installation itself is handed to the host
 * activity's permission check together with an AppUpdateAction.
 */
package com.torbeto.mobile.ezuc.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.action.AppUpdateAction;
import com.torbeto.mobile.ezuc.action.PermissionCheck;
import com.torbeto.mobile.ezuc.util.GetDownloadUrlTask;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class FragmentUpdate extends BaseFragment implements View.OnClickListener{

    private String mVersion;
    /**
     * Redirect URL from the arguments; only its part from "/ucds/" onward is sent to the lookup.
     */
    private String mRedirectUrl;
    private String mSize;
    private String mDetails;
    private String mReleaseData;
    private Button mUptateButton;
    /**
     * Final download URL from the lookup. It is not saved with the instance state, since each
     * onCreateView repeats the lookup.
     */
    private String mDownloadUrl;
    private TaskRunner mGetDownloadUrlTaskRunner;
    /**
     * Request code that links the unknown-sources settings screen to onActivityResult.
     */
    private final int INSTALL_PERMISSION = 1023;

    /**
     * Stores args as the fragment arguments, which onCreateView reads on first creation under the
     * keys versionName, downloadUrl, fileSize, releaseDate and details.
     */
    public static FragmentUpdate getInstance(Bundle args) {
        FragmentUpdate instance = new FragmentUpdate();
        instance.setArguments(args);
        return instance;
    }

    private void initialTitleBar() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof UCBaseActivity)) {
            return;
        }

        UCBaseActivity mainActivity = (UCBaseActivity) activity;

        TitleBarController titleBar = mainActivity.getTitleBarController();
        titleBar.reset();
        // The back arrow delegates to the activity's back handling.
        titleBar.enableNaviBackGroup(v -> onBackClicked());
        titleBar.enableMainTitle(R.string.version_update);

        mainActivity.getSearchBarController().showSearch(false);
    }

    private void onBackClicked() {
        getActivity().onBackPressed();
    }

    private void clearGlobalView() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof UCBaseActivity)) {
            return;
        }
        UCBaseActivity mainActivity = (UCBaseActivity) activity;

        mainActivity.getTitleBarController().reset();
        mainActivity.getSearchBarController().reset();
        mainActivity.getStatusBarController().reset();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Saved state takes priority over the arguments so the values survive recreation; its keys
        // match onSaveInstanceState.
        if (savedInstanceState != null) {
            mVersion = savedInstanceState.getString("versionName");
            mRedirectUrl = savedInstanceState.getString("downloadUrl");
            mSize = savedInstanceState.getString("fileSize");
            mDetails = savedInstanceState.getString("details");
            mReleaseData = savedInstanceState.getString("releaseDate");

        } else {
            Bundle args = getArguments();
            mVersion = args.getString("versionName");
            mRedirectUrl = args.getString("downloadUrl");
            mSize = args.getString("fileSize");
            mReleaseData = args.getString("releaseDate");
            mDetails = args.getString("details");
        }

        // fileSize must be a numeric byte count, since parseFloat throws otherwise. It is divided
        // by one million, so "52428800" is shown as "52.43MB".
        float filesize = Float.parseFloat(mSize);
        filesize = filesize / 1000000f;
        View root = inflater.inflate(R.layout.fragment_update, container, false);
        initialTitleBar();
        TextView version = (TextView) root.findViewById(R.id.versiontext);
        TextView fileSize = (TextView) root.findViewById(R.id.filesize);
        TextView details = (TextView) root.findViewById(R.id.changelog);
        mUptateButton = (Button) root.findViewById(R.id.updatebtn);
        mUptateButton.setOnClickListener(this);
        // Disabled until the lookup below supplies a download URL.
        mUptateButton.setEnabled(false);
        version.setText(mVersion);
        fileSize.setText(String.format(Locale.getDefault(), "%.2fMB", filesize));
        details.setText(mDetails);

        // Drops any runner left from an earlier view so only one lookup is live.
        if (mGetDownloadUrlTaskRunner != null) {
            mGetDownloadUrlTaskRunner.onDestroy();
            mGetDownloadUrlTaskRunner = null;
        }

        FragmentActivity activity = getActivity();
        if (activity== null) return root;

        // The redirect URL must contain "/ucds/", because substring(-1) throws. For a path ending
        // in /ucds/app.apk the task gets "/ucds/app.apk".
        int idx = mRedirectUrl.indexOf("/ucds/");

        // The server is chosen the same way as on the settings screen: the enterprise number in
        // that mode, otherwise the enterprise IP.
        String secureIpOrDomain = "MODE_ENT_NO".equalsIgnoreCase(PreferencesUtil.getEnterpriseNoMode(activity)) ? PreferencesUtil.getEnterpriseNo(activity) : PreferencesUtil.getEnterpriseIp(activity);

        GetDownloadUrlTask task = new GetDownloadUrlTask(activity, secureIpOrDomain, mRedirectUrl.substring(idx));
        mGetDownloadUrlTaskRunner = MyApplication.newTaskRunner();
        mGetDownloadUrlTaskRunner.executeAsync(task,
                new TaskRunner.Callback<String>() {
                    @Override
                    public void onComplete(String result) {
                        // A blank result leaves the button disabled.
                        if (StringUtils.isNotBlank(result)) {
                            mDownloadUrl = result;
                            Log.i(getClass().getSimpleName(), "mDownloadUrl:"+mDownloadUrl);
                            mUptateButton.setEnabled(true);
                        }
                    }
                });
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("details", mDetails);
        outState.putString("fileSize", mSize);
        outState.putString("releaseDate", mReleaseData);
        outState.putString("downloadUrl", mRedirectUrl);
        outState.putString("versionName", mVersion);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Stops the lookup runner and resets the shared bars when the view goes away.
        if (mGetDownloadUrlTaskRunner != null) {
            mGetDownloadUrlTaskRunner.onDestroy();
            mGetDownloadUrlTaskRunner = null;
        }
        clearGlobalView();
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        if( view.getId() == R.id.updatebtn){
            synchronized (this) {
                // Android 8.0 and later need the install-unknown-apps permission before
                // installing; earlier versions go straight to the storage check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startInstallO();
                } else {
                    startInstallN();
                }
            }
        }
    }

    private void startInstallN() {
        // Nothing happens unless the host implements PermissionCheck. The action receives the
        // download URL and size and is set before the storage permission check runs.
        if (getActivity() instanceof PermissionCheck) {
            PermissionCheck mHandler = (PermissionCheck) getActivity();
            mHandler.setPermissionAction(new AppUpdateAction(getActivity(), mDownloadUrl, mSize));
            mHandler.checkStoragePermission();
        }
    }

    private void startInstallO() {
        boolean b = getActivity().getPackageManager().canRequestPackageInstalls();
        if(b) {
            startInstallN();
        } else {
            // The dialog cannot be cancelled, so the user must open the unknown-sources setting,
            // whose result returns with INSTALL_PERMISSION.
            new AlertDialog.Builder(getActivity())
                    .setCancelable(false)
                    .setTitle(R.string.version_update_guide_warning)
                    .setPositiveButton(R.string.common_btn_ok, (dialog, which) -> {
                        Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        i.setData(Uri.parse("package:" + getActivity().getPackageName()));
                        startActivityForResult(i, INSTALL_PERMISSION);
                    })
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Installation resumes only if the permission is now granted, whatever the result code.
            if (requestCode == INSTALL_PERMISSION) {
                boolean b = getActivity().getPackageManager().canRequestPackageInstalls();
                if (b) {
                    startInstallN();
                }
            }
        }
    }

}
