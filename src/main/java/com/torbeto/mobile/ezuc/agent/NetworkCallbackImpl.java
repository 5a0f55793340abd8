/*
 * Forwards connectivity callbacks to the owning NetworkService. A network becoming available,
 * being lost or changing capabilities each call onNetworkChanged, so one service method sees every
 * transition. Capability changes first log the Wi-Fi, cellular and internet flags; the logging
 * does not change what is forwarded.
 */
package com.torbeto.mobile.ezuc.agent;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

public class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {
    private final NetworkService service;

    public NetworkCallbackImpl(NetworkService service) {
        this.service = service;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        Log.d("NetworkService", "onAvailable: 網路已聯接");
        service.onNetworkChanged();
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        Log.e("NetworkService", "onLost: 網路已斷開");
        service.onNetworkChanged();
    }

    /**
     * This callback can fire several times for the same network, so onNetworkChanged may run
     * repeatedly for one connection. Wi-Fi and cellular are checked independently, so both lines
     * can log for one network.
     */
    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        boolean hasWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        boolean hasCellular = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        boolean hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (hasWifi) {
            Log.d("NetworkService", "当前网络为 Wi-Fi " + network);
        }
        if (hasCellular) {
            Log.d("NetworkService", "当前网络为蜂窝网络 (4G/5G) " + network);
        }
        if (hasInternet) {
            Log.d("NetworkService", "当前网络具有互联网连接" + network);
        }
        service.onNetworkChanged();
    }
}
