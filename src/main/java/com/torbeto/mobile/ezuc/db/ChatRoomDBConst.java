/*
 * Holds the column names and coded values for the chat room, room participant and message tables,
 * shared through a static import with ChatDataHelper's projections, readers and update builders.
 * Several names repeat across tables. chatRoomId keys a room, its participants and its messages,
 * and status is used by the room, participant and message tables, so a query joining them must
 * qualify the column. Message types are ints stored in msg_type, and statuses are strings stored
 * in the message status column.
 */
package com.torbeto.mobile.ezuc.db;

public class ChatRoomDBConst {

    // chat room columns
    public static final String KEY_CHAT_ROOM_ID = "chatRoomId";
    public static final String KEY_SUBJECT = "subject";
    public static final String KEY_SUBJECT_OWNER_ID = "subjectOwnerId";
    public static final String KEY_TYPE = "type";
    /**
     * The four deprecated room columns are absent from chatRoomSelectColumns, so setChatRoomValue
     * never reads them.
     */
    @Deprecated
    public static final String KEY_LAST_MSG_ID = "lastMsgId";
    @Deprecated
    public static final String KEY_LAST_MSG_TIME = "lastMsgTime";
    @Deprecated
    public static final String KEY_LAST_SYS_MSG_TIME = "lastSysMsgTime";
    @Deprecated
    public static final String KEY_STATUS = "status";
    public static final String KEY_MEMBER_TIMESTAMP = "memberTimestamp";
    /**
     * Despite the constant's name, the column is lastNotifyTime and holds a long value read into
     * setLastNotifyTime.
     */
    public static final String KEY_CHAT_ROOM_NOTIFY_ID = "lastNotifyTime";
    public static final String KEY_CHAT_ROOM_ON_TOP = "onTop";
    public static final String KEY_MSG_AT_ME = "atMe";

    /**
     * Room type codes, stored in the type column and read with getInt into ChatRoomInfo.setType;
     * the values run from 0 to 7 without gaps.
     */
    public static final int CHAT_TYPE_ONE_TO_ONE = 0;
    public static final int CHAT_TYPE_CHAT = 1;
    public static final int CHAT_TYPE_CONFERENCE = 2;
    public static final int CHAT_TYPE_PHONE = 3;
    public static final int CHAT_TYPE_LOC = 4;
    public static final int CHAT_TYPE_MY_CONTACT = 5;
    public static final int CHAT_TYPE_MOBILE_CONTACT = 6;
    public static final int CHAT_TYPE_API_USER = 7;

    // chat room participant columns
    public static final String KEY_CHAT_ROOM_P_ROOM_ID = "chatRoomId";
    /**
     * Participant rows reuse the room table's chatRoomId name for their room key.
     */
    public static final String KEY_CHAT_ROOM_P_JID = "jid";
    public static final String KEY_CHAT_ROOM_P_ROLE = "role";
    public static final String KEY_CHAT_ROOM_P_STATUS = "status";

    /**
     * Role codes for the participant role column; 0 and other values are not given names here.
     */
    public static final int PARTICIPANT_TYPE_ADMIN = 1;
    public static final int PARTICIPANT_TYPE_OWNER = 2;

    // message columns
    public static final String KEY_MSG_ID = "id";
    public static final String KEY_MSG_CHAT_MSG_ID = "chatMsgId";
    /**
     * errorMsg is not in msgSelectColumns, so Message objects filled by setMsgValue never carry
     * it.
     */
    public static final String KEY_ERROR_MSG = "errorMsg";
    public static final String KEY_MSG_STATUS = "status";
    public static final String KEY_MSG_FROM_JID = "fromJid";
    public static final String KEY_MSG_TO_JID = "toJid";
    public static final String KEY_MSG_CONTENT = "content";
    public static final String KEY_MSG_CONTENT_TYPE = "contentType";
    public static final String KEY_MSG_FILE_NAME = "fileName";
    public static final String KEY_MSG_FILE_SIZE = "fileSize";
    public static final String KEY_MSG_FILE_LOCAL_PATH = "fileLocalPath";
    public static final String KEY_MSG_FILE_DOWNLOAD_URL = "fileDownloadURL";
    public static final String KEY_MSG_TIMEZONE = "timeZone";
    public static final String KEY_MSG_CREATE_TIMESTAMP = "createTime";
    public static final String KEY_MSG_SERVER_TIMESTAMP = "serverTime";
    /**
     * Stored as msg_type, unlike the camel-case names of the other message columns; it holds one
     * of the MSG_TYPE codes below.
     */
    public static final String KEY_MSG_TYPE = "msg_type";
    /**
     * ChatDataHelper treats playstatus as the read flag and isListen as the played flag, each 1
     * for set and 0 for clear.
     */
    public static final String KEY_MSG_PLAY_STATUS = "playstatus";
    public static final String KEY_MSG_IS_LISTEN = "isListen";
    public static final String KEY_MSG_DURATION = "duration";
    public static final String KEY_MSG_NOTICE_CONTENT = "noticeContent";
    public static final String KEY_MSG_NOTICE_THUMBNAIL = "noticeThumbnail";
    public static final String KEY_MSG_CHAT_EVENT_ID = "chatEventId";
    public static final String KEY_MSG_SYNC_EVENT_ID = "syncEventId";
    public static final String KEY_MSG_READ_COUNT = "readCount";
    public static final String KEY_MSG_READER_LIST = "readerList";
    /**
     * Same string as the room key, so a message row's chatRoomId can be matched directly to a
     * room's.
     */
    public static final String KEY_MSG_CHAT_ROOM_ID = "chatRoomId";
    public static final String KEY_EXTRA_PROPS = "extraProps";
    public static final String KEY_MSG_LAZY_CONTENT = "lazyContent";
    public static final String KEY_MSG_PHONE_NUMBER = "phoneNumber";
    public static final String KEY_MSG_IS_RECALLED = "isRecalled";
    public static final String KEY_MSG_IS_OUTBOUND_TRUNK = "isOutboundTrunk";
    public static final String KEY_MSG_MIME_TYPE = "mimeType";
    public static final String KEY_MSG_EXTRA_TEXT = "extraText";
    public static final String KEY_MSG_PHONE_MERGE_FLAG = "phoneMergeFlag";
    public static final String KEY_MSG_CONTACT_RECORD_ID = "contactRecordId";
    public static final String KEY_MSG_TITLE = "title";

    // for msg info type
    public static final int MSG_TYPE_TEXT = 0;
    /**
     * Message type codes are not contiguous. 3 and 10 have no constant, and later groups jump to
     * 20, 99, the 200s, 300s and 1000s, so code must compare a type against the constants rather
     * than use it as an array index or range bound.
     */
    public static final int MSG_TYPE_AUDIO = 1;
    public static final int MSG_TYPE_FILE = 2;
    public static final int MSG_TYPE_VIDEO = 4;
    public static final int MSG_TYPE_IMAGE = 5;
    public static final int MSG_TYPE_AUDIO_MP3 = 6;
    public static final int MSG_TYPE_ANNOUNCEMENT = 7;
    public static final int MSG_TYPE_LOCATION = 8;
    public static final int MSG_TYPE_PUNCHCARD = 9;
    public static final int MSG_TYPE_DOCUMENT = 11;
    public static final int MSG_TYPE_VOICEMESSAGE = 12;
    public static final int MSG_TYPE_PERSONALRECORD = 13;

    public static final int MSG_TYPE_FAX_NONE = 20;
    public static final int MSG_TYPE_FAX_IN = 21;
    public static final int MSG_TYPE_FAX_OUT = 22;
    /**
     * Declared beside the fax group but numbered with the 1001 to 1006 group further down.
     */
    public static final int MSG_TYPE_VOICEMESSAGE_SERVER = 1005;

    public static final int MSG_TYPE_NOTICE = 99;
    public static final int MSG_TYPE_PROMPT_TIME = 200;
    public static final int MSG_TYPE_PROMPT = 201;
    public static final int MSG_TYPE_INVITED_OTHER = 210;
    public static final int MSG_TYPE_INVITED = 211;
    public static final int MSG_TYPE_INVITE_OK = 212;
    public static final int MSG_TYPE_JOINED_SELF = 213;
    public static final int MSG_TYPE_LEFT = 214;
    public static final int MSG_TYPE_SELF_LEFT = 215;
    public static final int MSG_TYPE_KICKED = 216;
    public static final int MSG_TYPE_PHONE_OUTBOUND_TALK = 221;
    public static final int MSG_TYPE_PHONE_OUTBOUND_CANCEL = 222;
    public static final int MSG_TYPE_PHONE_INBOUND_TALK = 223;
    public static final int MSG_TYPE_PHONE_INBOUND_CANCEL = 225;

    public static final int MSG_TYPE_MEETME_JOIN = 231;
    public static final int MSG_TYPE_MEETME_JOIN_OTHER = 232;
    public static final int MSG_TYPE_MEETME_LEAVE = 233;
    public static final int MSG_TYPE_MEETME_LEAVE_OTHER = 234;

    /**
     * Together with 1005 above and 1006 below, these form the contiguous range 1001 to 1006.
     */
    public static final int MSG_TYPE_INBOUND_MISS = 1001;
    public static final int MSG_TYPE_INBOUND_ANSWERED = 1002;
    public static final int MSG_TYPE_OUTBOUND_NO_ANSWER = 1003;
    public static final int MSG_TYPE_OUTBOUND_ANSWERED = 1004;
    public static final int MSG_TYPE_PERSONALRECORD_SERVER = 1006;
    /**
     * Codes 311 to 318 follow the 1000s group in source order but sort numerically after the V2
     * codes below.
     */
    public static final int MSG_TYPE_CUSTOMER_UNREGISTRATION = 311;
    public static final int MSG_TYPE_CUSTOMER_TIMEOUT = 312;
    public static final int MSG_TYPE_CUSTOMER_AGENT_CLOSED = 313;
    public static final int MSG_TYPE_CUSTOMER_ADMIN_CLOSED = 314;
    public static final int MSG_TYPE_CUSTOMER_SYS_REASSIGNED = 315;
    public static final int MSG_TYPE_CUSTOMER_AGENT_REASSIGNED = 316;
    public static final int MSG_TYPE_CUSTOMER_SYS_CLOSED = 317;
    public static final int MSG_TYPE_CUSTOMER_MSG_SEND_FAILED = 318;

    /**
     * V2 join and leave codes come in triples ordered unknown, self, other actor, so within a
     * triple the actor is the offset from its first code. For example,
     * SELF_LEAVE_WITH_OTHERS_ACTOR_OTHER is 264 + 2 = 266. Joins use 251 to 259 and leaves use 261
     * to 269, leaving 260 unassigned.
     */
    public static final int MSG_TYPE_V2_SELF_JOIN_ACTOR_UNKNOWN = 251;
    public static final int MSG_TYPE_V2_SELF_JOIN_ACTOR_SELF = 252;
    public static final int MSG_TYPE_V2_SELF_JOIN_ACTOR_OTHER = 253;

    public static final int MSG_TYPE_V2_SELF_JOIN_WITH_OTHERS_ACTOR_UNKNOWN = 254;
    public static final int MSG_TYPE_V2_SELF_JOIN_WITH_OTHERS_ACTOR_SELF = 255;
    public static final int MSG_TYPE_V2_SELF_JOIN_WITH_OTHERS_ACTOR_OTHER = 256;

    public static final int MSG_TYPE_V2_OTHERS_JOIN_ACTOR_UNKNOWN = 257;
    public static final int MSG_TYPE_V2_OTHERS_JOIN_ACTOR_SELF = 258;
    public static final int MSG_TYPE_V2_OTHERS_JOIN_ACTOR_OTHER = 259;

    public static final int MSG_TYPE_V2_SELF_LEAVE_ACTOR_UNKNOWN = 261;
    public static final int MSG_TYPE_V2_SELF_LEAVE_ACTOR_SELF = 262;
    public static final int MSG_TYPE_V2_SELF_LEAVE_ACTOR_OTHER = 263;

    public static final int MSG_TYPE_V2_SELF_LEAVE_WITH_OTHERS_ACTOR_UNKNOWN = 264;
    public static final int MSG_TYPE_V2_SELF_LEAVE_WITH_OTHERS_ACTOR_SELF = 265;
    public static final int MSG_TYPE_V2_SELF_LEAVE_WITH_OTHERS_ACTOR_OTHER = 266;

    public static final int MSG_TYPE_V2_OTHERS_LEAVE_ACTOR_UNKNOWN = 267;
    public static final int MSG_TYPE_V2_OTHERS_LEAVE_ACTOR_SELF = 268;
    public static final int MSG_TYPE_V2_OTHERS_LEAVE_ACTOR_OTHER = 269;

    // for msg status
    public static final String MSG_STATUS_SENDING = "N";
    /**
     * Single-letter codes and full words such as PROCESSED are all stored in the one message
     * status column, written through ChatDataHelper.createUpdateMsgValues.
     */
    public static final String MSG_STATUS_SEND_ERROR = "E";
    public static final String MSG_STATUS_SENT = "S";
    public static final String MSG_STATUS_DELIVERED = "D";
    public static final String MSG_STATUS_DISPLAYED = "V";
    public static final String MSG_STATUS_SYNC = "Y";
    public static final String MSG_STATUS_RECEIVED = "R";
    public static final String MSG_STATUS_PROCESSED = "PROCESSED";
    public static final String MSG_STATUS_REJECTED = "REJECTED";

    /**
     * Upload states use the same status column as the delivery states, so a message holds one or
     * the other at a time, never both.
     */
    public static final String MSG_STATUS_UPLOAD_SUCCEED = "UPLOAD_SUCCEED";
    public static final String MSG_STATUS_UPLOAD_FAILED = "UPLOAD_FAILED";
    public static final String MSG_STATUS_UPLOADING = "UPLOADING";

}
