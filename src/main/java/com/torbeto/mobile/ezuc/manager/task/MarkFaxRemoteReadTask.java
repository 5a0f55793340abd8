/*
 * Marks one fax document as read on a worker thread. It records a pending remote mark, sets the
 * local read flag, sends the mark through WebAgent and posts an event with the document id. These
 * steps run while holding the mCtx monitor, which MarkPhoneRemoteReadTask also locks, so the two
 * tasks' steps do not interleave on the same context.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;

import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBFaxDoc;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.event.EventBusMessage;

import org.greenrobot.eventbus.EventBus;

public class MarkFaxRemoteReadTask extends ExThread {

    private final long mFaxDocId;

    public MarkFaxRemoteReadTask(final Context ctx, final long faxDocId) {

        super(ctx, "MarkRemoteReadTask");

        mFaxDocId = faxDocId;
    }

    public void run() {
        synchronized (mCtx) {

            //local mark
            UCDBRemoteMark.addRemoteMark(mCtx, 13, mFaxDocId);

            //display mark
            UCDBFaxDoc.markFaxDocReadFlag(mCtx, mFaxDocId);

            //remote mark
            WebAgent.getInstance(mCtx).markFaxDocAsRead(mFaxDocId);

            EventBus.getDefault().post(new EventBusMessage(8304, Long.valueOf(mFaxDocId)));
        }

        TaskController.getInstance().removeTask(this);
    }

    @Override
    public String toString() {
        return "MarkFaxRemoteReadTask - " + super.toString();
    }
}
