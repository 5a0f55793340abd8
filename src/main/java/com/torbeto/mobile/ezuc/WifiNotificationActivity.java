/*
 * Shows a summary naming the SSID reported by NetworkService, with three choices below it.
 * onCreate records the current Wi‑Fi network id, fills the list through addContent, then registers
 * itself as the click listener. A click acts through WifiManager and then always closes the
 * screen. The INDEX_ constants must stay in the same order as the rows added in addContent.
 */
package com.torbeto.mobile.ezuc;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import com.torbeto.mobile.ezuc.adapter.SimpleDialogListAdapter;
import com.torbeto.mobile.ezuc.agent.NetworkService;

import java.util.ArrayList;
import java.util.List;

public class WifiNotificationActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final int INDEX_STOP = 0;
    private static final int INDEX_DISABLE = 1;
    private static final int INDEX_IGNORE = 2;
    private ListView mListView;
    private TextView mSummary;
    private SimpleDialogListAdapter mAdapter;
    private WifiManager mWifiManager;
    /**
     * Stays 0 when WifiManager or its connection info is unavailable; the stop choice then passes
     * 0 to disableNetwork.
     */
    private int mNetWorkId;
    private String mSSID;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        setContentView(R.layout.activity_wifinotification);

        mListView = (ListView) findViewById(R.id.listview);
        mSummary = (TextView) findViewById(R.id.txtSummary);

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager != null) {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                mNetWorkId = wifiInfo.getNetworkId();
            }
        }

        mSSID = NetworkService.getInstance(this).getWifiSSID();
        String msg = getString(R.string.wifi_connected_noverify, mSSID);
        mSummary.setText(msg);
        mAdapter = new SimpleDialogListAdapter(R.layout.simpledialog_listitem_blue);
        mListView.setAdapter(mAdapter);
        addContent();
        mListView.setOnItemClickListener(this);
    }

    /**
     * Row order here defines the click positions. Row 0 is the stop text formatted with the SSID,
     * row 1 the disable text and row 2 the shared OK label.
     */
    private void addContent() {
        List<String> content = new ArrayList<String>();
        content.add(getString(R.string.wifi_connected_noverify_stop,mSSID));
        content.add(getString(R.string.wifi_connected_noverify_disable));
        content.add(getString(R.string.common_btn_ok));
        mAdapter.setContent(content);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case INDEX_STOP: {
                // Uses the id captured in onCreate, not whichever network is current when the row
                // is clicked.
                mWifiManager.disableNetwork(mNetWorkId);
                mWifiManager.startScan();
                break;
            }
            case INDEX_DISABLE: {
                mWifiManager.setWifiEnabled(false);
                break;
            }
            case INDEX_IGNORE: {
                break;
            }
        }
        // Every position, including any outside 0 to 2, ends the activity.
        finish();
    }
}
