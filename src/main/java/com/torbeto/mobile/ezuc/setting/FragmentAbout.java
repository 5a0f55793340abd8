/*
 * Shows the About settings screen: a logo sized to the display, the version text, and a four-row
 * list whose rows open the guide, the function intro, a version check or the privacy policy page
 * in a browser. The adapter's update row reads stored version preferences to build its summary. A
 * version check started from that row runs on a TaskRunner, and its callback onCheckCompleted
 * either opens the update page or shows a dialog. Dialog button presses return through onClick and
 * are matched by Tag strings. An EventBus message, received only between onResume and onPause,
 * refreshes the list after a newer version is stored. Long-pressing the logo zips a logcat dump
 * and passes it to an email app along with account and device details.
 */
package com.torbeto.mobile.ezuc.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.help.GuideActivity;
import com.torbeto.mobile.ezuc.manager.task.VerifyVerionCheckTask;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.BitmapUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.ezuc.util.UCPackageInfo;
import com.torbeto.mobile.ezuc.util.VersionCheckUtils;
import com.torbeto.mobile.ezuc.util.WaitDialogFragment;
import com.torbeto.mobile.view.DialogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentAbout extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Sets the buffer size of both buffered streams and the copy array used when zipping the log.
     */
    private static final int BUFF_SIZE = 1024 * 1024; //1M Byte
    /**
     * Holds the installed version code, read once in onCreateView and later compared against the
     * server result in onCheckCompleted.
     */
    private int mVersionCode;
    private ListView mListView;
    private Adapter mAdapter;
    /**
     * Caches the height of the first row, measured once, so later height recalculations skip
     * measuring. Every row is assumed to be this tall.
     */
    private int mItemHeight;
    /**
     * Holds at most one running version check. A new check destroys the previous runner first, and
     * onDestroyView releases it.
     */
    private TaskRunner mVersionCheckTaskRunner;
    private Dialog mConnectionErrDialog;
    private Bundle mVersionInfo;
    private Dialog mSameVersionDialog;
    private WaitDialogFragment mWaitingDialog;

    /**
     * List positions; these must match the order of the addItem calls in initialListData, because
     * onItemClick and getView switch on raw positions.
     */
    private static class Index {
        private static final int WELCOME2 = 0;
        private static final int INTRO = 1;
        private static final int UPDATE = 2;
        private static final int PRIVACY_POLICY = 3;
    }

    /**
     * Button tags given to the dialog helpers; onClick compares the clicked button's view tag
     * against them to decide which dialog to dismiss.
     */
    private static class Tag {
        private static final String SAVE_VERSION = "save_version";
        private static final String CONNECTIONERROR = "connectionerror";
    }


    /**
     * Backs the settings list with one title string per row; the summary text is computed per
     * position inside getView rather than stored.
     */
    private class Adapter extends BaseAdapter {
        private final List<String> mAboutData = new ArrayList<>();

        public void addItem(String item) {
            mAboutData.add(item);
        }

        @Override
        public int getCount() {
            return mAboutData.size();
        }

        @Override
        public String getItem(int position) {
            // Returns null for a position past the end instead of throwing, so a title lookup
            // beyond the list shows no text.
            if (position < mAboutData.size()) {
                return mAboutData.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.adapter_item_setting_list, null);
            }
            // Picks a rounded background by position. With four rows, row 0 gets the top shape,
            // row 3 the bottom shape, and rows 1 and 2 the middle shape. A single-row list falls
            // into the first branch and gets only the top shape.
            if (position == 0) {
                convertView.setBackgroundResource(R.drawable.selector_rounded_corner_top);
            } else if (position == mAboutData.size() - 1) {
                convertView.setBackgroundResource(R.drawable.selector_rounded_corner_bottom);
            } else {
                convertView.setBackgroundResource(R.drawable.selector_rounded_corner_middle);
            }

            final TextView textTitle = (TextView) convertView.findViewById(R.id.txtTitle);
            textTitle.setText(getItem(position));
            final TextView textSummary = (TextView) convertView.findViewById(R.id.txtSummary);
            final TextView textSummary_notice = (TextView) convertView.findViewById(R.id.txtSummary_notice);

            Context context = getContext();
            // Only the update row has a summary. When a newer version is marked ready, it shows
            // the notice marker and red "update now" text; otherwise it shows the stored version
            // name in black.
            if (position == Index.UPDATE) {
                if (PreferencesUtil.hasVersionReady(context)) {
                    textSummary_notice.setVisibility(View.VISIBLE);
                    textSummary.setText(context.getResources().getString(R.string.setting_about_update_now));

                    textSummary.setTextColor(ContextCompat.getColor(context, R.color.Red));
                } else {
                    String name = PreferencesUtil.getLastVersionNoticeName(getActivity());
                    if (StringUtils.isNotBlank(name)) {
                        // Splits the stored name on spaces. For "1.2.3 45", the first two parts
                        // fill the format string; a name with no space is shown unchanged, and any
                        // parts after the second are dropped.
                        String[] names = name.split(" ");
                        if (names.length >= 2) {
                            textSummary.setText(getString(R.string.version_summary_format, names[0], names[1]));
                        } else {
                            textSummary.setText(name);
                        }
                    } else {
                        textSummary.setText("");
                    }
                    textSummary.setTextColor(ContextCompat.getColor(context, R.color.Black));
                    textSummary_notice.setVisibility(View.GONE);
                }
            } else {
                // Every other row has its summary cleared and its notice hidden. Recycled views
                // may still carry the update row's text and visibility.
                textSummary.setText("");
                textSummary_notice.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Sizes the ListView to fit all rows at once, so it does not scroll on its own. It does
     * nothing when the view or its adapter is missing.
     */
    private void setListViewHeight(ListView listView) {
        if (listView == null) {
            return;
        }

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        View listItem;

        if(listAdapter.getCount()>0) {
            if(mItemHeight == 0) {
                listItem = listAdapter.getView(0, null, listView);
                // Measuring with 0, 0 is the same as UNSPECIFIED for both dimensions, so the row
                // reports its natural height.
                listItem.measure(0, 0);
                mItemHeight=listItem.getMeasuredHeight();
            }

            totalHeight = mItemHeight*listAdapter.getCount();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds the dividers that sit between rows. For example, 4 rows of 120 px with 2 px
        // dividers give 480 + 2 × 3 = 486 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        // Resets the host's title, search and status bars before initialTitleBar sets them up for
        // this screen; both steps do nothing unless the host is a UCBaseActivity.
        clearGlobalView();
        initialTitleBar();


        final Context content = getContext();

        final UCPackageInfo packageInfo = VersionCheckUtils.getVersionInfo(content);
        mVersionCode = packageInfo.getVersionCode();

        final ImageView ivAppIcon = (ImageView) view.findViewById(R.id.appicon);
        ivAppIcon.setLongClickable(true);
        ivAppIcon.setOnLongClickListener(v -> {
            try {
                // Writes the log file into the app's external cache directory, then zips it into
                // ezuc.zip in the same directory.
                File dir = content.getExternalCacheDir();

                String filePath = dir + File.separator + "ezuc.log";
                File logFile = new File(filePath);
                logFile.createNewFile();
                // The -d flag makes logcat dump the current buffer to the file and exit. waitFor
                // blocks until that finishes, so the zip step reads a complete file.
                String command = "logcat -d -f " + logFile.getAbsolutePath();
                Runtime.getRuntime().exec(command).waitFor();


                String zipFilePath = dir + File.separator + "ezuc.zip";
                File zipFile = new File(zipFilePath);

                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFF_SIZE));
                byte[] data = new byte[BUFF_SIZE];
                int count;

                BufferedInputStream reader = new BufferedInputStream(new FileInputStream(logFile), BUFF_SIZE);
                //放到zip裡的檔名
                ZipEntry buildProp =  new ZipEntry("ezuc_"+System.currentTimeMillis()+".log");

                //真正放進zip裡的動作
                out.putNextEntry(buildProp);
                // Copies the log into the single zip entry in chunks of up to BUFF_SIZE bytes
                // until read returns -1 at the end of the file.
                while ((count = reader.read(data)) != -1) {
                    out.write(data, 0, count);
                }

                reader.close();
                out.flush();
                out.closeEntry();
                out.close();

                // Builds the email body from stored preferences: enterprise, account, device name
                // and id, OS, app version and push token, one per line.
                StringBuilder messageBody = new StringBuilder();
                String title = "EZUC+" + " Debug Info";
                messageBody.append("Enternrpise ID").append(": ").append(PreferencesUtil.getEnterpriseNo(content)).append("\n");
                messageBody.append("Account").append(": ").append(PreferencesUtil.getLoginID(content)).append("\n");
                messageBody.append("Device Name").append(": ").append(PreferencesUtil.getDeviceName(content)).append("\n");

                messageBody.append("Device ID").append(": ").append(PreferencesUtil.getDeviceId(content)).append("\n");
                messageBody.append("Android").append(": ").append(PreferencesUtil.getDeviceOS(content)).append("\n");
                messageBody.append("EZUC+").append(" ").append("Version").append(": ").append(packageInfo.getVersionInfo()).append("\n");
                messageBody.append("Token: ").append(PreferencesUtil.getFirebaseRegKey(content)).append("\n");
                AppUtils.startEmailFileApp(getActivity(), new String[]{"support@vendor.example"}, title, messageBody.toString(), zipFile);
            } catch (Throwable e) {
                Log.e(FragmentAbout.class.getSimpleName(), e.getLocalizedMessage(), e);
            }
            // Returning false reports the long click as not consumed.
            return false;
        });

        final TextView tvVerText = (TextView) view.findViewById(R.id.versiontext);
        tvVerText.setText(getString(R.string.version_summary_with_code, packageInfo.getVersionInfo(), packageInfo.getVersionCode()));

        //設定LOGO高度
        Bitmap appLogo = BitmapUtil.readBitMap(content, R.drawable.about_logo);
        double appLogo_w = appLogo.getWidth();
        double appLogo_h = appLogo.getHeight();

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Screens wider than 0.65 width-to-height use a 1536 × 1952 reference with a 400 px logo
        // box; taller screens use a 640 × 1136 reference with a 220 px box. For example, on 1080 ×
        // 1920 (0.5625) with a 440 × 440 logo, the logo scale is 2 and the display scale is
        // max(1.6875, 1.690) / 2 ≈ 0.845, which gives about 371 × 371.
        if (width / (double) height > 0.65) {
            // The logo scale maps the logo's longer side to the 400 px box. Dividing the display
            // scale by it turns the result into a factor applied to the logo's real pixels.
            double AppLogoScale = Math.max(appLogo_w / 400, appLogo_h / 400);
            double displayScale = Math.max(width / 1536.0, height / 1952.0);
            displayScale = displayScale / AppLogoScale;

            ivAppIcon.getLayoutParams().width = (int) (appLogo_w * displayScale);
            ivAppIcon.getLayoutParams().height = (int) (appLogo_h * displayScale);
        }
        else {
            double AppLogoScale = Math.max(appLogo_w / 220, appLogo_h / 220);
            double displayScale = Math.max(width / 640.0, height / 1136.0);
            displayScale = displayScale / AppLogoScale;

            ivAppIcon.getLayoutParams().width = (int) (appLogo_w * displayScale);
            ivAppIcon.getLayoutParams().height = (int) (appLogo_h * displayScale);
        }

        // The logo is set as the background, so it stretches to the width and height computed
        // above.
        ivAppIcon.setBackground(new BitmapDrawable(getResources(), appLogo));

        mAdapter = new Adapter();
        mListView = (ListView) view.findViewById(R.id.listview);
        // Rows must be added before the adapter is attached and before setListViewHeight, which
        // reads the adapter's count.
        initialListData();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        setListViewHeight(mListView);

        return view;
    }

    /**
     * Closes any earlier error dialog first, so only one is on screen. Its OK button comes back to
     * onClick tagged CONNECTIONERROR.
     */
    private void showConnectionErrorDialog() {
        if (mConnectionErrDialog != null) {
            mConnectionErrDialog.dismiss();
            mConnectionErrDialog = null;
        }

        mConnectionErrDialog = DialogUtil.showSimpleDialog(getContext(), getString(R.string.version_update_conn_failed));
        DialogUtil.setButton(Tag.CONNECTIONERROR, mConnectionErrDialog, null, null
                , getString(R.string.common_btn_ok), FragmentAbout.this);
    }

    /**
     * Closes every dialog and releases the version-check runner before the view goes away.
     */
    @Override
    public void onDestroyView() {
        if (mConnectionErrDialog != null) {
            mConnectionErrDialog.dismiss();
            mConnectionErrDialog = null;
        }

        if (mSameVersionDialog != null) {
            mSameVersionDialog.dismiss();
            mSameVersionDialog = null;
        }

        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }

        if (mVersionCheckTaskRunner != null) {
            mVersionCheckTaskRunner.onDestroy();
            mVersionCheckTaskRunner = null;
        }

        super.onDestroyView();
    }

    private void initialListData() {
        mAdapter.addItem(getString(R.string.fun_title_welcome_page));
        mAdapter.addItem(getString(R.string.fun_title_function_intro));
        mAdapter.addItem(getString(R.string.setting_about_check_version));
        mAdapter.addItem(getString(R.string.setting_label_privacy_policy));
    }

    private void initialTitleBar() {
        final FragmentActivity parentActivity = getActivity();
        if (parentActivity instanceof UCBaseActivity) {
            final UCBaseActivity activity = (UCBaseActivity) parentActivity;

            final TitleBarController titleBarController = activity.getTitleBarController();
            titleBarController.reset();
            titleBarController.enableNaviBackGroup(v -> onBackClicked());
            titleBarController.enableMainTitle(R.string.fun_title_about);

            activity.getSearchBarController().showSearch(false);
        }
    }

    private void onBackClicked() {
        getActivity().finish();
    }

    private void clearGlobalView() {
        final FragmentActivity parentActivity = getActivity();
        if (parentActivity instanceof UCBaseActivity) {
            final UCBaseActivity activity = (UCBaseActivity) parentActivity;
            activity.getTitleBarController().reset();
            activity.getSearchBarController().reset();
            activity.getStatusBarController().reset();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final FragmentActivity parentActivity = getActivity();
        switch (position) {
            case Index.WELCOME2:
                Intent i = new Intent(getActivity(), GuideActivity.class);
                i.putExtra("type", true);
                startActivity(i);
                break;
            case Index.INTRO:
                startActivity(new Intent(getActivity(), WebViewActivity.class));
                break;
            case Index.UPDATE:
                // Shows a waiting dialog, which onCheckCompleted dismisses.
                mWaitingDialog = AppUtils.showWaitingDialog(parentActivity);
                if (mVersionCheckTaskRunner != null) {
                    mVersionCheckTaskRunner.onDestroy();
                    mVersionCheckTaskRunner = null;
                }
                // Identifies the enterprise by its number when the stored mode equals MODE_ENT_NO
                // (ignoring case), and by its stored IP otherwise.
                String enterpriseNo = "MODE_ENT_NO".equalsIgnoreCase(PreferencesUtil.getEnterpriseNoMode(parentActivity))
                        ? PreferencesUtil.getEnterpriseNo(parentActivity) : PreferencesUtil.getEnterpriseIp(parentActivity);
                mVersionCheckTaskRunner = MyApplication.newTaskRunner();
                // The result arrives in onCheckCompleted through the method reference.
                mVersionCheckTaskRunner.executeAsync(new VerifyVerionCheckTask(getActivity(), enterpriseNo), this::onCheckCompleted);
                break;
            case Index.PRIVACY_POLICY:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/PrivacyPolicy"));
                startActivity(browserIntent);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the positive button is handled; the tag tells which of the two dialogs to close.
        if (v.getId() == R.id.positivebtn) {
            Object tag = v.getTag();
            if (Tag.CONNECTIONERROR.equals(tag)) {
                if (mConnectionErrDialog != null) {
                    mConnectionErrDialog.dismiss();
                    mConnectionErrDialog = null;
                }
            } else if (Tag.SAVE_VERSION.equals(tag)) {
                if (mSameVersionDialog != null) {
                    mSameVersionDialog.dismiss();
                    mSameVersionDialog = null;
                }
            }
        }
    }

    /**
     * Handles the version-check result. A null bundle or an "error" flag shows the connection
     * error dialog; otherwise the check against the installed code decides between the update page
     * and the same-version dialog.
     */
    public void onCheckCompleted(Bundle data) {
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }

        if (data == null) {
            showConnectionErrorDialog();
            return;
        }

        Context content = getContext();

        mVersionInfo = data;
        if (mVersionInfo.getBoolean("error", false)) {
            showConnectionErrorDialog();
            return;
        }

        // When isSameVersion returns true, the latest code and name are saved with the current
        // time. If the bundle has no versionCode, the previously stored code is kept. Then message
        // 2006 is posted, which onMessage uses to refresh the list, and inside AboutActivity the
        // update page is opened with the result.
        if (VersionCheckUtils.isSameVersion(mVersionInfo, mVersionCode)) {
            int lastVersionCode = PreferencesUtil.getLastVersionCode(content);
            int latestVersionCode = mVersionInfo.getInt("versionCode", lastVersionCode);
            String latestVersionName = mVersionInfo.getString("versionName");
            PreferencesUtil.setLastVersionCode(content, latestVersionCode, System.currentTimeMillis(), latestVersionName);
            EventBus.getDefault().post(new EventBusMessage(2006));
            if (getActivity() instanceof AboutActivity) {
                FragmentUpdate fragment = FragmentUpdate.getInstance(mVersionInfo);
                ((AboutActivity) getActivity()).switchPage(fragment, true);
            }
        } else {
            // Closes any earlier same-version dialog before showing a new one, whose button comes
            // back to onClick tagged SAVE_VERSION.
            if (mSameVersionDialog != null) {
                mSameVersionDialog.dismiss();
                mSameVersionDialog = null;
            }

            mSameVersionDialog = VersionCheckUtils.showSameVersionDialog(getActivity(), Tag.SAVE_VERSION, this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage eventBusMessage) {
        // Reacts only to tag 2006, the one posted after a version is saved, by rebuilding the rows
        // so the update row summary reads the new preferences.
        if (eventBusMessage.getTag() == 2006) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so messages posted while paused are missed. The refresh
        // on the next line covers any preference changes made in the meantime.
        EventBus.getDefault().register(this);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters in the callback that mirrors onResume, so registration never happens twice.
        EventBus.getDefault().unregister(this);
    }
}
