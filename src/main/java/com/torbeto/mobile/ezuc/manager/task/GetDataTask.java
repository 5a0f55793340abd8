/*
 * Runs one synchronization pass: a fixed series of server requests through the web agent, some of
 * them gated by server API level or by preference flags, and then a choice of how to continue the
 * old chat event sync. The requests run one after another on this thread, so a Throwable from any
 * step abandons every later step. The task then removes itself from the TaskController. It posts a
 * ContactHistoryChangedEvent only when the whole series finished.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBCustomer;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class GetDataTask extends ExThread {

    public GetDataTask(Context context) {
        super(context, "GetDataTask");
    }

    @Override
    public void run() {
        try {
            // A terminated task sends no requests but still falls through to cleanUp.
            if (isTerminate()) {
                Log.e(this.getClass().getSimpleName(), "Skip GetDataTask because of terminated");
            } else {
                WebAgent mWebAgent = getWebAgent();
                mWebAgent.getVoiceConfig();
                // Conference room users are wiped locally before any list is requested, so they
                // stay cleared even if a later request fails.
                MeetmeManager.deleteAllConfRoomUsers(mCtx);

                // The pause blocks this thread. An interrupt here throws InterruptedException,
                // which the catch below absorbs, and every later request is skipped.
                Thread.sleep(3000);

                WebAgent.getInstance(mCtx).getAllDepartmentList();
                mWebAgent.getApiUserList();

                if (ApiVersion.isApi22Later(mCtx)) {
                    mWebAgent.getPunchRecordsList(true);
                }

                mWebAgent.queryLocation();
                mWebAgent.getLanguageList();

                mWebAgent.queryExternalContactList();
                mWebAgent.getDeletedContactList();

                if (PreferencesUtil.isBulletinApiEnabled(mCtx)) {
                    mWebAgent.getPublishBulletinList();
                }

                mWebAgent.queryLoginDeviceList();
                mWebAgent.getDeviceInfo();

                if (PreferencesUtil.hasConferenceLicense(mCtx)) {
                    mWebAgent.queryMeetMeList();
                }

                mWebAgent.getDisableChatRoomNoticeList();
                mWebAgent.getCustomerServiceCategory();

                // older servers have no list API, so customers are queried one by one
                if (ApiVersion.isApi7Later(mCtx)) {
                    mWebAgent.getCustomerInfoList();
                } else {
                    Set<String> customerAccounts = UCDBCustomer.getCustomerAccounts(mCtx);
                    if (customerAccounts != null) {
                        for (String customerAccount : customerAccounts) {
                            mWebAgent.getCustomerInfo(customerAccount);
                        }
                    }
                }

                mWebAgent.queryGroupList();
                mWebAgent.getDeletedGroupList();

                if (PreferencesUtil.isFaxEnabled(mCtx)) {
                    mWebAgent.getFaxDocList();
                    mWebAgent.getFaxDocDeletedList();
                }

                // There are three outcomes. If the sync is unfinished and an id is saved, message
                // 8100 is posted and paging resumes from that id. If it is unfinished with -1, the
                // begin time is requested instead. If it is finished, the static
                // WebAgent.isSyncData flag is cleared and events after the stored id are still
                // fetched.
                if (!PreferencesUtil.isSyncOldChatEventDone(mCtx)) {
                    // a last event id of -1 means the old chat event sync has not started yet
                    long lastChatEventId = PreferencesUtil.getLastChatEventId(mCtx);
                    if (lastChatEventId != -1) {
                        WebAgent.isSyncData = true;
                        EventBus.getDefault().post(new EventBusMessage(8100));
                        mWebAgent.getOldChatEventByEventId(lastChatEventId);
                    } else {
                        WebAgent.isSyncData  = true;
                        mWebAgent.getChatEventBeginTime();
                    }
                } else {
                    WebAgent.isSyncData = false;
                    mWebAgent.getOldChatEventByEventId(PreferencesUtil.getLastChatEventId(mCtx));
                }

                EventBus.getDefault().post(new ContactHistoryChangedEvent());
            }
        } catch (Throwable e) {
            Log.i("GetDataTask", "ERROR:" + e.getLocalizedMessage(), e);
        }

        // Reached after the catch as well, so the task leaves the controller whether the pass
        // succeeded, failed or was skipped.
        cleanUp();
    }

    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }

    @Override
    public String toString() {
        return "GetDataTask" + " - " + super.toString();
    }
}
