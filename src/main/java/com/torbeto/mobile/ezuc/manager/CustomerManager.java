/*
 * Keeps customer session state in UCDBCustomer in step with incoming messages and server data
 * through WebAgent. isValid decides whether a cached customer session is active. handleCustomer,
 * on API 7 or later, only fetches unknown customers; on older APIs it uses legacy processing that
 * recomputes the expiry, writes status locally and then fetches. Photo lookups read the small
 * photo file and queue a refresh when it is absent. Data-change pushes look the customer up by id
 * and refetch by account.
 */
package com.torbeto.mobile.ezuc.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.CustomerKey;
import com.torbeto.mobile.ezuc.bean.CustomerPhotoTask;
import com.torbeto.mobile.ezuc.bean.PhotoLoadTask;
import com.torbeto.mobile.ezuc.bean.PhotoType;
import com.torbeto.mobile.ezuc.db.UCDBCustomer;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerManager {

    private static final String TAG = "CustomerManager";

    public static JSONArray historyLogTempData;

    /**
     * Valid means the customer is not null, the session is not closed, the expiry lies in the
     * future and the status is non-zero. On API 7 or later the assigner must also equal the local
     * user's key, ignoring case.
     */
    public static boolean isValid(Context context, LiteCustomer customer) {
        if (customer == null) {
            return false;
        }

        // A null or non-positive expireTime counts as expired. For example, an expiry 5000 ms
        // ahead gives t = 5000 > 0, which is not expired.
        boolean isExpired = true;
        Long expireTime = customer.getExpireTime();
        if (expireTime != null) {
            if (expireTime > 0) {
                long t = expireTime - System.currentTimeMillis();
                if (t > 0) {
                    isExpired = false;
                }
            }
        }

        if (ApiVersion.isApi7Later(context)) {
            String myJid = JidUtil.convertKey(PreferencesUtil.getUserJid(context));
            // equalsIgnoreCase returns false for a null assigner, so unassigned customers are
            // invalid on API 7 or later.
            boolean isMyJid = myJid.equalsIgnoreCase(customer.getAssigner());
            return (!customer.isSessionClose()) && (!isExpired) && isMyJid && (customer.getStatus() != 0);
        } else {
            return (!customer.isSessionClose()) && (!isExpired) && (customer.getStatus() != 0);
        }
    }


    public static LiteCustomer getCustomerInfo(Context context, String id) {
        return UCDBCustomer.getCustomer(context, id);
    }

    public static List<String> searchCustomer(Context context, String keyword) {
        return UCDBCustomer.findCustomerIds(context, keyword);
    }

    public static void processWeChatMessageOld(Context context, String fromJid, JSONObject body, boolean useLocalTimestamp) {
        try {
            boolean isTransferred = false;
            if (body.has("transferred") && body.getBoolean("transferred")) {
                isTransferred = true;
            }

            String sessionId = null;
            if (body.has("sessionId")) {
                sessionId = body.getString("sessionId");
            }

            // Both timestamps are required. If either is missing, the JSONException is caught
            // below and nothing is written or fetched.
            long expireTime = body.getLong("expireTime");
            long serverReceiveTime = body.getLong("serverReceiveTime");
            // diff is the session lifetime that remained when the server received the message.
            long diff = expireTime - serverReceiveTime;

            boolean isExpired = true;
            if (diff > 0) {
                isExpired = false;
            }

            if (!isExpired) {
                if (!useLocalTimestamp) {
                    // This rebases the expiry onto the device clock. Expire 1,000,600 and received
                    // 1,000,000 give diff 600, so the expiry becomes now + 600. Expired sessions
                    // keep the server value.
                    expireTime = System.currentTimeMillis() + diff;
                }
            }

            Log.d(TAG, "transferred:" + isTransferred + " sessionId:" + sessionId);
            String key = JidUtil.convertKey(fromJid);
            LiteCustomer liteCustomer = getCustomerInfo(context, key);
            // An existing customer row is updated; an unknown one gets a temporary row until full
            // info arrives.
            if (liteCustomer != null) {
                UCDBCustomer.updateCustomerStatusInfoOld(context, key, expireTime, sessionId, isTransferred);
            } else {
                UCDBCustomer.addCustomerTemp(context, key, expireTime, sessionId, isTransferred);
            }

            // Only an unexpired session resets the session-close flag to 0, reopening it.
            if (!isExpired) {
                UCDBCustomer.updateCustomerSessionClose(context, key, 0);
            }

            // Full customer info is requested on every successful pass, whether the row was new or
            // existing.
            WebAgent.getInstance(context).getCustomerInfo(key);

        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    public static void handleCustomer(Context context, String fromJid, JSONObject body, boolean useLocalTimestamp) {
        // On API 7 or later, body and useLocalTimestamp are ignored, and a fetch happens only when
        // the customer is not cached.
        if (ApiVersion.isApi7Later(context)) {
            String customerKey = JidUtil.convertKey(fromJid);
            LiteCustomer liteCustomer = getCustomerInfo(context, customerKey);
            if (liteCustomer == null) {
                WebAgent.getInstance(context).getCustomerInfo(customerKey);
            }
        } else {
            processWeChatMessageOld(context, fromJid, body, useLocalTimestamp);
        }
    }


    /**
     * Returns the cached small photo, or null. When it returns null, it queues a single
     * CustomerPhotoTask so a later call may find the file, but the current caller still gets null.
     */
    public static Bitmap getSmallPhotoPicNoCheckForCustomer(Context context, CustomerKey customerKey) {
        Log.i(TAG, "getSmallPhotoPicNoCheck:" + customerKey.getJid());
        Bitmap photo = ContactManager.getPhotoFromFile(context, PhotoType.SMALL, customerKey.getJid());
        if (photo == null) {
            ArrayList<PhotoLoadTask> taskList = new ArrayList<>();
            CustomerPhotoTask task = new CustomerPhotoTask();
            task.setCustomerKey(customerKey);
            taskList.add(task);
            Log.i(TAG, "getSmallPhotoPicNoCheck refreshPhoto:" + customerKey.getJid());
            ContactManager.refreshPhotoList(context, taskList);
        }
        return photo;
    }

    public static void onCustomerDataChange(Context context, JSONObject jsonObject) {
        Log.i(TAG, "onCustomerDataChange:" + jsonObject);
        String ids = null;
        try {
            // A missing "ids" is logged, leaves ids null and ends the handler with no fetch.
            ids = jsonObject.getString("ids");
        } catch (JSONException e) {
            Log.e(TAG, "ERROR:" + e.getLocalizedMessage());
        }

        if (ids == null) {
            return;
        }

        LiteCustomer liteCustomer = UCDBCustomer.getCustomerById(context, ids);
        if (liteCustomer == null) {
            Log.i(TAG, "LiteCustomer null");
            return;
        }
        // The customer is looked up by the pushed id but refetched by its account.
        WebAgent.getInstance(context).getCustomerInfo(liteCustomer.getAccount());
    }

}
