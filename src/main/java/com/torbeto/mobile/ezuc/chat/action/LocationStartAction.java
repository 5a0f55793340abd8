/*
 * Lets the user pick a place on a map screen and sends it as a location message to the current
 * chat. execute chooses the map activity from the map preference and Google service availability,
 * then launches it through the launcher registered in the constructor. The result callback reads
 * the place from the returned extras and, 200 ms later on the activity's handler, passes it to
 * doSendLocation, which enforces the text upload limit on the address before sending.
 */
package com.torbeto.mobile.ezuc.chat.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.action.PermissionAction;
import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.chat.LocationActivity;
import com.torbeto.mobile.ezuc.chat.LocationCnActivity;
import com.torbeto.mobile.ezuc.util.GoogleServiceChecker;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens LocationActivity, or LocationCnActivity for the AMap map choice, and sends the picked
 * location to the current chat.
 */
public class LocationStartAction implements PermissionAction {
    private final ChatRoomActivity mActivity;
    private final ActivityResultLauncher<Intent> locationLauncher;

    public LocationStartAction(ChatRoomActivity activity) {
        mActivity = activity;
        locationLauncher = mActivity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    int resultCode = result.getResultCode();
                    // Reads "TITLE", "ADDRESS", "LATITUDE" and "LONGITUDE"; a missing address
                    // becomes an empty string and missing coordinates become 0.
                    if (resultCode == Activity.RESULT_OK
                            && result.getData() != null) {
                        Intent intent = result.getData();
                        if(intent.getExtras() != null)	{
                            mActivity.mHandler.postDelayed(() -> {
                                Bundle data = intent.getExtras();
                                String title = data.getString("TITLE");
                                String address = data.getString("ADDRESS");
                                doSendLocation(title, (null == address) ? "" : address, data.getDouble("LATITUDE", 0), data.getDouble("LONGITUDE", 0));
                            }, 200);
                        }
                    }
                });
    }

    @Override
    public void execute() {
        int mapType = PreferencesUtil.getMapType(mActivity);
        // Example: with the auto setting on a device without Google services, LocationCnActivity
        // opens; with auto and Google services present, LocationActivity opens.
        boolean amap = mapType == PreferencesUtil.MAP_TYPE_AMAP
                || (mapType == PreferencesUtil.MAP_TYPE_AUTO && !GoogleServiceChecker.hasGoogleService(mActivity));
        Intent intent = new Intent(mActivity, amap ? LocationCnActivity.class : LocationActivity.class);
        locationLauncher.launch(intent);
        // The slide animation is applied right after the launch.
        mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    @Override
    public void reject() { }

    /**
     * Only the address is checked against the upload limit; for example, with a limit of 100, a
     * 120-character address shows a toast naming the limit and nothing is sent.
     */
    private void doSendLocation(String title, String address, double lat, double lng) {
        mActivity.getChatId();
        mActivity.getChatType();

        int upperLimit = PreferencesUtil.getTextUploadUpperLimit(mActivity);
        if(address.length() > upperLimit)	{
            Object[] array = new Object[] {mActivity.getResources().getQuantityString(R.plurals.charCount, upperLimit, upperLimit) };
            ToastUtil.show(mActivity, mActivity.getString(R.string.chat_text_too_long, array), Toast.LENGTH_LONG);
            return;
        }

        List<ChatReceiver> receiverList = new ArrayList<>();
        // The only receiver is the current chat id.
        receiverList.add(new ChatReceiver(mActivity.getChatId()));
        ChatActionUtil.sendLocation(mActivity, receiverList, title, address, lat, lng);
    }
}
