/*
 * Shows the devices logged into this account as a list, loaded from DeviceManager into
 * ExSettingsAdapter, whose rows show a name, a description, a type icon, a ring toggle and a
 * logout button. A row's logout button compares the row's unique id with the local device id from
 * PreferencesUtil. A match opens the logout choices, which call the web agent's logout with 2002
 * or 2001; any other row offers forced removal of that device by id. The ring button stores the
 * inverted ring state in mIsOn and asks DeviceManager to update that device, and a later EventBus
 * message 1015 picks its toast from mIsOn. Messages 1017 and 1018 reload the list, and both
 * dialogs share the single mExitDialog slot.
 */
package com.torbeto.mobile.ezuc.setting;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.adapter.BaseListAdapter;
import com.torbeto.mobile.ezuc.bean.Device;
import com.torbeto.mobile.ezuc.bean.LoginDeviceItem;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.DeviceManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginDeviceActivity extends UCBaseActivity implements View.OnClickListener {

    private ListView mListView;

    /**
     * Created in initialView before initialItem fills it, so any reload assumes initialView has
     * already run.
     */
    private ExSettingsAdapter mAdapter;

    /**
     * The one dialog this screen has open, or null; closeExitDialog dismisses and clears it, so at
     * most one exit dialog exists at a time.
     */
    private Dialog mExitDialog;

    /**
     * Ring state asked for by the last ring tap, the opposite of the device's isRingIn at tap
     * time; read when message 1015 arrives to choose the "on" or "off" toast.
     */
    private boolean mIsOn;

    @Override
    public int getViewLayoutId() {
        return R.layout.view_login_device;
    }

    /**
     * Builds a list dialog from the logout_type array; the tapped index is matched against
     * LogoutIndex, so the array order must be 0 logout and close, 1 logout, 2 cancel. Every choice
     * closes the dialog before acting.
     */
    protected void showExitDialog() {
        // Dismisses any dialog still open so its reference is not lost when the field is
        // overwritten.
        closeExitDialog();
        List<String> availableInviteWayList = Arrays.asList(getResources().getStringArray(R.array.logout_type));
        String title = getString(R.string.login_confirm_exit, getString(R.string.app_name));
        mExitDialog = DialogUtil.createSimpleListViewDialog(this, title, availableInviteWayList, (parent, view, idx, id) -> {
            switch (idx) {
                case LogoutIndex.LOGOUTANDCLOSE:
                    closeExitDialog();
                    // The two logout choices differ only in the code passed to logout: 2002 for
                    // index 0, 2001 for index 1.
                    getWebAgent().logout(2002);
                    break;
                case LogoutIndex.LOGOUT:
                    closeExitDialog();
                    getWebAgent().logout(2001);
                    break;
                case LogoutIndex.CANCEL:
                    closeExitDialog();
                    break;
            }
        });
    }

    /**
     * Looks up the stored record only to name the device in the title; when DeviceManager returns
     * null the raw id is shown instead. Index 0 removes the device by id, index 1 only closes.
     */
    protected void showForceExitDialog(String deviceId) {
        LoginDeviceItem deviceItem = DeviceManager.getLoginDeviceData(this, deviceId);
        String deviceName = deviceItem != null ? deviceItem.getDeviceName() : deviceId;
        closeExitDialog();
        List<String> availableInviteWayList = Arrays.asList(getResources().getStringArray(R.array.force_logout_type));
        String title = getString(R.string.logindevice_confirm_force_logout, deviceName);
        mExitDialog = DialogUtil.createSimpleListViewDialog(this, title, availableInviteWayList, (parent, view, idx, id) -> {
            switch (idx) {
                case ForceLogoutIndex.FORCE_LOGOUT:
                    closeExitDialog();
                    // deviceId is captured by the lambda, so removal targets the device the dialog
                    // was opened for even if the list reloads meanwhile.
                    getWebAgent().removeLoginDeviceById(deviceId);
                    break;
                case ForceLogoutIndex.FORCE_CANCEL:
                    closeExitDialog();
                    break;
            }
        });
    }

    private void closeExitDialog() {
        if (null != mExitDialog) {
            mExitDialog.dismiss();
            mExitDialog = null;
        }
    }

    @Override
    public void initialView(Bundle savedInstanceState) {
        initialGlobalView();

        // Custom
        mListView = (ListView) findViewById(R.id.listview);
        mAdapter = new ExSettingsAdapter(R.layout.adapter_item_login_device_list);
        mListView.setAdapter(mAdapter);

        initialItem();

        // Clears the multi-login alert flag whenever this screen opens.
        PreferencesUtil.setMultiLoginAlertFlag(this, false);

        // Posts tag 2005 with value 0 to the default EventBus for its subscribers.
        EventBus.getDefault().post(new EventBusMessage(2005, 0));
    }

    /**
     * Replaces the adapter content with a fresh list from DeviceManager and redraws; used at start
     * and for messages 1017 and 1018.
     */
    private void initialItem() {
        Context ctx = this;
        List<LoginDeviceItem> list = DeviceManager.getLoginDeviceItemList(ctx);
        mAdapter.setContent(list);
        mAdapter.notifyDataSetChanged();
    }

    private void initialGlobalView() {
        TitleBarController tbc = getTitleBarController();
        tbc.reset();
        tbc.enableNaviBackGroup(v -> finish());
        List<LoginDeviceItem> data = DeviceManager.getLoginDeviceItemList(this);
        // Title depends on the count read here: two or more devices use the multi title, zero or
        // one the single title. Reloads through initialItem do not update it.
        if (data.size() >= 2) {
            tbc.enableMainTitle(R.string.fun_title_login_device_multi);
        } else {
            tbc.enableMainTitle(R.string.fun_title_login_device_single);
        }
        getSearchBarController().showSearch(false);
    }

    @Override
    public void onClick(View v) {
        // Only the ring button is handled; its tag, set in setView, carries the row's
        // LoginDeviceItem, and rows with no Device are skipped.
        if (v.getId() == R.id.ringBtn) {
            Object tag = v.getTag();
            if (tag instanceof LoginDeviceItem) {
                LoginDeviceItem item = (LoginDeviceItem) tag;
                Device rd = item.getDevice();
                if (rd != null) {
                    // Stores the target state before asking for the update so the 1015 toast can
                    // report it; a device that rings now (isRingIn true) gives mIsOn false and the
                    // "ring off" toast.
                    mIsOn = !rd.isRingIn();
                    DeviceManager.updateDeviceInfos(this, rd.getDeviceId());
                }
            }
        }
    }

    /**
     * ThreadMode.MAIN delivers messages on the main thread, so the list and toasts can be touched
     * directly; unknown tags are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage msg) {
        int msgTag = msg.getTag();
        switch (msgTag) {
            case 1017:
            case 1018:
                initialItem(); // 重新載入
                break;
            case 1015:
                if (mIsOn) {
                    ToastUtil.show(this, R.string.setting_label_device_ring_on, Toast.LENGTH_SHORT);
                } else {
                    ToastUtil.show(this, R.string.setting_label_device_ring_off, Toast.LENGTH_SHORT);
                }
                break;
            default:
                break;
        }
    }

    private class ExSettingsAdapter extends BaseListAdapter<LoginDeviceItem> {

        public ExSettingsAdapter(int layoutId) {
            super(layoutId);
        }

        @Override
        public void setView(View convertView, Context context, int position) {
            super.setRoundCornerBackground(convertView, position);
            // Custom 如何顯示
            final LoginDeviceItem info = this.getItem(position);
            TextView tvName = (TextView) convertView.findViewById(R.id.deviceName);
            TextView tvDescr = (TextView) convertView.findViewById(R.id.deviceDescr);
            ImageView icon = (ImageView) convertView.findViewById(R.id.imgIcon);
            String localDeviceId = PreferencesUtil.getDeviceId(context);

            String name;
            String descrption;

            // Rows with appType "-1" show the device name and unique id; others show a product
            // name as description, chosen by productType "0", "1" or "2", with any other value
            // giving the "other" product string.
            if ("-1".equals(info.getAppType())) {
                name = info.getDeviceName();
                descrption = info.getDeviceUniqueId();
            } else {
                String progName = "0".equals(info.getProductType()) ? getString(R.string.product_ezuc_name) :
                        "1".equals(info.getProductType()) ? getString(R.string.product_ezphone_name) :
                                "2".equals(info.getProductType()) ? getString(R.string.product_miracle_name) :
                                        getString(R.string.product_other_name);
                descrption = progName;

                // Case-insensitive match with the local device id; the matching row's name gets
                // the logindevice_this_device string in brackets as a prefix.
                if (info.getDeviceUniqueId().equalsIgnoreCase(localDeviceId)) {
                    name = "[" + getString(R.string.logindevice_this_device) + "] " + info.getDeviceName();
                } else {
                    name = info.getDeviceName();
                }
            }

            tvName.setText(name);
            tvDescr.setText(descrption);

            Drawable logo;
            // Icon by appType: "-1" hard phone, "1" or "2" mobile, anything else computer.
            if ("-1".equals(info.getAppType())) {
                logo = ContextCompat.getDrawable(LoginDeviceActivity.this, R.drawable.hardphone_on);
            } else if ("1".equals(info.getAppType()) || "2".equals(info.getAppType())) {
                logo = ContextCompat.getDrawable(LoginDeviceActivity.this, R.drawable.mobile_on);
            } else {
                // web, desktop
                logo = ContextCompat.getDrawable(LoginDeviceActivity.this, R.drawable.computer_on);
            }
            icon.setImageDrawable(logo);

            // ring toggle
            ImageView ringBtn = (ImageView) convertView.findViewById(R.id.ringBtn);
            // Tag and listener are set on every bind because rows are recycled and may carry
            // another item's tag.
            ringBtn.setOnClickListener(LoginDeviceActivity.this);
            ringBtn.setTag(info);

            Device rd = info.getDevice();
            // Without a Device the ring button is hidden; otherwise it is visible and its image
            // follows isRingIn.
            if (rd == null) {
                ringBtn.setVisibility(View.GONE);
                ringBtn.setImageResource(R.drawable.ringing_off);
            } else {
                if (rd.isRingIn()) {
                    ringBtn.setVisibility(View.VISIBLE);
                    ringBtn.setImageResource(R.drawable.ringing_on);
                } else {
                    ringBtn.setVisibility(View.VISIBLE);
                    ringBtn.setImageResource(R.drawable.ringing_off);
                }
            }

            // logout
            Button logoutBtn = (Button) convertView.findViewById(R.id.logoutBtn);
            // appType "-1" rows hide the logout button with INVISIBLE, which keeps its layout
            // space, and clear its tag so the handler's null check makes it do nothing.
            if ("-1".equals(info.getAppType())) {
                logoutBtn.setVisibility(View.INVISIBLE);
                logoutBtn.setTag(null);
            } else {
                logoutBtn.setVisibility(View.VISIBLE);
                logoutBtn.setTag(info);
                logoutBtn.setOnClickListener(v -> {
                    LoginDeviceItem item = (LoginDeviceItem) v.getTag();
                    if (item != null) {
                        String did = PreferencesUtil.getDeviceId(v.getContext());
                        // The local device id is read at click time; the local row opens the
                        // logout choices, any other row the forced removal dialog.
                        if (item.getDeviceUniqueId().equalsIgnoreCase(did)) {
                            showExitDialog();
                        } else {
                            showForceExitDialog(item.getDeviceUniqueId());
                        }
                    }
                });
            }
        }
    }

    /**
     * Positions of the entries in the logout_type string array, matched in showExitDialog.
     */
    private static class LogoutIndex {
        private final static int LOGOUTANDCLOSE = 0;
        private final static int LOGOUT = 1;
        private final static int CANCEL = 2;
    }

    /**
     * Positions of the entries in the force_logout_type string array, matched in
     * showForceExitDialog.
     */
    private static class ForceLogoutIndex {
        private final static int FORCE_LOGOUT = 0;
        private final static int FORCE_CANCEL = 1;
    }
}
