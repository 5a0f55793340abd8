/*
 * Tracks whether the device is on Wi-Fi, mobile data or no network, and posts an EventBus message
 * when that state changes. A single shared instance registers a connectivity callback at
 * construction; change notifications go through onNetworkChanged, which re-reads the active
 * network on the main looper 200 ms later and compares it with the stored type and Wi-Fi address.
 * The connect, change and disconnect events carry codes 1010, 1009 and 1008, and the first two
 * also carry a mobile-or-Wi-Fi connection value. The isOnline-style getters only read the stored
 * type, so they reflect the last processed change rather than a live query.
 */
package com.torbeto.mobile.ezuc.agent;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.torbeto.mobile.ezuc.event.EventBusMessage;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("unused")
public class NetworkService {
    private static final String TAG = "NetworkService";
    private final Context mCtx;

    private static final int NETWORK_TYPE_NONE = -1;
    private static final int NETWORK_TYPE_WIFI = 1;
    private static final int NETWORK_TYPE_MOBILE = 2;

    private static final int CONNECTION_MOBILE = 0;
    private static final int CONNECTION_WIFI = 1;

    /**
     * Type before the most recent transition; it decides whether a new connection is posted as
     * "connected" (previous was NONE) or "changed".
     */
    private int previousNetworkType = NETWORK_TYPE_NONE;
    private int currentNetworkType = NETWORK_TYPE_NONE;
    /**
     * Dotted Wi-Fi address seen at the last processed change, compared on the next Wi-Fi event to
     * spot a new address on the same type; cleared whenever the type leaves Wi-Fi.
     */
    private String currentWifiIpAddress = null;
    private String currentMobildeInfo = null;

    private final ConnectivityManager connectivityManager;
    private final TelephonyManager telephonyManager;
    private final NetworkCallbackImpl networkCallback;


    private static volatile NetworkService instance = null;
    private static final Object lock = new Object();
    /**
     * Double-checked lazy creation: the volatile field lets the unsynchronized first check see a
     * fully built instance, and the second check under the lock stops two threads both
     * constructing and both registering callbacks.
     */
    public static NetworkService getInstance(Context context) {
        if(instance == null) {
            synchronized (lock) {
                if(instance == null) {
                    Log.w(TAG, "Network service instance is null, recreate now !");
                    instance = new NetworkService(context);
                }
            }
        }
        return instance;
    }

    /**
     * Unregisters the callback and drops the instance so the next getInstance builds and registers
     * a fresh one.
     */
    @SuppressWarnings("WeakerAccess")
    public static void stopInstance() {
        synchronized (lock) {
            if(instance != null) {
                instance.onDestroy();
                instance = null;
            }
        }
    }

    /**
     * Returns false when no instance exists, and never creates one.
     */
    public static boolean isStaticOnline() {
        return instance != null && instance.isOnline();
    }

    public NetworkService(Context context) {
        Log.i(TAG, "NetworkStatus init!!!");
        // The application context is kept so the long-lived singleton does not hold on to the
        // caller's context.
        this.mCtx = context.getApplicationContext();
        connectivityManager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        networkCallback = new NetworkCallbackImpl(this);
        // An empty builder gives the platform's default request, so the callback is registered for
        // networks matching those defaults rather than one transport.
        NetworkRequest networkRequest = new NetworkRequest.Builder().build();
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
        Log.i(TAG, "NetworkStatus init done!!!");
    }

    /**
     * The handler posts to the main thread after 200 ms, so the state check and event posting
     * always run there, whatever thread called this.
     */
    public void onNetworkChanged() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::onNetworkChangedLocal, 200);
    }

    /**
     * Synchronized because delayed runs from several quick notifications can overlap with other
     * callers; each run compares the fresh reading against the stored type and address and returns
     * early when nothing differs.
     */
    private synchronized void onNetworkChangedLocal() {
        boolean cellularConnected = false;
        boolean wifiConnected = false;

        NetworkInfo info = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            boolean cellular = false;
            boolean wifi = false;
            if (capabilities != null) {
                // Cellular is checked first, so a network reporting both transports counts as
                // cellular only.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    cellular = true;
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    wifi = true;
                }
            }
            cellularConnected = cellular;
            wifiConnected = wifi;
            Log.i(TAG, "cellular:"+cellularConnected);
            Log.i(TAG, "wifi:"+wifiConnected);
        }
        else {
            // Below Q the older NetworkInfo is used; info stays non-null whenever
            // cellularConnected becomes true, which the subtype lookup further down relies on.
            info = connectivityManager.getActiveNetworkInfo();
            Log.i(TAG, "Active Network Info:" + info);
            if (info != null) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    wifiConnected = info.isConnected();
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    cellularConnected = info.isConnected();
                }
            }
        }

        // Nothing connected: repeated disconnect notices while already NONE are dropped, so the
        // disconnect event is posted once per loss.
        if (!cellularConnected && !wifiConnected) {
            if (currentNetworkType == NETWORK_TYPE_NONE) {
                Log.i(TAG, "no change skip this event!");
                return;
            }
            if (currentNetworkType == NETWORK_TYPE_WIFI) {
                Log.i(TAG, "Wi-Fi - DISCONNECTED");
            } else {
                Log.i(TAG, "Mobile - DISCONNECTED");
            }
            currentWifiIpAddress = null;
            previousNetworkType = currentNetworkType;
            currentNetworkType = NETWORK_TYPE_NONE;
            sendNetworkDisconnectedEvent();
            return;
        }

        if (wifiConnected) {
            boolean doChange = false;
            String newWifiIpAddress = getCurrentWifiIp();
            Log.i(TAG, "Wi-Fi - CONNECTED, newWifiIpAddress:" + newWifiIpAddress);
            Log.i(TAG, "Wi-Fi - currentNetworkType:" + currentNetworkType);
            if(currentNetworkType == NETWORK_TYPE_WIFI) {
                if(currentWifiIpAddress != null || newWifiIpAddress != null) {
                    if(currentWifiIpAddress != null && newWifiIpAddress != null) {
                        doChange = !currentWifiIpAddress.equalsIgnoreCase(newWifiIpAddress);
                    } else {
                        doChange = true;
                    }
                }
            } else {
                doChange = true;
            }
            Log.i(TAG, "Wi-Fi - doChange:" + doChange);

            if(!doChange) {
                Log.i(TAG, "no change currentWifiIpAddress:" + currentWifiIpAddress + ", newWifiIpAddress:" + newWifiIpAddress + ", skip this event!");
            } else {
                currentWifiIpAddress = newWifiIpAddress;

                previousNetworkType = currentNetworkType;
                currentNetworkType = NETWORK_TYPE_WIFI;
                if (previousNetworkType == NETWORK_TYPE_NONE) {
                    sendNetworkConnectedEvent();
                } else {
                    sendNetworkChangedEvent();
                }
            }
        } else if (cellularConnected) {
            Log.i(TAG, "Mobile - CONNECTED");
            // Unlike Wi-Fi, mobile to mobile is never reported, even if the radio technology
            // differs.
            if(currentNetworkType == NETWORK_TYPE_MOBILE) {
                Log.i(TAG, "no change skip this event!");
                return;
            }
            currentWifiIpAddress = null;
            previousNetworkType = currentNetworkType;
            currentNetworkType = NETWORK_TYPE_MOBILE;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Without READ_PHONE_STATE the mobile info keeps its previous value, which can be
                // null.
                if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    currentMobildeInfo = getNetworkType(telephonyManager.getDataNetworkType());
                }
            } else {
                currentMobildeInfo = getNetworkType(info.getSubtype());
            }

            if (previousNetworkType == NETWORK_TYPE_NONE) {
                sendNetworkConnectedEvent();
            } else {
                sendNetworkChangedEvent();
            }
        }
    }

    /**
     * Groups a TelephonyManager network type into "2g", "3g" or "4g"; NR, UNKNOWN and any other
     * value leave the initial "Notfound". Example: NETWORK_TYPE_HSPA falls into the 3g group and
     * returns "3g".
     */
    public static String getNetworkType(int networkType) {
        String mobileNetworkType = "Notfound";
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                mobileNetworkType = "2g";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                mobileNetworkType = "3g";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                mobileNetworkType = "4g";
                break;
            case TelephonyManager.NETWORK_TYPE_NR:
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                break;
        }
        return mobileNetworkType;
    }


    /**
     * Errors from unregistering are logged and swallowed so teardown always completes.
     */
    public void onDestroy() {
        try {
            Log.i(TAG, "NetworkStatus onDestroy !!!");
            if(networkCallback != null)
                connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (Throwable error) {
            Log.e(TAG, "NetworkStatus onDestroy error: " + error.getLocalizedMessage());
        }
    }


    /**
     * Returns null while the supplicant is scanning, else the address as text.
     */
    private String getCurrentWifiIp() {
        WifiManager wifiManager = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if(wifiInfo.getSupplicantState() == SupplicantState.SCANNING) {
            return null;
        }

        //TODO:getIpaddress may return 0, which is invalid. Need to handle later.
        int ip = wifiInfo.getIpAddress();
        return String.format(
                Locale.getDefault(),
                "%d.%d.%d.%d",
                (ip & 0xff),
                (ip >> 8 & 0xff),
                (ip >> 16 & 0xff),
                (ip >> 24 & 0xff)
        );
    }

    private void sendNetworkConnectedEvent() {
        int connection;
        // Any type other than MOBILE maps to the Wi-Fi connection value, because this runs only
        // after a Wi-Fi or mobile connect.
        if (currentNetworkType == NETWORK_TYPE_MOBILE) {
            connection = CONNECTION_MOBILE;
        } else {
            connection = CONNECTION_WIFI;
        }

        EventBusMessage event = new EventBusMessage(1010, connection);
        EventBus.getDefault().post(event);
        Log.d(TAG, "sendNetworkConnectedEvent ..........");
    }

    private void sendNetworkChangedEvent() {
        Log.d(TAG, "sendNetworkChangedEvent ..........");
        int connection;
        if (currentNetworkType == NETWORK_TYPE_MOBILE) {
            connection = CONNECTION_MOBILE;
        } else {
            connection = CONNECTION_WIFI;
        }

        EventBusMessage event = new EventBusMessage(1009, connection);
        EventBus.getDefault().post(event);
    }

    private void sendNetworkDisconnectedEvent() {
        Log.d(TAG, "sendNetworkDisconnectedEvent ..........");
        EventBusMessage event = new EventBusMessage(1008);
        EventBus.getDefault().post(event);
    }

    public boolean hasNoNetworkAccess() {
        return currentNetworkType == NETWORK_TYPE_NONE;
    }

    /**
     * NONE is false and both MOBILE and WIFI are true, so this is the negation of
     * hasNoNetworkAccess for the three defined types.
     */
    public boolean isOnline() {
        if (currentNetworkType == NETWORK_TYPE_NONE)
            return false;
        else if (currentNetworkType == NETWORK_TYPE_MOBILE)
            return true;
        else return currentNetworkType == NETWORK_TYPE_WIFI;
    }

    public boolean isMobileConnected() {
        return currentNetworkType == NETWORK_TYPE_MOBILE;
    }

    public boolean isWifiConnected() {
        return currentNetworkType == NETWORK_TYPE_WIFI;
    }

    public String getMobileInfo() {
        return currentMobildeInfo;
    }

    /**
     * Returns "NA" while scanning; otherwise strips the surrounding quotes the platform adds to
     * readable SSIDs, so "\"Office\"" becomes Office.
     */
    @SuppressWarnings("SameReturnValue")
    public String getWifiSSID() {
        WifiManager wifiManager = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if(wifiInfo.getSupplicantState() == SupplicantState.SCANNING) {
            return "NA";
        }
        String ssid = wifiInfo.getSSID();
        if(ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length()-1);
        }
        return ssid;
    }

    /**
     * Returns null when the Wi-Fi manager or its connection info is unavailable.
     */
    public String getConnectedWifiMacAddress() {
        String bssid = null;
        WifiManager wifiManager = (WifiManager) mCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if(wifiInfo != null) {
                bssid = wifiInfo.getBSSID();
            }
        }
        return bssid;
    }
}
