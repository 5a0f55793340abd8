/*
 * Dials a chat room's dynamic conference in two steps. doDial shows a toast, chooses a room name
 * and asks WebAgent to find the room for the chat id. The answer arrives as an EventBus message
 * with tag 4104 on the main thread. onMessage then reads the stored conference room for that chat
 * id and places the SIP call to the meetme prefix plus room number. The constructor registers the
 * helper with the default EventBus, so destroy must be called to unregister it; until then, each
 * tag-4104 message repeats the lookup and the call.
 */
package com.torbeto.mobile.ezuc.agent;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.ToastUtil;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MultiDialDirectHelper {

    private final Context mCtx;

    /**
     * Passed unchanged to callChatRoomDir once the room number is known.
     */
    private final PhoneLineInfo mLineInfoForMeetmeDial;

    private final String mChatId;

    public MultiDialDirectHelper(Context ctx, String chatId,
                                 PhoneLineInfo info) {
        this.mChatId = chatId;
        this.mCtx = ctx;
        this.mLineInfoForMeetmeDial = info;

        // /////////////////////////////////////////////////////////////////////////////////
        // Attach a web-service-response event
        EventBus.getDefault().register(this);

    }

    public synchronized void destroy() {
        // /////////////////////////////////////////////////////////////////////////////////
        // Detach the web-service-response event
        EventBus.getDefault().unregister(this);
    }

    /**
     * The room name is the meetme name if one exists for the chat id. Otherwise it is the chat
     * room subject when ChatRoomManager.nameExist accepts it, and otherwise the generic chat room
     * label.
     */
    public void doDial() {
        ToastUtil.show(mCtx, mCtx.getString(R.string.call_label_dialing), Toast.LENGTH_SHORT);

        String nameDyncConfRoom = null;
        LiteConferenceRoom conf = MeetmeManager.getMeetme(mCtx, mChatId);
        if (conf != null) {
            nameDyncConfRoom = conf.getName();
        } else {
            ChatRoomInfo chatRoomInfo = UCDBChatRoom.getChatRoom(mCtx, mChatId);

            if (chatRoomInfo != null) {
                if (ChatRoomManager.nameExist(chatRoomInfo)) {
                    nameDyncConfRoom = chatRoomInfo.getSubject();
                }
            }
            if (nameDyncConfRoom == null) {
                nameDyncConfRoom = mCtx.getString(R.string.chatroom_label);
            }
        }

        // Launch a web-service for retrieving meetme-room-no
        long pbxId = PreferencesUtil.getSipUsePbxSite(mCtx);
        // Only starts the request; the call itself is placed later, in onMessage.
        WebAgent.getInstance(mCtx).findDyncConfRoom(pbxId, mChatId, nameDyncConfRoom);
    }


    /**
     * Accept web-service-response(EventBus-message)
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage eventBusMessage) {
        // 4104: result of the dynamic conference room lookup
        if (eventBusMessage.getTag() == 4104) {

            // Read from the local DB, not from the message. If no room is stored for this chat id,
            // exten stays null and the method only logs.
            LiteConferenceRoom existConf = UCDBConf.getConfRoomByChatRoomId(mCtx, mChatId);

            String exten = null;
            if (existConf != null) {
                String prefixMeetme = OutboundPrefixManager.getMeetmePrefix(mCtx);
                exten = prefixMeetme + existConf.getRoomNo();
            }

            if (StringUtils.isBlank(exten)) {
                Log.e("MultiDialDirectHelper", "findDyncRoomNoResultBack exten is still null");
                return;
            }

            // Do sip call
            PhoneAgent.getInstance(mCtx).callChatRoomDir(0, exten, mLineInfoForMeetmeDial);
        }
    }
}
