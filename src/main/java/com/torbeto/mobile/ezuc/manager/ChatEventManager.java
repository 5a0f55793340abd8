/*
 * Turns server chat events (JSON objects with "id", "source" and "data", plus optional "read",
 * "played", "readerCount", "readerList" and "chatEventId") into local database writes and EventBus
 * posts. processChatEventLocal is the main entry: it advances the stored last chat event id,
 * switches on the source string to one handler, and marks the event read on the server when it was
 * unread and the handler counted it as handled. processChatEventDetails is a separate pass that
 * only patches the content of messages already stored and then posts a content-changed event. The
 * room handlers share the caller's readerCountHash with the sync-room branch: read counts that
 * arrive before their room message are parked under "roomJid_packetId" and taken out when that
 * message is stored. isOldChatEvent suppresses list-refresh events, while popups are still posted
 * with the flag attached.
 */
package com.torbeto.mobile.ezuc.manager;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.FileBean;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MsgBean;
import com.torbeto.mobile.ezuc.bean.NoticeBean;
import com.torbeto.mobile.ezuc.bean.ReaderCountBean;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.event.ChatMsgChangedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgContentChangedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgDeletedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgStatusChangedEvent;
import com.torbeto.mobile.ezuc.event.ChatRemoveFromChatRoomEvent;
import com.torbeto.mobile.ezuc.event.ChatRoomMsgClearEvent;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.event.NotificationPopUpEvent;
import com.torbeto.mobile.ezuc.event.RoomExitFailedEvent;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.manager.task.UpdateSingleChatRoomMembersTask;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PopupMsg;
import com.torbeto.mobile.ezuc.util.PopupMsgUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no fields; shared state lives in preferences, the
 * message database and the readerCountHash map the caller passes in.
 */
public class ChatEventManager
{
  /**
   * Patches the stored row for chatEventId rather than inserting anything. Broadcast-announcer
   * texts only get their first attachment's thumbnail copied. Ordinary and room texts only update
   * content when the message type is audio. File events always overwrite content with
   * "fileContent". Any source that reaches the end posts one ChatMsgContentChangedEvent, including
   * sources the switch does not list.
   */
  public static void processChatEventDetails(Context botContext, JSONObject chatEvent)
  {
    try
    {
      // "id", "source", "data" and "data.packetId" are all required; if any is missing, getX
      // throws, the catch at the bottom logs it, and no event is posted.
      long chatEventId = chatEvent.getLong("id");
      Log.i("ChatEventManager", "processChatEventDetails id:" + chatEventId);

      String source = chatEvent.getString("source");
      JSONObject data = chatEvent.getJSONObject("data");

      // packetId is read before the switch, so even sources the switch ignores need it in order to
      // reach the post below.
      String packetId = data.getString("packetId");
      switch (source)
      {
      case "notifyTextMsgReceived":
        String senderJid = data.getString("fromJid");
        JSONObject props = data.getJSONObject("props");
        // For an announcer sender, the "text" field is never read in this branch; only the
        // thumbnail of attachment 0 matters.
        if (JidUtil.isBcAnnouncerJid(senderJid))
        {
          String noticeThumbnail = null;
          if (props.has("attachementList"))
          {
            JSONArray attachementList;
            // This inner try means a malformed attachment list only loses the thumbnail; the outer
            // flow still continues and posts the event.
            try
            {
              attachementList = props.getJSONArray("attachementList");
              if (attachementList.length() > 0)
              {
                JSONObject item = attachementList.getJSONObject(0);
                if (item.has("thumbnail"))
                {
                  noticeThumbnail = item.getString("thumbnail");
                }
              }
            }
            catch (JSONException e)
            {
              Log.e("ChatEventManager", "ERROR:" + e.getMessage(), e);
            }
          }
          // With no thumbnail found, nothing is written, but the content-changed event is still
          // posted.
          if (noticeThumbnail != null)
          {
            UCDBMessage.updateNoticeThumbnail(botContext, chatEventId, noticeThumbnail);
          }
        }
        else
        {
          String content = data.getString("text");
          // Blank text returns at once, so no ChatMsgContentChangedEvent is posted for it.
          if (StringUtils.isBlank(content.trim()))
          {
            return;
          }
          // A missing message_type counts as plain text, which is not patched; only audio rows get
          // the text as content. That row is the one handleNormalChatEvent stored as lazy when its
          // content was blank.
          int msgType = props.optInt("message_type", ChatRoomDBConst.MSG_TYPE_TEXT);
          if (msgType == ChatRoomDBConst.MSG_TYPE_AUDIO || msgType == ChatRoomDBConst.MSG_TYPE_AUDIO_MP3)
          {
            UCDBMessage.updateMessageContent(botContext, chatEventId, content);
          }
        }
        break;
      case "syncTextMsgSent":
      case "notifyRoomTextMsgReceived":
        String content;
        // Sent-sync events carry the body under "content", while received room texts use "text".
        if ("syncTextMsgSent".equals(source))
        {
          content = data.getString("content");
        }
        else
        {
          content = data.getString("text");
        }
        props = data.getJSONObject("props");
        // Same rule as the direct-text case: blank bodies end the method without posting.
        if (StringUtils.isBlank(content.trim()))
        {
          return;
        }
        int msgType = props.optInt("message_type", ChatRoomDBConst.MSG_TYPE_TEXT);
        if (msgType == ChatRoomDBConst.MSG_TYPE_AUDIO || msgType == ChatRoomDBConst.MSG_TYPE_AUDIO_MP3)
        {
          UCDBMessage.updateMessageContent(botContext, chatEventId, content);
        }
        break;
      case "syncFileMsgSent":
      case "notifyFileMsgReceived":
      case "notifyRoomFileMsgReceived":
        // "fileContent" is required here; if it is absent, the JSONException skips the update and
        // the post.
        UCDBMessage.updateMessageContent(botContext, chatEventId, data.getString("fileContent"));
        break;
      }
      // Posted after the switch, so a listener receives it for every source that did not return
      // early or throw.
      ChatMsgContentChangedEvent ccc = new ChatMsgContentChangedEvent();
      ccc.setPacketId(packetId);
      EventBus.getDefault().post(ccc);
    }
    catch (JSONException e)
    {
      Log.e("ChatEventManager", "chatevent:" + e.getLocalizedMessage(), e);
    }
  }

  /**
   * Handles one event per call. readerCountHash must be the same map across calls, because the
   * sync-room branch stores entries that processRoomMessageReceived and processRoomFileReceived
   * later remove. JSON errors from any handler are caught at the bottom, which also skips the
   * mark-read step.
   */
  public static void processChatEventLocal(Context ctx, JSONObject chatEvent, boolean isOldChatEvent, ConcurrentHashMap<String, ReaderCountBean> readerCountHash)
  {
    boolean isRead;
    try
    {
      long chatEventId = chatEvent.getLong("id");

      // The stored id only moves forward: with 120 stored, event 118 leaves it at 120, and event
      // 125 sets it to 125. An id of -1 never touches it.
      if (chatEventId > -1L && chatEventId > PreferencesUtil.getLastChatEventId(ctx))
      {
        PreferencesUtil.setLastChatEventId(ctx, chatEventId);
      }

      String source = chatEvent.getString("source");
      // A missing "read" flag means unread.
      isRead = chatEvent.has("read") && chatEvent.getBoolean("read");
      // "played" falls back to "read": read=true with no "played" key gives played=true.
      boolean isPlayed = chatEvent.has("played") ? chatEvent.getBoolean("played") : isRead;

      JSONObject data = chatEvent.getJSONObject("data");
      // Branches that never assign executed, such as status updates, syncs and room operations,
      // keep true and so count as handled for the mark-read step.
      boolean executed = true;
      int readerCount;
      String readerList;
      long syncEventId;
      // Unknown sources match no case and reach the mark-read step with executed still true.
      switch (source)
      {
      case "notifyTextMsgReceived":
        executed = processMessageReceived(ctx, chatEventId, data, isRead, isPlayed, isOldChatEvent);
        break;
      case "notifyRoomUserAdded":
        executed = processRoomUserAdded(ctx, chatEventId, data, isRead, isPlayed, isOldChatEvent);
        break;
      case "notifyRoomUserRemoved":
        executed = processRoomUserRemoved(ctx, chatEventId, data, isRead, isPlayed, isOldChatEvent);
        break;
      case "notifyRoomTextMsgReceived":
        executed = processRoomMessageReceived(ctx, chatEventId, data, isRead, isPlayed, isOldChatEvent, readerCountHash);
        break;
      case "notifyMsgDisplayed":
        processNotifyMessageDisplayed(ctx, data);
        break;
      case "notifyMsgDelivered":
        processNotifyMessageDelivered(ctx, data);
        break;
      case "notifyRoomMemberAdded":
        executed = processRoomMemberAdded(ctx, chatEventId, data, isRead, isPlayed, isOldChatEvent);
        break;
      case "notifyRoomMemberRemoved":
        executed = processRoomMemberRemoved(ctx, chatEventId, data, isRead, isPlayed, isOldChatEvent);
        break;
      case "notifyFileMsgReceived":
        executed = processFileReceived(ctx, chatEventId, data, isRead, isPlayed, isOldChatEvent);
        break;
      case "notifyRoomFileMsgReceived":
        executed = processRoomFileReceived(ctx, chatEventId, data, isRead, isPlayed, isOldChatEvent, readerCountHash);
        break;
      case "syncTextMsgSent":
        // Reader data lives on the outer event, not in data; missing values become 0 and null.
        processSyncMessageReceived(ctx, chatEventId, data, chatEvent.has("readerCount") ? chatEvent.getInt("readerCount") : 0, chatEvent.has("readerList") ? chatEvent.getString("readerList") : null, isOldChatEvent);
        break;
      case "syncFileMsgSent":
        processSyncFileReceived(ctx, chatEventId, data, chatEvent.has("readerCount") ? chatEvent.getInt("readerCount") : 0, chatEvent.has("readerList") ? chatEvent.getString("readerList") : null, isOldChatEvent);
        break;
      case "sendTextMsgSucceed":
      case "sendFileMsgSucceed":
        // Direct chats are keyed by receiverJid; the failure case below passes errorMsg(data),
        // which is never blank.
        ChatRoomManager.updateMessageStatusWithEvent(ctx, data.getString("receiverJid"), data.getString("packetId"), null, ChatRoomDBConst.MSG_STATUS_SENT);
        break;
      case "sendTextMsgFailed":
      case "sendFileMsgFailed":
        ChatRoomManager.updateMessageStatusWithEvent(ctx, data.getString("receiverJid"), data.getString("packetId"), errorMsg(data), ChatRoomDBConst.MSG_STATUS_SEND_ERROR);
        break;
      case "createChatRoomSucceed":
        processCreateChatRoomSucceed(ctx, data);
        break;
      case "createChatRoomFailed":
        processCreateChatRoomFailed(ctx, data);
        break;
      case "exitChatRoomFailed":
        processExitRoomFailed(ctx, data);
        break;
      case "enterRoomSucceed":
        processEnterRoomSucceed(data);
        break;
      case "enterRoomFailed":
        processEnterRoomFailed(data);
        break;
      case "exitRoomSucceed":
        processExitRoomSucceed(ctx, data);
        break;
      case "exitRoomNotExist":
        processExitRoomNotExist(ctx, data);
        break;
      case "sendRoomTextMsgSucceed":
      case "sendRoomFileMsgSucceed":
        ChatRoomManager.updateMessageStatusWithEvent(ctx, data.getString("roomJid"), data.getString("packetId"), null, ChatRoomDBConst.MSG_STATUS_SENT);
        break;
      case "sendRoomTextMsgFailed":
      case "sendRoomFileMsgFailed":
        ChatRoomManager.updateMessageStatusWithEvent(ctx, data.getString("roomJid"), data.getString("packetId"), errorMsg(data), ChatRoomDBConst.MSG_STATUS_SEND_ERROR);
        break;
      case "inviteRoomParticipantsSucceed":
        inviteRoomParticipantsSucceed(data);
        break;
      case "inviteRoomParticipantsFailed":
        inviteRoomParticipantsFailed(data);
        break;
      case "changeRoomSubjectSucceed":
        // A successful change made by this client is attributed to the current user's jid.
        String subject = data.getString("subject");
        String roomJid = data.getString("roomJid");
        ChatRoomManager.updateChatSubject(ctx, roomJid, subject, PreferencesUtil.getUserJid(ctx));

        // The same EventBusMessage code 8503, carrying the room jid, is posted for subject changes
        // made locally and by others.
        EventBus.getDefault().post(new EventBusMessage(8503, roomJid));
        break;
      case "changeRoomSubjectFailed":
        break;
      case "notifyRoomSubjectUpdated":
        // Old subject updates are dropped entirely. This return also bypasses the mark-read step
        // at the end.
        if (isOldChatEvent)
        {
          return;
        }
        subject = data.getString("subject");
        roomJid = data.getString("roomJid");
        String byParticipantJid = data.getString("byParticipantJid");
        Log.d("ChatEventManager", "notifyRoomSubjectUpdated roomJID:" + roomJid + ", subject:" + subject + ", byParticipantJid:" + byParticipantJid);
        ChatRoomManager.updateChatSubject(ctx, roomJid, subject, byParticipantJid);

        EventBus.getDefault().post(new EventBusMessage(8503, roomJid));
        break;
      // These sources need no local work, but they still fall through to mark-read with executed
      // true.
      case "changePresenceSucceed":
      case "removeRoomMembersFailed":
      case "removeRoomMembersSucceed":
      case "notifyRoomParticipantJoined":
      case "notifyRoomParticipantLeft ":
        break;
      case "notifyPromptMessageReceived":
        executed = notifyPromptMessageReceived(ctx, chatEventId, data, isRead, isPlayed, isOldChatEvent);
        break;
      case "syncRoomTextMsgSent":
      case "syncRoomFileMsgSent":
        // Only old events with a packetId are processed; live room sync events do nothing here,
        // because the room message itself carries the delivery status.
        if ((isOldChatEvent) && (data.has("packetId")))
        {
          roomJid = data.getString("roomJid");
          String packetId = data.getString("packetId");

          readerCount = chatEvent.has("readerCount") ? chatEvent.getInt("readerCount") : 0;
          readerList = chatEvent.has("readerList") ? chatEvent.getString("readerList") : null;

          // -1 is the "no sync event id" value, the same one the other handlers store.
          syncEventId = -1L;
          if (chatEvent.has("chatEventId"))
          {
            syncEventId = chatEvent.getLong("chatEventId");
          }
          // If the message is already stored, it is patched in place. A readerCount of 0 leaves
          // any stored read info as it is.
          if (UCDBMessage.isMessageExist(ctx, packetId))
          {
            UCDBMessage.updateChatMsgSyncEventId(ctx, packetId, syncEventId);
            if (readerCount != 0)
            {
              UCDBMessage.updateChatMsgReadCountInfo(ctx, packetId, readerCount, readerList);
            }
          }
          else
          {
            // Kept until the matching room message arrives and picks it up
            ReaderCountBean rcb = new ReaderCountBean(readerCount, readerList, syncEventId);
            // The key is roomJid, "_", packetId, for example "R_P" for room R and packet P. A
            // later sync event with the same key replaces the earlier entry.
            readerCountHash.put(roomJid + "_" + packetId, rcb);
          }
        }
        break;
      case "notifyMsgProcessed":
        processNotifyMessageProcessed(ctx, data);
        break;
      case "notifyRoomMsgProcessed":
        processNotifyRoomMsgProcessed(ctx, data);
        break;
      case "getRoomMembersSucceedNew":
        // The task is registered with the controller before it is started.
        UpdateSingleChatRoomMembersTask updateSingleChatRoomMembersTask = new UpdateSingleChatRoomMembersTask(ctx, data);
        TaskController.getInstance().addTask(updateSingleChatRoomMembersTask);
        updateSingleChatRoomMembersTask.start();
        break;
      case "getRoomMembersFailedNew":
        // Without roomJid this returns, so the event is not marked read; with one, the local room
        // is cleaned.
        if (!data.has("roomJid"))
        {
          return;
        }
        roomJid = data.getString("roomJid");
        ChatRoomManager.cleanChatRoom(ctx, roomJid, false);
        break;
      case "deleteChatEvent":
        // The three forms are checked in order (roomJid, then userJid, then chatEventIds), and
        // only the first one present is applied.
        if (data.has("roomJid"))
        {
          roomJid = data.getString("roomJid");
          // Only conference-room jids are cleared; any other roomJid is ignored, but the event
          // still counts as handled.
          if (JidUtil.isChatConfJid(roomJid))
          {
            ChatRoomManager.clearChatMsg(ctx, roomJid);
            ChatRoomMsgClearEvent cmce = new ChatRoomMsgClearEvent();
            cmce.setRoomJid(roomJid);
            EventBus.getDefault().post(cmce);

            EventBus.getDefault().post(new ContactHistoryChangedEvent());
          }
        }
        else if (data.has("userJid"))
        {
          String userJid = data.getString("userJid");
          if (JidUtil.isEmployeeJid(userJid))
          {
            // "timestamp" is required for the per-user form and is passed to
            // clearChatMsgByTimestamp for that contact.
            long timestamp = data.getLong("timestamp");
            ChatRoomManager.clearChatMsgByTimestamp(ctx, userJid, timestamp);
            ChatRoomMsgClearEvent cmce = new ChatRoomMsgClearEvent();
            cmce.setRoomJid(userJid);
            EventBus.getDefault().post(cmce);

            EventBus.getDefault().post(new ContactHistoryChangedEvent());
          }
        }
        else if (data.has("chatEventIds"))
        {
          String ids = data.getString("chatEventIds");
          if (StringUtils.isNotBlank(ids))
          {
            // The list is comma-separated with optional spaces. For "101, 102,x", ids 101 and 102
            // are looked up, and "x" fails to parse and is skipped.
            String[] ary = ids.split(",");
            for (String idPart : ary)
            {
              String eventIdText = idPart.trim();
              Message msg;
              try
              {
                // Unparsable ids, lookup errors and ids with no stored message are all skipped
                // silently.
                msg = UCDBMessage.findMsgByEventId(ctx, Long.parseLong(eventIdText));
                if (msg == null)
                {
                  continue;
                }
              }
              catch (Throwable e)
              {
                continue;
              }
              try
              {
                // A failure on one message is swallowed so the remaining ids are still processed.
                // Each deleted message gets its own ChatMsgDeletedEvent.
                ChatRoomManager.clearSpecificChatMsg(ctx, msg, false);

                ChatMsgDeletedEvent rc = new ChatMsgDeletedEvent();
                rc.setRoomJid(msg.getChatRoomJid());
                rc.setPacketId(msg.getPacketId());
                EventBus.getDefault().post(rc);
              }
              catch (Throwable ignored)
              {}
            }
            // Posted once after the loop, even if no id matched a stored message.
            EventBus.getDefault().post(new ContactHistoryChangedEvent());
          }
        }
        break;
      }
      // Handlers return false when they stored a new incoming message, so those stay unread on the
      // server until the user reads them. Duplicates, skipped events and status events are marked
      // read here.
      if ((!isRead) && (executed) && chatEventId > -1L)
      {
        // A remote mark of kind 3 is recorded locally for the event id before WebAgent sends the
        // server request.
        UCDBRemoteMark.addRemoteMark(ctx, 3, chatEventId);

        WebAgent.getInstance(ctx).markChatEventAsRead(chatEventId);
      }
    }
    catch (JSONException e)
    {
      // The last event id saved earlier stays saved even when a handler throws here.
      Log.e("ChatEventManager", "chatevent:" + e.getLocalizedMessage(), e);
    }
  }

  /**
   * Picks the display text for text-like messages. With no props, the text is returned untouched
   * (not even trimmed). When props has "org_msg", that value is Base64-decoded and returned with
   * the platform default charset, and the passed text is ignored. Otherwise trimQuote cleans the
   * text.
   */
  private static String handleEncodedMsg(JSONObject props, String text)
      throws JSONException
  {
    if (props == null)
    {
      return text;
    }
    String org_msg;
    // "org_msg" carries the original text Base64-encoded
    if (props.has("org_msg"))
    {
      org_msg = props.getString("org_msg");
      byte[] d = Base64.decode(org_msg, Base64.DEFAULT);
      return new String(d);
    }
    return trimQuote(text);
  }

  /**
   * Returns null for null or blank input. Otherwise it trims the text and strips one outer pair of
   * quotes only when the text is wrapped as a quoted bracket list: "\"[1,2]\"" becomes "[1,2]",
   * while "\"hello\"" is returned with its quotes.
   */
  public static String trimQuote(String text)
  {
    if ((text == null) || (StringUtils.isBlank(text)))
    {
      return null;
    }
    text = text.trim();
    if ((text.startsWith("\"[")) && (text.endsWith("]\"")))
    {
      return text.substring(1, text.length() - 1);
    }
    return text;
  }

  /**
   * Never returns null or blank. A missing, unreadable or blank "errorMsg" becomes "UnknownError".
   */
  private static String errorMsg(JSONObject data)
  {
    String errorMsg = null;
    if (data.has("errorMsg"))
    {
      try
      {
        errorMsg = data.getString("errorMsg");
      }
      catch (JSONException e)
      {
        Log.e("ChatEventManager", "errorMsg:" + e.getLocalizedMessage(), e);
      }
    }
    if (StringUtils.isBlank(errorMsg))
    {
      errorMsg = "UnknownError";
    }
    return errorMsg;
  }

  /**
   * A missing packetId is ignored silently, but receiverJid and timestamp are required, and their
   * absence propagates a JSONException to the dispatcher. The status is written first, then a
   * ChatMsgStatusChangedEvent is posted for the same jid and packet.
   */
  private static void processNotifyMessageProcessed(Context ctx, JSONObject data)
      throws JSONException
  {
    if (!data.has("packetId"))
    {
      return;
    }
    String receiverJid = data.getString("receiverJid");
    String packetId = data.getString("packetId");
    ChatRoomManager.updateMsgStatus(ctx, receiverJid, packetId, ChatRoomDBConst.MSG_STATUS_PROCESSED, data.getLong("timestamp"));

    ChatMsgStatusChangedEvent rc = new ChatMsgStatusChangedEvent();
    rc.setChatRoomJid(receiverJid);
    rc.setPacketId(packetId);
    rc.setMsgStatus(ChatRoomDBConst.MSG_STATUS_PROCESSED);
    EventBus.getDefault().post(rc);
  }

  /**
   * Same flow as processNotifyMessageProcessed, with the status set to delivered.
   */
  private static void processNotifyMessageDelivered(Context ctx, JSONObject data)
      throws JSONException
  {
    if (!data.has("packetId"))
    {
      return;
    }
    String receiverJid = data.getString("receiverJid");
    String packetId = data.getString("packetId");
    ChatRoomManager.updateMsgStatus(ctx, receiverJid, packetId, ChatRoomDBConst.MSG_STATUS_DELIVERED, data.getLong("timestamp"));

    ChatMsgStatusChangedEvent rc = new ChatMsgStatusChangedEvent();
    rc.setChatRoomJid(receiverJid);
    rc.setPacketId(packetId);
    rc.setMsgStatus(ChatRoomDBConst.MSG_STATUS_DELIVERED);
    EventBus.getDefault().post(rc);
  }

  /**
   * Same flow again, with the status set to displayed.
   */
  private static void processNotifyMessageDisplayed(Context ctx, JSONObject data)
      throws JSONException
  {
    if (!data.has("packetId"))
    {
      return;
    }
    String receiverJid = data.getString("receiverJid");
    String packetId = data.getString("packetId");
    ChatRoomManager.updateMsgStatus(ctx, receiverJid, packetId, ChatRoomDBConst.MSG_STATUS_DISPLAYED, data.getLong("timestamp"));

    ChatMsgStatusChangedEvent rc = new ChatMsgStatusChangedEvent();
    rc.setChatRoomJid(receiverJid);
    rc.setPacketId(packetId);
    rc.setMsgStatus(ChatRoomDBConst.MSG_STATUS_DISPLAYED);
    EventBus.getDefault().post(rc);
  }

  /**
   * Routes a direct message by its type. Call-log and voicemail or recording types go to their own
   * handlers, whose return value becomes the dispatcher's executed flag.
   */
  private static boolean processMessageReceived(Context ctx, long chatEventId, JSONObject data, boolean isRead, boolean isPlayed, boolean isOldChatEvent)
      throws JSONException
  {
    JSONObject props = data.getJSONObject("props");
    // A missing message_type becomes -1 here, whereas handleNormalChatEvent later defaults it to
    // MSG_TYPE_TEXT.
    int msgType = props.has("message_type") ? props.getInt("message_type") : -1;
    switch (msgType)
    {
    case ChatRoomDBConst.MSG_TYPE_INBOUND_MISS:
    case ChatRoomDBConst.MSG_TYPE_INBOUND_ANSWERED:
    case ChatRoomDBConst.MSG_TYPE_OUTBOUND_NO_ANSWER:
    case ChatRoomDBConst.MSG_TYPE_OUTBOUND_ANSWERED:
      return ChatEventCallLog.handleCallLogEvent(ctx, msgType, chatEventId, data, isRead, isPlayed, isOldChatEvent);
    case ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE_SERVER:
    case ChatRoomDBConst.MSG_TYPE_PERSONALRECORD_SERVER:
      return ChatEventVoicemailRecord.handleMsg(ctx, msgType, chatEventId, data, isRead, isPlayed, isOldChatEvent);
    }
    return handleNormalChatEvent(ctx, chatEventId, data, isRead, isPlayed, isOldChatEvent);
  }

  /**
   * "fromJid", "packetId", "timestamp" and "props" are required; "text" is optional. Returns true
   * for duplicates and empty texts, so they get marked read. Returns false when a new message or
   * announcer notice was stored, which leaves it unread on the server.
   */
  private static boolean handleNormalChatEvent(Context ctx, long chatEventId, JSONObject data, boolean isRead, boolean isPlayed, boolean isOldChatEvent)
      throws JSONException
  {
    String senderJid = data.getString("fromJid");
    String packetId = data.getString("packetId");
    String content = data.has("text") ? data.getString("text") : null;
    long timestamp = data.getLong("timestamp");
    JSONObject props = data.getJSONObject("props");

    // Announcer messages are stored as notices. The subject comes from handleEncodedMsg on the
    // text, the body from props.content, and file details from attachment 0. This branch runs
    // before the duplicate check below.
    if (JidUtil.isBcAnnouncerJid(senderJid))
    {
      String subject = handleEncodedMsg(props, content);
      String textContent;
      if (props.has("content"))
      {
        try
        {
          textContent = props.getString("content");
        }
        catch (JSONException e)
        {
          textContent = null;
          Log.e("ChatEventManager", "ERROR:" + e.getMessage(), e);
        }
      }
      else
      {
        textContent = null;
      }
      String fileName = null;
      String fileDownloadURL = null;
      String thumbnail = null;
      long fileSize = 0L;
      // Each attachment field is optional; a bad list keeps whatever was read before the error.
      // fileSize stays 0 when it is not given.
      if (props.has("attachementList"))
      {
        try
        {
          JSONArray attachementList = props.getJSONArray("attachementList");
          if (attachementList.length() > 0)
          {
            JSONObject item = attachementList.getJSONObject(0);

            if (item.has("content"))
            {
              fileDownloadURL = item.getString("content");
            }
            if (item.has("thumbnail"))
            {
              thumbnail = item.getString("thumbnail");
            }
            if (item.has("fileName"))
            {
              fileName = item.getString("fileName");
            }
            if (item.has("fileSize"))
            {
              fileSize = item.getLong("fileSize");
            }
          }
        }
        catch (JSONException e)
        {
          Log.e("ChatEventManager", "ERROR:" + e.getMessage(), e);
        }
      }
      NoticeBean msg = new NoticeBean();
      msg.setChatEventId(chatEventId);
      msg.setPacketId(packetId);
      msg.setStatus(ChatRoomDBConst.MSG_STATUS_RECEIVED);
      msg.setSubject(subject);
      msg.setContent(textContent);
      msg.setFileSize(fileSize);
      msg.setFileName(fileName);
      msg.setFileDownloadURL(fileDownloadURL);
      msg.setThumbnail(thumbnail);
      msg.setRead(isRead);
      msg.setPlayed(isPlayed);
      // The notice is lazy when the thumbnail is exactly the literal "<LAZY>";
      // processChatEventDetails later writes the real thumbnail.
      msg.setLazy("<LAZY>".equals(thumbnail));

      ChatRoomManager.newNoticeMsg(ctx, msg, timestamp, isOldChatEvent);
      if (!isOldChatEvent)
      {
        EventBus.getDefault().post(new ContactHistoryChangedEvent());
        EventBus.getDefault().post(new ChatMsgChangedEvent(senderJid));
      }

      // The popup needs notifications enabled for the sender and an unread event. It is posted for
      // old events too, with the old flag set on the event.
      if ((ChatRoomManager.isNotificationEnabled(ctx, senderJid)) && (!isRead))
      {
        PopupMsg popupMsg = PopupMsgUtil.convertPopupMsg(ctx, senderJid, packetId);

        NotificationPopUpEvent event = new NotificationPopUpEvent(popupMsg);
        event.setOldChatEvent(isOldChatEvent);
        EventBus.getDefault().post(event);
      }
      return false;
    }
    // Already stored packets count as handled (true), so a replayed event is only marked read.
    if (UCDBMessage.isMessageExist(ctx, packetId))
    {
      return true;
    }
    // The jid is translated before it is used as the room id, the sender and the customer check.
    senderJid = JidUtil.jidTranslate(senderJid);
    int msgType = props.optInt("message_type", ChatRoomDBConst.MSG_TYPE_TEXT);

    long duration = props.optLong("duration", 0L);
    String title = null;
    // Only location, punch-card and text types pass through handleEncodedMsg; other types keep the
    // raw text. optString gives "" when title is absent.
    switch (msgType)
    {
    case ChatRoomDBConst.MSG_TYPE_LOCATION:
    case ChatRoomDBConst.MSG_TYPE_PUNCHCARD:
      content = handleEncodedMsg(props, content);
      title = props.optString("title");
      break;
    case ChatRoomDBConst.MSG_TYPE_TEXT:
      content = handleEncodedMsg(props, content);
      break;
    }
    if (JidUtil.isCustomerJid(senderJid))
    {
      CustomerManager.handleCustomer(ctx, senderJid, props, isOldChatEvent);
    }
    // Text messages that end up blank are dropped but still reported as handled.
    if ((msgType == ChatRoomDBConst.MSG_TYPE_TEXT) && ((content == null) || (StringUtils.isBlank(content.trim()))))
    {
      return true;
    }
    boolean isLazy = false;
    // Audio with no body is stored lazy; processChatEventDetails later fills its content for audio
    // types.
    if ((msgType == ChatRoomDBConst.MSG_TYPE_AUDIO) || (msgType == ChatRoomDBConst.MSG_TYPE_AUDIO_MP3))
    {
      if ((content == null) || (StringUtils.isBlank(content.trim())))
      {
        isLazy = true;
      }
    }
    MsgBean msgBean = new MsgBean();
    msgBean.setChatEventId(chatEventId);
    msgBean.setSyncEventId(-1L);
    msgBean.setChatRoomId(senderJid);
    msgBean.setPacketId(packetId);
    msgBean.setStatus(ChatRoomDBConst.MSG_STATUS_RECEIVED);
    msgBean.setFromJid(senderJid);
    msgBean.setToJid(PreferencesUtil.getUserJid(ctx));
    msgBean.setContent(content);
    msgBean.setMsgType(msgType);
    msgBean.setDuration(duration);
    msgBean.setRead(isRead);
    msgBean.setPlayed(isPlayed);
    msgBean.setReadCount(0);
    msgBean.setReaderList(null);
    // Computed from the decoded content, so a mention inside an org_msg payload is found.
    msgBean.setAtMe(isAtMe(ctx, content));
    msgBean.setLazy(isLazy);
    msgBean.setTitle(title);
    msgBean.setProps(props.toString());

    // The DB insert happens before the refresh events and the popup.
    ChatRoomManager.newIncomingChatMsg(ctx, senderJid, msgBean, timestamp, isOldChatEvent);
    if (!isOldChatEvent)
    {
      EventBus.getDefault().post(new ContactHistoryChangedEvent());
      EventBus.getDefault().post(new ChatMsgChangedEvent(senderJid));
    }
    if ((ChatRoomManager.isNotificationEnabled(ctx, senderJid)) && (!isRead))
    {
      PopupMsg popupMsg = PopupMsgUtil.convertPopupMsg(ctx, senderJid, packetId);

      NotificationPopUpEvent event = new NotificationPopUpEvent(popupMsg);
      event.setOldChatEvent(isOldChatEvent);
      EventBus.getDefault().post(event);
    }
    return false;
  }

  private static boolean isAtMe(Context ctx, String content)
  {
    LiteContact user = PreferencesUtil.getUserInfo(ctx);
    if ((content == null) || (user == null))
    {
      return false;
    }
    String shortNameZH = ContactManager.getContactShortName(ctx, user, Locale.TAIWAN);
    String shortNameEN = ContactManager.getContactShortName(ctx, user, Locale.ENGLISH);
    return (content.contains("@" + shortNameZH)) || (content.contains("@" + shortNameEN)) || (content.contains("＠" + shortNameZH)) || (content.contains("＠" + shortNameEN)) || (content.toLowerCase().contains("@all")) || (content.toLowerCase().contains("＠all"));
  }

  /**
   * "fromJid", "packetId", "fileName", "fileDownloadURL", "timestamp" and "props" are required, so
   * a missing one throws even for a duplicate packet. fileSize becomes -1 when absent. Returns
   * true for duplicates and false for a newly stored file.
   */
  private static boolean processFileReceived(Context ctx, long chatEventId, JSONObject data, boolean isRead, boolean isPlayed, boolean isOldChatEvent)
      throws JSONException
  {
    String senderJid = data.getString("fromJid");
    String packetId = data.getString("packetId");
    String fileName = data.getString("fileName");
    long fileSize = data.optLong("fileSize", -1L);
    String fileContent = data.has("fileContent") ? data.getString("fileContent") : null;
    String fileDownloadURL = data.getString("fileDownloadURL");
    long timestamp = data.getLong("timestamp");

    JSONObject props = data.getJSONObject("props");
    if (UCDBMessage.isMessageExist(ctx, packetId))
    {
      return true;
    }
    senderJid = JidUtil.jidTranslate(senderJid);
    // Files default to MSG_TYPE_FILE rather than text.
    int msgType = props.optInt("message_type", ChatRoomDBConst.MSG_TYPE_FILE);
    long duration = props.optLong("duration", 0L);

    String mimeType = props.has("mimeType") ? props.getString("mimeType") : null;
    String text = data.has("text") ? data.getString("text") : null;
    if (JidUtil.isCustomerJid(senderJid))
    {
      CustomerManager.handleCustomer(ctx, senderJid, props, isOldChatEvent);
    }
    FileBean fileBean = new FileBean();
    fileBean.setChatEventId(chatEventId);
    fileBean.setSyncEventId(-1L);
    fileBean.setChatRoomId(senderJid);
    fileBean.setPacketId(packetId);
    fileBean.setStatus(ChatRoomDBConst.MSG_STATUS_RECEIVED);
    fileBean.setFromJid(senderJid);
    fileBean.setToJid(PreferencesUtil.getUserJid(ctx));
    fileBean.setFileContent(fileContent);
    fileBean.setFileName(fileName);
    fileBean.setFileSize(fileSize);
    fileBean.setFileDownloadURL(fileDownloadURL);
    fileBean.setMsgType(msgType);
    fileBean.setDuration(duration);
    fileBean.setRead(isRead);
    fileBean.setPlayed(isPlayed);
    fileBean.setReadCount(0);
    fileBean.setReaderList(null);
    fileBean.setMimeType(mimeType);
    fileBean.setExtraText(text);
    // Lazy only when the fileContent key is absent; an empty string counts as present here, unlike
    // the room and sync file handlers, which use isBlank.
    fileBean.setLazy(fileContent == null);

    ChatRoomManager.newIncomingChatFile(ctx, senderJid, fileBean, timestamp, isOldChatEvent);
    if (!isOldChatEvent)
    {
      EventBus.getDefault().post(new ContactHistoryChangedEvent());
      EventBus.getDefault().post(new ChatMsgChangedEvent(senderJid));
    }
    if ((ChatRoomManager.isNotificationEnabled(ctx, senderJid)) && (!isRead))
    {
      PopupMsg popupMsg = PopupMsgUtil.convertPopupMsg(ctx, senderJid, packetId);

      NotificationPopUpEvent event = new NotificationPopUpEvent(popupMsg);
      event.setOldChatEvent(isOldChatEvent);
      EventBus.getDefault().post(event);
    }
    return false;
  }

  /**
   * Stores a message the current user sent, reported back as a sync. From is the user and to is
   * the receiver, with status sync, read and played set to true, and reader data taken from the
   * outer event. Missing packetId or receiverJid, duplicates and blank texts are ignored. It
   * returns nothing, so the dispatcher's executed stays true.
   */
  private static void processSyncMessageReceived(Context ctx, long chatEventId, JSONObject data, int readCount, String readerList, boolean isOldChatEvent)
      throws JSONException
  {
    if ((!data.has("packetId")) || (!data.has("receiverJid")))
    {
      return;
    }
    String packetId = data.getString("packetId");
    if (UCDBMessage.isMessageExist(ctx, packetId))
    {
      return;
    }
    String receiverJid = data.getString("receiverJid");
    String content = data.has("content") ? data.getString("content") : null;
    long timestamp = data.getLong("timestamp");

    JSONObject props = data.getJSONObject("props");
    int msgType = props.optInt("message_type", ChatRoomDBConst.MSG_TYPE_TEXT);
    long duration = props.optLong("duration", 0L);
    String title = null;
    switch (msgType)
    {
    case ChatRoomDBConst.MSG_TYPE_LOCATION:
    case ChatRoomDBConst.MSG_TYPE_PUNCHCARD:
      content = handleEncodedMsg(props, content);
      title = props.optString("title");
      break;
    case ChatRoomDBConst.MSG_TYPE_TEXT:
      content = handleEncodedMsg(props, content);
      break;
    }
    if ((msgType == ChatRoomDBConst.MSG_TYPE_TEXT) && ((content == null) || (StringUtils.isBlank(content.trim()))))
    {
      return;
    }
    boolean isLazy = false;
    if ((msgType == ChatRoomDBConst.MSG_TYPE_AUDIO) || (msgType == ChatRoomDBConst.MSG_TYPE_AUDIO_MP3))
    {
      if ((content == null) || (StringUtils.isBlank(content.trim())))
      {
        isLazy = true;
      }
    }
    // Translation happens after the blank checks and before the jid is used as room id and
    // customer key.
    receiverJid = JidUtil.jidTranslate(receiverJid);
    if (JidUtil.isCustomerJid(receiverJid))
    {
      String customerKey = JidUtil.convertKey(receiverJid);
      // Customer info is only requested from the server when none is cached for that key.
      if (CustomerManager.getCustomerInfo(ctx, customerKey) == null)
      {
        WebAgent.getInstance(ctx).getCustomerInfo(customerKey);
      }
    }
    MsgBean msgBean = new MsgBean();
    msgBean.setChatEventId(chatEventId);
    msgBean.setSyncEventId(-1L);
    msgBean.setChatRoomId(receiverJid);
    msgBean.setPacketId(packetId);
    msgBean.setStatus(ChatRoomDBConst.MSG_STATUS_SYNC);
    msgBean.setFromJid(PreferencesUtil.getUserJid(ctx));
    msgBean.setToJid(receiverJid);
    msgBean.setContent(content);
    msgBean.setMsgType(msgType);
    msgBean.setDuration(duration);
    msgBean.setRead(true);
    msgBean.setPlayed(true);
    msgBean.setReadCount(readCount);
    msgBean.setReaderList(readerList);
    msgBean.setLazy(isLazy);
    msgBean.setTitle(title);
    msgBean.setProps(props.toString());

    // Uses newChatMsg, not newIncomingChatMsg, since the message is outgoing.
    ChatRoomManager.newChatMsg(ctx, receiverJid, msgBean, timestamp, isOldChatEvent);

    if (!isOldChatEvent)
    {
      EventBus.getDefault().post(new ContactHistoryChangedEvent());
      EventBus.getDefault().post(new ChatMsgChangedEvent(receiverJid));
    }
  }

  /**
   * File counterpart of processSyncMessageReceived, with the same guards, sync status and read
   * flags. "fileName", "fileDownloadURL" and "timestamp" are required once the packet is new.
   */
  private static void processSyncFileReceived(Context ctx, long chatEventId, JSONObject data, int readCount, String readerList, boolean isOldChatEvent)
      throws JSONException
  {
    if ((!data.has("packetId")) || (!data.has("receiverJid")))
    {
      return;
    }
    String packetId = data.getString("packetId");
    if (UCDBMessage.isMessageExist(ctx, packetId))
    {
      return;
    }
    String receiverJid = data.getString("receiverJid");
    String fileName = data.getString("fileName");
    long fileSize = data.optLong("fileSize", -1L);
    String fileURL = data.getString("fileDownloadURL");
    String fileContent = data.has("fileContent") ? data.getString("fileContent") : null;
    long timestamp = data.getLong("timestamp");

    JSONObject props = data.getJSONObject("props");

    receiverJid = JidUtil.jidTranslate(receiverJid);
    int msgType = props.optInt("message_type", ChatRoomDBConst.MSG_TYPE_FILE);
    long duration = props.optLong("duration", 0L);

    String mimeType = props.has("mimeType") ? props.getString("mimeType") : null;
    String text = data.has("text") ? data.getString("text") : null;
    if (JidUtil.isCustomerJid(receiverJid))
    {
      String customerKey = JidUtil.convertKey(receiverJid);
      if (CustomerManager.getCustomerInfo(ctx, customerKey) == null)
      {
        WebAgent.getInstance(ctx).getCustomerInfo(customerKey);
      }
    }
    FileBean fileBean = new FileBean();
    fileBean.setChatEventId(chatEventId);
    fileBean.setSyncEventId(-1L);
    fileBean.setChatRoomId(receiverJid);
    fileBean.setPacketId(packetId);
    fileBean.setStatus(ChatRoomDBConst.MSG_STATUS_SYNC);
    fileBean.setFromJid(PreferencesUtil.getUserJid(ctx));
    fileBean.setToJid(receiverJid);
    fileBean.setFileContent(fileContent);
    fileBean.setFileName(fileName);
    fileBean.setFileSize(fileSize);
    fileBean.setFileDownloadURL(fileURL);
    fileBean.setMsgType(msgType);
    fileBean.setDuration(duration);
    fileBean.setRead(true);
    fileBean.setPlayed(true);
    fileBean.setReadCount(readCount);
    fileBean.setReaderList(readerList);
    fileBean.setMimeType(mimeType);
    fileBean.setExtraText(text);
    // Lazy when fileContent is missing, empty or whitespace.
    fileBean.setLazy(StringUtils.isBlank(fileContent));

    ChatRoomManager.newChatFile(ctx, receiverJid, fileBean, timestamp, isOldChatEvent);
    if (!isOldChatEvent)
    {
      EventBus.getDefault().post(new ContactHistoryChangedEvent());
      EventBus.getDefault().post(new ChatMsgChangedEvent(receiverJid));
    }
  }

  /**
   * Thin delegate; ChatRoomManager decides the executed flag.
   */
  private static boolean processRoomUserAdded(Context ctx, long chatEventId, JSONObject data, boolean isRead, boolean isPlayed, boolean isOldChatEvent)
      throws JSONException
  {
    return ChatRoomManager.userAdd(ctx, chatEventId, data, isRead, isPlayed, isOldChatEvent);
  }

  private static boolean processRoomMemberAdded(Context ctx, long chatEventId, JSONObject data, boolean isRead, boolean isPlayed, boolean isOldChatEvent)
      throws JSONException
  {
    return ChatRoomManager.memberAdd(ctx, chatEventId, data, isRead, isPlayed, isOldChatEvent);
  }

  /**
   * "history" is required; a true value skips the removal and counts the event as handled.
   */
  private static boolean processRoomUserRemoved(Context ctx, long chatEventId, JSONObject data, boolean isRead, boolean isPlayed, boolean isOldChatEvent)
      throws JSONException
  {
    if (data.getBoolean("history"))
    {
      return true;
    }
    return ChatRoomManager.userRemoved(ctx, chatEventId, data, isRead, isPlayed, isOldChatEvent);
  }

  private static boolean processRoomMemberRemoved(Context ctx, long chatEventId, JSONObject data, boolean isRead, boolean isPlayed, boolean isOldChatEvent)
      throws JSONException
  {
    return ChatRoomManager.memberRemoved(ctx, chatEventId, data, isRead, isPlayed, isOldChatEvent);
  }

  /**
   * Room text handler with three paths. Own message already stored: mark it delivered and attach
   * this chatEventId. Own message not stored: insert it as delivered, using any parked reader
   * data. Someone else's message: insert it as received, with a popup. The first two return true,
   * the last false. Events missing any of the four keys checked below count as handled.
   */
  private static boolean processRoomMessageReceived(Context ctx, long chatEventId, JSONObject data, boolean isRead, boolean isPlayed, boolean isOldChatEvent, ConcurrentHashMap<String, ReaderCountBean> readerCountHash)
      throws JSONException
  {
    if (!data.has("roomJid"))
    {
      return true;
    }
    if (!data.has("packetId"))
    {
      return true;
    }
    if (!data.has("timestamp"))
    {
      return true;
    }
    if (!data.has("participantJid"))
    {
      return true;
    }
    String roomJid = data.getString("roomJid");
    String packetId = data.getString("packetId");
    long timestamp = data.getLong("timestamp");
    String senderJid = data.getString("participantJid");
    String content = data.has("text") ? data.getString("text") : null;
    JSONObject props = data.getJSONObject("props");

    if (senderJid.equals(PreferencesUtil.getUserJid(ctx)))
    {
      // Own messages sent from this device already exist, so only their status and event id are
      // updated.
      if (ChatRoomManager.isMessageExist(ctx, roomJid, packetId, senderJid, roomJid))
      {
        ChatRoomManager.updateMsgStatus(ctx, roomJid, packetId, ChatRoomDBConst.MSG_STATUS_DELIVERED, timestamp);
        UCDBMessage.updateChatMsgChatEventId(ctx, packetId, chatEventId);

        if (!isOldChatEvent)
        {
          EventBus.getDefault().post(new ContactHistoryChangedEvent());

          ChatMsgStatusChangedEvent rc = new ChatMsgStatusChangedEvent();
          rc.setChatRoomJid(roomJid);
          rc.setPacketId(packetId);
          rc.setMsgStatus(ChatRoomDBConst.MSG_STATUS_DELIVERED);
          EventBus.getDefault().post(rc);
        }
      }
      else
      {
        // This path covers own messages missing from the local store, with the same decoding and
        // blank-text rules as other texts.
        int msgType = props.optInt("message_type", ChatRoomDBConst.MSG_TYPE_TEXT);
        long duration = props.optLong("duration", 0L);
        String title = null;
        switch (msgType)
        {
        case ChatRoomDBConst.MSG_TYPE_LOCATION:
        case ChatRoomDBConst.MSG_TYPE_PUNCHCARD:
          content = handleEncodedMsg(props, content);
          title = props.optString("title");
          break;
        case ChatRoomDBConst.MSG_TYPE_TEXT:
          content = handleEncodedMsg(props, content);
          break;
        }
        if ((msgType == ChatRoomDBConst.MSG_TYPE_TEXT) && ((content == null) || (StringUtils.isBlank(content.trim()))))
        {
          return true;
        }
        boolean isLazy = false;
        if ((msgType == ChatRoomDBConst.MSG_TYPE_AUDIO) || (msgType == ChatRoomDBConst.MSG_TYPE_AUDIO_MP3))
        {
          if ((content == null) || (StringUtils.isBlank(content.trim())))
          {
            isLazy = true;
          }
        }
        ReaderCountBean rcb = null;
        String mapKey = roomJid + "_" + packetId;
        // The parked entry is removed when it is consumed, so each one is used at most once. For
        // example, an entry (3 readers, list L, sync id 900) under "R_P" gives this message sync
        // id 900, read count 3 and reader list L.
        if (readerCountHash.containsKey(mapKey))
        {
          rcb = readerCountHash.get(roomJid + "_" + packetId);
          readerCountHash.remove(mapKey);
        }
        MsgBean msgBean = new MsgBean();
        msgBean.setChatEventId(chatEventId);
        if (rcb != null)
        {
          msgBean.setSyncEventId(rcb.getSyncEventId());
        }
        else
        {
          msgBean.setSyncEventId(-1L);
        }
        msgBean.setChatRoomId(roomJid);
        msgBean.setPacketId(packetId);
        msgBean.setStatus(ChatRoomDBConst.MSG_STATUS_DELIVERED);
        msgBean.setFromJid(senderJid);
        msgBean.setToJid(roomJid);
        msgBean.setContent(content);
        msgBean.setMsgType(msgType);
        msgBean.setDuration(duration);
        msgBean.setRead(true);
        msgBean.setPlayed(true);
        // A parked count of 0 stores no reader list even if one was parked.
        if ((rcb == null) || (rcb.getReaderCount() == 0))
        {
          msgBean.setReadCount(0);
          msgBean.setReaderList(null);
        }
        else
        {
          msgBean.setReadCount(rcb.getReaderCount());
          msgBean.setReaderList(rcb.getReaderList());
        }
        msgBean.setAtMe(isAtMe(ctx, content));
        msgBean.setLazy(isLazy);
        msgBean.setTitle(title);
        msgBean.setProps(props.toString());

        ChatRoomManager.newIncomingChatMsg(ctx, roomJid, msgBean, timestamp, isOldChatEvent);

        if (!isOldChatEvent)
        {
          EventBus.getDefault().post(new ContactHistoryChangedEvent());

          EventBus.getDefault().post(new ChatMsgChangedEvent(roomJid));
        }
      }
      return true;
    }
    // Messages from other participants are stored as received and addressed to the current user,
    // not the room.
    int msgType = props.optInt("message_type", ChatRoomDBConst.MSG_TYPE_TEXT);
    long duration = props.optLong("duration", 0L);
    String title = null;
    switch (msgType)
    {
    case ChatRoomDBConst.MSG_TYPE_LOCATION:
    case ChatRoomDBConst.MSG_TYPE_PUNCHCARD:
      content = handleEncodedMsg(props, content);
      title = props.optString("title");
      break;
    case ChatRoomDBConst.MSG_TYPE_TEXT:
      content = handleEncodedMsg(props, content);
      break;
    }
    if ((msgType == ChatRoomDBConst.MSG_TYPE_TEXT) && ((content == null) || (StringUtils.isBlank(content.trim()))))
    {
      return true;
    }
    boolean isLazy = false;
    if ((msgType == ChatRoomDBConst.MSG_TYPE_AUDIO) || (msgType == ChatRoomDBConst.MSG_TYPE_AUDIO_MP3))
    {
      if ((content == null) || (StringUtils.isBlank(content.trim())))
      {
        isLazy = true;
      }
    }
    MsgBean msgBean = new MsgBean();
    msgBean.setChatEventId(chatEventId);
    msgBean.setSyncEventId(-1L);
    msgBean.setChatRoomId(roomJid);
    msgBean.setPacketId(packetId);
    msgBean.setStatus(ChatRoomDBConst.MSG_STATUS_RECEIVED);
    msgBean.setFromJid(senderJid);
    msgBean.setToJid(PreferencesUtil.getUserJid(ctx));
    msgBean.setContent(content);
    msgBean.setMsgType(msgType);
    msgBean.setDuration(duration);
    msgBean.setRead(isRead);
    msgBean.setPlayed(isPlayed);
    msgBean.setReadCount(0);
    msgBean.setReaderList(null);
    msgBean.setAtMe(isAtMe(ctx, content));
    msgBean.setLazy(isLazy);
    msgBean.setTitle(title);
    msgBean.setProps(props.toString());

    ChatRoomManager.newIncomingChatMsg(ctx, roomJid, msgBean, timestamp, isOldChatEvent);

    if (!isOldChatEvent)
    {
      EventBus.getDefault().post(new ContactHistoryChangedEvent());

      EventBus.getDefault().post(new ChatMsgChangedEvent(roomJid));
    }

    // Only other participants' messages raise a popup; own-message paths never do.
    if ((ChatRoomManager.isNotificationEnabled(ctx, roomJid)) && (!isRead))
    {
      PopupMsg popupMsg = PopupMsgUtil.convertPopupMsg(ctx, roomJid, packetId);

      NotificationPopUpEvent event = new NotificationPopUpEvent(popupMsg);
      event.setOldChatEvent(isOldChatEvent);
      EventBus.getDefault().post(event);
    }
    return false;
  }

  /**
   * Room file handler with the same three paths as processRoomMessageReceived. A blank or missing
   * fileName is also skipped as handled. fileDownloadURL and fileContent are optional here, and
   * lazy means blank fileContent.
   */
  private static boolean processRoomFileReceived(Context ctx, long chatEventId, JSONObject data, boolean isRead, boolean isPlayed, boolean isOldChatEvent, ConcurrentHashMap<String, ReaderCountBean> readerCountHash)
      throws JSONException
  {
    if (!data.has("roomJid"))
    {
      return true;
    }
    if (!data.has("packetId"))
    {
      return true;
    }
    if (!data.has("timestamp"))
    {
      return true;
    }
    if (!data.has("participantJid"))
    {
      return true;
    }
    String roomJid = data.getString("roomJid");
    String packetId = data.getString("packetId");
    long timestamp = data.getLong("timestamp");
    String senderJid = data.getString("participantJid");
    String fileName = data.has("fileName") ? data.getString("fileName") : null;
    long fileSize = data.optLong("fileSize", -1L);
    if (StringUtils.isBlank(fileName))
    {
      return true;
    }
    String fileContent = data.has("fileContent") ? data.getString("fileContent") : null;
    String fileDownloadURL = data.has("fileDownloadURL") ? data.getString("fileDownloadURL") : null;
    JSONObject props = data.getJSONObject("props");

    if (senderJid.equals(PreferencesUtil.getUserJid(ctx)))
    {
      if (ChatRoomManager.isMessageExist(ctx, roomJid, packetId, senderJid, roomJid))
      {
        ChatRoomManager.updateMsgStatus(ctx, roomJid, packetId, ChatRoomDBConst.MSG_STATUS_DELIVERED, timestamp);
        UCDBMessage.updateChatMsgChatEventId(ctx, packetId, chatEventId);

        if (!isOldChatEvent)
        {
          EventBus.getDefault().post(new ContactHistoryChangedEvent());

          ChatMsgStatusChangedEvent rc = new ChatMsgStatusChangedEvent();
          rc.setChatRoomJid(roomJid);
          rc.setPacketId(packetId);
          rc.setMsgStatus(ChatRoomDBConst.MSG_STATUS_DELIVERED);
          EventBus.getDefault().post(rc);
        }
      }
      else
      {
        int msgType = props.optInt("message_type", ChatRoomDBConst.MSG_TYPE_FILE);
        long duration = props.optLong("duration", 0L);
        String mimeType = props.has("mimeType") ? props.getString("mimeType") : null;
        String text = data.has("text") ? data.getString("text") : null;

        // Same one-time removal of parked reader data as for room texts.
        ReaderCountBean rcb = null;
        String mapKey = roomJid + "_" + packetId;
        if (readerCountHash.containsKey(mapKey))
        {
          rcb = readerCountHash.get(roomJid + "_" + packetId);
          readerCountHash.remove(mapKey);
        }
        FileBean fileBean = new FileBean();
        fileBean.setChatEventId(chatEventId);
        if (rcb != null)
        {
          fileBean.setSyncEventId(rcb.getSyncEventId());
        }
        else
        {
          fileBean.setSyncEventId(-1L);
        }
        fileBean.setChatRoomId(roomJid);
        fileBean.setPacketId(packetId);
        fileBean.setStatus(ChatRoomDBConst.MSG_STATUS_DELIVERED);
        fileBean.setFromJid(senderJid);
        fileBean.setToJid(roomJid);
        fileBean.setFileContent(fileContent);
        fileBean.setFileName(fileName);
        fileBean.setFileSize(fileSize);
        fileBean.setFileDownloadURL(fileDownloadURL);
        fileBean.setMsgType(msgType);
        fileBean.setDuration(duration);
        fileBean.setRead(true);
        fileBean.setPlayed(true);
        fileBean.setMimeType(mimeType);
        fileBean.setExtraText(text);
        if ((rcb == null) || (rcb.getReaderCount() == 0))
        {
          fileBean.setReadCount(0);
          fileBean.setReaderList(null);
        }
        else
        {
          fileBean.setReadCount(rcb.getReaderCount());
          fileBean.setReaderList(rcb.getReaderList());
        }
        fileBean.setLazy(StringUtils.isBlank(fileContent));

        ChatRoomManager.newIncomingChatFile(ctx, roomJid, fileBean, timestamp, isOldChatEvent);

        if (!isOldChatEvent)
        {
          EventBus.getDefault().post(new ContactHistoryChangedEvent());

          EventBus.getDefault().post(new ChatMsgChangedEvent(roomJid));
        }
      }
      return true;
    }
    // Files from other participants default to MSG_TYPE_FILE and keep the event's read and played
    // flags.
    int msgType = props.optInt("message_type", ChatRoomDBConst.MSG_TYPE_FILE);
    long duration = props.optLong("duration", 0L);
    String mimeType = props.has("mimeType") ? props.getString("mimeType") : null;
    String text = data.has("text") ? data.getString("text") : null;

    FileBean fileBean = new FileBean();
    fileBean.setChatEventId(chatEventId);
    fileBean.setSyncEventId(-1L);
    fileBean.setChatRoomId(roomJid);
    fileBean.setPacketId(packetId);
    fileBean.setStatus(ChatRoomDBConst.MSG_STATUS_RECEIVED);
    fileBean.setFromJid(senderJid);
    fileBean.setToJid(PreferencesUtil.getUserJid(ctx));
    fileBean.setFileContent(fileContent);
    fileBean.setFileName(fileName);
    fileBean.setFileSize(fileSize);
    fileBean.setFileDownloadURL(fileDownloadURL);
    fileBean.setMsgType(msgType);
    fileBean.setDuration(duration);
    fileBean.setRead(isRead);
    fileBean.setPlayed(isPlayed);
    fileBean.setReadCount(0);
    fileBean.setReaderList(null);
    fileBean.setMimeType(mimeType);
    fileBean.setExtraText(text);
    fileBean.setLazy(StringUtils.isBlank(fileContent));

    ChatRoomManager.newIncomingChatFile(ctx, roomJid, fileBean, timestamp, isOldChatEvent);

    if (!isOldChatEvent)
    {
      EventBus.getDefault().post(new ContactHistoryChangedEvent());

      EventBus.getDefault().post(new ChatMsgChangedEvent(roomJid));
    }
    if ((ChatRoomManager.isNotificationEnabled(ctx, roomJid)) && (!isRead))
    {
      PopupMsg popupMsg = PopupMsgUtil.convertPopupMsg(ctx, roomJid, packetId);

      NotificationPopUpEvent event = new NotificationPopUpEvent(popupMsg);
      event.setOldChatEvent(isOldChatEvent);
      EventBus.getDefault().post(event);
    }
    return false;
  }

  /**
   * Unlike the direct version, there is no packetId guard; a missing roomJid, packetId or
   * timestamp throws to the dispatcher, which skips the mark-read step.
   */
  private static void processNotifyRoomMsgProcessed(Context ctx, JSONObject data)
      throws JSONException
  {
    String roomJid = data.getString("roomJid");
    String packetId = data.getString("packetId");
    ChatRoomManager.updateMsgStatus(ctx, roomJid, packetId, ChatRoomDBConst.MSG_STATUS_PROCESSED, data.getLong("timestamp"));

    ChatMsgStatusChangedEvent rc = new ChatMsgStatusChangedEvent();
    rc.setChatRoomJid(roomJid);
    rc.setPacketId(packetId);
    rc.setMsgStatus(ChatRoomDBConst.MSG_STATUS_PROCESSED);
    EventBus.getDefault().post(rc);
  }

  /**
   * Enter-room results are only logged.
   */
  private static void processEnterRoomSucceed(JSONObject data)
  {
    Log.d("ChatRoomManager", "processEnterRoomSucceed:" + data.toString());
  }

  private static void processEnterRoomFailed(JSONObject data)
  {
    Log.d("ChatRoomManager", "processEnterRoomFailed:" + data.toString());
  }

  /**
   * A successful exit cleans the local room and posts a self-leave removal event.
   */
  private static void processExitRoomSucceed(Context ctx, JSONObject data)
      throws JSONException
  {
    String roomJID = data.getString("roomJid");
    Log.d(ChatEventManager.class.getName(), "processExitRoomSucceed roomJID:" + roomJID);

    ChatRoomManager.cleanChatRoom(ctx, roomJID, false);

    ChatRemoveFromChatRoomEvent event = new ChatRemoveFromChatRoomEvent();
    event.setChatRoomJid(roomJID);
    event.setSelfLeave(true);
    EventBus.getDefault().post(event);
  }

  /**
   * A room that no longer exists on the server is handled exactly like a successful exit.
   */
  private static void processExitRoomNotExist(Context ctx, JSONObject data)
      throws JSONException
  {
    String roomJID = data.getString("roomJid");
    Log.d(ChatEventManager.class.getName(), "processExitRoomNotExist roomJID:" + roomJID);

    ChatRoomManager.cleanChatRoom(ctx, roomJID, false);

    ChatRemoveFromChatRoomEvent event = new ChatRemoveFromChatRoomEvent();
    event.setChatRoomJid(roomJID);
    event.setSelfLeave(true);
    EventBus.getDefault().post(event);
  }

  /**
   * Nothing local changes on failure; listeners get the room jid and an error text that is never
   * blank.
   */
  private static void processExitRoomFailed(Context ctx, JSONObject data)
      throws JSONException
  {
    String roomJID = data.getString("roomJid");
    String errorMsg = errorMsg(data);

    Log.e(ChatEventManager.class.getName(), "exitRoomFailed roomJID:" + roomJID + ", errorMsg:" + errorMsg);

    RoomExitFailedEvent roomExitFailedEvent = new RoomExitFailedEvent();
    roomExitFailedEvent.setErrorMsg(errorMsg);
    roomExitFailedEvent.setRoomJid(roomJID);
    EventBus.getDefault().post(roomExitFailedEvent);
  }

  /**
   * "requestId", "roomJid", "roomSubject" and "participantJids" are required. The participant list
   * is only logged. The room is recorded with the current user as creator before the completion
   * notice is sent with requestId.
   */
  private static void processCreateChatRoomSucceed(Context ctx, JSONObject data)
      throws JSONException
  {
    String requestId = data.getString("requestId");
    String roomJID = data.getString("roomJid");
    String subject = data.getString("roomSubject");
    JSONArray memberJids = data.getJSONArray("participantJids");
    Log.d(ChatEventManager.class.getName(), "createChatRoomSucceed roomJID:" + roomJID + ", subject:" + subject + ", participantJIDs:" + memberJids);

    ChatRoomManager.selfCreateChatRoom(ctx, subject, PreferencesUtil.getUserJid(ctx), roomJID);
    ChatRoomManager.notifySelfCreateChatRoomDone(ctx, roomJID, requestId);
  }

  /**
   * "roomJid" is required; the error text falls back to "UnknownError".
   */
  private static void processCreateChatRoomFailed(Context ctx, JSONObject data)
      throws JSONException
  {
    ChatRoomManager.notifySelfCreateChatRoomFailed(ctx, data.getString("roomJid"), errorMsg(data));
  }

  /**
   * Only logs, but both keys are still required, so a missing one throws to the dispatcher.
   */
  private static void inviteRoomParticipantsSucceed(JSONObject data)
      throws JSONException
  {
    String roomJID = data.getString("roomJid");
    JSONArray memberJids = data.getJSONArray("participantJids");

    Log.d(ChatEventManager.class.getName(), "inviteRoomParticipantsSucceed roomJID:" + roomJID + ", participantJIDs:" + memberJids);
  }

  /**
   * Logging only; the required keys behave as in the success case.
   */
  private static void inviteRoomParticipantsFailed(JSONObject data)
      throws JSONException
  {
    String roomJID = data.getString("roomJid");
    JSONArray memberJids = data.getJSONArray("participantJids");
    String errorMsg = errorMsg(data);

    Log.e(ChatEventManager.class.getName(), "inviteRoomParticipantFailed roomJID:" + roomJID + ", participantJIDs:[" + memberJids + "], errorMsg:" + errorMsg);
  }

  /**
   * Stores a prompt message from a direct sender, always returning false. Unlike
   * handleNormalChatEvent, "text" is required here. Non-customer senders keep MSG_TYPE_PROMPT with
   * the raw text. The mention check always uses the original text, even when stored content
   * becomes the props JSON.
   */
  private static boolean notifyPromptMessageReceived(Context ctx, long chatEventId, JSONObject data, boolean isRead, boolean isPlayed, boolean isOldChatEvent)
      throws JSONException
  {
    String senderJid = data.getString("fromJid");
    String packetId = data.getString("packetId");
    String content = data.getString("text");
    long timestamp = data.getLong("timestamp");

    JSONObject props = data.getJSONObject("props");
    long duration = props.optLong("duration", 0L);
    senderJid = JidUtil.jidTranslate(senderJid);
    int msgType = ChatRoomDBConst.MSG_TYPE_PROMPT;
    String msgContent = content;
    if (JidUtil.isCustomerJid(senderJid))
    {
      if (props.has("promptType"))
      {
        // Customer prompt types map onto dedicated message types
        switch (props.getInt("promptType"))
        {
        case 17:
          msgType = ChatRoomDBConst.MSG_TYPE_CUSTOMER_SYS_CLOSED;
          break;
        case 11:
          msgType = ChatRoomDBConst.MSG_TYPE_CUSTOMER_UNREGISTRATION;
          break;
        case 12:
          msgType = ChatRoomDBConst.MSG_TYPE_CUSTOMER_TIMEOUT;
          break;
        case 13:
          msgType = ChatRoomDBConst.MSG_TYPE_CUSTOMER_AGENT_CLOSED;
          break;
        case 14:
          msgType = ChatRoomDBConst.MSG_TYPE_CUSTOMER_ADMIN_CLOSED;
          break;
        case 15:
          msgType = ChatRoomDBConst.MSG_TYPE_CUSTOMER_SYS_REASSIGNED;
          break;
        case 16:
          msgType = ChatRoomDBConst.MSG_TYPE_CUSTOMER_AGENT_REASSIGNED;
          break;
        case 19:
          msgType = ChatRoomDBConst.MSG_TYPE_CUSTOMER_MSG_SEND_FAILED;
          break;
        default:
          break;
        }
        // Once promptType is present, the stored content becomes the whole props JSON, even for
        // codes the default branch leaves as MSG_TYPE_PROMPT.
        msgContent = props.toString();
      }
      // Customer handling runs for every customer prompt, with or without promptType.
      CustomerManager.handleCustomer(ctx, senderJid, props, isOldChatEvent);
    }
    MsgBean msgBean = new MsgBean();
    msgBean.setChatEventId(chatEventId);
    msgBean.setSyncEventId(-1L);
    msgBean.setChatRoomId(senderJid);
    msgBean.setPacketId(packetId);
    msgBean.setStatus(ChatRoomDBConst.MSG_STATUS_RECEIVED);
    msgBean.setFromJid(senderJid);
    msgBean.setToJid(PreferencesUtil.getUserJid(ctx));
    msgBean.setContent(msgContent);
    msgBean.setMsgType(msgType);
    msgBean.setDuration(duration);
    msgBean.setRead(isRead);
    msgBean.setPlayed(isPlayed);
    msgBean.setReadCount(0);
    msgBean.setReaderList(null);
    msgBean.setAtMe(isAtMe(ctx, content));
    msgBean.setProps(props.toString());
    msgBean.setLazy(false);

    ChatRoomManager.newIncomingChatMsg(ctx, senderJid, msgBean, timestamp, isOldChatEvent);

    if (!isOldChatEvent)
    {
      EventBus.getDefault().post(new ContactHistoryChangedEvent());
      EventBus.getDefault().post(new ChatMsgChangedEvent(senderJid));
    }
    // Same popup rule as other direct messages: notifications enabled and an unread event.
    if ((ChatRoomManager.isNotificationEnabled(ctx, senderJid)) && (!isRead))
    {
      PopupMsg popupMsg = PopupMsgUtil.convertPopupMsg(ctx, senderJid, packetId);

      NotificationPopUpEvent event = new NotificationPopUpEvent(popupMsg);
      event.setOldChatEvent(isOldChatEvent);
      EventBus.getDefault().post(event);
    }
    return false;
  }
}
