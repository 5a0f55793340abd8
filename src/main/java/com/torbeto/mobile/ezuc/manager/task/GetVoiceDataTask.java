/*
 * Syncs voice messages and personal recordings from one JSON payload into the local voice-message
 * store and, on older server API levels, into chat-room messages. run parses the VoiceMessage
 * array as type 0 and the PersonalRecord array as type 1, saves the server timestamp and posts a
 * refresh event. For each entry, parseArray builds a VoiceItem and rewrites its caller identity
 * with configureVoiceItem. It then inserts the item when no row exists for that id and type, or
 * pushes its read and played flags into the existing rows. updateNameForDisp is a separate static
 * helper that sets a display name from an already resolved type.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBVoiceMsg;
import com.torbeto.mobile.ezuc.event.ChagMsgPlayedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgChangedEvent;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.DeletedContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.PhoneMatcher;
import com.torbeto.mobile.ezuc.manager.PhoneMatcherResult;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.ChatRoomUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.MobileAddressBookUtil;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetVoiceDataTask extends ExThread {

    /**
     * Server payload holding both arrays; when it is null, run skips parsing and the event and
     * only deregisters the task.
     */
    private final JSONObject mDataObj;
    /**
     * Saved as the sync timestamp only after both arrays have been fetched and parsed without a
     * JSONException escaping.
     */
    private final long mTimestamp;

    public GetVoiceDataTask(final Context ctx,
                            final JSONObject obj,
                            final long stamp) {

        super(ctx, "GetVoiceDataTask");

        mDataObj = obj;
        mTimestamp = stamp;
    }

    public void run() {

        if (mDataObj != null) {
            try {
                final JSONArray arrayPRecord = mDataObj.getJSONArray("PersonalRecord");
                // Both arrays are fetched before either is parsed, so a missing key throws here
                // and nothing is stored and the timestamp is not saved.
                final JSONArray arrayVM = mDataObj.getJSONArray("VoiceMessage");

                parseArray(arrayVM, 0);
                parseArray(arrayPRecord, 1);

                PreferencesUtil.setTimeStamp(mCtx, "record.listVoiceMessageAndPersonalReocrd.TimeStamp", mTimestamp);
            } catch (final JSONException e) {
                Log.e(getClass().getSimpleName(), "doParseContent", e);
            }

            // Posted even after a JSONException, so listeners still refresh whatever was stored
            // before the failure.
            EventBus.getDefault().post(new EventBusMessage(8104));
        }

        cleanUp();
    }

    /**
     * type selects the source table (0 voice messages, 1 personal records) for the parser and the
     * database lookups, while ioFlag is taken from each item's group. A JSON failure is logged,
     * and the entry is skipped only if no item was parsed before it.
     */
    private void parseArray(JSONArray array, int type) {
        int num;
        long vmId;
        int ioFlag = ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE;
        int groupFlag = 0;
        // Receives the packet id of a newly created chat message so the stored item can later find
        // that message again.
        String extraStr = null;

        num = array.length();

        JSONObject obj;
        VoiceItem itemPk;
        VoiceItem itemDb;
        for (int j = 0; j < num; ++j) {
            // A fresh wrapper for each entry carries vmId, the raw entry under "vm" or "record",
            // and message_type to the chat message builders.
            obj = new JSONObject();
            itemPk = null;
            itemDb = null;

            try {
                JSONObject jsOb = array.getJSONObject(j);
                itemPk = VoicemailManager.parse(mCtx, jsOb, type);
                groupFlag = itemPk.getGroup();

                // Group 0 gives a voice message; any other group value, for example 1 or 2, gives
                // a personal record.
                if (groupFlag == 0) {
                    ioFlag = ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE;
                } else {
                    ioFlag = ChatRoomDBConst.MSG_TYPE_PERSONALRECORD;
                }

                vmId = itemPk.getId();
                obj.put("vmId", vmId);

                if (ioFlag == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE) {
                    obj.put("vm", jsOb);
                } else {
                    obj.put("record", jsOb);
                }

                obj.put("message_type", ioFlag);
            } catch (JSONException e) {
                Log.e("VoiceItem", "parseArray", e);
            }

            if (itemPk != null) {
                // Must run before the lookup and the chat builders, because it rewrites the type,
                // DB id and sometimes the name that both of them use.
                configureVoiceItem(mCtx, itemPk);
                // Looked up by server id and this array's type, so the same id in the two arrays
                // maps to separate rows.
                itemDb = UCDBVoiceMsg.getVoiceItem(mCtx, itemPk.getId(), type);

                if (null == itemDb) {
                    // On older API levels, new items are also mirrored as chat-room messages, and
                    // the returned packet id is stored with the item.
                    if (ApiVersion.isApi3Earlier(mCtx)) {
                        // LINE_TYPE_8 items, which configureVoiceItem keys by phone number, use
                        // the number-and-site builder; all other types use the builder keyed by DB
                        // id.
                        if (itemPk.getType().equals("LINE_TYPE_8")) {
                            extraStr = ChatRoomManager.newInboundNumRecordMsg(mCtx, itemPk.getDuration(), itemPk.getNumber(), itemPk.getSite(), itemPk.getEndTime(), itemPk.isRead(), itemPk.isPlayed(), ioFlag, obj, true);
                        } else {
                            extraStr = ChatRoomManager.newInboundRecordMsg(mCtx, itemPk.getDuration(), itemPk.getNumber(), itemPk.getName(), itemPk.getDBId(), itemPk.getDBId(), itemPk.getEndTime(), itemPk.isRead(), itemPk.isPlayed(), ioFlag, obj, true);
                        }
                        itemPk.setPacketId(extraStr);
                    }
                    //insert
                    UCDBVoiceMsg.addVoiceItem(mCtx, itemPk);
                } else {
                    if (ApiVersion.isApi3Earlier(mCtx)) {
                        String packetId = itemDb.getPacketId();
                        if (packetId != null) {
                            Message msg = UCDBMessage.findMsgByPacketId(mCtx, packetId);

                            if (null != msg) {
                                boolean changePlayState = false;
                                // Only a change from false locally to true from the server sets
                                // the flag. For example, local played false with server played
                                // true triggers it, but server false over local true does not.
                                if (!msg.isPlayed() && itemPk.isPlayed()) changePlayState = true;
                                if (!msg.isRead() && itemPk.isRead()) changePlayState = true;
                                //update
                                UCDBMessage.updateChatRoomMsgReadPlayedStatusByPacketId(mCtx,
                                        packetId,
                                        itemPk.isRead(),
                                        itemPk.isPlayed());
                                // The flags are written in every case, but the played event fires
                                // only for the newly set values detected above.
                                if (changePlayState) {
                                    ChagMsgPlayedEvent playedEvent = new ChagMsgPlayedEvent();
                                    playedEvent.setPacketId(packetId);
                                    EventBus.getDefault().post(playedEvent);
                                }
                            }

                        }
                    }


                    //update
                    UCDBVoiceMsg.updateVoiceItem(mCtx, String.valueOf(itemPk.getId()), type, itemPk.isRead(), itemPk.isPlayed());
                }
            }

        }

        // Posted once per array after the loop, not per item, and also when the array is empty.
        EventBus.getDefault().post(new ChatMsgChangedEvent("__EXTERNAL_TRUNK_CALL_GROUP__"));
        EventBus.getDefault().post(new ContactHistoryChangedEvent());
    }


    /**
     * Contact-backed types look up the contact and fall back to the number on a miss. LINE_TYPE_6
     * and LINE_TYPE_7 keep the old name on a miss, and room types take the room title. Unknown
     * types, or contact types with a null DB id, leave the name unchanged.
     */
    public static void updateNameForDisp(Context ctx, VoiceItem vi) {
        if ("EMPLOYEE".equals(vi.getType())) {
            if (vi.getDBId() != null) {
                // For EMPLOYEE the DB id must parse as a long after trimming, for example " 42 "
                // gives 42; otherwise parseLong throws NumberFormatException.
                LiteContact con = UCDBContact.getContactByEmpId(ctx, Long.parseLong(vi.getDBId().trim()));
                if (con != null) {
                    vi.setName(ContactManager.getContactFullName(con));
                } else {
                    vi.setName(vi.getNumber());
                }
            }
        } else if ("LOCATION".equals(vi.getType())) {
            if (vi.getSite() != null && vi.getNumber() != null) {
                LiteContact con = UCDBContact.getContactByLodId(ctx, vi.getSite(), vi.getNumber());
                if (con != null) {
                    vi.setName(ContactManager.getContactFullName(con));
                } else {
                    vi.setName(vi.getNumber());
                }
            }
        } else if ("TRUNK".equals(vi.getType())) {
            vi.setName(PhoneNoUtil.getPhoneNumDisp(ctx, vi.getSite(), vi.getNumber()));
        } else if ("LINE_TYPE_1".equals(vi.getType())) {
            if (vi.getDBId() != null) {
                LiteContact con = ContactManager.getContact(ctx, vi.getDBId());
                if (con != null) {
                    vi.setName(ContactManager.getContactFullName(con));
                } else {
                    vi.setName(vi.getNumber());
                }
            }
        } else if ("LINE_TYPE_2".equals(vi.getType())) {
            if (vi.getDBId() != null) {
                LiteContact con = ContactManager.getContact(ctx, vi.getDBId());
                if (con != null) {
                    vi.setName(ContactManager.getContactFullName(con));
                } else {
                    vi.setName(vi.getNumber());
                }
            }
        } else if ("LINE_TYPE_6".equals(vi.getType())) {
            if (vi.getDBId() != null) {
                LiteMyContact con = UCDBExternalContact.getExternalContactById(ctx, JidUtil.trimExternalContactId(vi.getDBId()));
                if (con != null) {
                    vi.setName(con.getName());
                }
            }
        } else if ("LINE_TYPE_7".equals(vi.getType())) {
            if (vi.getDBId() != null) {
                final String mobileName = MobileAddressBookUtil.getName(ctx, JidUtil.trimMobileContactId(vi.getDBId()));
                if (mobileName != null) {
                    vi.setName(mobileName);
                }

            }
        } else if ("LINE_TYPE_8".equals(vi.getType())) {
            // With no name, the raw number is shown; otherwise the number is reformatted with its
            // site for display.
            if (vi.getName() == null) {
                vi.setName(vi.getNumber());
            } else {
                vi.setName(PhoneNoUtil.getPhoneNumDisp(ctx, vi.getSite(), vi.getNumber()));
            }
        } else if ("LINE_TYPE_4".equals(vi.getType())) {
            vi.setName(ChatRoomUtil.getChatRoomTitle(ctx, ChatRoomManager.getChatRoom(ctx, vi.getDBId())));
        } else if ("LINE_TYPE_5".equals(vi.getType())) {
            vi.setName(ChatRoomUtil.getConfRoomTitle(ctx, ChatRoomManager.getChatRoom(ctx, vi.getDBId()), MeetmeManager.getStaticMeetme(ctx, vi.getDBId()), false));
        }


    }


    /**
     * Converts EMPLOYEE and LOCATION items to LINE_TYPE_1 or LINE_TYPE_2 when a jid is present or
     * a contact matches. Otherwise they become LINE_TYPE_8 with DB id number@phonenumber if a
     * number is present, and are left unchanged if not. Every other type starts as LINE_TYPE_8 and
     * may be upgraded by the phone matcher.
     */
    public static void configureVoiceItem(Context ctx, VoiceItem vi) {

        if ("EMPLOYEE".equals(vi.getType())) {
            if (vi.getJid() != null) {
                final String mobileContactId = vi.getJid();
                // A jid found among deleted contacts is not linked to a contact; the item falls
                // back to its phone number instead.
                if (!DeletedContactManager.existDeletedContact(ctx, mobileContactId)) {

                    vi.setType("LINE_TYPE_1");
                    vi.setDBId(vi.getJid());
                    // The returned contact is not used here.
                    ContactManager.getContact(ctx, vi.getJid());

                } else {
                    if (vi.getNumber() != null) {
                        vi.setType("LINE_TYPE_8");
                        vi.setDBId(vi.getNumber() + "@phonenumber");
                    }
                }
            } else if (vi.getDBId() != null) {
                // Here the DB id holds a numeric employee id, and the matched contact's jid
                // replaces it.
                LiteContact con = UCDBContact.getContactByEmpId(ctx, Long.parseLong(vi.getDBId().trim()));

                if (con != null) {

                    vi.setType("LINE_TYPE_1");
                    vi.setDBId(con.getJid());
                } else {
                    if (vi.getNumber() != null) {
                        vi.setType("LINE_TYPE_8");
                        vi.setDBId(vi.getNumber() + "@phonenumber");
                    }
                }

            } else {
                if (vi.getNumber() != null) {
                    vi.setType("LINE_TYPE_8");
                    vi.setDBId(vi.getNumber() + "@phonenumber");
                }
            }

        } else if ("LOCATION".equals(vi.getType())) {
            if (vi.getJid() != null) {

                vi.setType("LINE_TYPE_2");
                vi.setDBId(vi.getJid());
            } else if (vi.getSite() != null && vi.getNumber() != null) {
                LiteContact con = UCDBContact.getContactByLodId(ctx, vi.getSite(), vi.getNumber());

                if (con != null) {

                    vi.setType("LINE_TYPE_2");
                    vi.setDBId(con.getJid());
                } else {
                    if (vi.getNumber() != null) {
                        vi.setType("LINE_TYPE_8");
                        vi.setDBId(vi.getNumber() + "@phonenumber");
                    }
                }
            } else {
                if (vi.getNumber() != null) {
                    vi.setType("LINE_TYPE_8");
                    vi.setDBId(vi.getNumber() + "@phonenumber");
                }
            }
        } else {
            // Set before matching so the item keeps a number-based id when the matcher returns
            // null or an unlisted match type; for example, number 1234 becomes 1234@phonenumber.
            vi.setType("LINE_TYPE_8");
            vi.setDBId(vi.getNumber() + "@phonenumber");
            PhoneMatcherResult result = PhoneMatcher.match(ctx, vi.getNumber(), false);
            if (result != null) {
                // Match types 0 and 4 map to LINE_TYPE_1, 1 to LINE_TYPE_2, 5 to LINE_TYPE_6 and 6
                // to LINE_TYPE_7; any other value keeps the LINE_TYPE_8 default.
                if (result.getMatchType() == 0 || result.getMatchType() == 4) {

                    vi.setType("LINE_TYPE_1");
                    vi.setDBId(result.getTargetJid());
                    vi.setName(result.getTargetName());

                } else if (result.getMatchType() == 1) {

                    vi.setType("LINE_TYPE_2");
                    vi.setDBId(result.getTargetJid());
                    vi.setName(result.getTargetName());

                } else if (result.getMatchType() == 5) {

                    vi.setType("LINE_TYPE_6");
                    vi.setDBId(result.getTargetJid());
                    vi.setName(result.getTargetName());

                } else if (result.getMatchType() == 6) {

                    vi.setType("LINE_TYPE_7");
                    vi.setDBId(result.getTargetJid());
                    vi.setName(result.getTargetName());

                }
            }
        }

    }

    /**
     * Deregisters this task from TaskController; run calls it on every path.
     */
    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }

    @Override
    public String toString() {
        return "GetVoiceDataTask - " + super.toString();
    }
}
