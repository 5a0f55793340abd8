package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.agent.ChatUploadSendFileTask;
import com.torbeto.mobile.ezuc.agent.ChatUploadTask;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.callback.FileConnectionListener;
import com.torbeto.mobile.ezuc.connection.file.FileTransferConnection;
import com.torbeto.mobile.ezuc.connection.web.ActionObj;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends outgoing chat messages one task at a time, in the order they were queued. A file that
 * still has to be uploaded is uploaded first; FileConnectionListener hands the task back to
 * doSendMsgOut once the upload succeeds. The queue runs only while logged in: a task taken while
 * the connection is down goes back to the head and waits for the next login, and after
 * MAX_TRY_COUNT such attempts its messages are marked failed ("E").
 */
public class ChatMsgQueueController extends ExThread {

    private static final int MAX_TRY_COUNT = 3;

    private static ChatMsgQueueController mInstance;

    private final List<ChatUploadTask> mQueue = new ArrayList<>();
    private boolean suspend;
    private FileTransferConnection mUploading;

    public static synchronized ChatMsgQueueController getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ChatMsgQueueController(context);
        }
        return mInstance;
    }

    public static synchronized void stopInstance() {
        if (mInstance != null) {
            mInstance.terminate();
            mInstance = null;
        }
    }

    public static synchronized void suspendInstance(boolean flag) {
        if (mInstance != null) {
            mInstance.setSuspend(flag);
        }
    }

    private ChatMsgQueueController(Context ctx) {
        super(ctx, "ChatMsgQueueController");
        suspend = !WebAgent.isLogin;
        start();
    }

    private synchronized void setSuspend(boolean flag) {
        suspend = flag;
        notifyAll();
    }

    public synchronized void addTask(ChatUploadTask task) {
        task.setStatus(ChatUploadTask.STATUS_ENQUEUE);
        task.setEnqueueTime(System.currentTimeMillis());
        mQueue.add(task);
        notifyAll();
    }

    /**
     * Drops every queued task and the running upload; their messages are marked failed.
     */
    public synchronized void cleanAllTask() {
        for (ChatUploadTask task : mQueue) {
            markFailed(task, task instanceof ChatUploadSendFileTask ? "UPLOAD_FAILED" : "E");
        }
        mQueue.clear();
        if (mUploading != null) {
            mUploading.cancel();
        }
    }

    /**
     * Cancels one receiver (by packet id) of a queued task or of the running upload. A queued task
     * left without receivers is dropped.
     */
    public synchronized void cancelMsg(String packetId) {
        if (mUploading != null && mUploading.cancelMsg(packetId)) {
            return;
        }
        for (int i = 0; i < mQueue.size(); i++) {
            ChatUploadTask task = mQueue.get(i);
            if (task.cancelReceiver(packetId)) {
                if (task.noActiveReceiver()) {
                    mQueue.remove(i);
                }
                return;
            }
        }
    }

    /**
     * Sends the message actions of a task whose file, if any, is already on the server.
     */
    public void doSendMsgOut(ChatUploadTask task) {
        task.setStatus(ChatUploadTask.STATUS_MSG_SENDING);
        long start = System.currentTimeMillis();
        List<ChatReceiver> receivers = task.getChatReceiverList();
        WebAgent webAgent = getWebAgent();
        if (receivers.size() > 1 && !hasCancelled(receivers)) {
            webAgent.sendAction(task.getMultiReceiverMsgAction(mCtx));
        } else {
            List<ActionObj> actions = task.getMsgAction(mCtx);
            for (int i = 0; i < actions.size(); i++) {
                if (!receivers.get(i).isCancel()) {
                    webAgent.sendAction(actions.get(i));
                }
            }
        }
        task.setMsgSendingTime(System.currentTimeMillis() - start);
        Log.i(getClass().getSimpleName(), task.getInfo() + " sent, try " + task.getRetryCount());
    }

    private static boolean hasCancelled(List<ChatReceiver> receivers) {
        for (ChatReceiver receiver : receivers) {
            if (receiver.isCancel()) {
                return true;
            }
        }
        return false;
    }

    private void markFailed(ChatUploadTask task, String status) {
        for (ChatReceiver receiver : task.getChatReceiverList()) {
            ChatRoomManager.updateMessageStatusWithEvent(mCtx, receiver.getReceiverJid(), receiver.getPacketId(), null, status);
        }
    }

    @Override
    public void run() {
        try {
            while (!isTerminate()) {
                ChatUploadTask task;
                FileTransferConnection upload = null;
                synchronized (this) {
                    while (suspend || mQueue.isEmpty()) {
                        wait();
                    }
                    task = mQueue.remove(0);
                    task.setStatus(ChatUploadTask.STATUS_DEQUEUE);
                    task.setDequeueTime(System.currentTimeMillis());

                    if (task.noActiveReceiver()) {
                        continue;
                    }
                    if (!WebAgent.isLogin || !getWebAgent().isConnected()) {
                        if (task.getRetryCount() >= MAX_TRY_COUNT) {
                            markFailed(task, task instanceof ChatUploadSendFileTask ? "UPLOAD_FAILED" : "E");
                        } else {
                            task.increaseTryCount();
                            mQueue.add(0, task);
                            suspend = true;
                        }
                        continue;
                    }
                    if (task instanceof ChatUploadSendFileTask) {
                        task.setStatus(ChatUploadTask.STATUS_FILE_UPLOADING);
                        upload = new FileTransferConnection(mCtx, (ChatUploadSendFileTask) task, new FileConnectionListener(mCtx));
                        mUploading = upload;
                    }
                }

                if (upload != null) {
                    long start = System.currentTimeMillis();
                    upload.start();
                    task.setFileUploadingTime(System.currentTimeMillis() - start);
                    synchronized (this) {
                        mUploading = null;
                    }
                } else {
                    doSendMsgOut(task);
                }
            }
        } catch (InterruptedException e) {
            // terminated
        } finally {
            synchronized (ChatMsgQueueController.class) {
                if (mInstance == this) {
                    mInstance = null;
                }
            }
        }
    }
}
