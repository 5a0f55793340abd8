/*
 * Describes a text, audio or location chat message and converts it into web actions, in the same
 * way as ChatSendFileTask. It builds either one ActionObj per receiver with room or direct
 * routing, or a single multi-receiver action. Both paths add a customer session id when one is
 * known, and a refPacketId when a quoted id is set. They then call getMessageCommon for the
 * content, the type and the optional duration, coordinates and title.
 */
package com.torbeto.mobile.ezuc.agent;

import android.content.Context;

import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.mobile.ezuc.connection.web.ActionObj;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.util.JidUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 傳送文字訊息
 */
public class ChatSendMsgTask extends ChatTaskBase implements ChatUploadTask {

    /**
     * Packet id of the quoted message; when it is blank or null, no refPacketId is sent.
     */
    private String quotePackageId;
    /**
     * Sent as content. ChatActionUtil puts Base64 of originalContent here for text and location,
     * and already-encoded data for audio.
     */
    private String encodeText;
    private String originalContent;
    private int type;
    /**
     * The optional fields stay null unless set, and only non-null ones are written to the action.
     */
    private Long duration = null;
    private Double latitude = null;
    private Double longitude = null;
    private String title = null;

    /**
     * packageId is stored as quotePackageId and is not this message's own id; each receiver
     * carries its own packet id.
     */
    public ChatSendMsgTask(String packageId, List<ChatReceiver> chatReceiverList, String encodeText, String originalContent, int type) {
        this.encodeText = encodeText;
        this.originalContent = originalContent;
        this.type = type;
        this.chatReceiverList = chatReceiverList;
        quotePackageId = packageId;
    }

    @Override
    public String getInfo() {
        return "ChatMsgTask(" + this.type + ") to " + this.getReceiverJidStr();
    }

    public String getEncodeText() {
        return encodeText;
    }

    public String getOriginalContent() {
        return originalContent;
    }

    public int getType() {
        return type;
    }

    public void setEncodeText(String encodeText) {
        this.encodeText = encodeText;
    }

    public void setOriginalContent(String originalContent) {
        this.originalContent = originalContent;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Long getDuration() {
        return duration;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getTitle() {
        return title;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public List<ActionObj> getMsgAction(Context context) {
        List<ActionObj> list = new ArrayList<>();
        for (ChatReceiver receiver : this.chatReceiverList) {
            ActionObj actionObj;
            // Room jids take multiChat.sendRoomTextMsg keyed by roomJid; all others take
            // chat.sendTextMsg keyed by receiverJid.
            if (JidUtil.isChatConfJid(receiver.getReceiverJid())) {
                //群組
                actionObj = new ActionObj("multiChat.sendRoomTextMsg");
                actionObj.setValue("roomJid", receiver.getReceiverJid());
            } else {
                actionObj = new ActionObj("chat.sendTextMsg");
                actionObj.setValue("receiverJid", receiver.getReceiverJid());
            }
            actionObj.setValue("packetId", receiver.getPacketId());

            // The session id is looked up for each customer receiver and skipped when it is
            // missing or blank.
            if (JidUtil.isCustomerJid(receiver.getReceiverJid())) {
                LiteCustomer liteCustomer = CustomerManager.getCustomerInfo(context, JidUtil.convertKey(receiver.getReceiverJid()));
                if (liteCustomer != null && StringUtils.isNotBlank(liteCustomer.getSessionId())) {
                    actionObj.setValue("sessionId", liteCustomer.getSessionId());
                }
            }
            // The same quoted id is put on every receiver's action.
            if (StringUtils.isNotBlank(quotePackageId)) {
                actionObj.setValue("refPacketId", quotePackageId);
            }
            getMessageCommon(actionObj);
            list.add(actionObj);
        }
        return list;
    }

    @Override
    public ActionObj getMultiReceiverMsgAction(Context context) {
        // Batching keeps each receiver's own packetId in receiverInfo. Room jids get no special
        // handling here, unlike in getMsgAction.
        ActionObj actionObj = new ActionObj("chat.sendMultiTextMsg");
        List<Map> listReceiver = new ArrayList<>();
        for (ChatReceiver receiver : this.chatReceiverList) {
            Map<String, String> m = new HashMap<>();
            m.put("packetId", receiver.getPacketId());
            m.put("receiverJid", receiver.getReceiverJid());
            if (JidUtil.isCustomerJid(receiver.getReceiverJid())) {
                LiteCustomer liteCustomer = CustomerManager.getCustomerInfo(context, JidUtil.convertKey(receiver.getReceiverJid()));
                if (liteCustomer != null && StringUtils.isNotBlank(liteCustomer.getSessionId())) {
                    m.put("sessionId", liteCustomer.getSessionId());
                }
            }
            listReceiver.add(m);
        }
        actionObj.setValue("receiverInfo", listReceiver);
        if (StringUtils.isNotBlank(quotePackageId)) {
            actionObj.setValue("refPacketId", quotePackageId);
        }
        getMessageCommon(actionObj);
        return actionObj;

    }

    /**
     * Adds content, type and the optional fields to an action that already holds the routing
     * fields.
     */
    public void getMessageCommon(ActionObj actionObj) {
        // base64Encode is true only when the type equals the text, punch-card or location constant
        // from ChatRoomDBConst; any other type sends false.
        boolean base64Encode = getType() == ChatRoomDBConst.MSG_TYPE_TEXT || getType() == ChatRoomDBConst.MSG_TYPE_PUNCHCARD || getType() == ChatRoomDBConst.MSG_TYPE_LOCATION;

        actionObj.setValue("content", this.getEncodeText());
        actionObj.setValue("type", this.getType());
        if (this.getDuration() != null) {
            actionObj.setValue("duration", this.getDuration());
        }
        if (this.getLatitude() != null) {
            actionObj.setValue("latitude", this.getLatitude());
        }
        if (this.getLongitude() != null) {
            actionObj.setValue("longitude", this.getLongitude());
        }
        if (this.getTitle() != null) {
            actionObj.setValue("title", this.getTitle());
        }

        actionObj.setValue("base64Encode", base64Encode);
        // The list names content, type, base64Encode and the optional fields with sessionId;
        // refPacketId is not in it.
        actionObj.setValue("paraNoReturn", "content,type,base64Encode,duration," +
                "latitude,longitude,title,sessionId");
    }

    public String getQuotePackageId() {
        return quotePackageId;
    }

    public void setQuotePackageId(String quotePackageId) {
        this.quotePackageId = quotePackageId;
    }
}
