/*
 * Parses each JSON text frame received over the web connection and routes it, by its "type" field,
 * to the matching method of a WebCallBack. Every frame is first read into the same few values: the
 * optional "data" payload (as an object or as an array), the "para" echo of the request parameters
 * (an empty object when absent), and an "rc" block giving return code, info and timestamp. Each
 * case then picks the values it needs. Apart from dispatching, the handler answers server
 * heartbeats and cleans up the connection after a logout reply, using the WebConnectionImpl it was
 * built with. Exceptions raised while a frame is handled are logged, and the frame is dropped
 * rather than reported to the caller.
 */
package com.torbeto.mobile.ezuc.connection.web;

import android.util.Log;

import com.torbeto.mobile.ezuc.callback.WebCallBack;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no mutable state beyond its two collaborators, so each call to processMessagesReceived is
 * independent of earlier frames.
 */
public class CommandResultHandler {

    /**
     * Receives every decoded reply or pushed event; most switch cases end in exactly one call on
     * it.
     */
    private final WebCallBack callback;
    /**
     * Used in this class only to send the heartbeat reply and to clean up the connection once a
     * logout reply arrives.
     */
    private final WebConnectionImpl webConnection;

    /**
     * Both references are stored as given, without null checks.
     */
    public CommandResultHandler(WebConnectionImpl webConnection,
                                WebCallBack callback){
        this.webConnection = webConnection;
        this.callback = callback;
    }

    /**
     * Entry point for one received text frame. It parses the frame, extracts the shared fields,
     * then runs the switch on "type". Nothing is returned: outcomes reach the app only through
     * callback methods, and any Exception is logged at the end instead of propagating.
     */
    public void processMessagesReceived(String jsonStr){
        // A null frame is ignored without a log entry.
        if (jsonStr == null){
            return;
        }
        try {
            // process the chat response info: jsonStr
            JSONObject jsonObject = new JSONObject(jsonStr);
            // A missing "type" key makes get throw, and a non-string value fails the cast. Either
            // way the outer catch logs it and no callback runs.
            String type = (String) jsonObject.get("type");
            Object data = null;
            // Each optional field is read in its own guarded step. If reading one fails, the error
            // is logged and the whole frame is dropped before the switch runs.
            try {
                data = jsonObject.has("data") ? jsonObject.get("data") : null;
            } catch (Exception e) {
                Log.e("CommandResultHandler", "ERROR:" + e.getLocalizedMessage());
                return;
            }
            Object para = null;
            try {
                para = jsonObject.has("para") ? jsonObject.get("para") : null;
            } catch (Exception e) {
                Log.e("CommandResultHandler", "ERROR:" + e.getLocalizedMessage());
                return;
            }
            Object rc = null;
            try {
                rc = jsonObject.has("rc") ? jsonObject.get("rc") : null;
            } catch (Exception e) {
                Log.e("CommandResultHandler", "ERROR:" + e.getLocalizedMessage());
                return;
            }
            // Defaulting para to an empty object lets later cases call has() on it without null
            // checks. Cases that call getString or getLong on it still throw when the key is
            // absent, and the outer catch logs that.
            JSONObject paraJson = (para instanceof JSONObject) ? (JSONObject) para : null;
            if (paraJson == null) {
                paraJson = new JSONObject();
            }
            // At most one of these two views is non-null. An object payload fills dataJson, an
            // array payload fills dataList, and a scalar or missing payload leaves both null.
            // Cases pass whichever view they expect, so a callback may receive null when the
            // payload has the other shape.
            JSONObject dataJson = (data instanceof JSONObject) ? (JSONObject) data : null;
            JSONArray dataList = (data instanceof JSONArray) ? (JSONArray) data : null;
            String resultInfo = null;
            // These defaults apply when no rc object is present. A resultCode of 0 is the value
            // the cases treat as success, so a frame without rc takes the success branches. A
            // timestamp of -1 marks that the server gave no time.
            int resultCode = 0;
            long timestamp = -1;
            // Only an object-valued rc is read, and each of its three keys is optional. For
            // example, rc {"returnCode": -1} yields resultCode -1, resultInfo null and timestamp
            // -1.
            if (rc instanceof JSONObject) {
                JSONObject json = (JSONObject) rc;
                // getInt and getLong throw when the value cannot be read as a number, which sends
                // the whole frame to the outer catch.
                resultCode = json.has("returnCode") ? json.getInt("returnCode") : 0;
                resultInfo = json.has("returnInfo") ? json.getString("returnInfo") : null;
                timestamp = json.has("returnTimeStamp") ? json.getLong("returnTimeStamp") : -1;
            }
            // Both are filled only by the login.auth case.
            String result = null;
            String sessionId = null;
            // Dispatch is by exact match on the type string. Replies to requests usually pass
            // resultCode and resultInfo to the callback. Server-pushed events, such as ChatEvent
            // or the MeetMe events, pass only the data object.
            switch (type) {
                case "chat.sendMultiTextMsg":
                case "chat.sendMultiFileMsg": {
                    // Bulk send success: data is expected to be an array of objects, each holding
                    // the packetId the client sent and the chatEventId the server assigned. With
                    // two entries, getSendRoomMessageSucceed fires twice, once per packet.
                    if (resultCode == 0) {
                        try {
                            if (jsonObject.has("data")) {
                                JSONArray array = jsonObject.getJSONArray("data");
                                for (int i = 0; i < array.length(); ++i) {
                                    JSONObject o = array.getJSONObject(i);
                                    String packetId = o.getString("packetId");
                                    long chatEventId = o.getLong("chatEventId");
                                    callback.getSendRoomMessageSucceed(packetId, chatEventId);
                                }
                            }
                        }
                        catch (Throwable e) {
                            // The Throwable catch ends the loop at the first malformed entry.
                            // Entries before it have already been reported; entries after it are
                            // not.
                            Log.e("CommandResultHandler", "ERROR:" + e.getLocalizedMessage());
                        }
                    } else if (resultCode == -1) {
                        // Bulk send failure: para.receiverInfo lists one packetId and receiverJid
                        // per recipient, and each gets its own failure callback carrying the
                        // shared resultInfo text. Result codes other than 0 and -1 produce no
                        // callback in this block.
                        if (paraJson.has("receiverInfo")) {
                            JSONArray array = paraJson.getJSONArray("receiverInfo");
                            for (int i = 0; i < array.length(); ++i) {
                                JSONObject o = array.getJSONObject(i);
                                String packetId = o.getString("packetId");
                                String receiverJid = o.getString("receiverJid");
                                callback.getSendMessageFailed(packetId, receiverJid, resultInfo);
                            }
                        }

                    }
                    // continues into the single-message handling below
                }
                case "chat.sendTextMsg":
                case "chat.sendFileMsg": {
                    // For single sends, the reply holds the chatEventId as the scalar data value,
                    // paired with the packetId echoed in para.
                    if (resultCode == 0) {
                        try {
                            if (paraJson.has("packetId") && jsonObject.has("data")) {
                                String packetId = paraJson.getString("packetId");
                                // getLong throws when data is not numeric, for example when it is
                                // an array. The Throwable catch below logs that and skips the
                                // success callback.
                                long chatEventId = jsonObject.getLong("data");
                                callback.getSendMessageSucceed(packetId, chatEventId);
                            }
                        }
                        catch (Throwable e) {
                            Log.e("CommandResultHandler", "ERROR:" + e.getLocalizedMessage());
                        }
                    } else if (resultCode == -1) {
                        // A failure is reported only when para echoes both identifiers; otherwise
                        // nothing is logged or reported.
                        if (paraJson.has("packetId") && paraJson.has("receiverJid")) {
                            Log.e("CommandResultHandler", type + " error:"+ resultInfo);
                            String packetId = paraJson.getString("packetId");
                            String receiverJid = paraJson.getString("receiverJid");
                            callback.getSendMessageFailed(packetId, receiverJid, resultInfo);
                        }
                    }
                    break;
                }
                case "multiChat.sendRoomTextMsg":
                case "multiChat.sendRoomFileMsg": {
                    // Room sends mirror the single-send case, but report success through
                    // getSendRoomMessageSucceed and identify the target by roomJid instead of
                    // receiverJid.
                    if (resultCode == 0) {
                        try {
                            if (paraJson.has("packetId") && jsonObject.has("data")) {
                                String packetId = paraJson.getString("packetId");
                                Object o = jsonObject.get("data");
                                // A non-numeric data value is skipped with neither a callback nor
                                // a log entry, whereas the single-send case throws and logs.
                                if (o instanceof Number) {
                                    long chatEventIds = ((Number) o).longValue();
                                    callback.getSendRoomMessageSucceed(packetId, chatEventIds);
                                }
                            }
                        }
                        catch (Throwable e) {
                            Log.e("CommandResultHandler", "ERROR:" + e.getLocalizedMessage());
                        }
                    } else if (resultCode == -1) {
                        if (paraJson.has("packetId") && paraJson.has("roomJid")) {
                            Log.e("CommandResultHandler", type + " error:"+ resultInfo);
                            String packetId = paraJson.getString("packetId");
                            String roomJid = paraJson.getString("roomJid");
                            // getSendMessageFailed is shared with one-to-one sends; here its
                            // second argument is the room's JID.
                            callback.getSendMessageFailed(packetId, roomJid, resultInfo);
                        }
                    }
                    break;
                }
                case "chat.makeChatEventRead": {
                    // The request may carry a chatEventIds string, a single chatEventId, or both.
                    // Whichever key is absent arrives as null, so the callback must handle either
                    // form.
                    String chatEventIds = paraJson.has("chatEventIds") ? paraJson.getString("chatEventIds") : null;
                    // Declared as Long so the null branch of the conditional is allowed; getLong's
                    // result is boxed.
                    Long chatEventId = paraJson.has("chatEventId") ? paraJson.getLong("chatEventId") : null;
                    callback.markChatEventRead(resultCode, chatEventIds, chatEventId);
                    break;
                }
                case "chat.makeChatEventPlayed": {
                    // Same parameter handling as the read-mark case, reported through
                    // markChatEventPlayed.
                    String chatEventIds = paraJson.has("chatEventIds") ? paraJson.getString("chatEventIds") : null;
                    Long chatEventId = paraJson.has("chatEventId") ? paraJson.getLong("chatEventId") : null;
                    callback.markChatEventPlayed(resultCode, chatEventIds, chatEventId);
                    break;
                }
                case "chat.recallChatMsg": {
                    // packetId is null when para lacks it; the callback still runs with the result
                    // code.
                    String packetId = paraJson.has("packetId") ? paraJson.getString("packetId") : null;
                    callback.markChatMsgRecalled(resultCode, packetId);
                    break;
                }
                case "chat.getUnreadChatEvenIdList": {
                    // dataList is null whenever data is not an array, including error replies
                    // without data. The code and info let the callback tell those cases apart.
                    callback.getUnreadChatEventIdList(resultCode, resultInfo, dataList);
                    break;
                }
                case "chat.getPlayedChatEvenIdList":
                    // Also forwards the rc timestamp, which is -1 when absent.
                    callback.getPlayedChatEventIdList(resultCode, resultInfo, dataList, timestamp);
                    break;
                case "chat.getReaderTime":
                    // Forwards para as well, so the callback can relate the reader times to the
                    // request it sent.
                    callback.getReaderTimeListResult(resultCode, dataList, paraJson);
                    break;
                // This case and chat.getOldChatEvent call the same callback; they differ only in
                // the log text on failure.
                case "chat.getOldChatEventLite": {
                    if (resultCode == 0) {
                        callback.receiveOldChatEventByEventId(dataList, timestamp);
                    } else {
                        Log.e("CommandResultHandler", "CHAT_GET_OLD_CHAT_EVENT error:" + resultInfo);
                    }
                    break;
                }
                case "chat.getOldChatEvent": {
                    if (resultCode == 0) {
                        callback.receiveOldChatEventByEventId(dataList, timestamp);
                    } else {
                        Log.e("CommandResultHandler", "CHAT_GET_OLD_CHAT_EVENT_OLD error:" + resultInfo);
                    }
                    break;
                }
                case "chat.getRecallInfoByTimeStamp": {
                    if (resultCode == 0) {
                        long time = timestamp;
                        // The count argument is resultCode, which is 0 on this branch; the
                        // callback gets the list and the rc timestamp alongside it.
                        int countRecallMessage = resultCode;
                        callback.getRecallInfoByTimestamp(countRecallMessage, dataList, time);
                    } else {
                        Log.e("CommandResultHandler", "CHAT_GET_RECALL_INFO_BY_TIMESTAMP error:"
                                + resultInfo);
                    }
                    break;
                }
                case "chat.getChatMessageReaderInfoByTimeStamp":
                    // Same shape as the recall case: the callback runs only on success, with the
                    // rc timestamp and a count equal to resultCode, here 0.
                    if (resultCode == 0) {
                        long time = timestamp;
                        int countReaderInfo = resultCode;
                        callback.getChatMessageReaderInfoByTimestamp(countReaderInfo, dataList,
                                time);
                    } else {
                        Log.e("CommandResultHandler", "CMD_CHAT_GETOLDCHATEVENT error:" +
                                resultInfo);
                    }
                    break;
                case "chat.getChatEventList": {
                    // Failures are only logged, so the callback hears only of successful replies.
                    if (resultCode == 0) {
                        callback.receiveChatEventDetailsByEventId(dataList);
                    } else {
                        Log.e("CommandResultHandler", "CHAT_GET_CHAT_EVENT_LIST error:" + resultInfo);
                    }
                    break;
                }
                case "chat.deleteChatEvent": {
                    // chatEventIds is a comma-separated string, and a missing key throws before
                    // any callback. For example, "12,abc,34" becomes [12, 34], because entries
                    // that fail to parse are skipped. Entries with surrounding spaces, such as "
                    // 34", also fail and are dropped.
                    String packetId = paraJson.getString("chatEventIds");
                    String[] packetIdList = packetId.split(",");
                    ArrayList<Long> chatEventIdList = new ArrayList<>();
                    for (String id : packetIdList) {
                        try {
                            chatEventIdList.add(Long.parseLong(id));
                        } catch (Throwable e) {
                            // ignore
                        }
                    }
                    // Called for every result code, with the ids taken from the request echo
                    // rather than from the reply.
                    callback.deleteChatEventByEventIdsResult(resultCode, chatEventIdList);
                    break;
                }
                case "chat.deleteChatEventByUserJid": {
                    // userJid comes from the request echo; a missing key throws and the callback
                    // is skipped.
                    String userJid = paraJson.getString("userJid");
                    callback.deleteChatEventByUserJidResult(resultCode, userJid);
                    break;
                }
                case "chat.deleteChatEventByRoomJid": {
                    String roomJid = paraJson.getString("roomJid");
                    callback.deleteChatEventByRoomJidResult(resultCode, roomJid);
                    break;
                }
                case "chat.getChatEventBeginTime": {
                    // The payload is a scalar id read through its string form. A missing data
                    // value causes a NullPointerException and non-numeric text a
                    // NumberFormatException; the outer catch logs either one, and no callback
                    // runs.
                    long eventId = Long.parseLong(data.toString());
                    callback.getChatEventBeginTime(resultCode, eventId);
                    break;
                }
                case "chat.addChatRoomFilter": {
                    // The filtered JID comes from the para key "Jid" with a capital J, and key
                    // lookup is case-sensitive.
                    String jid = paraJson.getString("Jid");
                    callback.disableChatRoomNoticeResult(resultCode, jid);
                    break;
                }
                case "chat.removeChatRoomFilter": {
                    // mode is true unless para contains noPromptResult; only the key's presence
                    // matters, not its value. For example, para {"Jid":"x","noPromptResult":false}
                    // still yields mode false.
                    boolean modeParam = paraJson.has("noPromptResult");
                    boolean mode = !modeParam;
                    String jid = paraJson.getString("Jid");
                    callback.enableChatRoomNoticeResult(resultCode, jid, mode);
                    break;
                }
                case "chat.getChatRoomFilterList": {
                    callback.getDisableChatRoomNoticeListResult(resultCode, dataList);
                    break;
                }
                // Both blacklist directions share the parsing below and split only at the
                // callback.
                case "phone.addPhoneNumToOutboundBlackList":
                case "phone.addPhoneNumToBlackList": {
                    String phoneNum = paraJson.getString("phoneNum");
                    // The reported number prefers data.blockNumber from the reply and falls back
                    // to the phoneNum that was sent. With para phoneNum "100" and data
                    // {"blockNumber":"9100"}, "9100" is reported; with no object data, "100" is
                    // reported.
                    String blockNum = (dataJson != null && dataJson.has(
                            "blockNumber")) ?
                            dataJson.getString("blockNumber") :
                            phoneNum;
                    // The outbound type string does not contain the inbound one, so this substring
                    // test separates the two cases.
                    if (type.contains("phone.addPhoneNumToBlackList")) {
                        callback.addPhoneNumToInboundBlackList(resultCode, resultInfo, blockNum);
                    } else {
                        callback.addPhoneNumToOutboundBlackList(resultCode, resultInfo, blockNum);
                    }
                    break;
                }
                case "employee.makeCall": {
                    // The call-control replies from here to parkCall pass the code and info
                    // straight through without inspecting them.
                    callback.makeCallResult(resultCode, resultInfo);
                    break;
                }
                case "phone.makeInviteConference": {
                    callback.makeInviteConferenceResult(resultCode, resultInfo);
                    break;
                }
                case "phone.makeTwoStepTransfer": {
                    // resultInfo is passed unchanged as the callback's second argument.
                    String isSuccessful = resultInfo;
                    callback.makeTwoStepTransferResult(resultCode, isSuccessful);
                    break;
                }
                case "phone.makeThreeWayCalling": {
                    callback.makeThreeWayCallingResult(resultCode, resultInfo);
                    break;
                }
                case "phone.checkRecentCallRecords": {
                    // Passes both the reply object and the request echo.
                    callback.checkRecentCallRecords(resultCode, resultInfo, dataJson, paraJson);
                    break;
                }
                case "phone.disableMyVideoCall": {
                    callback.fetchDisaleMyVideoCall(resultCode, resultInfo, timestamp);
                    break;
                }
                case "phone.parkCall": {
                    callback.parkCall(resultCode, resultInfo);
                    break;
                }
                case "employee.getLocationPhoneStatusWithType": {
                    // Status lists are expected as arrays; dataList is null otherwise.
                    callback.getPhoneLocStatusResult(resultCode, resultInfo, dataList);
                    break;
                }
                case "employee.getPhoneStatusWithType": {
                    callback.getPhoneEmpStatusResult(resultCode, resultInfo, dataList);
                    break;
                }
                case "employee.matchEmployeeByIncomingPhoneNo":
                case "employee.matchEmployeeByOutgoingPhoneNo": {
                    // Incoming and outgoing lookups share one callback; para is passed with the
                    // reply so the callback can relate the two.
                    callback.matchEmplyeeByPhoneNumber(dataJson, paraJson);
                    break;
                }
                case "login.auth": {
                    try {
                    if (dataJson != null) {
                        // result and sessionId are read from an object payload. If the second key
                        // is missing, the exception is logged and loginResult still runs with
                        // result set and sessionId null.
                        result = dataJson.getString("result");
                        sessionId = dataJson.getString("sessionId");
                    }
                    } catch (Exception e) {
                        Log.e("CommandResultHandler", e.getLocalizedMessage(), e);
                    }
                    // Runs even when dataJson is null or parsing failed, so the callback always
                    // learns the login outcome code.
                    callback.loginResult(resultCode, resultInfo, result, sessionId, dataJson);
                    break;
                }
                case "employee.updateLoginSite":
                case "employee.getSipAccount":
                case "system.changeLocale":
                case "multiChat.removeRoomMembers":
                case "multiChat.inviteRoomParticipants": {
                    // These replies are only logged at info level; no callback runs.
                    Log.i("CommandResultHandler",
                            "event type: " + type + " resultCode: " + resultCode + " resultInfo:" + resultInfo);
                    break;
                }
                case "employee.getDeviceInfosAllSite": {
                    callback.getDeviceInfoResult(resultCode, resultInfo, dataList);
                    break;
                }
                case "employee.updateDeviceInfosAllSite": {
                    callback.updateDeviceInfoResult(resultCode, resultInfo);
                    break;
                }
                case "employee.deleteDevice": {
                    callback.deleteDeviceResult(resultCode, resultInfo);
                    break;
                }
                case "SipAccountInfoEvent":
                    // A server-pushed event without rc, so only the data object is forwarded.
                    callback.sipAccountResult(dataJson);
                    break;
                case "employee.getAllDepartmentList": {
                    callback.getAllDepartmentList(resultCode, resultInfo, dataList);
                    break;
                }
                case "employee.getLoginDeviceList": {
                    callback.getLoginDeviceListResult(resultCode, resultInfo, dataList);
                    break;
                }
                case "employee.removeLoginDeviceList": {
                    callback.updateRemoveLoginDeviceResult(resultCode, resultInfo);
                    break;
                }
                case "employee.updatePassword": {
                    callback.changePasswordResult(resultCode, resultInfo);
                    break;
                }
                case "employee.getLocation": {
                    try {
                    // This case and the next two wrap the callback in a Throwable catch. An Error
                    // thrown by the callback is logged here, while elsewhere it would pass the
                    // outer catch, which handles only Exception.
                    callback.changeLocationList(dataList, timestamp);
                    } catch (Throwable e) {
                        Log.e("CommandResultHandler", e.getLocalizedMessage(), e);
                    }
                    break;
                }
                case "employee.getDeletedJidList": {
                    try {
                        callback.deleteJidList(dataList, timestamp);
                    } catch (Throwable e) {
                        Log.e("CommandResultHandler", e.getLocalizedMessage(), e);
                    }
                    break;
                }
                case "employee.getEmployeeListByPage": {
                    try {
                        callback.changeEmployeeList(dataList, paraJson, timestamp);
                    } catch (Throwable e) {
                        Log.e("CommandResultHandler", "ERROR:" + e.getLocalizedMessage(), e);
                    }
                    break;
                }
                case "employee.getEmployeeByJids":
                    // Unlike the paged list, this reply is forwarded as a single object with no
                    // code or timestamp.
                    callback.changeEmployeeListByJids(dataJson);
                    break;
                case "employee.getVoiceConfig": {
                    callback.getVoiceConfigResult(resultCode, resultInfo, dataJson);
                    break;
                }
                case "employee.getEmployeeListByIds": {
                    // Forwards para and the timestamp with the list, like the paged case, but
                    // without the extra catch.
                    callback.changeEmployeeListByIds(dataList, paraJson, timestamp);
                    break;
                }
                case "employee.updateVoiceConfigNew": {
                    callback.updateVoiceConfigResult(resultCode, resultInfo, paraJson);
                    break;
                }
                case "employee.addExtraAddressBookByJids":
                    // These two replies forward only the data object; resultCode is not passed.
                    callback.getAddExtraAddressBookByJidsReuslt(dataJson);
                    break;
                case "employee.removeExtraAddressBookByJids":
                    callback.getRemoveExtraAddressBookByJidsReuslt(dataJson);
                    break;
                case "employee.getAllSiteList":
                    // Site and prefix lists are forwarded without result codes; dataList is null
                    // if the payload is not an array.
                    callback.allSiteListResult(dataList);
                    break;
                case "employee.getMySiteList":
                    callback.mySiteListResult(dataList);
                    break;
                case "employee.getOutboundPrefixList":
                    callback.allOutboundPrefixListResult(dataList);
                    break;
                case "employee.getAddressBookScope": {
                    callback.changeAddressBookScope(dataJson);
                    break;
                }
                case "employee.setDNDFlagOn":
                case "employee.setDNDFlagOff": {
                    // isDnd is true for setDNDFlagOn and false for setDNDFlagOff. The contains
                    // test works because the Off type string does not include the On one.
                    Boolean isDnd = type.contains("employee.setDNDFlagOn");
                    callback.setDNDFlagResult(resultCode, resultInfo, isDnd);
                    break;
                }
                case "employee.updatePersonalBirthday": {
                    callback.updatePersonalBirthdayResult(resultCode, resultInfo);
                    break;
                }
                case "employee.updatePersonalBirthdayHideType": {
                    callback.updatePersonalBirthdayHideTypeResult(resultCode, resultInfo);
                    break;
                }
                case "employee.updatePersonalGender": {
                    callback.updatePersonalGenderResult(resultCode, resultInfo);
                    break;
                }
                case "employee.updatePersonalPhonesNew": {
                    callback.updatePersonalPhonesResult(resultCode, resultInfo);
                    break;
                }
                case "employee.updateOutboundPrefix": {
                    callback.updateOutboundPrefixResult(resultCode, resultInfo);
                    break;
                }
                case "employee.updateOldestChatEventId": {
                    // Acknowledged with a debug log only.
                    Log.d("CommandResultHandler", "UPDATE_OLDEST_CHAT_EVENT_ID");
                    break;
                }
                case "employee.updateNsCode":
                    Log.d("CommandResultHandler", "UPDATE_NS_CODE");
                    break;
                case "employee.changePersonalPhoto":
                    callback.changePersonalPhotoResult(dataJson);
                    break;
                case "employee.updateLoginSip": {
                    callback.updateLoginSipResult(resultCode);
                    break;
                }
                case "employee.calculateOldestChatEventId": {
                    // para.days selects the callback: a non-zero value reports the parsed id as
                    // the oldest chat event id, and zero reports it as the current one. For
                    // example, days 30 with data 5012 calls
                    // getCalculateOldestChatEventId(resultCode, 5012). A missing days key or
                    // missing data skips both callbacks via the outer catch.
                    long packetId = paraJson.getLong("days");
                    if (packetId != 0) {
                        packetId = Long.parseLong(data.toString());
                        callback.getCalculateOldestChatEventId(resultCode, packetId);
                    } else {
                        packetId = Long.parseLong(data.toString());
                        callback.getCalculateCurrentChatEventId(resultCode, packetId);
                    }
                    break;
                }
                case "employee.getCompanyName": {
                    callback.changeCompanyName(dataJson);
                    break;
                }
                case "customer.getCustomerInfoList": {
                    // Customer replies forward the code, info and whichever payload view each
                    // callback expects; list requests also carry the timestamp.
                    callback.getCustomerInfoListResult(resultCode, resultInfo, dataList, timestamp);
                    break;
                }
                case "customer.getCustomerInfo": {
                    callback.getCustomerInfoResult(resultCode, dataJson);
                    break;
                }
                case "customer.getCustomerHistoryLog": {
                    callback.getCustomerHistoryLogResult(resultCode, resultInfo, dataList);
                    break;
                }
                case "customer.serviceDone": {
                    callback.setCustomerServiceDoneResult(resultCode, resultInfo, paraJson);
                    break;
                }
                case "customer.getServiceCategory": {
                    callback.getCustomerServiceCategoryResult(resultCode, resultInfo, dataJson);
                    break;
                }
                case "customer.manualTransfer": {
                    callback.setCustomerManualTransferResult(resultCode, resultInfo, paraJson);
                    break;
                }
                case "customer.updateCustomerLevel": {
                    callback.updateCustomerLevelResult(resultCode, resultInfo, dataJson);
                    break;
                }
                case "MessageEvent":
                    // Server push: the data object is logged at info level, then forwarded,
                    // possibly null.
                    Log.i("CommandResultHandler", "MessageEvent " + dataJson);
                    callback.gotMessage(dataJson);
                    break;
                case "multiChat.getOneRoomNew": {
                    // Only a successful reply is forwarded, together with para; failures are
                    // dropped without a log entry.
                    if (resultCode == 0) {
                        callback.receiveOneRoomInfo(dataJson, paraJson);
                    }
                    break;
                }
                case "multiChat.getRooms": {
                    // Room list updates carry the rc timestamp; failures are only logged.
                    if (resultCode == 0) {
                        callback.receiveRoomsUpdate(dataList, timestamp);
                    } else {
                        Log.e("CommandResultHandler", "CHAT_GET_ROOMS error:" + resultInfo);
                    }
                    break;
                }
                case "multiChat.getRoomMembersNew": {
                    Log.d("CommandResultHandler", "CHAT_GET_ROOM_MEMBERS_NEW");
                    break;
                }
                case "multiChat.changeRoomSubject": {
                    // roomJid is taken from the request echo, so it is reported whatever the
                    // result code.
                    callback.changeRoomSubjectResult(resultCode, paraJson.getString("roomJid"));
                    break;
                }
                case "multiChat.createChatRoom": {
                    Log.d("CommandResultHandler", "CHAT_CREATE_CHATROOM");
                    break;
                }
                case "conferenceRoom.joinChatRoom": {
                    // The room id comes from the para key chatRoomId; a missing key skips the
                    // callback via the outer catch.
                    String roomJID = paraJson.getString("chatRoomId");
                    callback.joinChatRoomResult(resultCode, resultInfo, roomJID);
                    break;
                }
                case "conferenceRoom.findDynamicConfRoom": {
                    callback.findDynamicConfRoom(resultCode, resultInfo, dataJson);
                    break;
                }
                case "conferenceRoom.verifyConferenceRoomPinCode": {
                    callback.verifyPinCodeResult(resultCode, resultInfo, dataJson);
                    break;
                }
                case "conferenceRoom.modifyConferenceRoomName": {
                    Log.d("CommandResultHandler", "CHANGECONFERENCEROOMNAME");
                    break;
                }
                case "conferenceRoom.leaveConference": {
                    callback.leaveConferenceResult(resultCode, resultInfo);
                    break;
                }
                case "conferenceRoom.joinConference": {
                    callback.joinConference(resultCode, resultInfo);
                    break;
                }
                case "group.modifyGroupInfo" : {
                    // Both branches make the same call, so the callback receives every result
                    // code.
                    if (resultCode == 0) {
                        callback.modifyGroupResult(resultCode, resultInfo);
                    } else {
                        callback.modifyGroupResult(resultCode, resultInfo);
                    }
                    break;
                }
                case "group.deleteGroupInfo" : {
                    if (resultCode == 0) {
                        callback.deleteGroupResult(resultCode, resultInfo);
                    } else {
                        callback.deleteGroupResult(resultCode, resultInfo);
                    }
                    break;
                }
                case "group.getMyGroupList" : {
                    // Passes only the list and timestamp; the result code is not forwarded.
                    callback.changeGroupList(dataList, timestamp);
                    break;
                }
                case "group.getDeletedGroupList": {
                    callback.getDeletedGroupListResult(resultCode, dataList, timestamp);
                    break;
                }
                case "group.addGroupInfo": {
                    callback.addGroupInfoResult(resultCode, resultInfo);
                    break;
                }
                case "meetme.listAllStaticConferenceRoom": {
                    // MeetMe listings forward only the data object.
                    callback.changeMeetMeList(dataJson);
                    break;
                }
                case "meetme.getOneConferenceRoom": {
                    callback.changeOneMeetMe(dataJson);
                    break;
                }
                case "meetme.listUserWs": {
                    callback.changeMeetMeListUser(dataJson);
                    break;
                }
                case "meetme.kickAll": {
                    // Each of the five MeetMe control replies reads a numeric roomId from para and
                    // reports it with the result code; a missing roomId skips the callback.
                    long roomId = paraJson.getLong("roomId");
                    callback.meetMeKickAllResult(resultCode, roomId);
                    break;
                }
                case "meetme.lock": {
                    long roomId = paraJson.getLong("roomId");
                    callback.meetMeLockResult(resultCode, roomId);
                    break;
                }
                case "meetme.unLock": {
                    long roomId = paraJson.getLong("roomId");
                    callback.meetMeUnLockResult(resultCode, roomId);
                    break;
                }
                case "meetme.muteAll": {
                    long roomId = paraJson.getLong("roomId");
                    callback.meetMeMuteAllResult(resultCode, roomId);
                    break;
                }
                case "meetme.unMuteAll": {
                    long roomId = paraJson.getLong("roomId");
                    callback.meetMeUnMuteAllResult(resultCode, roomId);
                    break;
                }
                case "system.getVoiceLanguageList": {
                    callback.getLanguageListResult(resultCode, resultInfo, dataList);
                    break;
                }
                case "record.getDeletedVMAndPRList": {
                    // Voice message and personal record lists arrive as an object and are
                    // forwarded with the timestamp.
                    callback.listDeletedVoiceAndRecordMessageResult(dataJson, timestamp);
                    break;
                }
                case "record.listVoiceMessageAndPersonalReocrd": {
                    callback.listVoiceAndRecordMessageResult(dataJson, timestamp);
                    break;
                }
                case "record.deleteVoiceMessage": {
                    // The deleted id is taken from the request echo, not from the reply.
                    long id = paraJson.getLong("id");
                    callback.deleteVoiceMessageResult(resultCode, resultInfo, id);
                    break;
                }
                case "record.deletePersonalRecord": {
                    long id = paraJson.getLong("id");
                    callback.deletePersonalRecordResult(resultCode, resultInfo, id);
                    break;
                }
                case "record.updateReadStatusForVoiceMessage": {
                    // ids is passed on as the raw string from para, without splitting.
                    String ids = paraJson.getString("ids");
                    callback.recordUpdateReadStatusForVoiceMessage(resultCode, ids);
                    break;
                }
                case "record.updateReadStatusForPersonalRecord": {
                    String ids = paraJson.getString("ids");
                    callback.recordUpdateReadStatusForPersonalRecord(resultCode, ids);
                    break;
                }
                case "system.setDataChangeEventFilter": {
                    // Acknowledged with a debug log only.
                    Log.d("CommandResultHandler", "CONFIG_DATA_CHANGE_EVENT_FILTER");
                    break;
                }
                case "bulletin.getPublishBulletinList": {
                    callback.getPublishBulletinListResult(resultCode, resultInfo, dataList, timestamp);
                    break;
                }
                case "bulletin.makeBulletinAsMark": {
                    long bulletinId = paraJson.getLong("bulletinId");
                    // Both bulletinId and marked must be in para; a missing value makes the getter
                    // throw and the callback is skipped.
                    boolean marked = paraJson.getBoolean("marked");
                    callback.markBulletinAsMark(resultCode, resultInfo, bulletinId, marked);
                    break;
                }
                case "bulletin.makeBulletinAsRead": {
                    long bulletinId = paraJson.getLong("bulletinId");
                    callback.markBulletinAsRead(resultCode, resultInfo, bulletinId);
                    break;
                }
                case "conferenceRoom.getMemberList": {
                    callback.getConferenceRoomMemberListResult(resultCode, resultInfo, dataList);
                    break;
                }
                case "bulletin.getReadCountList": {
                    callback.getBulletinReadCountListResult(resultCode, resultInfo, dataList, timestamp);
                    break;
                }
                case "bulletin.getBulletinInfo": {
                    callback.getBulletinInfoResult(resultCode, resultInfo, dataJson);
                    break;
                }
                case "bulletin.getSuppressBulletinList": {
                    callback.getSuppressBulletinListResult(resultCode, resultInfo, dataList, timestamp);
                    break;
                }
                case "contact.getMyContactList": {
                    // External contacts follow the usual list pattern of code, info, array and
                    // timestamp.
                    callback.changeExternalContactList(resultCode, resultInfo, dataList, timestamp);
                    break;
                }
                case "contact.getDeletedContactList": {
                    callback.getDeletedContactListResult(resultCode, dataList, timestamp);
                    break;
                }
                case "contact.changePersonalPhoto": {
                    callback.changeExternalContactPhotoResult(resultCode, resultInfo, dataJson);
                    break;
                }
                case "contact.addContactInfoNew": {
                    callback.addExternalContactResult(resultCode, resultInfo, dataJson);
                    break;
                }
                case "contact.modifyContactInfoNew": {
                    callback.modifyExternalContactResult(resultCode, resultInfo);
                    break;
                }
                case "contact.deleteContactInfo": {
                    callback.deleteExternalContactResult(resultCode, resultInfo);
                    break;
                }
                case "punch.fetchPunchInfo": {
                    // checkDeleted defaults to false when para lacks it.
                    boolean checkDeleted = paraJson.has("checkDeleted") ? paraJson.getBoolean("checkDeleted") : false;
                    callback.fetchPunchInfoResult(resultCode, resultInfo, dataJson, timestamp, checkDeleted);
                    break;
                }
                case "punch.fetchPunchDeletedList": {
                    callback.fetchPunchDeletedListResult(resultCode, resultInfo, dataList, timestamp);
                    break;
                }
                case "punch.punchInOut": {
                    callback.getPunchInOutReuslt(resultCode, resultInfo, dataJson, paraJson);
                    break;
                }
                case "punch.fetchServerTime": {
                    callback.getPunchServerTime(resultCode, resultInfo, dataJson);
                    break;
                }
                case "fax.listFaxDoc": {
                    // The fax list replies carry the timestamp; the delete and read-status replies
                    // below echo the ids string from para.
                    callback.getFaxDocList(resultCode, resultInfo, dataList, timestamp);
                    break;
                }
                case "fax.getDeletedFaxDocList": {
                    callback.getFaxDocDeletedList(resultCode, resultInfo, dataList, timestamp);
                    break;
                }
                case "fax.deleteFaxDoc": {
                    String ids = paraJson.getString("ids");
                    callback.faxDeleteFaxDoc(resultCode, ids);
                    break;
                }
                case "fax.resendFaxDoc": {
                    callback.faxResendFaxDoc(resultCode);
                    break;
                }
                case "fax.cancelFaxDoc": {
                    callback.faxCancelFaxDoc(resultCode);
                    break;
                }
                case "fax.updateReadStatus": {
                    String ids = paraJson.getString("ids");
                    callback.faxUpdateReadStatus(resultCode, ids);
                    break;
                }
                case "contactRecord.getEmpContactRecords": {
                    callback.getEmpContactRecordsResult(resultCode, resultInfo, dataList);
                    break;
                }
                case "apiUser.getApiUserList": {
                    // API user lists follow the same list-plus-timestamp pattern.
                    callback.getApiUserListResult(resultCode, resultInfo, dataList, timestamp);
                    break;
                }
                case "apiUser.getDeletedApiUserList": {
                    callback.getDeletedApiUserListResult(resultCode, resultInfo, dataList, timestamp);
                    break;
                }
                case "shb": {
                    // Server heartbeat: it is answered at once with an "shbr" action written back
                    // on the same connection, and not reported to the callback.
                    Log.d("CommandResultHandler", "received server heartbeat!");
                    ActionObj obj = new ActionObj("shbr");
                    webConnection.sendTextMessage(obj.toJSONString());
                    break;
                }
                case "logout.auth":
                    if (dataJson != null && dataJson.has("result")) {
                        // The logout callback runs before cleanConnection. When there is no
                        // result, it receives the four-character text "null" rather than a null
                        // reference.
                        callback.logoutResult(dataJson.getString("result"));
                    } else {
                        callback.logoutResult("null");
                    }
                    webConnection.cleanConnection();
                break;
                case "ChatEvent": {
                    Log.i("CommandResultHandler", "ChatEvent" + dataJson);
                    if (dataJson != null) {
                        // id is required, so a pushed chat event without it throws and is dropped.
                        // An id of -1 routes the object to processChatEvent; any other id routes
                        // it to receiveChatEvent.
                        long chatType = dataJson.getLong("id");
                        if (chatType == -1) {
                            callback.processChatEvent(dataJson);
                        } else {
                            callback.receiveChatEvent(dataJson);
                        }
                    }
                    break;
                }
                case "webrtc.answer":
                case "webrtc.notify":
                case "webrtc.offer":
                case "webrtc.leave":
                case "webrtc.remove_candidate":
                case "webrtc.candidate": {
                    // WebRTC signalling types are only logged here at debug level, with the rc
                    // info text.
                    Log.d("CommandResultHandler", type + " " + resultInfo);
                    break;
                }
                case "DataChangeEvent":
                    // Pushed events without rc: each forwards the data object, which is null if
                    // the payload was not an object.
                    callback.dataChange(dataJson);
                    break;
                case "MeetMeTalkingEvent":
                    callback.meetMeTalkingEvent(dataJson);
                    break;
                case "MeetMeLockEvent":
                    callback.meetMeLockEvent(dataJson);
                    break;
                case "MeetMeLeaveEvent":
                    callback.meetMeLeaveEvent(dataJson);
                    break;
                case "MeetMeJoinEvent": {
                    callback.meetMeJoinEvent(dataJson);
                    break;
                }
                case "MeetMeEndEvent": {
                    callback.meetMeEndEvent(dataJson);
                    break;
                }
                case "MeetMeMuteEvent":
                    callback.meetMeMuteEvent(dataJson);
                    break;
                default:
                    // Unrecognised types are logged with the full frame text and otherwise
                    // ignored.
                    Log.e("CommandResultHandler", "**** Unknown result type:" + type + "  jsonStr:" + jsonStr);
                    break;
            }
        } catch (Exception e) {
            // Catches any Exception from parsing, or from a callback in cases that lack their own
            // catch. The frame is abandoned at that point, but callbacks already made for it, such
            // as earlier entries of a bulk send, are not undone.
            Log.e("CommandResultHandler", "ERROR: " + e.getLocalizedMessage(), e);
        }
    }
}
