/*
 * Opens the app's single SQLite database and builds or migrates its schema. Callers share one
 * instance from getInstance. On a new file the framework calls onCreate, which has the table
 * helper classes create each table and then builds the indexes. On an older file it calls
 * onUpgrade, which runs each versioned step newer than the stored version, in ascending order.
 * Several upgrade steps also backfill new columns from existing rows: pinyin names, translated
 * jids, search fields, phone numbers and durations parsed from message content, and fields read
 * from JSON props. The two conference tables are defined here directly.
 */
package com.torbeto.mobile.ezuc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.ServiceHelper;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.github.stuxuhai.jpinyin.PinyinFormat;
import com.github.stuxuhai.jpinyin.PinyinHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * The framework calls onCreate when the stored version is 0. It calls onUpgrade when the stored
 * version is lower than DATABASE_VERSION, on the first open of the database.
 */
public class UCDBHelper extends SQLiteOpenHelper {

	private static final String TAG = "UCDBHelper";
	// If you change the database schema, you must increment the database version.
	public static final int DATABASE_VERSION = 164;
	public static final String DATABASE_NAME = "ezuc";
	/**
	 * Only used by the upgrade step that drops this table; nothing in onCreate creates it.
	 */
	private static final String TABLE_FREQUENT = "Frequent";
	/**
	 * Dropped by two upgrade steps; IF EXISTS lets both drops run against the same database
	 * without failing.
	 */
	public static final String TABLE_DELETED_CONTACT = "DeletedContact";

    /**
     * Volatile, so a thread that sees a non-null value in the unlocked first check also sees a
     * fully constructed helper.
     */
    private static volatile UCDBHelper db;
	/**
	 * Private monitor for the creation block, so no outside code can hold this lock.
	 */
	private static final Object lock = new Object();
	/**
	 * Application context, used by upgrade steps that change stored preferences.
	 */
	private final Context mCtx;
	/**
	 * One row returned by queryPhoneList for the phone backfill: the message id, its raw content,
	 * its message type, and the subject of the room it belongs to.
	 */
	static class MergeItem {
		long id;
		int msgType;
		String content;
		String roomSuject;

		public void setId(long id) {
			this.id = id;
		}

		public void setMsgType(int msgType) {
			this.msgType = msgType;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public void setRoomSuject(String roomSuject) {
			this.roomSuject = roomSuject;
		}

		public long getId() {
			return id;
		}

		public int getMsgType() {
			return msgType;
		}

		public String getContent() {
			return content;
		}

		public String getRoomSuject() {
			return roomSuject;
		}
	}
	/**
	 * Only the first caller that finds db null builds the helper under the lock. Later calls
	 * return the same instance without locking, and the context they pass is ignored.
	 */
	public static UCDBHelper getInstance(final Context context) {
		// 1. Check if instance is initialized
		if (db == null) {
			// 2a. If null, enter the synchronized statement block
			synchronized (lock) {
				// 3. After acquiring the lock, double-check is instance is still null
				if (db == null) {
					// 4. If still null, instantiate a new instance
					ServiceHelper.callerFinder();
					Log.w(TAG, "UCDBHelper service instance is null, recreate now ! ");
					db = new UCDBHelper(context);
				}
			}
		}
		// 5. Return instance
		return db;
	}

	/**
	 * Both the superclass and mCtx get the application context, so this process-wide singleton
	 * does not keep the caller's own context alive.
	 */
	private UCDBHelper(Context context) {
		super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
		mCtx = context.getApplicationContext();
	}

	/**
	 * Runs only for a file with no schema yet, and no upgrade step runs on a fresh file. So every
	 * table or column an upgrade step adds must also come from one of the create methods called
	 * here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "Create db ................. start ..... ");
		UCDBGroup.createGroupTable(db);
		UCDBGroup.createGroupContactTable(db);
		UCDBSite.createSiteTable(db);
		UCDBSite.createOutboundPrefixTable(db);
		UCDBDept.createDeptTable(db);
		UCDBContact.createContactTable(db);
		UCDBContact.createContactNumberTable(db);
		UCDBContact.createContactOutboundPrefixTable(db);
		createConferenceRoomTable(db);
		createConferenceUserTable(db);
		UCDBChatRoom.createChatRoomTable(db);
		UCDBChatRoom.createChatRoomParticipantTable(db);
		UCDBMessage.createChatMessageTable(db);
		UCDBReaderLog.createReaderLogTable(db); // 讀取記錄
		UCDBExternalContact.createExternalContactTable(db);
		UCDBExternalContact.createExternalNumberTable(db);
		UCDBVoiceMsg.createVoiceTable(db);   // 語音留言
		UCDBCustomer.createCustomerTable(db);
		UCDBBulletin.createBulletinTable(db);
		UCDBRemoteMark.createRemoteMarkTable(db); // Remoting Mark
		UCDBMessageChannel.createMessageChannel(db);
		UCDBDeletedJidContact.createDeletedContact(db);
		UCDBFaxDoc.createFaxDocTable(db);  // 傳真中心
		UCDBRecording.createRecordingTable(db);
		UCDBPunchRecord.createPunchRecordTable(db);
		// Indexes come last because createIndex names tables from most of the helpers above, and
		// it fails on any table that is missing.
		createIndex(db);
		Log.i(TAG, "Create db .................  ..... end ");
	}

	/**
	 * Each step is guarded by oldVersion <= N, and the steps are in ascending order of N, so an
	 * older database replays every later step. For example, oldVersion 140 runs the steps for 140,
	 * 141, 142 and onward to 163. All steps sit in one try. The first step that throws is logged
	 * and every later step is skipped. Because nothing is rethrown, the framework still records
	 * newVersion, so skipped steps do not run on a later open.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "onUpgrade db ................. start ..... " + oldVersion + " " + newVersion);
		try {
			// All three tables here are dropped or created from scratch, so any rows already in
			// the two number tables are lost.
			if (oldVersion <= 91) {
				// 外撥字首Table
				UCDBSite.createOutboundPrefixTable(db);

				db.execSQL("DROP TABLE IF EXISTS " + "ContactNumber");
				UCDBContact.createContactNumberTable(db);

				db.execSQL("DROP TABLE IF EXISTS " + "ContactExternalNumber");
				UCDBExternalContact.createExternalNumberTable(db);

				// Reset stored sync timestamps
				PreferencesUtil.cleanTimestampInfo(mCtx);
			}
			if (oldVersion <= 94) {
				db.execSQL("DROP TABLE IF EXISTS " + "Customer");
				UCDBCustomer.createCustomerTable(db);
			}
			if (oldVersion <= 95) {
				db.execSQL("ALTER TABLE Message ADD COLUMN " + "noticeContent" + " TEXT");
				db.execSQL("ALTER TABLE Message ADD COLUMN " + "noticeThumbnail" + " TEXT");
			}
			// Fills the new column for existing contacts. Only rows with a blank pinyin name and a
			// non-blank display name are updated.
			if (oldVersion <= 96) { // Pinyin display name
				db.execSQL("ALTER TABLE Contact ADD COLUMN " + "dispNameForPinYin" + " TEXT");

				// Init
				try (Cursor cursor = db.query("Contact", ContactDataHelper.contactSelectColumnsForMerge,
						null, null, null, null, null, null)) {
					if (cursor.moveToFirst()) {
						do {
							// Columns are read by position, so
							// ContactDataHelper.contactSelectColumnsForMerge must list jid, first
							// name, last name, display name and pinyin name in that order.
							String jid = cursor.getString(0);
							String fName = cursor.getString(1);
							String lName = cursor.getString(2);
							String dispName = cursor.getString(3);
							String dispNameForPinYin = cursor.getString(4);
							if (StringUtils.isBlank(dispNameForPinYin) && StringUtils.isNotBlank(dispName)) {
								// The display name becomes toneless pinyin joined by spaces. The
								// branches below prefix whichever of last and first name are
								// non-blank, last before first. For example, fName "A", lName "B"
								// and a display name converting to "wang" give "B A wang".
								dispNameForPinYin = PinyinHelper.convertToPinyinString(dispName, " ", PinyinFormat.WITHOUT_TONE);
								if ((StringUtils.isBlank(fName) && StringUtils.isBlank(lName))) { // Init dispName
									// Nothing to do, already set.
								} else if ((StringUtils.isNotBlank(fName) && StringUtils.isBlank(lName))) { // Init First
									dispNameForPinYin = fName + " " + dispNameForPinYin;
								} else if ((StringUtils.isBlank(fName) && StringUtils.isNotBlank(lName))) { // Init Last
									dispNameForPinYin = lName + " " + dispNameForPinYin;
								} else if ((StringUtils.isNotBlank(fName) && StringUtils.isNotBlank(lName))) { // Init Last First
									dispNameForPinYin = lName + " " + fName + " " + dispNameForPinYin;
								}
								ContentValues contentValues = new ContentValues();
								contentValues.put("dispNameForPinYin", dispNameForPinYin);
								db.update("Contact", contentValues, "jid = ?", new String[]{jid});
							}
						} while (cursor.moveToNext());
					}
				} catch (Throwable ex) {
					// Rethrowing passes the failure to the outer catch, which ends the upgrade
					// there.
					throw ex;
				}
			}
			// The column is new, so every external contact is filled without a blank check.
			// Position 0 is read as the row id and position 1 as the name.
			if (oldVersion <= 97) { // Pinyin name for external contacts
				db.execSQL("ALTER TABLE ExternalContact ADD COLUMN " + "nameForPinYin" + " TEXT");

				// Init
				try (Cursor cursor = db.query("ExternalContact", ContactDataHelper.externalSelectColumnsForMerge,
						null, null, null, null, null, null)) {
					if (cursor.moveToFirst()) {
						do {
							String id = cursor.getString(0);
							String name = cursor.getString(1);
							String nameForPinYin = PinyinHelper.convertToPinyinString(name, " ", PinyinFormat.WITHOUT_TONE);
							ContentValues contentValues = new ContentValues();
							contentValues.put("nameForPinYin", nameForPinYin);
							db.update("ExternalContact", contentValues, "id = ?", new String[]{id});
						} while (cursor.moveToNext());
					}
				}
			}
			if (oldVersion <= 99) { // Message
				db.execSQL("ALTER TABLE Message ADD COLUMN " + "chatEventId" + " NUMERIC DEFAULT -1 ");
				db.execSQL("drop index if exists message_eventid_index");
				db.execSQL("create index message_eventid_index on Message(chatEventId)");
				// 將舊資料寫入-1
				ContentValues contentValues = new ContentValues();
				contentValues.put("chatEventId", -1L);
				db.update("Message", contentValues, null, null);
			}
			if (oldVersion <= 100) {
				// 將舊資料裡，ID <= LastMsgId 標示為已聽取(playstatus = 1)
				try (Cursor cursor = db.query("ChatRoom",
						new String[]{"chatRoomId", "lastMsgId"}, null,
						null, null, null, null, null)) {
					if (cursor.moveToFirst()) {
						do {
							String chatRoomId = cursor.getString(0);
							long lastMsgId = cursor.getInt(1);
							ContentValues contentValues = new ContentValues();
							contentValues.put("playstatus", 1);
							// Each room marks its own messages up to and including its lastMsgId.
							// Messages whose room has no ChatRoom row keep their playstatus.
							db.update("Message", contentValues, "chatRoomId = ? AND id <= ?",
									new String[]{chatRoomId, String.valueOf(lastMsgId)});
						} while (cursor.moveToNext());
					}
				}
				db.execSQL("drop index if exists chatroom_lastmsgid_index");
			}
			if (oldVersion <= 102) { // 支援語音留言
				// Existing messages are all set to 1 below, while rows inserted later take the
				// column default of 0.
				db.execSQL("ALTER TABLE Message ADD COLUMN " + "isListen" + " NUMERIC DEFAULT 0 ");
				// 將舊資料寫入
				ContentValues contentValues = new ContentValues();
				contentValues.put("isListen", 1L);
				db.update("Message", contentValues, null, null);
			}

			if (oldVersion <= 103) {
				db.execSQL("create index external_contact_id_index on ExternalContact(id)");
				db.execSQL("create index group_contact_type_index on ChatGroupContact(type)");
			}
			if (oldVersion <= 104) {
				db.execSQL("ALTER TABLE Contact ADD COLUMN " + "outboundPrefixId" + " NUMERIC");
			}
			if (oldVersion <= 105) { // Birth Day
				db.execSQL("ALTER TABLE Contact ADD COLUMN " + "birthdayHideType" + " NUMERIC DEFAULT 1");
			}
			if (oldVersion <= 106) {
				db.execSQL("ALTER TABLE OutboundPrefix ADD COLUMN " + "nameCn" + " TEXT");
				db.execSQL("ALTER TABLE OutboundPrefix ADD COLUMN " + "nameTw" + " TEXT");
				db.execSQL("ALTER TABLE OutboundPrefix ADD COLUMN " + "nameEn" + " TEXT");
				db.execSQL("ALTER TABLE OutboundPrefix ADD COLUMN " + "countryNameCn" + " TEXT");
				db.execSQL("ALTER TABLE OutboundPrefix ADD COLUMN " + "countryNameTw" + " TEXT");
				db.execSQL("ALTER TABLE OutboundPrefix ADD COLUMN " + "countryNameEn" + " TEXT");
				db.execSQL("ALTER TABLE OutboundPrefix ADD COLUMN " + "countryCode" + " TEXT");
				db.execSQL("ALTER TABLE OutboundPrefix ADD COLUMN " + "cityCode" + " TEXT");
			}
			if (oldVersion <= 107) {
				db.execSQL("ALTER TABLE ChatRoom ADD COLUMN " + "lastNotifyTime" + " NUMERIC DEFAULT 0");
			}
			if (oldVersion <= 109) {
				// The inner catches on this step and the next few swallow any error, such as a
				// column that already exists, so the upgrade goes on with the following steps.
				try {
					db.execSQL("ALTER TABLE VoiceMessage ADD COLUMN " + "chatPocketId" + " TEXT");
				}
				catch (Throwable e) {}
			}
			if (oldVersion <= 111) {
				try {
					db.execSQL("ALTER TABLE Customer ADD COLUMN " + "transferred" + " INTEGER DEFAULT 0");
				}
				catch (Throwable e) {}
			}
			if (oldVersion <= 112) {
				try {
					db.execSQL("ALTER TABLE Message ADD COLUMN " + "readCount" + " INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE Message ADD COLUMN " + "readerList" + " TEXT");
				}
				catch (Throwable e) {}
			}

			if (oldVersion <= 113) {
				// The participant index is rebuilt on the pair (chatRoomId, jid).
				db.execSQL("drop index if exists participant_p_jid_index");
				db.execSQL("drop index if exists participant_roomid_jid_index");
				db.execSQL("create index participant_roomid_jid_index on ChatRoomParticipant(chatRoomId,jid)");
			}
			if (oldVersion <= 114) {
				try {
					// Each legacy status code is mapped to a numeric msg_type, and its status is
					// reset to "R". "R" is not one of the matched codes, so no update can catch
					// rows changed by an earlier one, and the order of these updates does not
					// matter.
					ContentValues contentValues = null;
					contentValues = new ContentValues();
					contentValues.put("msg_type", 200);
					contentValues.put("status", "R");
					db.update("Message", contentValues, "status = ? ", new String[]{"T"});
					contentValues = new ContentValues();
					contentValues.put("msg_type", 201);
					contentValues.put("status", "R");
					db.update("Message", contentValues, "status = ? ", new String[]{"P"});
					contentValues = new ContentValues();
					contentValues.put("msg_type", 210);
					contentValues.put("status", "R");
					db.update("Message", contentValues, "status = ? ", new String[]{"IO"});
					contentValues = new ContentValues();
					contentValues.put("msg_type", 211);
					contentValues.put("status", "R");
					db.update("Message", contentValues, "status = ? ", new String[]{"I"});
					contentValues = new ContentValues();
					contentValues.put("msg_type", 212);
					contentValues.put("status", "R");
					db.update("Message", contentValues, "status = ? ", new String[]{"IS"});
					contentValues = new ContentValues();
					contentValues.put("msg_type", 213);
					contentValues.put("status", "R");
					db.update("Message", contentValues, "status = ? ", new String[]{"JS"});
					contentValues = new ContentValues();
					contentValues.put("msg_type", 214);
					contentValues.put("status", "R");
					db.update("Message", contentValues, "status = ? ", new String[]{"L"});
					contentValues = new ContentValues();
					contentValues.put("msg_type", 215);
					contentValues.put("status", "R");
					db.update("Message", contentValues, "status = ? ", new String[]{"LS"});
					contentValues = new ContentValues();
					contentValues.put("msg_type", 216);
					contentValues.put("status", "R");
					db.update("Message", contentValues, "status = ? ", new String[]{"K"});
					contentValues = new ContentValues();
					contentValues.put("msg_type", 221);
					contentValues.put("status", "R");
					db.update("Message", contentValues, "status = ? ", new String[]{"POT"});
					contentValues = new ContentValues();
					contentValues.put("msg_type", 222);
					contentValues.put("status", "R");
					db.update("Message", contentValues, "status = ? ", new String[]{"POC"});
					contentValues = new ContentValues();
					contentValues.put("msg_type", 223);
					contentValues.put("status", "R");
					db.update("Message", contentValues, "status = ? ", new String[]{"PIT"});
					contentValues = new ContentValues();
					contentValues.put("msg_type", 224);
					contentValues.put("status", "R");
					db.update("Message", contentValues, "status = ? ", new String[]{"PIC"});
					contentValues = new ContentValues();
					contentValues.put("msg_type", 231);
					contentValues.put("status", "R");
					db.update("Message", contentValues, "status = ? ", new String[]{"MJ"});
					contentValues = new ContentValues();
					contentValues.put("msg_type", 232);
					contentValues.put("status", "R");
					db.update("Message", contentValues, "status = ? ", new String[]{"MJO"});
					contentValues = new ContentValues();
					contentValues.put("msg_type", 233);
					contentValues.put("status", "R");
					db.update("Message", contentValues, "status = ? ", new String[]{"ML"});
					contentValues = new ContentValues();
					contentValues.put("msg_type", 234);
					contentValues.put("status", "R");
					db.update("Message", contentValues, "status = ? ", new String[]{"MLO"});
				} catch (Throwable e) {
					// Rethrown so a failed remap reaches the outer catch and stops the upgrade.
					throw e;
				}
			}
			if (oldVersion <= 115) {
				try {
					// Voice messages already stored are marked read, and new rows default to 0. A
					// failure here is ignored by the inner catch.
					db.execSQL("ALTER TABLE VoiceMessage ADD COLUMN " + "read" + " INTEGER DEFAULT 0");
					ContentValues contentValues = new ContentValues();
					contentValues.put("read", 1);
					db.update("VoiceMessage", contentValues, null, null);
				}
				catch (Throwable e) {}
			}

			if (oldVersion <= 119) { // Remoting Mark
				// Drop then create replaces any stored rows and the old definition with the
				// current table.
				db.execSQL("DROP TABLE IF EXISTS " + "RemoteMark");
				UCDBRemoteMark.createRemoteMarkTable(db);
			}

			if (oldVersion <= 122) {
				db.execSQL("DROP TABLE IF EXISTS " + "Bulletin");
				db.execSQL("DROP TABLE IF EXISTS " + "BulletinAttachment");
				UCDBBulletin.createBulletinTable(db);
			}

			if (oldVersion <= 123) { // Extra Message Channel
				UCDBMessageChannel.createMessageChannel(db);
			}

			if (oldVersion <= 124) { // Add At Me
				db.execSQL("ALTER TABLE Message ADD COLUMN atMe INTEGER DEFAULT 0");
			}
			if (oldVersion <= 126) { // Add Ab Scope
				db.execSQL("ALTER TABLE Contact ADD COLUMN abscope NUMERIC DEFAULT 0");
				db.execSQL("ALTER TABLE ChatRoom ADD COLUMN memberTimestamp NUMERIC DEFAULT -1");
			}
			if (oldVersion <= 127) {
				// The sync event id defaults to -1 and gets its own index, which createIndex also
				// rebuilds.
				db.execSQL("ALTER TABLE Message ADD COLUMN syncEventId NUMERIC DEFAULT -1 ");
				db.execSQL("drop index if exists message_sync_eventid_index");
				db.execSQL("create index message_sync_eventid_index on Message(syncEventId)");
			}
			if (oldVersion <= 128) { // add strId
				db.execSQL("ALTER TABLE RemoteMark ADD COLUMN strId TEXT ");
			}
			if (oldVersion <= 129) {
				db.execSQL("ALTER TABLE ConferenceRoom ADD COLUMN initDone INTEGER DEFAULT 0");
				// 將舊資料寫入完成的狀態
				ContentValues contentValues = new ContentValues();
				contentValues.put("initDone", 1L);
				db.update("ConferenceRoom", contentValues, null, null);
			}
			if (oldVersion <= 130) {
				db.execSQL("ALTER TABLE Message ADD COLUMN extraProps TEXT");
			}
			if (oldVersion <= 132) { // deleted contact
				UCDBDeletedJidContact.createDeletedContact(db);
			}
			// Rewrites stored jids through JidUtil.jidTranslate, messages first and rooms second.
			// The order matters: the room pass looks up the newest message under the new room id,
			// and that id exists only after the message pass has rewritten chatRoomId.
			if (oldVersion <= 134) {
				{
					// Message
					try (Cursor cursor = db.query("Message", ChatDataHelper.msgSelectColumns,
							null, null, null, null, null, null)) {
						if (cursor.moveToFirst()) {
							do {
								Message msg = new Message();
								ChatDataHelper.setMsgValue(cursor, msg);
								ContentValues contentValues = new ContentValues();
								boolean updated = false;
								String roomId = msg.getChatRoomJid();
								String fromJid = msg.getFromJid();
								String toJid = msg.getToJid();

								// Only fields whose translation differs are put into the values,
								// and the row is written only if at least one changed.
								if (null != roomId) {
									String newRoomId = JidUtil.jidTranslate(roomId);
									if (!roomId.equals(newRoomId)) {
										updated = true;
										contentValues.put("chatRoomId", newRoomId);
									}
								}
								if (null != fromJid) {
									String newFromJid = JidUtil.jidTranslate(fromJid);
									if (!fromJid.equals(newFromJid)) {
										updated = true;
										contentValues.put("fromJid", newFromJid);
									}
								}
								if (null != toJid) {
									String newToJid = JidUtil.jidTranslate(toJid);
									if (!toJid.equals(newToJid)) {
										updated = true;
										contentValues.put("toJid", newToJid);
									}
								}
								if (updated) {
									db.update("Message", contentValues, "id = ?",
											new String[]{String.valueOf(msg.getId())});
								}
							} while (cursor.moveToNext());
						}
					}
				}
				{
					// Room
					try (Cursor cursor = db.query("ChatRoom",
							ChatDataHelper.chatRoomSelectColumns,
							null, null, null, null, null, null)) {
						if (cursor.moveToFirst()) {
							do {
								ChatRoomInfo room = new ChatRoomInfo();
								ChatDataHelper.setChatRoomValue(cursor, room);
								String roomId = room.getChatRoomId();

								if (null != roomId) {
									String newRoomId = JidUtil.jidTranslate(roomId);
									if (!roomId.equals(newRoomId)) {
										ContentValues contentValues = new ContentValues();
										contentValues.put("chatRoomId", newRoomId);
										// If the room has messages, both last-message times are
										// set to the serverTime of the newest one. If it has none,
										// only the id changes.
										try (Cursor msgCursor = db.query("Message", ChatDataHelper.msgSelectColumns,
												"chatRoomId = ? ", new String[]{String.valueOf(newRoomId)},
												null, null, "serverTime DESC", "1")) {
											if (msgCursor.moveToFirst()) {
												Message msg = new Message();
												ChatDataHelper.setMsgValue(msgCursor, msg);
												contentValues.put("lastSysMsgTime", msg.getServerTime());
												contentValues.put("lastMsgTime", msg.getServerTime());
											}
										}
										// The where clause uses the old room id because that is
										// still the stored value.
										db.update("ChatRoom", contentValues, "chatRoomId = ?", new String[]{roomId});
									}
								}
							} while (cursor.moveToNext());
						}
					}
				}
			}

			if (oldVersion <= 135) {
				db.execSQL("ALTER TABLE Customer ADD COLUMN assigner TEXT");
			}

			if (oldVersion <= 136) { // recall
				db.execSQL("ALTER TABLE Message ADD COLUMN isRecalled INTEGER DEFAULT 0 ");
			}

			if (oldVersion <= 137) { // remove frequent
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_FREQUENT);
			}

			if (oldVersion <= 139) {
				// The DeletedJidContact table comes from the step for 132. That step runs earlier
				// whenever both steps apply.
				db.execSQL("create index deleted_jid_contact_jid_index on DeletedJidContact(jid)");
			}
			if (oldVersion <= 140) {
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_DELETED_CONTACT);
			}
			if (oldVersion <= 141) {
				// IF EXISTS lets this drop repeat the one in the step above without error when
				// both steps run.
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_DELETED_CONTACT);
				db.execSQL("ALTER TABLE OutboundPrefix ADD COLUMN " + "meetmePrefix" + " TEXT");
				db.execSQL("ALTER TABLE OutboundPrefix ADD COLUMN " + "optionOrder" + " INTEGER DEFAULT 0");
				UCDBContact.createContactOutboundPrefixTable(db);
				db.execSQL("drop index if exists contactoutboundprefix_jid_index");
				// The prefix table is created just above, so its contactJid index can be built in
				// the same step.
				db.execSQL("create index contactoutboundprefix_jid_index on ContactOutboundPrefix(contactJid)");
			}
			if (oldVersion <= 142) {
				db.execSQL("ALTER TABLE OutboundPrefix ADD COLUMN " + "defaultRule" + " INTEGER DEFAULT 0");
			}
			if (oldVersion <= 143) {
				UCDBReaderLog.createReaderLogTable(db); // 讀取記錄
				db.execSQL("drop index if exists readerlog_packetId_index");
				// The ReaderLog table is created first, then its packetId index.
				db.execSQL("create index readerlog_packetId_index on ReaderLog(packetId)");
			}
			// Builds two search columns for every existing contact from the fields that
			// ContactDataHelper.setContactValue loads.
			if (oldVersion <= 144) { // Add columns for search
				db.execSQL("ALTER TABLE Contact ADD COLUMN deptForSearch TEXT");
				db.execSQL("ALTER TABLE Contact ADD COLUMN extForSearch TEXT");
				try (Cursor cursor = db.query("Contact", ContactDataHelper.contactSelectColumns,
						null, null, null, null, null, null)) {
					if (cursor.moveToFirst()) {
						do {
							LiteContact contact = new LiteContact();
							ContactDataHelper.setContactValue(cursor, contact);
							ContentValues contentValues = new ContentValues();
							StringBuilder extForSearch = new StringBuilder();
							int index = 0;
							// Joins the extension list with single spaces. For example, [101, 205]
							// gives "101 205", and a null or empty list stores an empty string.
							while (contact.getExtList() != null && index < contact.getExtList().size()) {
								if (index != 0) {
									extForSearch.append(" ");
								}
								extForSearch.append(contact.getExtList().get(index));
								index++;
							}
							contentValues.put("extForSearch", extForSearch.toString());

							// Keeps only the last "/"-separated segment of the department path, so
							// "HQ/Sales/East" gives "East". A null path stays null. A path made
							// only of "/" splits to an empty array and also stays null.
							String deptForSearch = null;
							if (contact.getDepartmentNamePath() != null) {
								String[] strArray = contact.getDepartmentNamePath().split("/");
								if (strArray.length > 0) {
									deptForSearch = strArray[strArray.length - 1];
								}
							}
							contentValues.put("deptForSearch", deptForSearch);

							db.update("Contact", contentValues, "jid = ?", new String[]{contact.getJid()});
						} while (cursor.moveToNext());
					}
				}
			}

			if (oldVersion <= 145) {
				{
					// Backfills phone numbers and durations for phone-related messages in batches
					// of 20. Every processed row gets phoneMergeFlag 1, whether or not any field
					// was found. queryPhoneList returns only rows still at 0, so each pass moves
					// on, and the loop ends when a query comes back empty.
					db.execSQL("ALTER TABLE Message ADD COLUMN lazyContent NUMERIC DEFAULT 0 ");
					db.execSQL("ALTER TABLE Message ADD COLUMN phoneNumber TEXT ");
					db.execSQL("ALTER TABLE Message ADD COLUMN phoneMergeFlag INTEGER DEFAULT 0 ");
					// Messages whose room has no ChatRoom row are never returned by the join. They
					// keep flag 0 and do not hold up the loop.
					List<MergeItem> mergeList = queryPhoneList(db);
					while (!mergeList.isEmpty()) {
						for (int i = 0; i < mergeList.size(); ++i) {
							MergeItem item = mergeList.get(i);
							ContentValues contentValues = new ContentValues();
							contentValues.put("phoneMergeFlag", 1);
							if (item.getMsgType() == ChatRoomDBConst.MSG_TYPE_PHONE_OUTBOUND_TALK) {
								String param = item.getContent();
								if (param != null) {
									// Content fields are separated by "_@@_". The third field is
									// the phone number, and for the talk types the fourth is a
									// duration. For example, "a_@@_b_@@_ 0912 _@@_01:02:03" stores
									// phone "0912" and duration 3723.
									String[] sArray = param.split("_@@_");
									if (sArray.length >= 3) {
										String phoneNumber = sArray[2];
										if (StringUtils.isNotBlank(phoneNumber)) {
											contentValues.put("phoneNumber", phoneNumber.trim());
										}
										if (sArray.length >= 4) {
											String durationString = sArray[3];
											if (StringUtils.isNotBlank(durationString)) {
												// A duration with a part that is not a number is
												// stored as 0.
												long duration = getDuration(durationString);
												contentValues.put("duration", duration);
											}
										}
									}
								}
							} else if (item.getMsgType() == ChatRoomDBConst.MSG_TYPE_PHONE_INBOUND_TALK) {
								String param = item.getContent();
								if (param != null) {
									String[] sArray = param.split("_@@_");
									if (sArray.length >= 3) {
										String phoneNumber = sArray[2];
										if (StringUtils.isNotBlank(phoneNumber)) {
											contentValues.put("phoneNumber", phoneNumber.trim());
										}
										if (sArray.length >= 4) {
											String durationString = sArray[3];
											if (StringUtils.isNotBlank(durationString)) {
												long duration = getDuration(durationString);
												contentValues.put("duration", duration);
											}
										}
									}
								}
							} else if (item.getMsgType() == ChatRoomDBConst.MSG_TYPE_PHONE_INBOUND_CANCEL) {
								// For the cancel types only the phone field is read; no duration
								// is written.
								String param = item.getContent();
								if (param != null) {
									String[] sArray = param.split("_@@_");
									if (sArray.length >= 3) {
										String phoneNumber = sArray[2];
										if (StringUtils.isNotBlank(phoneNumber)) {
											contentValues.put("phoneNumber", phoneNumber.trim());
										}
									}
								}
							} else if (item.getMsgType() == ChatRoomDBConst.MSG_TYPE_PHONE_OUTBOUND_CANCEL) {
								String param = item.getContent();
								if (param != null) {
									String[] sArray = param.split("_@@_");
									if (sArray.length >= 3) {
										String phoneNumber = sArray[2];
										if (StringUtils.isNotBlank(phoneNumber)) {
											contentValues.put("phoneNumber", phoneNumber.trim());
										}
									}
								}
							} else if (item.getMsgType() == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD) {
								// For these types the number is the subject of the message's room,
								// not anything from content. A null subject puts null into
								// phoneNumber.
								contentValues.put("phoneNumber", item.getRoomSuject());
							} else if (item.getMsgType() == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD_SERVER) {
								contentValues.put("phoneNumber", item.getRoomSuject());
							} else if (item.getMsgType() == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE) {
								contentValues.put("phoneNumber", item.getRoomSuject());
							} else if (item.getMsgType() == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE_SERVER) {
								contentValues.put("phoneNumber", item.getRoomSuject());
							}
							// Runs for every item, even one whose type matched no branch, so the
							// flag is always set and the batch loop can finish.
							db.update("Message", contentValues, "id = ?", new String[]{String.valueOf(item.getId())});
						}
						mergeList = queryPhoneList(db);
					}
				}
			}
			if (oldVersion <= 146) {
				db.execSQL("ALTER TABLE ChatRoom ADD COLUMN onTop TINYINT DEFAULT 0");
			}
			if (oldVersion <= 147) {
				UCDBFaxDoc.createFaxDocTable(db);
			}
			if (oldVersion <= 148) {
				db.execSQL("ALTER TABLE Message ADD COLUMN mimeType TEXT");
			}
			if (oldVersion <= 149) { // Fax Doc Converted PDF
				db.execSQL("ALTER TABLE FaxDoc ADD COLUMN pdfFilePath TEXT");
				db.execSQL("ALTER TABLE FaxDoc ADD COLUMN pdfFileSize INTEGER");
			}
			if (oldVersion <= 150) { // Trunk Line
				db.execSQL("ALTER TABLE VoiceMessage ADD COLUMN outboundTrunk INTEGER DEFAULT 0");
			}
			if (oldVersion <= 151) { // Trunk Line
				db.execSQL("ALTER TABLE Message ADD COLUMN isOutboundTrunk INTEGER DEFAULT 0");
			}
			if (oldVersion <= 152) {
				db.execSQL("ALTER TABLE Message ADD COLUMN fileSize NUMERIC DEFAULT 0");
				db.execSQL("ALTER TABLE Message ADD COLUMN fileLocalPath TEXT");
			}
			if (oldVersion <= 153) {
				db.execSQL("ALTER TABLE Message ADD COLUMN extraText TEXT");
			}

			if (oldVersion <= 155) {
				db.execSQL("DROP TABLE IF EXISTS " + "Recording");
				UCDBRecording.createRecordingTable(db);
			}
			// A database at 155 or older runs both steps, so Recording is dropped and created
			// twice. This step also sets the stored last contact log id to -1.
			if (oldVersion <= 157) {
				PreferencesUtil.setLastContactLogId(mCtx, -1L);
				db.execSQL("DROP TABLE IF EXISTS " + "Recording");
				UCDBRecording.createRecordingTable(db);
			}

			if (oldVersion <= 159) {
				UCDBPunchRecord.createPunchRecordTable(db);
			}

			if (oldVersion <= 160) {
				db.execSQL("drop index if exists message_server_time_index");
				db.execSQL("create index message_server_time_index on Message(serverTime)");
				db.execSQL("drop index if exists message_status_index");
				db.execSQL("create index message_status_index on Message(status)");
			}

			if (oldVersion <= 161) {
				db.execSQL("DROP TABLE IF EXISTS " + "Department");
				// Department is rebuilt empty before its namePath index is created.
				UCDBDept.createDeptTable(db);
				db.execSQL("drop index if exists department_namepath_index");
				db.execSQL("create index department_namepath_index on Department(namePath)");
			}

			if (oldVersion <= 162) {
				db.execSQL("ALTER TABLE Contact ADD COLUMN extendedNumber1 TEXT");
				db.execSQL("ALTER TABLE Contact ADD COLUMN extendedNumber2 TEXT");
				db.execSQL("ALTER TABLE Contact ADD COLUMN extendedNumber3 TEXT");
				db.execSQL("ALTER TABLE Contact ADD COLUMN extendedNumber4 TEXT");
			}

			if (oldVersion <= 163) {
				Log.i(TAG, "update db ................. 163 0");
				// Adds contactRecordId and title, then fills each from the message's JSON props.
				// Only rows with the listed msg_type values are read. A props string that fails to
				// parse is logged, and that row keeps the column default.
				db.execSQL("ALTER TABLE Message ADD COLUMN contactRecordId NUMERIC DEFAULT 0");
				db.execSQL("ALTER TABLE Message ADD COLUMN " + "title" + " TEXT");
				Log.i(TAG, "update db ................. 163 1");
				try (Cursor cursor = db.query("Message", ChatDataHelper.msgSelectColumns, "msg_type in (225,1002,1003,1004)",
						null, null, null, null, null)) {
					if (cursor.moveToFirst()) {
						do {
							Message msg = new Message();
							ChatDataHelper.setMsgValue(cursor, msg);
							long contactRecordId = 0;
							String propsString = msg.getProps();
							if (propsString != null) {
								try {
									JSONObject jsonObj = new JSONObject(propsString);
									if (jsonObj.has("contactRecordId")) {
										contactRecordId = jsonObj.getLong("contactRecordId");
									}
								} catch (Exception e) {
									Log.e(TAG, "ERROR:" + e.getLocalizedMessage(), e);
								}
							}
							// A zero value leaves the row unchanged, whether the key was absent or
							// held 0.
							if (contactRecordId != 0) {
								ContentValues contentValues = new ContentValues();
								contentValues.put("contactRecordId", contactRecordId);
								db.update("Message", contentValues, "id = ?", new String[]{String.valueOf(msg.getId())});
							}
						} while (cursor.moveToNext());
					}
				}
				Log.i(TAG, "update db ................. 163 2");
				try (Cursor cursor = db.query("Message", ChatDataHelper.msgSelectColumns,
						"msg_type in (8,9)", null, null, null, null, null)) {
					if (cursor.moveToFirst()) {
						do {
							Message msg = new Message();
							ChatDataHelper.setMsgValue(cursor, msg);
							String title = null;
							String propsString = msg.getProps();
							if (propsString != null) {
								try {
									JSONObject jsonObj = new JSONObject(propsString);
									if (jsonObj.has("title")) {
										title = jsonObj.getString("title");
									}
								} catch (Exception e) {
									Log.e(TAG, "ERROR:" + e.getLocalizedMessage(), e);
								}
							}
							// A missing or blank title is not written, so the column stays null.
							if (StringUtils.isNotBlank(title)) {
								ContentValues contentValues = new ContentValues();
								contentValues.put("title", title);
								db.update("Message", contentValues, "id = ?", new String[]{String.valueOf(msg.getId())});
							}
						} while (cursor.moveToNext());
					}
				}
			}
			// For databases at 92 or older this rebuilds every index, including ones made by
			// earlier steps, since createIndex drops each index before creating it.
			if (oldVersion <= 92) {
				// Runs after every other step so all indexed tables and columns exist.
				createIndex(db);
			}
		} catch (Throwable e1) {
			Log.e(TAG, "ERROR:" + e1.getLocalizedMessage(), e1);
		}

		Log.i(TAG, "onUpgrade db ................. end ..... ");
	}

	// 顯示格式 - 00:00:00
	private long getDuration(String durationString) {
		// Converts "h:m:s" or "m:s" into total seconds. "01:02:03" gives 3600 + 120 + 3 = 3723,
		// and "02:05" gives 125. Any other number of parts, such as "15", or a part that does not
		// parse as an int, such as "a:05", yields 0. The long constants keep the sum in long
		// arithmetic.
		String parmString[] = durationString.split(":");
		try {
			if (parmString.length == 3) { // hour:minute:second
				return Integer.parseInt(parmString[0]) * 3600L +
						Integer.parseInt(parmString[1]) * 60L +
						Integer.parseInt(parmString[2]);
			} else if (parmString.length == 2) { // minute:second
				return Integer.parseInt(parmString[0]) * 60L +
						Integer.parseInt(parmString[1]);
			} else {
				System.out.println("ERROR - Unexpected input.");
			}
		} catch (NumberFormatException e) {
			Log.e(TAG, "ERROR:" + e.getLocalizedMessage(), e);
		}
		return 0;
	}

	private List<MergeItem> queryPhoneList(SQLiteDatabase db) {
		// Returns at most 20 messages of the eight listed types whose phoneMergeFlag is still 0.
		// The message is joined with its room so the room subject comes back as the fourth column.
		List<MergeItem> results = new ArrayList<MergeItem>();
		List<Integer> msgTypeArray = new ArrayList<>();
		msgTypeArray.add(221);
		msgTypeArray.add(223);
		msgTypeArray.add(225);
		msgTypeArray.add(222);
		msgTypeArray.add(1006);
		msgTypeArray.add(1005);
		msgTypeArray.add(13);
		msgTypeArray.add(12);
		// The types are written into the SQL as integer literals, giving "... msg_type IN
		// (221,223,225,222,1006,1005,13,12) AND M.phoneMergeFlag = 0 LIMIT 20". There is no ORDER
		// BY, so SQLite picks which unmerged rows come back, and the caller's loop does not depend
		// on which.
		StringBuilder sBuilder = new StringBuilder("SELECT M.id, M.content, M.msg_type, R.subject FROM Message M, ChatRoom R WHERE M.chatRoomId = R.chatRoomId AND M.msg_type IN (");
		for (int i = 0; i < msgTypeArray.size(); i++) {
			int type = msgTypeArray.get(i);
			if (i != 0) {
				sBuilder.append(",");
			}
			sBuilder.append(type);
		}
		String command = sBuilder.append(") AND M.phoneMergeFlag = 0  LIMIT 20").toString();
		try (Cursor cursor = db.rawQuery(command, null)) {
			if (cursor.moveToFirst()) {
				do {
					MergeItem item = new MergeItem();
					// Columns are read by position in the SELECT order: id, content, msg_type,
					// subject.
					item.setId(cursor.getLong(0));
					item.setContent(cursor.getString(1));
					item.setMsgType(cursor.getInt(2));
					item.setRoomSuject(cursor.getString(3));
					results.add(item);
				} while (cursor.moveToNext());
			}
		}
		return results;
	}

	/**
	 * Create index ***
	 */
	private void createIndex(SQLiteDatabase db) {
		// Each index is dropped before it is created, so the method can run on a database where
		// some or all of these indexes already exist, as on upgrade from 92 or older. Every table
		// named here must exist first, or execSQL throws and the exception leaves this method.
		db.execSQL("drop index if exists contact_jid_index");
		db.execSQL("create index contact_jid_index on Contact(jid)");
		db.execSQL("drop index if exists contact_empid_index");
		db.execSQL("create index contact_empid_index on Contact(empId)");
		db.execSQL("drop index if exists contact_type_index");
		db.execSQL("create index contact_type_index on Contact(type)");
		db.execSQL("drop index if exists contactnumber_jid_index");
		db.execSQL("create index contactnumber_jid_index on ContactNumber(contactJid)");
		db.execSQL("drop index if exists contactoutboundprefix_jid_index");
		db.execSQL("create index contactoutboundprefix_jid_index on ContactOutboundPrefix(contactJid)");
		db.execSQL("drop index if exists chatroom_roomid_index");
		db.execSQL("create index chatroom_roomid_index on ChatRoom(chatRoomId)");
		db.execSQL("drop index if exists participant_roomid_index");
		db.execSQL("create index participant_roomid_index on ChatRoomParticipant(chatRoomId)");
		db.execSQL("drop index if exists participant_roomid_jid_index");
		db.execSQL("create index participant_roomid_jid_index on ChatRoomParticipant(chatRoomId,jid)");
		db.execSQL("drop index if exists message_roomid_index");
		db.execSQL("create index message_roomid_index on Message(chatRoomId)");
		db.execSQL("drop index if exists message_msgid_index");
		db.execSQL("create index message_msgid_index on Message(id)");
		db.execSQL("drop index if exists message_chatmsgid_index");
		db.execSQL("create index message_chatmsgid_index on Message(chatMsgId)");
		db.execSQL("drop index if exists message_roomid_msgid_index");
		db.execSQL("create index message_roomid_msgid_index on Message(chatRoomId,id)");
		db.execSQL("drop index if exists message_eventid_index");
		db.execSQL("create index message_eventid_index on Message(chatEventId)");
		db.execSQL("drop index if exists message_sync_eventid_index");
		db.execSQL("create index message_sync_eventid_index on Message(syncEventId)");
		db.execSQL("drop index if exists message_server_time_index");
		db.execSQL("create index message_server_time_index on Message(serverTime)");
		db.execSQL("drop index if exists message_status_index");
		db.execSQL("create index message_status_index on Message(status)");
		db.execSQL("drop index if exists conferenceuser_roomid_userno_index");
		db.execSQL("create index conferenceuser_roomid_userno_index on ConferenceRoomUser(roomId,userNo)");
		db.execSQL("drop index if exists conferenceuser_roomid_index");
		db.execSQL("create index conferenceuser_roomid_index on ConferenceRoomUser(roomId)");
		db.execSQL("drop index if exists conference_roomid_index");
		db.execSQL("create index conference_roomid_index on ConferenceRoom(roomId)");
		db.execSQL("drop index if exists conference_chatroomid_index");
		db.execSQL("create index conference_chatroomid_index on ConferenceRoom(chatRoomId)");
		db.execSQL("drop index if exists external_contact_id_index");
		db.execSQL("create index external_contact_id_index on ExternalContact(id)");
		db.execSQL("drop index if exists group_contact_type_index");
		db.execSQL("create index group_contact_type_index on ChatGroupContact(type)");
		db.execSQL("drop index if exists bulletin_attachment_index");
		db.execSQL("create index bulletin_attachment_index on BulletinAttachment(attachmentIndex)");
		db.execSQL("drop index if exists deleted_jid_contact_jid_index");
		db.execSQL("create index deleted_jid_contact_jid_index on DeletedJidContact(jid)");
		db.execSQL("drop index if exists readerlog_packetId_index");
		db.execSQL("create index readerlog_packetId_index on ReaderLog(packetId)");
		db.execSQL("drop index if exists department_namepath_index");
		db.execSQL("create index department_namepath_index on Department(namePath)");
    }
	// Conference User（與會者）
	private void createConferenceUserTable(SQLiteDatabase db) {
        // The table has no primary key, so several rows may share a roomId and userNo. Its indexes
        // on roomId and on (roomId, userNo) are built by createIndex.
        db.execSQL("CREATE TABLE " + "ConferenceRoomUser" + "("
				+ "roomId" + " INTEGER," 		// id
				+ "userNo" + " TEXT,"
				+ "callerIdNumber" + " TEXT,"
				+ "callerIdNumberSiteId" + " TEXT,"
				+ "callerIdName" + " TEXT,"
				+ "admin" + " TEXT,"
				+ "monitor" + " TEXT,"
				+ "muted" + " TEXT,"
				+ "request" + " TEXT,"
				+ "talking" + " TEXT,"
				+ "joinedTime"  + " TEXT,"
				+ "callerDbId" + " TEXT,"
				+ "callerType" + " TEXT" +
				")");
	}

	// 會議室
	private void createConferenceRoomTable(SQLiteDatabase db) {
        // roomId is an INTEGER PRIMARY KEY and so aliases the rowid. initDone is part of the
        // create, so new databases match those upgraded by the step for 129, which sets it to 1
        // for existing rooms.
        db.execSQL("CREATE TABLE " + "ConferenceRoom" + "("
				+ "roomId" + " INTEGER PRIMARY KEY," 	// id
				+ "type" + " INTEGER," 					// type
				+ "authType" + " INTEGER,"
				+ "roomNo" + " TEXT,"
				+ "name" + " TEXT," 					// name
				+ "siteName" + " TEXT," 				// Site Name
				+ "password" + " TEXT,"
				+ "adminPassword" + " TEXT,"
				+ "chatRoomId" + " TEXT,"
				+ "managerId" + " INTEGER,"
				+ "managerName" + " TEXT,"
				+ "chairManId" + " TEXT,"
				+ "allMuted" + " INTEGER,"
				+ "locked" + " INTEGER,"
				+ "managerCount" + " INTEGER,"
				+ "initDone" + " INTEGER DEFAULT 0" +
				")");
	}

}
