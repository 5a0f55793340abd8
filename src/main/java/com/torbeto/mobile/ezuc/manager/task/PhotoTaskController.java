/*
 * Runs one background worker thread that downloads photos for customers, employees, external
 * contacts and message channels over HTTPS and stores them locally. Callers get the shared
 * instance and pass load tasks to addTask, which drops keys already queued and wakes the worker.
 * The worker takes tasks from the front of the queue one at a time. For every kind except
 * customers, a pair of database timestamps decides whether a download is needed. A successful
 * download writes the file, records its timestamp as current, invalidates the photo cache entry
 * and notifies listeners; setSuspend pauses the worker and stopInstance ends it.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.bean.ContactPhotoTask;
import com.torbeto.mobile.ezuc.bean.CustomerKey;
import com.torbeto.mobile.ezuc.bean.CustomerPhotoTask;
import com.torbeto.mobile.ezuc.bean.EmpKey;
import com.torbeto.mobile.ezuc.bean.EmpPhotoTask;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.bean.MessageChannelPhotoTask;
import com.torbeto.mobile.ezuc.bean.PhotoLoadTask;
import com.torbeto.mobile.ezuc.bean.PhotoType;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.event.ContactPhotoChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PhotoCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Thread start, termination, the context in mCtx and getPhoneAgent are inherited from ExThread.
 */
public class PhotoTaskController extends ExThread {
    /**
     * The worker reads this at the top of each pass; while it is true, queued tasks stay put and
     * the worker waits instead of downloading.
     */
    private boolean suspend = false;
    /**
     * Pending work in arrival order. Every add, remove and clear in this class happens while
     * holding this object's monitor, which lets existTask walk the list without it changing
     * underneath. Set to null once the worker exits.
     */
    private List<PhotoPair> mQueue;
    /**
     * Created lazily by getInstance and cleared by stopInstance or by the exiting worker.
     */
    private static PhotoTaskController mInstance;

    private PhotoTaskController(Context ctx) {
        super(ctx, "PhotoTaskController");
        mQueue = Collections.synchronizedList(new ArrayList<>());

        // The thread starts inside the constructor, so the worker is already waiting for tasks
        // when getInstance returns.
        start();
    }

    /**
     * Pausing needs no wakeup because the worker checks the flag before each task. Resuming wakes
     * it only when something is queued, since an empty queue would send it straight back to
     * waiting.
     */
    public synchronized void setSuspend(boolean flag) {
        suspend = flag;

        if (!suspend && !mQueue.isEmpty()) {
            notifyAll();
        }
    }

    public static PhotoTaskController getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new PhotoTaskController(ctx);
        }

        return mInstance;
    }

    /**
     * Drops the reference right after asking the thread to stop, so the next getInstance builds a
     * fresh controller and thread rather than returning the stopping one.
     */
    public static void stopInstance() {
        if (mInstance != null) {
            mInstance.terminate();
            mInstance = null;
        }
    }

    public static void suspendInstance(boolean flag) {
        if (mInstance != null) {
            mInstance.setSuspend(flag);
        }
    }

    /**
     * Duplicates are dropped both against the queue and within the given list, because each add is
     * visible to the next existTask call. A null or empty list is logged and returns without
     * waking the worker.
     */
    public synchronized void addTask(List<PhotoLoadTask> list) {
        if (list == null || list.isEmpty()) {
            Log.e(getClass().getSimpleName(), "GetPhotoTask empIds is null or size is 0");
            return;
        }

        for (PhotoLoadTask item : list) {
            if (existTask(item, null)) {
                continue;
            }

            // Entries added here carry a null photo type, the same value existTask is called with,
            // so for customer and employee tasks the key alone decides a match.
            mQueue.add(new PhotoPair(item, null));
        }

        // Wakes the worker even when every item was a duplicate; a worker woken while suspended
        // just logs and waits again.
        notifyAll();
    }

    /**
     * Matches only tasks of the same class: customers and employees by key equality plus photo
     * type, external contacts by numeric contact id, message channels by id. A task of none of
     * these four classes is never found as a duplicate.
     */
    private boolean existTask(PhotoLoadTask task, PhotoType photoType) {
        boolean isExist = false;
        for (PhotoPair item : mQueue) {
            if (item.task() instanceof CustomerPhotoTask && task instanceof CustomerPhotoTask) {
                final CustomerPhotoTask oldTask = (CustomerPhotoTask) item.task();
                final CustomerPhotoTask newTask = (CustomerPhotoTask) task;

                if (oldTask.getCustomerKey().equals(newTask.getCustomerKey()) && item.photoType() == photoType) {
                    isExist = true;
                    break;
                }
            } else if (item.task() instanceof EmpPhotoTask && task instanceof EmpPhotoTask) {
                final EmpPhotoTask oldTask = (EmpPhotoTask) item.task();
                final EmpPhotoTask newTask = (EmpPhotoTask) task;

                if (oldTask.getEmpKey().equals(newTask.getEmpKey()) && item.photoType() == photoType) {
                    isExist = true;
                    break;
                }
            } else if (item.task() instanceof ContactPhotoTask && task instanceof ContactPhotoTask) {
                final ContactPhotoTask oldTask = (ContactPhotoTask) item.task();
                final ContactPhotoTask newTask = (ContactPhotoTask) task;

                // Compares unboxed values; comparing the two Long references with == would miss
                // equal ids outside the small-value cache, such as two separate Long objects both
                // holding 1000.
                if (oldTask.getContactId().longValue() == newTask.getContactId().longValue()) {
                    isExist = true;
                    break;
                }
            } else if (item.task() instanceof MessageChannelPhotoTask && task instanceof MessageChannelPhotoTask) {
                final MessageChannelPhotoTask oldTask = (MessageChannelPhotoTask) item.task();
                final MessageChannelPhotoTask newTask = (MessageChannelPhotoTask) task;

                if (oldTask.getId().equals(newTask.getId())) {
                    isExist = true;
                    break;
                }
            }
        }

        return isExist;
    }

    /**
     * A single if rather than a loop guards the wait. After any wakeup the body rechecks suspend
     * and emptiness before removing, so an early wakeup only costs one log line and another pass.
     */
    @Override
    public void run() {
        try {
            while (!isTerminate()) {
                synchronized (this) {
                    if (suspend || mQueue.isEmpty()) {
                        wait();
                    }
                }

                Log.i(getClass().getSimpleName(), "Photo task queue size:" + mQueue.size() + ", suspend:" + suspend);

                if (!suspend) {
                    PhotoPair p = null;

                    if (!mQueue.isEmpty()) {
                        // Removing from the head keeps first-in, first-out order, and holding the
                        // monitor keeps the removal from overlapping addTask's scan.
                        synchronized (this) { p = mQueue.remove(0); }
                    }

                    if (p != null) {
                        // The download runs outside the monitor, so addTask and setSuspend are not
                        // blocked during a network request.
                        execute(p.task(), p.photoType());
                    }
                }
            }
        } catch (InterruptedException e) {
            // interrupted: leave the loop and clean up
        } finally {
            // Runs however the loop ends, whether termination was requested or the wait was
            // interrupted.
            Log.i(getClass().getSimpleName(), "Clear instance");

            synchronized (this) {
                mQueue.clear();
                // Queued tasks that never ran are discarded here.
                mQueue = null;
            }

            // Clears the shared reference only if it still points here, so a controller created
            // after stopInstance is not lost when this older thread exits.
            if (mInstance == this) mInstance = null;
        }
    }

    /**
     * Dispatches on the task's class. Nothing happens for a task of any other class, or when
     * termination has already been requested. Customer tasks always download; the other three
     * first check a two-element timestamp array.
     */
    private void execute(PhotoLoadTask task, PhotoType photoType) {
        if (!isTerminate()) {
            if (task instanceof CustomerPhotoTask) {
                CustomerPhotoTask customerPhotoTask = (CustomerPhotoTask) task;
                getCustomerPhotoFromWeb(mCtx, customerPhotoTask.getCustomerKey());
            }
            else if (task instanceof EmpPhotoTask) {
                EmpKey empKey = ((EmpPhotoTask) task).getEmpKey();
                // Example: values 5 and 5 skip the download, 6 and 5 fetch the photo, and a first
                // value of -1 skips it whatever the second is.
                long[] ret = UCDBContact.getContactPhotoTimestamps(mCtx, empKey.getJid());
                // No download when the timestamp is invalid or the current photo is already up to date
                if (ret[0] == -1 || ret[0] == ret[1]) {
                    Log.i(getClass().getSimpleName(), "timestamp check, no need to download emp photo " + empKey.getJid());
                    return;
                }
                // Employees are fetched by employee id but stored and announced under their jid.
                getPhotoFromWeb(mCtx, empKey);
            }
            else if (task instanceof ContactPhotoTask) {
                ContactPhotoTask contactPhotoTask = (ContactPhotoTask) task;
                Long contactId = contactPhotoTask.getContactId();
                long[] ret = UCDBExternalContact.getContactPhotoTimestamps(mCtx, contactId);
                // No download when the timestamp is invalid or the current photo is already up to date
                if (ret[0] == -1 || ret[0] == ret[1]) {
                    Log.i(getClass().getSimpleName(), "timestamp check, no need to download contact photo " + contactId);
                    return;
                }
                getPhotoFromWeb(mCtx, contactPhotoTask.getContactId());
            }
            else if (task instanceof MessageChannelPhotoTask) {
                Long id = ((MessageChannelPhotoTask) task).getId();
                long[] ret = UCDBMessageChannel.getMessageChannelPhotoTimestamps(mCtx, id);
                // Same skip rule as the other two checks, written with a long literal.
                if (ret[0] == -1L || ret[0] == ret[1]) {
                    Log.i(getClass().getSimpleName(), "timestamp check, no need to download msgChannel " + id);
                    return;
                }
                getChannelPhotoFromWeb(mCtx, id);
            }
        }
    }


    /**
     * Fetches a channel photo by channel id. A thrown exception or a non-200 status leaves
     * isSuccess false, so the cache and listeners are touched only after both the file write and
     * the timestamp update completed.
     */
    private void getChannelPhotoFromWeb(Context ctx, Long id) {
        boolean isSuccess = false;
        InputStream inputStream = null;
        HttpURLConnection connection = null;

        try {
            final String httpsIpPort = CommonUtil.getHttpsIpPort(ctx);
            String url = "https://" + httpsIpPort + "/ucrm/apiUser/getIcon" + "?id=" + id;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            // Connecting and reading each give up after 10 seconds; a timeout throws and is
            // handled as a failure by the catch below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The stream is opened only on HTTP 200, so for other status codes the finally
                // block has no stream to close.
                inputStream = connection.getInputStream();
                FileUtil.writeMessageChannelPhoto(ctx, id, inputStream);
                long timestamp = UCDBMessageChannel.getPhotoTimestamp(ctx, id);
                // Copying the stored photo timestamp into the current one is what lets the check
                // in execute treat this photo as up to date next time.
                UCDBMessageChannel.updateCurrentPhotoTimestamp(ctx, id, timestamp);
                isSuccess = true;
            }
        }
        catch (Throwable e) {
            Log.e("PhotoTaskController", "getChannelPhotoFromWeb fail", e);
        }
        finally {
            // Closing the stream comes before disconnecting, and a failed close is only logged, so
            // the disconnect and notification still run.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                Log.e("PhotoTaskController", "getChannelPhotoFromWeb fail", e);
            }

            if (connection != null) {
                connection.disconnect();
            }

            if (isSuccess) {
                // The channel row supplies the jid used as the cache key; if it is missing, the
                // method returns without invalidating or posting even though the file was written.
                MessageChannel msgChannel = UCDBMessageChannel.getMessageChannelById(ctx, id);
                if (msgChannel == null) {
                    return;
                }
                PhotoCache.getInstance().markCacheInvalid(msgChannel.getJid());
                // Listeners receive the channel id, not the jid.
                EventBus.getDefault().post(new EventBusMessage(6000, id));
            } else {
                Log.i(getClass().getSimpleName(), "getChannelPhotoFromWeb fail channelId: " + id);
            }
        }
    }

    /**
     * Overload for external contacts, which are keyed only by numeric contact id.
     */
    private void getPhotoFromWeb(Context context, Long contactId) {
        boolean isSuccess = false;
        InputStream inputStream = null;
        HttpURLConnection connection = null;

        try {
            final String httpsIpPort = CommonUtil.getHttpsIpPort(context);
            String url = "https://" + httpsIpPort + "/ucrm/contact/showPhoto" + "?contactId=" + contactId;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();

                FileUtil.writeContactSmallPhoto(context, contactId, inputStream);
                long timestamp = UCDBExternalContact.getContactPhotoTimestamp(context, contactId);
                UCDBExternalContact.updateCurrentPhotoTimestamp(context, contactId, timestamp);
                isSuccess = true;
            }
        }
        catch (Throwable e) {
            Log.e("PhotoTaskController", "getPhotoFromWeb fail", e);
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                Log.e("PhotoTaskController", "getPhotoFromWeb fail", e);
            }

            if (connection != null) {
                connection.disconnect();
            }

            if (isSuccess) {
                // External contacts use a suffixed cache key: contact 42 becomes
                // "42@externalcontact".
                PhotoCache.getInstance().markCacheInvalid(contactId + "@externalcontact");

                // Unlike the jid-based downloads, no ContactPhotoChangedEvent is posted and the
                // phone agent is not told.
                EventBus.getDefault().post(new EventBusMessage(8009, contactId));
            } else {
                Log.i(getClass().getSimpleName(), "getPhotoFromWeb fail empKey: " + contactId);
            }
        }
    }

    /**
     * Requests by customer id but writes the result as the small photo for the customer's jid, the
     * same file and timestamp store the employee download uses, so both feed one cache key per
     * jid.
     */
    private void getCustomerPhotoFromWeb(Context ctx, CustomerKey customerKey) {
        boolean isSuccess = false;
        InputStream inputStream = null;
        HttpURLConnection connection = null;

        try {
            final String httpsIpPort = CommonUtil.getHttpsIpPort(ctx);
            String url = "https://" + httpsIpPort + "/ucrm/customer/showBigPhoto" + "?customerId=" + customerKey.getCustomerId();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();

                FileUtil.writeJidSmallPhoto(ctx, customerKey.getJid(), inputStream);
                long timestamp = UCDBContact.getContactPhotoTimestamp(ctx, customerKey.getJid());
                UCDBContact.updateCurrentPhotoTimestamp(ctx, customerKey.getJid(), timestamp);
                isSuccess = true;
            }
        }
        catch (Throwable e) {
            Log.e("PhotoTaskController", "getCustomerPhotoFromWeb fail", e);
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                Log.e("PhotoTaskController", "getCustomerPhotoFromWeb fail", e);
            }

            if (connection != null) {
                connection.disconnect();
            }

            if (isSuccess) {
                Log.i(getClass().getSimpleName(), "getCustomerPhotoFromWeb success ");
                // The cache entry is invalidated before the event is posted, so a subscriber that
                // reloads from the cache when the event arrives does not get the old image.
                PhotoCache.getInstance().markCacheInvalid(customerKey.getJid());
                ContactPhotoChangedEvent event = new ContactPhotoChangedEvent();
                event.setJid(customerKey.getJid());
                event.setPhotoType(PhotoType.SMALL);
                EventBus.getDefault().post(event);
                getPhoneAgent().onPhotoLoaded(customerKey.getJid());
            } else {
                Log.i(getClass().getSimpleName(), "getCustomerPhotoFromWeb fail jid: " + customerKey.getJid());
            }
        }
    }

    /**
     * Same flow as the customer download but requests by employee id; execute calls it only after
     * the timestamp check found a download is needed.
     */
    private void getPhotoFromWeb(Context context, EmpKey empKey) {
        boolean isSuccess = false;
        InputStream inputStream = null;
        HttpURLConnection connection = null;

        try {
            final String httpsIpPort = CommonUtil.getHttpsIpPort(context);
            String url = "https://" + httpsIpPort + "/ucrm/employee/showPhoto" + "?employeeId=" + empKey.getEmpId();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();

                FileUtil.writeJidSmallPhoto(context, empKey.getJid(), inputStream);
                long timestamp = UCDBContact.getContactPhotoTimestamp(context, empKey.getJid());
                UCDBContact.updateCurrentPhotoTimestamp(context, empKey.getJid(), timestamp);
                isSuccess = true;
            }
        }
        catch (Throwable e) {
            Log.e("PhotoTaskController", "getCustomerPhotoFromWeb fail", e);
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                Log.e("PhotoTaskController", "getCustomerPhotoFromWeb fail", e);
            }

            if (connection != null) {
                connection.disconnect();
            }

            if (isSuccess) {
                Log.i(getClass().getSimpleName(), "getPhotoFromWeb success ");
                PhotoCache.getInstance().markCacheInvalid(empKey.getJid());
                ContactPhotoChangedEvent event = new ContactPhotoChangedEvent();
                event.setJid(empKey.getJid());
                event.setPhotoType(PhotoType.SMALL);
                EventBus.getDefault().post(event);
                getPhoneAgent().onPhotoLoaded(empKey.getJid());
            } else {
                Log.i(getClass().getSimpleName(), "getPhotoFromWeb fail jid: " + empKey.getJid());
            }
        }
    }

    @Override
    public String toString() {
        return "PhotoTaskController" + " - " + super.toString();
    }
}
