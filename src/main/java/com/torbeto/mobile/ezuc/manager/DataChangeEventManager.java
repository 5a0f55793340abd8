/*
 * Routes server-pushed data-change notifications to local handling by their "type" string, and
 * within some types by "reason" ("INS", "UPD", "DEL" and others). Each notification is a JSON
 * object with "type", "reason", "ids" and often an "extra" object. Handlers save settings through
 * PreferencesUtil, update local tables through the UCDB classes and other managers, or ask
 * WebAgent to reload data from the server. Many reloads are deferred by DELAY_PERIOD through
 * WebAgent.schedule. Each handler then posts an EventBus event so that screens listening for that
 * event code or event class can refresh.
 */
package com.torbeto.mobile.ezuc.manager;

import android.content.Context;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.AuthOption;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.db.UCDBBulletin;
import com.torbeto.mobile.ezuc.db.UCDBCustomer;
import com.torbeto.mobile.ezuc.db.UCDBFaxDoc;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBPunchRecord;
import com.torbeto.mobile.ezuc.db.UCDBRecording;
import com.torbeto.mobile.ezuc.event.ChagMsgPlayedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgReadEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgRecallEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgStatusChangedEvent;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.event.JoinChatRoomDoneEvent;
import com.torbeto.mobile.ezuc.event.PasswordExpiredEvent;
import com.torbeto.mobile.ezuc.manager.task.EventController;
import com.torbeto.mobile.ezuc.manager.task.GetLogoTask;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every member is static, and the only state shared across calls lives in
 * PreferencesUtil, the local databases and the WebAgent.loadRecordsSyncFlag counter.
 */
public class DataChangeEventManager {

    // 延遲執行 data change API 的時間 (毫秒)
    private static final long DELAY_PERIOD = 3000L;

    /***
     * process data change event
     *
     * @param context
     * @param data
     */
    public static void receiveDataChangeEvent(final Context context, final JSONObject data) {

        // One big switch on "type". Any JSONException thrown directly in this method, such as a
        // missing "type", "reason", "ids" or required "extra" key, ends the whole call at the
        // catch at the bottom, which only logs it. Work already done before the throw stays done.
        // Other exceptions, such as a NumberFormatException from Long.parseLong(ids) outside the
        // inner try blocks, are not caught here and reach the caller. A type with no case is
        // ignored without a log line.
        try {
            // All three keys are read before the switch, so even types that never use "reason" or
            // "ids" are dropped with a log line when either key is missing.
            String type = data.getString("type");
            String reason = data.getString("reason");
            final String ids = data.getString("ids");
            switch (type) {
                case "DND": {
                    JSONObject extra = data.getJSONObject("extra");
                    // Only the dndFlag field is changed; the rest of the stored voice settings
                    // JSON is kept as it was.
                    if (extra.has("dndFlag")) {
                        boolean dndFlag = extra.getBoolean("dndFlag");

                        String vcStr = PreferencesUtil.getVoiceSetting(context);
                        // When no voice settings are stored yet, the flag is not saved on its own;
                        // the full voice configuration is requested from the server instead, and
                        // no 1013 message is posted here.
                        if (vcStr != null) {
                            try {
                                JSONObject voiceConfigJson = new JSONObject(vcStr);
                                voiceConfigJson.put("dndFlag", dndFlag);
                                PreferencesUtil.saveVoiceSetting(context, voiceConfigJson.toString());
                                EventBusMessage busMessage = new EventBusMessage(1013);
                                EventBus.getDefault().post(busMessage);
                            } catch (JSONException e) {
                                Log.e("DataChangeEventManager", " UPDATE_VOICECONFIG_EVENT :", e);
                            }

                        } else {
                            WebAgent.getInstance(context).getVoiceConfig();
                        }
                    }
                    break;
                }
                case "VOICE_CONFIG": {
                    // Replaces the stored voice settings with the whole "extra" object, unlike the
                    // DND case, which edits only one field of them. It then posts the same 1013
                    // message.
                    PreferencesUtil.saveVoiceSetting(context, data.getJSONObject("extra").toString());
                    EventBus.getDefault().post(new EventBusMessage(1013));
                    break;
                }
                case "AUTH_OPTION": {
                    JSONObject extra = data.getJSONObject("extra");
                    if (extra.has("authOption")) {
                        int authOption = extra.getInt("authOption");
                        // An unknown number gives a null option from AuthOption.getValue. In that
                        // case nothing is saved and no 5004 message is posted.
                        AuthOption option = AuthOption.getValue(authOption);
                        if (option != null) {
                            PreferencesUtil.setAuthOption(context, option);
                            EventBus.getDefault().post(new EventBusMessage(5004));
                        }
                    }
                    break;
                }
                case "COMPANY_LOGO": {
                    JSONObject extra = data.getJSONObject("extra");
                    long tenantPhotoTime = 0;
                    if (extra.has("tenantPhotoTime")) {
                        tenantPhotoTime = extra.getLong("tenantPhotoTime");
                    }
                    // A missing key or an explicit 0 both fall back to the current time, so the
                    // logo task always gets a non-zero time value.
                    if (tenantPhotoTime == 0) {
                        tenantPhotoTime = System.currentTimeMillis();
                    }
                    // load logo from web
                    GetLogoTask getLogoTask = new GetLogoTask(context, tenantPhotoTime);
                    // The task is registered with TaskController before start() is called on it.
                    TaskController.getInstance().addTask(getLogoTask);
                    getLogoTask.start();
                    break;
                }
                case "PERSONAL_FUNCTION": {
                    JSONObject extra = data.getJSONObject("extra");
                    // Each setting is written only when its key is present, so absent keys keep
                    // their earlier values. The 8001 message below is posted even when none of the
                    // keys were present.
                    if (extra.has("enableBulletinApi")) {
                        PreferencesUtil.setBulletinApiEnabled(context, extra.getBoolean("enableBulletinApi"));
                    }
                    if (extra.has("enableLiteEventLog")) {
                        PreferencesUtil.setLiteEventLogEnabled(context, extra.getBoolean("enableLiteEventLog"));
                    }
                    if (extra.has("recallDeadline")) {
                        PreferencesUtil.setMsgRecallDeadline(context, extra.getInt("recallDeadline"));
                    }
                    if (extra.has("clientAppDeptMode")) {
                        PreferencesUtil.setClientAppDeptMode(context, extra.getInt("clientAppDeptMode"));
                    }
                    if (extra.has("fileUploadUpperLimit")) {
                        PreferencesUtil.setFileUploadUpperLimit(context, extra.getInt("fileUploadUpperLimit"));
                    }
                    if (extra.has("textUploadUpperLimit")) {
                        PreferencesUtil.setTextUploadUpperLimit(context, extra.getInt("textUploadUpperLimit"));
                    }

                    EventBusMessage busMessage = new EventBusMessage(8001, 0);
                    EventBus.getDefault().post(busMessage);

                    break;
                }
                case "CHAT_ROOM_NEW": {
                    Log.d("DataChangeEventManager", "DATA_CHANGE_CHAT_ROOM_NEW");
                    break;
                }
                case "CHAT_READER_COUNT": {
                    // current chat room has user read msg
                    if (reason.equals("UPD") && data.has("extra")) {
                        JSONObject extra = data.getJSONObject("extra");
                        int readerCount = extra.has("readerCount") ? extra.getInt("readerCount") : 0;
                        String readerList = extra.has("readerList") ? extra.getString("readerList") : null;
                        if (readerCount != 0) {
                            // ids will be packetId
                            UCDBMessage.updateChatMsgReadCountInfo(context, ids, readerCount, readerList);
                            String roomJid = UCDBMessage.findChatRoomJidByPacketId(context, ids);
                            ChatMsgStatusChangedEvent event = new ChatMsgStatusChangedEvent();
                            event.setChatRoomJid(roomJid);
                            event.setPacketId(ids);
                            EventBus.getDefault().post(event);

                            // The follow-up reader-time request is deferred by DELAY_PERIOD and
                            // only made when ApiVersion.isApi14Later is true for this context.
                            if (ApiVersion.isApi14Later(context)) {
                                WebAgent.getInstance(context).schedule(() -> WebAgent.getInstance(context).getReaderTime(ids), DELAY_PERIOD);
                            }
                        }
                    }
                    break;
                }
                case "CHAT_EVENT_READ": {
                    // ids is a comma-separated list of chat event ids. For example, "101, 102,x"
                    // splits into "101", " 102" and "x". The first two are trimmed and parsed, and
                    // "x" throws inside the inner try. That throw is logged and skipped, so the
                    // other ids are still handled.
                    if (!StringUtils.isBlank(ids)) {
                        List<ChatMsgReadEvent> events = new ArrayList<>();
                        for (String chatEventId : ids.split(",")) {
                            if (chatEventId != null) {
                                try {
                                    chatEventId = chatEventId.trim();
                                    long eventId = Long.parseLong(chatEventId);
                                    Message chat = UCDBMessage.findMsgByEventId(context, eventId);
                                    // Messages that are not found or already read are skipped.
                                    // Repeating the same notification therefore neither updates
                                    // the row again nor posts a second event.
                                    if (chat != null && !chat.isRead()) {
                                        UCDBMessage.updateChatRoomMsgReadStatusByChatEventId(context, eventId);
                                        ChatMsgReadEvent event = new ChatMsgReadEvent();
                                        event.setRoomJid(chat.getChatRoomJid());
                                        event.setPacketId(chat.getPacketId());
                                        event.setMsgId(chat.getId());
                                        events.add(event);
                                    }
                                } catch (Throwable t) {
                                    Log.i(ContactsContract.Data.class.getSimpleName(), "ERROR:" + t.getMessage(), t);
                                }
                            }
                        }

                        // Events are gathered first so that a single ContactHistoryChangedEvent
                        // goes out before the per-message ChatMsgReadEvents, and only if at least
                        // one message actually changed.
                        if (!events.isEmpty()) {
                            EventBus.getDefault().post(new ContactHistoryChangedEvent());
                            for (ChatMsgReadEvent event : events) {
                                EventBus.getDefault().post(event);
                            }
                        }
                    }
                    break;
                }
                case "CHAT_EVENT_PLAYED": {
                    if (!StringUtils.isBlank(ids)) {
                        // Unlike the read case, the played status is written before the lookup and
                        // with no check on the current state, and per-id errors are dropped
                        // without a log line.
                        for (String chatEventId : ids.split(",")) {
                            if (chatEventId != null) {
                                try {
                                    chatEventId = chatEventId.trim();
                                    long eventId = Long.parseLong(chatEventId);
                                    UCDBMessage.updateChatRoomMsgPlayedStatusByChatEventId(context, eventId);
                                    Message chat = UCDBMessage.findMsgByEventId(context, eventId);
                                    if (chat != null) {
                                        ChagMsgPlayedEvent event = new ChagMsgPlayedEvent();
                                        event.setPacketId(chat.getPacketId());
                                        EventBus.getDefault().post(event);
                                    }
                                } catch (Throwable t) {
                                }
                            }
                        }
                        // Posted once whenever ids is not blank, even if no id could be parsed or
                        // no message was found.
                        EventBus.getDefault().post(new ContactHistoryChangedEvent());
                    }
                    break;
                }
                case "CONFERENCE_RECORD": {
                    // Both the current and the deleted voice and recording lists are requested
                    // right away, without the DELAY_PERIOD deferral.
                    WebAgent.getInstance(context).listVoiceAndRecord();
                    WebAgent.getInstance(context).listDeletedVoiceAndRecord();
                    break;
                }
                case "SYSTEM_RECORDING": {
                    WebAgent.getInstance(context).schedule(() -> {
                        // The check runs when the deferred task fires, not when the event arrives.
                        // While loadRecordsSyncFlag is 1, later notifications only log and skip,
                        // so at most one records load is started from here until something resets
                        // the flag to 0.
                        if (WebAgent.loadRecordsSyncFlag.intValue() == 0) {
                            WebAgent.loadRecordsSyncFlag.set(1);
                            WebAgent.getInstance(context).getEmpContactRecordsByPage();
                        } else {
                            Log.i("DataChangeEventManager", "syncFlag is 1, skip!");
                        }
                    }, DELAY_PERIOD);

                    break;
                }
                case "SUBSCRIBE": {
                    WebAgent.getInstance(context).schedule(() -> {
                        // The dirty-employee fetch runs only after the first address-book sync has
                        // finished, using the stored employee-list timestamp and -1L.
                        // Notifications that arrive before that are dropped, not queued.
                        if (PreferencesUtil.isAddressBookSyncDone(context)) {
                            long time = PreferencesUtil.getTimeStamp(context, "employee.getEmployeeList.TimeStamp.20200730");
                            WebAgent.getInstance(context).getDirtyEmployeeListByPage(time, -1L);
                        }
                    }, DELAY_PERIOD);

                    break;
                }
                case "LC": {
                    WebAgent.getInstance(context).schedule(() -> WebAgent.getInstance(context).queryLocation(), DELAY_PERIOD);
                    break;
                }
                case "RING_SITE": {
                    Log.d("DataChangeEventManager", "DATA_CHANGE_RING_SITE");
                    break;
                }
                case "CR": {
                    // ids holds one conference room id here. Reasons other than "UPD", "INS" and
                    // "DEL" fall through without any action.
                    switch (reason) {
                        case "UPD":
                        case "INS": {
                            WebAgent.getInstance(context).getOneMeetMe(Long.parseLong(ids));
                            break;
                        }
                        case "DEL": {
                            // The local room is looked up first so that its chat room id is still
                            // available. The user leaves that chat room before the local record is
                            // deleted. Rooms not known locally are left alone.
                            long roomId = Long.parseLong(ids);
                            LiteConferenceRoom confRoom = MeetmeManager.getMeetme(context, roomId);
                            if (confRoom != null) {
                                ChatRoomManager.selfLeaveConfRoom(context, confRoom.getChatRoomId(), false);
                                MeetmeManager.deleteConfRoomById(context, roomId);
                            }
                            break;
                        }
                    }
                    break;
                }
                case "CALL_BRIDGED": {
                    PhoneAgent.getInstance(context).onCallBridged(data);
                    break;
                }
                case "JoinChatRoom": {
                    JoinChatRoomDoneEvent event = new JoinChatRoomDoneEvent();
                    event.setChatRoomJid(ids);
                    EventBus.getDefault().post(event);
                    break;
                }
                case "CUSTOMER": {
                    CustomerManager.onCustomerDataChange(context, data);
                    break;
                }
                case "SERVICE_CATEGORY_CHANGED": {
                    WebAgent.getInstance(context).schedule(() -> WebAgent.getInstance(context).getCustomerServiceCategory(), DELAY_PERIOD);
                    break;
                }
                case "SOCIAL_CUSTOMER_CHANGED": {
                    JSONObject extra = data.getJSONObject("extra");
                    // Without customerAccount there is no row to update, so the case ends with no
                    // database write and no 8000 message.
                    if (!extra.has("customerAccount")) {
                        break;
                    }
                    String customerAccount = extra.getString("customerAccount");
                    // Defaults when a key is absent are: expireTime 0, transferred false,
                    // sessionClose true, sessionId, assigner and nickName null, and level and
                    // status 0. For example, an extra of only {"customerAccount":"a1"} stores the
                    // account as closed and not transferred, with no room.
                    long expireTime = extra.has("expireTime") ? extra.getLong("expireTime") : 0;
                    boolean transferred = extra.has("transferred") && extra.getBoolean("transferred");
                    boolean sessionClose = !extra.has("sessionClose") || extra.getBoolean("sessionClose");
                    String roomJid = extra.has("sessionId") ? extra.getString("sessionId") : null;
                    String assigner = extra.has("assigner") ? extra.getString("assigner") : null;
                    int qaLevel = extra.optInt("level", 0);
                    int qaStatus = extra.optInt("status", 0);
                    String qaNickName = extra.has("nickName") ? extra.getString("nickName") : null;
                    UCDBCustomer.updateCustomerStatusInfo(context, customerAccount, expireTime, roomJid, transferred, sessionClose, assigner, qaLevel, qaStatus, qaNickName);
                    EventBus.getDefault().post(new EventBusMessage(8000));
                    break;
                }
                case "SIP_RELOAD": {
                    Log.i("DataChangeEventManager", "RECEIVE SIP_RELOAD EVENT PhoneAgent.isRegistered:" + PhoneAgent.isRegistered);
                    EventBusMessage msg = new EventBusMessage(4004, "SIP_RELOAD");
                    EventBus.getDefault().post(msg);
                    break;
                }
                case "WAKE_UP_SIP_AND_RING": {
                    Log.i("DataChangeEventManager", "RECEIVE RING EVENT PhoneAgent.isRegistered:" + PhoneAgent.isRegistered);
                    EventBusMessage msg = new EventBusMessage(4003, "SIP_WAKEUP");
                    EventBus.getDefault().post(msg);
                    break;
                }
                case "WAKE_UP_TRIAL": {
                    Log.i("DataChangeEventManager", "RECEIVE WAKE_UP_TRIAL PhoneAgent.isRegistered:" + PhoneAgent.isRegistered);
                    EventBusMessage msg = new EventBusMessage(2010, true);
                    EventBus.getDefault().post(msg);
                    break;
                }
                case "PW_EXPIRE": {
                    int day = 0;
                    // reason carries a day count for this type. For example, "7" becomes 7, and a
                    // blank or non-digit reason leaves day at 0. Both of those go to the else
                    // branch and post PasswordExpiredEvent with now=false.
                    if (StringUtils.isNotBlank(reason) && TextUtils.isDigitsOnly(reason)) {
                        day = Integer.parseInt(reason);
                    }
                    if (day < 0) {
                        Log.i("DataChangeEventManager", "logout because of pwd expired ");
                        PreferencesUtil.cleanLoginPassword(context);
                        WebAgent.getInstance(context).logout(5);
                    } else {
                        PasswordExpiredEvent event = new PasswordExpiredEvent();
                        event.setNow(false);
                        EventBus.getDefault().post(event);
                    }
                    break;
                }
                case "PW_CHANGE_NOW": {
                    // Posts the same event class as PW_EXPIRE, but with now=true.
                    PasswordExpiredEvent event = new PasswordExpiredEvent();
                    event.setNow(true);
                    EventBus.getDefault().post(event);
                    break;
                }
                case "PW_CHANGED": {
                    // The stored password is cleared before logout(3002) is called.
                    PreferencesUtil.cleanLoginPassword(context);
                    WebAgent.getInstance(context).logout(3002);
                    break;
                }
                case "COMPANY_NAME": {
                    JSONObject extra = data.getJSONObject("extra");
                    PreferencesUtil.setCompanyName(context, extra.getString("companyName"));
                    EventBusMessage busMessage = new EventBusMessage(2018);
                    EventBus.getDefault().post(busMessage);
                    break;
                }
                case "EXTENDED_SYS_PHONE": {
                    JSONObject extra = data.getJSONObject("extra");
                    // A missing config key stores an empty string, so any earlier config is
                    // cleared. The 8010 message is posted in both branches.
                    if (extra.has("empExtendedSysPhoneConfig")) {
                        PreferencesUtil.setEmpExtendedSysPhoneConfig(context, extra.getJSONObject("empExtendedSysPhoneConfig").toString());
                    } else {
                        PreferencesUtil.setEmpExtendedSysPhoneConfig(context, "");
                    }
                    EventBus.getDefault().post(new EventBusMessage(8010));
                    break;
                }
                case "WORK_STATIONS": {
                    JSONObject extra = data.getJSONObject("extra");
                    if (extra.has("punchWorkStations")) {
                        // The work stations value is saved as a raw string under the key
                        // PUNCH_WORK_STATIONS. The 2020 message is posted even when the key is
                        // absent.
                        String json = extra.getString("punchWorkStations");
                        PreferencesUtil.putString(context, "PUNCH_WORK_STATIONS", json);
                    }
                    EventBusMessage busMessage = new EventBusMessage(2020);
                    EventBus.getDefault().post(busMessage);
                    break;
                }
                case "MEETME_PREFIX": {
                    JSONObject extra = data.getJSONObject("extra");
                    // The prefix is nested one level deeper, in extra.data. A missing "data"
                    // object throws JSONException and skips the 4203 message.
                    JSONObject data2 = extra.getJSONObject("data");
                    if (data2.has("meetmePrefix")) {
                        PreferencesUtil.setMeetmePrefixOld(context, data2.getString("meetmePrefix"));
                    }
                    EventBus.getDefault().post(new EventBusMessage(4203));
                    break;
                }
                case "CONTACTRECORD": {
                    Log.d("DataChangeEventManager", "DATA_CHANGE_CONTACTRECORD");
                    break;
                }
                case "PERSONAL_RECORD": {
                    // 處理 INS, DEL, UPD
                    switch (reason) {
                        case "INS":
                        case "UPD": {
                            WebAgent.getInstance(context).listVoiceAndRecord();
                            break;
                        }
                        case "DEL": {
                            VoicemailManager.delete(context, Long.parseLong(ids), 1, false);
                            break;
                        }
                    }
                    break;
                }
                case "PERSONAL_VOICE_MESSAGE": {
                    // 處理 INS, DEL, UPD
                    switch (reason) {
                        case "INS":
                        case "UPD": {
                            WebAgent.getInstance(context).listVoiceAndRecord();
                            break;
                        }
                        case "DEL": {
                            VoicemailManager.delete(context, Long.parseLong(ids), 0, false);
                            break;
                        }
                    }
                    break;
                }
                case "UCRM_NUM_MASK_CONFIG": {
                    JSONObject extra = data.getJSONObject("extra");
                    if (extra.has("numMaskOptions")) {
                        // The options are saved first and then read back through PreferencesUtil,
                        // so WebAgent's cache receives the stored form and not the raw JSON
                        // object. Nothing happens when numMaskOptions is absent.
                        PreferencesUtil.setNumMaskOption(context, extra.getJSONObject("numMaskOptions"));
                        WebAgent.getInstance(context).setCacheMaskOptions(PreferencesUtil.getNumMaskOption(context));
                        EventBus.getDefault().post(new EventBusMessage(2021));
                    }
                    break;
                }
                case "GROUP": {
                    switch (reason) {
                        case "INS":
                        case "UPD": {
                            WebAgent.getInstance(context).queryGroupList();
                            break;
                        }
                        case "DEL": {
                            // ids is passed on as a string and is not parsed here, so any format
                            // it has is handled by ContactManager.
                            ContactManager.deleteGroup(context, ids);
                            break;
                        }
                    }
                    break;
                }
                case "CONTACT": {
                    // Inserts and updates reload the full external contact list from the server,
                    // while deletions are applied locally from ids with no server request.
                    switch (reason) {
                        case "INS":
                        case "UPD": {
                            WebAgent.getInstance(context).queryExternalContactList();
                            break;
                        }
                        case "DEL": {
                            ContactManager.removeExternalContacts(context, ids);
                            break;
                        }
                    }
                    break;
                }
                case "CALL_PARKED": {
                    JSONObject extra = data.getJSONObject("extra");
                    String deviceId = extra.getString("deviceId");
                    // Park notifications meant for another SIP device end the whole method here;
                    // the return has the same effect as a break because nothing follows the
                    // switch.
                    if (!PreferencesUtil.getSipUserName(context).equals(deviceId)) {
                        return;
                    }

                    String callerIdNum = null, callerIdName = null, toastMsg;
                    StringBuilder callerId = new StringBuilder();

                    if (extra.has("callerIdNum")) {
                        callerIdNum = extra.getString("callerIdNum");
                    }
                    if (extra.has("callerIdName")) {
                        callerIdName = extra.getString("callerIdName");
                    }

                    // Builds the caller text. With both values different it gives "Name(Num)", for
                    // example "Alice(1001)". With both equal it shows the name once. Otherwise it
                    // shows whichever value is present, or stays empty.
                    if (callerIdNum != null && callerIdName != null) {
                        if (!callerIdNum.equals(callerIdName)) {
                            callerId.append(callerIdName).append("(").append(callerIdNum).append(")");
                        } else {
                            callerId.append(callerIdName);
                        }
                    } else if (callerIdNum != null) {
                        callerId.append(callerIdNum);
                    } else if (callerIdName != null) {
                        callerId.append(callerIdName);
                    }

                    // parkingSpace falls back to an empty string when absent. Both values fill the
                    // format string R.string.transfer_dialog_park_call_success.
                    toastMsg = String.format(context.getString(R.string.transfer_dialog_park_call_success), callerId, extra.optString("parkingSpace", ""));
                    ToastUtil.show(context, toastMsg, Toast.LENGTH_LONG);
                    break;
                }
                case "EMP_DEVICE":
                case "DEVICE_INFO": {
                    WebAgent.getInstance(context).schedule(() -> {
                        WebAgent.getInstance(context).getDeviceInfo();
                    }, DELAY_PERIOD);
                    break;
                }
                case "EMP_VIDEO_DISABLED": {
                    JSONObject extra = data.getJSONObject("extra");
                    if (extra.has("deviceId")) {
                        String deviceId = extra.getString("deviceId");
                        String sipUserName = PreferencesUtil.getSipUserName(context);
                        // The device id is compared with the SIP user name case-insensitively.
                        // Nothing is done without a sipCallId, and a null or different user name
                        // is only logged.
                        if (sipUserName != null && sipUserName.equalsIgnoreCase(deviceId)) {
                            if (extra.has("sipCallId")) {
                                String sipCallId = extra.getString("sipCallId");
                                WebAgent.getInstance(context).schedule(() -> {
                                    // Runs 1000 ms later. A result of -1 from disableVideo posts
                                    // nothing, and any other result is sent in a 4030 message.
                                    int result = PhoneAgent.getInstance(context).disableVideo(sipCallId);
                                    if (result != -1) {
                                        EventBus.getDefault().post(new EventBusMessage(4030, result));
                                    }
                                }, 1000L);
                            }
                        } else {
                            Log.i("DataChangeEventManager", "username:" + sipUserName + ", but deviceId is " + deviceId + ", skip!");
                        }
                    }
                    break;
                }
                case "REMOTE_SITE_UNHOLD": {
                    JSONObject extra = data.getJSONObject("extra");
                    if (extra.has("deviceId")) {
                        String deviceId = extra.getString("deviceId");
                        String sipUserName = PreferencesUtil.getSipUserName(context);
                        // A mismatched device stops the case, but an extra with no deviceId at all
                        // goes on to send key frames.
                        if (sipUserName == null || !sipUserName.equalsIgnoreCase(deviceId)) {
                            Log.i("DataChangeEventManager", "username:" + sipUserName + ", but deviceId is " + deviceId + ", skip!");
                            break;
                        }
                    }
                    // 立即及延遲重送 key frame
                    PhoneAgent.getInstance(context).sesndKeyFrame();
                    // One key frame is sent right away and two more are scheduled at 1000 and 2000
                    // ms, giving three sends in total.
                    WebAgent.getInstance(context).schedule(() -> PhoneAgent.getInstance(context).sesndKeyFrame(), 1000L);
                    WebAgent.getInstance(context).schedule(() -> PhoneAgent.getInstance(context).sesndKeyFrame(), 2000L);
                    break;
                }
                case "APNS_CHAT_ROOM_FILTER": {
                    // "INS" turns notifications off and "DEL" turns them back on for the rooms in
                    // ids. The 8501 message carrying ids is posted for every reason, including
                    // reasons that changed nothing.
                    if (reason.equals("INS")) {
                        UserDatabaseManager.disableNotification(context, ids);
                    } else if (reason.equals("DEL")) {
                        UserDatabaseManager.enableNotification(context, ids);
                    }
                    EventBus.getDefault().post(new EventBusMessage(8501, ids));
                    break;
                }
                case "PERSONAL_PERMISSION": {
                    JSONObject extra = data.getJSONObject("extra");
                    // The first six permissions default to allowed when their key is absent. The
                    // next three, and checkRecording, punchEnabled and the reminder flag, default
                    // to false.
                    boolean callTransferConfig = !extra.has("callTransferConfig") || extra.getBoolean("callTransferConfig");
                    boolean chatAction = !extra.has("chatAction") || extra.getBoolean("chatAction");
                    boolean chatPhotoAction = !extra.has("chatPhotoAction") || extra.getBoolean("chatPhotoAction");
                    boolean chatVideoAction = !extra.has("chatVideoAction") || extra.getBoolean("chatVideoAction");
                    boolean chatFileAction = !extra.has("chatFileAction") || extra.getBoolean("chatFileAction");
                    boolean modifyPersonalPhoto = !extra.has("modifyPersonalPhoto") || extra.getBoolean("modifyPersonalPhoto");
                    boolean addToInboundBlacklist = extra.has("addToInboundBlacklist") ? extra.getBoolean("addToInboundBlacklist") : false;
                    boolean modifyOutboundPrefix = extra.has("modifyOutboundPrefix") ? extra.getBoolean("modifyOutboundPrefix") : false;
                    boolean fuzzyOutboundNumber = extra.has("fuzzyOutboundNumber") ? extra.getBoolean("fuzzyOutboundNumber") : false;
                    boolean faxEnabled = false;
                    // The fax document lists are requested only when faxEnabled is present and
                    // true. A missing or false value stores false and requests nothing.
                    if (extra.has("faxEnabled") && extra.getBoolean("faxEnabled")) {
                        WebAgent.getInstance(context).getFaxDocList();
                        WebAgent.getInstance(context).getFaxDocDeletedList();
                        faxEnabled = true;
                    }

                    boolean checkRecording = extra.has("checkRecording") && extra.getBoolean("checkRecording");
                    boolean punchEnabled = extra.has("punchEnabled") && extra.getBoolean("punchEnabled");

                    // 打卡提醒小紅點
                    boolean punchReminder = extra.has("punchReminderNotifyFlag") && extra.getBoolean("punchReminderNotifyFlag");
                    // All thirteen flags are written every time, so a key absent from this
                    // notification resets its flag to the default above and does not keep the old
                    // value.
                    PreferencesUtil.putBoolean(context, "PERMISSION_CALL_TRANASFER_CONFIG", callTransferConfig);
                    PreferencesUtil.putBoolean(context, "PERMISSION_CHAT", chatAction);
                    PreferencesUtil.putBoolean(context, "PERMISSION_CHAT_PHOTO_ACTION", chatPhotoAction);
                    PreferencesUtil.putBoolean(context, "PERMISSION_CHAT_VIDEO_ACTION", chatVideoAction);
                    PreferencesUtil.putBoolean(context, "PERMISSION_CHAT_FILE_ACTION", chatFileAction);
                    PreferencesUtil.putBoolean(context, "PERMISSION_PHOTO_EDIT", modifyPersonalPhoto);
                    PreferencesUtil.putBoolean(context, "PERMISSION_ADD_TO_INBOUND_BLACKLIST", addToInboundBlacklist);
                    PreferencesUtil.putBoolean(context, "PERMISSION_OUTBOUND_PREFIX_EDIT", modifyOutboundPrefix);
                    PreferencesUtil.putBoolean(context, "PERMISSION_FUZZY_OUTBOUND_NUMBER", fuzzyOutboundNumber);
                    PreferencesUtil.putBoolean(context, "PERMISSION_FAX_ENABLED", faxEnabled);
                    PreferencesUtil.putBoolean(context, "PERMISSION_CHECK_RECORDING", checkRecording);
                    PreferencesUtil.putBoolean(context, "PERMISSION_PUNCH_ENABLED", punchEnabled);
                    PreferencesUtil.putBoolean(context, "PUNCH_REMINDER_FLAG", punchReminder);

                    // The recording check is read only after all the writes above. When it is on,
                    // the same loadRecordsSyncFlag guard as SYSTEM_RECORDING starts one load, but
                    // here it runs at once and not after DELAY_PERIOD.
                    if (PreferencesUtil.isCheckRecording(context)) {
                        if (WebAgent.loadRecordsSyncFlag.intValue() == 0) {
                            WebAgent.loadRecordsSyncFlag.set(1);
                            WebAgent.getInstance(context).getEmpContactRecordsByPage();
                        } else {
                            Log.i("DataChangeEventManager", "syncFlag is 1, skip!");
                        }
                    } else {
                        // With the recording check off, the sync flag goes back to 0, the last
                        // contact log id is set to -1L and all local recordings are deleted. A
                        // later enable will then load records again.
                        WebAgent.loadRecordsSyncFlag.set(0);
                        PreferencesUtil.setLastContactLogId(context, -1L);
                        UCDBRecording.deleteAllRecording(context);
                    }

                    EventBusMessage busMessage = new EventBusMessage(2016);
                    EventBus.getDefault().post(busMessage);
                    break;
                }
                case "EMP": {
                    switch (reason) {
                        case "INS":
                        case "UPD":
                        case "UNDISABLED": {
                            // Inserts, updates and re-enabling all refresh that employee, subject
                            // to the address-book-sync rule in fetchEmployeeInfo.
                            fetchEmployeeInfo(context, ids);
                            break;
                        }
                        case "DISABLED": {
                            long empId = PreferencesUtil.getUserId(context);
                            // ids is parsed as a single employee id and compared with the
                            // logged-in user. The user's own account logs out with code 3, while
                            // another account is only refreshed. LOCKED and LOGIN_ACCOUNT_CHANGED
                            // follow the same pattern with codes 4 and 20.
                            if (Long.parseLong(ids) == empId) {
                                WebAgent.getInstance(context).logout(3);
                            } else {
                                fetchEmployeeInfo(context, ids);
                            }
                            break;
                        }
                        case "DEL": {

                            // removeEmployee returns true when ids matched the current user. Only
                            // then is a 3001 logout done.
                            boolean isMe = ContactManager.removeEmployee(context, ids);
                            if (isMe) {
                                WebAgent.getInstance(context).logout(3001);
                            }
                            break;
                        }
                        case "LOGIN_ACCOUNT_CHANGED": {
                            long empId = PreferencesUtil.getUserId(context);
                            if (Long.parseLong(ids) == empId) {
                                WebAgent.getInstance(context).logout(20);
                            } else {
                                fetchEmployeeInfo(context, ids);
                            }
                            break;
                        }
                        case "LOCKED": {
                            long empId = PreferencesUtil.getUserId(context);
                            if (Long.parseLong(ids) == empId) {
                                WebAgent.getInstance(context).logout(4);
                            } else {
                                fetchEmployeeInfo(context, ids);
                            }
                            break;
                        }
                        case "UNLOCKED": {
                            fetchEmployeeInfo(context, ids);
                            break;
                        }
                    }
                    break;
                }
                case "SITE": {
                    // extra.site is read before the reason switch, so a "DEL" without it throws
                    // JSONException and deletes nothing.
                    JSONObject siteJson = data.getJSONObject("extra").getJSONObject("site");
                    boolean changed = false;
                    switch (reason) {
                        case "UPD":
                            changed = SiteManager.updateSite(context, siteJson.toString());
                            break;
                        case "INS":
                            changed = SiteManager.addSite(context, siteJson.toString());
                            break;
                        case "DEL":
                            SiteManager.deleteSite(context, Long.parseLong(ids));
                            break;
                    }
                    // Only a successful add or update triggers a refetch of all employees by
                    // passing "ALL". A deletion always leaves changed false.
                    if (changed) {
                        fetchEmployeeInfo(context, "ALL");
                    }
                    break;
                }
                case "DEPT": {
                    WebAgent.getInstance(context).schedule(() -> WebAgent.getInstance(context).getAllDepartmentList(), DELAY_PERIOD);
                    break;
                }
                case "LICENSE": {
                    JSONObject extra = data.getJSONObject("extra");
                    Log.i("DataChangeEventManager", "LICENSE:" + extra);
                    if (extra.has("outboundFilterEnabled")) {
                        PreferencesUtil.setOutboundFilterEnabled(context, extra.getBoolean("outboundFilterEnabled"));
                    }
                    // doLicenseChange saves the new licence info and sends its notifications
                    // before any logout below, so "NG" (logout 10) and "LACK" (logout 8) still
                    // store the new licence first.
                    doLicenseChange(context, extra);
                    // reason:LACK,NG
                    if ("NG".equals(reason)) {
                        //License invalid
                        WebAgent.getInstance(context).logout(10);
                    } else if ("LACK".equals(reason)) {
                        //License invalid
                        WebAgent.getInstance(context).logout(8);
                    }
                    break;
                }
                case "OUTBOUND_FILTER": {
                    JSONObject extra = data.getJSONObject("extra");
                    Log.i("DataChangeEventManager", "LICENSE:" + extra);
                    if (extra.has("outboundFilterEnabled")) {
                        PreferencesUtil.setOutboundFilterEnabled(context, extra.getBoolean("outboundFilterEnabled"));
                    }
                    break;
                }
                case "OUTBOUND_PREFIX": {
                    JSONObject extra = data.getJSONObject("extra");
                    // INS and UPD without an outboundPrefix object change nothing locally, but the
                    // 4108 and 4203 messages below are still posted for every reason.
                    JSONObject outboundPrefix = extra.has("outboundPrefix") ? extra.getJSONObject("outboundPrefix") : null;
                    switch (reason) {
                        case "INS": {
                            if (outboundPrefix != null) {
                                OutboundPrefixManager.addOutboundPrefix(context, outboundPrefix.toString());
                            }
                            break;
                        }
                        case "DEL": {
                            OutboundPrefixManager.deleteOutboundPrefix(context, Long.parseLong(ids));
                            break;
                        }
                        case "UPD": {
                            if (outboundPrefix != null) {
                                OutboundPrefixManager.updateOutboundPrefix(context, outboundPrefix.toString());
                            }
                        }
                    }
                    EventBusMessage busMessage = new EventBusMessage(4108);
                    EventBus.getDefault().post(busMessage);

                    EventBus.getDefault().post(new EventBusMessage(4203));
                    break;
                }
                case "MOBILE_DEVICE": {
                    switch (reason) {
                        case "UPD": {
                            WebAgent.getInstance(context).schedule(() -> WebAgent.getInstance(context).queryLoginDeviceList(), DELAY_PERIOD);

                            break;
                        }
                        case "LOGIN":
                        case "LOGOUT": {
                            // The LOGIN and LOGOUT reasons for this device's own id are ignored.
                            // Those from other devices refresh the login device list after
                            // DELAY_PERIOD.
                            if (!PreferencesUtil.getDeviceId(context).equalsIgnoreCase(ids)) {
                                WebAgent.getInstance(context).schedule(() -> WebAgent.getInstance(context).queryLoginDeviceList(), DELAY_PERIOD);
                            }
                            break;
                        }
                        case "FORCE_LOGOUT": {
                            String deviceId = PreferencesUtil.getDeviceId(context);
                            // A force logout for this device logs out at once, with 101 for a user
                            // request and 102 for an admin request. Those for any other device
                            // only refresh the device list.
                            if (StringUtils.isNotBlank(ids) && deviceId.equals(ids)) {
                                WebAgent.getInstance(context).logout(101);
                            } else {
                                WebAgent.getInstance(context).schedule(() -> WebAgent.getInstance(context).queryLoginDeviceList(), DELAY_PERIOD);
                            }
                            break;
                        }
                        case "FORCE_LOGOUT_BY_ADMIN": {
                            String deviceId = PreferencesUtil.getDeviceId(context);
                            if (StringUtils.isNotBlank(ids) && deviceId.equals(ids)) {
                                WebAgent.getInstance(context).logout(102);
                            } else {
                                WebAgent.getInstance(context).schedule(() -> WebAgent.getInstance(context).queryLoginDeviceList(), DELAY_PERIOD);
                            }
                            break;
                        }
                    }
                    break;
                }
                case "BULLETIN_READ_COUNT": {
                    if (reason.equals("UPD") && data.has("extra")) {
                        JSONObject extra = data.getJSONObject("extra");
                        // A missing readCount is saved as 0. A non-numeric ids is caught by the
                        // local try and only logged, so other cases are unaffected.
                        int readCount = extra.has("readCount") ? extra.getInt("readCount") : 0;
                        try {
                            long bulletinId = Long.parseLong(ids);
                            UCDBBulletin.saveBulletinReadcount(context, bulletinId, readCount);
                            EventBus.getDefault().post(new EventBusMessage(6104, bulletinId));
                        } catch (Throwable t) {
                            Log.e("DataChangeEventManager", "[ERROR] data change event: " + data, t);
                        }
                    }
                    break;
                }
                case "BULLETIN_MARK": {
                    if (reason.equals("UPD")) {
                        try {
                            if (data.has("extra")) {
                                JSONObject extra = data.getJSONObject("extra");
                                if (extra.has("marked")) {
                                    boolean marked = extra.getBoolean("marked");
                                    // Both the marked and the read updates post the same 6104
                                    // message with the bulletin id, so one listener covers count,
                                    // mark and read changes.
                                    long bulletinId = Long.parseLong(ids);
                                    UCDBBulletin.markBulletinAsMarked(context, bulletinId, marked);
                                    EventBus.getDefault().post(new EventBusMessage(6104, bulletinId));
                                }
                            }
                        } catch (Throwable t) {
                            Log.e("DataChangeEventManager", "[ERROR] data change event: " + data, t);
                        }
                    }
                    break;
                }
                case "BULLETIN_READ": {
                    if (reason.equals("UPD")) {
                        try {
                            long bulletinId = Long.parseLong(ids);
                            UCDBBulletin.markBulletinAsReaded(context, bulletinId);
                            EventBus.getDefault().post(new EventBusMessage(6104, bulletinId));
                        } catch (Throwable t) {
                            Log.e("DataChangeEventManager", "[ERROR] data change event: " + data, t);
                        }
                    }
                    break;
                }
                case "SUPPRESS_BULLETIN": {
                    WebAgent.getInstance(context).schedule(() -> WebAgent.getInstance(context).getSuppressBulletinList(), DELAY_PERIOD);
                    break;
                }
                case "BULLETIN_SCOPE_CHANGE": {
                    //直接刪除重抓
                    WebAgent.getInstance(context).schedule(() -> {
                        // All three steps run together in the deferred task: the local bulletins
                        // are deleted, the timestamp is cleared so that the next request returns
                        // the full list, and then the list is fetched.
                        UCDBBulletin.deleteAllBulletin(context);
                        // 更新 timestamp 為0要去拿到全部資料
                        PreferencesUtil.cleanBulletinTimestamp(context);
                        WebAgent.getInstance(context).getPublishBulletinList();
                    }, DELAY_PERIOD);
                    break;
                }
                case "EMP_SITE": {
                    JSONObject extra = data.getJSONObject("extra");
                    PreferencesUtil.setSipMyPbxSiteList(context, extra.getJSONArray("mySiteList").toString());
                    // connUserSites holds the id strings CommonUtil.getJsonDataArray reads back
                    // from the list just saved. Each is parsed as a long and compared with the
                    // current PBX site. For example, ids "3" and "7" with site 7 give found=true,
                    // while site 5 gives found=false.
                    String[] connUserSites = CommonUtil.getJsonDataArray(PreferencesUtil.getSipMyPbxSiteList(context), "id");
                    long siteId = PreferencesUtil.getSipUsePbxSite(context);
                    boolean found = false;
                    if (connUserSites != null) {
                        for (int i = 0; i < connUserSites.length; i++) {
                            if (Long.parseLong(connUserSites[i]) == siteId) {
                                found = true;
                                break;
                            }
                        }
                    }

                    // A null id array leaves found false, so the user is logged out with code 101
                    // just as when the current site is missing from the list.
                    if (!found) {
                        // force logout
                        WebAgent.getInstance(context).logout(101);
                    } else {
                        // refresh ui
                        EventBus.getDefault().post(new EventBusMessage(2015));
                    }
                    break;
                }
                case "EMP_PHONE_STATUS": {
                    // Phone status events are not handled here; the whole notification goes to
                    // EventController, with 5 for employee status and 8 for location status.
                    EventController.getInstance(context).addEvent(data, 5);
                    break;
                }
                case "LOC_PHONE_STATUS": {
                    EventController.getInstance(context).addEvent(data, 8);
                    break;
                }
                case "API_USER": {
                    WebAgent.getInstance(context).schedule(() -> {
                        WebAgent.getInstance(context).getApiUserList();
                    }, DELAY_PERIOD);
                    break;
                }
                case "PUBLISH_BULLETIN": {
                    WebAgent.getInstance(context).schedule(() -> WebAgent.getInstance(context).getPublishBulletinList(), DELAY_PERIOD);
                    break;
                }
                case "EMP_DEPT": {
                    fetchEmployeeInfo(context, ids);
                    break;
                }
                case "JID_DELETED": {
                    WebAgent.getInstance(context).schedule(() -> DeletedContactManager.getDeletedContact(context), DELAY_PERIOD);
                    break;
                }
                case "CHAT_MSG_RECALL": {
                    // Here ids is one packet id, not a list. The recall is applied locally before
                    // ChatMsgRecallEvent is posted.
                    if (StringUtils.isNotBlank(ids)) { // 這邊的 ids 是 packetId
                        ChatRoomManager.recallMsg(context, ids);
                        ChatMsgRecallEvent event = new ChatMsgRecallEvent();
                        event.setPacketId(ids);
                        EventBus.getDefault().post(event);
                    }
                    // Posted even when ids is blank and nothing was recalled.
                    EventBus.getDefault().post(new ContactHistoryChangedEvent());
                    break;
                }
                case "ADDRESS_BOOK_SCOPE_CHANGED": {
                    WebAgent.getInstance(context).schedule(() -> {
                        try {
                            // The "extra" object is parsed inside the deferred task, so a
                            // malformed payload is caught and logged by this inner catch, after
                            // the outer try has already ended.
                            JSONObject extra = data.getJSONObject("extra");
                            JSONObject addressBookScope = extra.getJSONObject("addressBookScope");
                            AddressBookScopeManager.changeScope(context, addressBookScope);
                        } catch (JSONException e) {
                            Log.e("DataChangeEventManager", "[ERROR] data change event: " + data, e);
                        }
                    }, DELAY_PERIOD);
                    break;
                }
                case "API_USER_ICON": {
                    WebAgent.getInstance(context).schedule(() -> {
                        WebAgent.getInstance(context).getApiUserList();
                    }, DELAY_PERIOD);
                    break;
                }
                case "THREE_WAY_CALLING": {
                    PhoneAgent.getInstance(context).onInviteThreeWayCalling(data);
                    break;
                }
                case "INVITE_CONFERENCE": {
                    PhoneAgent.getInstance(context).onInviteJoinMeetme(data);
                    break;
                }
                case "TWO_STEP_TRANSFER": {
                    PhoneAgent.getInstance(context).onTwoStepTransfer(data);
                    break;
                }
                case "PUNCH_IN_OUT": {
                    // 即時打卡功能
                    if (reason.equals("INS")) {
                        WebAgent.getInstance(context).schedule(() -> {
                            WebAgent.getInstance(context).getPunchRecordsList(false);
                        }, DELAY_PERIOD);
                    } else if (reason.equals("DEL")) {
                        // Each id is parsed with no try around it. For example, "5,x,6" deletes
                        // record 5 and then throws on "x", so record 6 and the 9053 message are
                        // skipped and the exception reaches the caller.
                        String[] recordIds = ids.split(",");
                        for (String recordId : recordIds) {
                            UCDBPunchRecord.deletePunchRecord(context, Long.parseLong(recordId));
                        }
                        EventBusMessage busMessage = new EventBusMessage(9053);
                        EventBus.getDefault().post(busMessage);
                    }
                    break;
                }
                case "PUNCH_REMINDER_READ": {
                    // 紅點隱藏
                    PreferencesUtil.putBoolean(context, "PUNCH_REMINDER_FLAG", false);
                    EventBusMessage busMessage = new EventBusMessage(9055);
                    EventBus.getDefault().post(busMessage);
                    break;
                }
                case "PUNCH_REMINDER_NOTIFY": {
                    // 紅點顯現
                    JSONObject extra = data.getJSONObject("extra");
                    PreferencesUtil.putBoolean(context, "PUNCH_REMINDER_FLAG", true);
                    EventBusMessage busMessage = new EventBusMessage(9054, extra);
                    EventBus.getDefault().post(busMessage);
                    break;
                }
                case "FAX_DOC": {
                    if ("UPD".equals(reason) || "INS".equals(reason)) {
                        WebAgent.getInstance(context).schedule(() -> WebAgent.getInstance(context).getFaxDocList(), DELAY_PERIOD);
                    } else if ("DEL".equals(reason)) {
                        List<Long> deletedIds = new ArrayList<Long>();
                        // Ids that fail to parse or delete are left out of deletedIds. The 8301
                        // message is posted even when that list ends up empty.
                        for (String id : ids.split(",")) {
                            if (id != null) {
                                try {
                                    id = id.trim();
                                    long _id = Long.parseLong(id);
                                    UCDBFaxDoc.deleteFaxDoc(context, _id);
                                    deletedIds.add(_id);
                                } catch (Throwable t) {// ignore exception.
                                }
                            }
                        }
                        // notify deleted fax docs
                        EventBus.getDefault().post(new EventBusMessage(8301, deletedIds));
                        // notify contact history to update badge desktop
                        EventBus.getDefault().post(new ContactHistoryChangedEvent());
                    }
                    break;
                }
            }

        } catch (JSONException e) {
            Log.e("DataChangeEventManager", "[ERROR] data change event: " + data, e);
        }
    }

    /**
     * ids may be a single id, a list or "ALL", as passed by the SITE case; it is handed to
     * ContactManager.updateEmployeeInfo as it is after DELAY_PERIOD.
     */
    public static void fetchEmployeeInfo(Context context, String ids) {
        // Before the first address-book sync finishes, the request is dropped and not deferred.
        if (PreferencesUtil.isAddressBookSyncDone(context)) { // ignore fetching single emp if the first time fetch doen't over yet.
            WebAgent.getInstance(context).schedule(() -> ContactManager.updateEmployeeInfo(context, ids), DELAY_PERIOD);
        }
    }

    private static void doLicenseChange(final Context context, final JSONObject extra) {
        // Both licence abilities are read before saveLicenceInfo, so they can be compared with the
        // values read after the new licence is saved.
        boolean preHas4Ability = PreferencesUtil.hasPhoneCallLicense(context);
        boolean preHasVideoCallAbility = PreferencesUtil.hasVideoCallLicense(context);
        try {
            PreferencesUtil.saveLicenceInfo(context, extra);
            boolean postHas4Ability = PreferencesUtil.hasPhoneCallLicense(context);

            // The phone call ability is compared before and after. false to true loads the site
            // list, true to false posts 4002, and an unchanged value posts nothing.
            boolean isCallAbilityChanged = preHas4Ability != postHas4Ability;
            if (isCallAbilityChanged && postHas4Ability) {
                WebAgent.getInstance(context).getMySiteList();
            }
            if (isCallAbilityChanged && preHas4Ability && !postHas4Ability) {
                EventBus.getDefault().post(new EventBusMessage(4002, "WebAgent-doLicenseChange"));
            }

            // Any change to the video call ability, in either direction, posts a single 4006
            // message. Any exception from saving or reading the licence is only logged, and the
            // remaining steps are skipped.
            boolean postHasVideoCallAbility = PreferencesUtil.hasVideoCallLicense(context);
            if (preHasVideoCallAbility != postHasVideoCallAbility) {
                EventBus.getDefault().post(new EventBusMessage(4006, "WebAgent-doLicenseChange"));
            }
        } catch (Exception e) {
            Log.e("ChatEventManager", "ERROR:" + e.getLocalizedMessage());
        }
    }
}
