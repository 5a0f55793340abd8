/*
 * Runs one background worker thread that takes typed JSON payloads from a queue and applies them
 * to local state: phone statuses for employee and location contacts, and read status for chat
 * messages. getInstance creates and starts the shared worker, and addEvent queues work for it. run
 * handles events in arrival order, picks the handler by type code, and skips any payload of the
 * wrong JSON class. Results go out on the default EventBus. stopInstance stops the worker and
 * drops pending events, and a later getInstance builds a new one.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.bean.MsgState;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.event.ChatMsgReadEvent;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ContactManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventController extends ExThread {
	/**
	 * Type codes accepted by addEvent: the two GET_ALL types and GET_UNREAD_CHAT_EVENT_ID_LIST
	 * expect a JSONArray payload, and the two single-status types expect a JSONObject.
	 */
	public static final int GET_ALL_EMP_PHONE_STATUS = 4;
	public static final int GET_ALL_LOC_PHONE_STATUS = 7;
	public static final int EMP_PHONE_STATUS = 5;
	public static final int LOC_PHONE_STATUS = 8;

	public static final int GET_UNREAD_CHAT_EVENT_ID_LIST = 6;

	/**
	 * Set to null by stopInstance or by run's finally block, so the next getInstance starts a
	 * fresh thread.
	 */
	private static EventController mInstance;
	/**
	 * A synchronized list, because addEvent appends under this object's monitor while run removes
	 * items outside it.
	 */
	private final List<Event> mList;

	public static EventController getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new EventController(context);
		}
		return mInstance;
	}

	public static void stopInstance() {
		if (mInstance != null) {
			mInstance.terminate();
			mInstance = null;
		}
	}

	private EventController(Context ctx) {
		super(ctx, "EZUC-EventController");
		mList = Collections.synchronizedList(new LinkedList<Event>());
		start();
	}

	/**
	 * The type is not checked here; run drops unknown types in its default branch. notifyAll wakes
	 * run if it is waiting on this object's monitor.
	 */
	public synchronized void addEvent(Object data, int type) {
		Event event = new Event();
		event.setType(type);
		event.setData(data);
		mList.add(event);
		notifyAll();
	}

	@Override
	public void terminate() {
		super.terminate();
		// Pending events are discarded, not processed, once the worker is stopped.
		if (mList != null) {
			mList.clear();
		}
	}

	@Override
	public void run() {
		try {
			while (!isTerminate()) {
				synchronized (this) {
					// Waits only while the queue is empty; a notifyAll from addEvent or the
					// interrupt from terminate ends the wait.
					if (mList.isEmpty()) {
						Log.i(getClass().getSimpleName(), " wait for chatRoomEvent");
						wait();
					}
				}

				// Checks again because the wait can end without a new event; each pass of the loop
				// handles at most one event.
				if (!mList.isEmpty()) {
					final Event event = mList.remove(0);
					switch (event.getType()) {
					case GET_UNREAD_CHAT_EVENT_ID_LIST:
						if (event.getData() instanceof JSONArray) {
							updateChatEventReadStatus((JSONArray) event.getData());
						}
						break;
					case EMP_PHONE_STATUS:
						if (event.getData() instanceof JSONObject) {
							parsePhoneStatus((JSONObject) event.getData());
						}
						break;
					case LOC_PHONE_STATUS:
						if (event.getData() instanceof JSONObject) {
							parseLocPhoneStatus((JSONObject) event.getData());
						}
						break;
					case GET_ALL_EMP_PHONE_STATUS:
						if (event.getData() instanceof JSONArray) {
							updatePhoneStatusArray((JSONArray) event.getData());
						}
						break;
					case GET_ALL_LOC_PHONE_STATUS:
						if (event.getData() instanceof JSONArray) {
							updateLocPhoneStatusArray((JSONArray) event.getData());
						}
						break;
					default:
						break;
					}
				}
			}
		} catch (InterruptedException e) {
		} finally {
			Log.i(getClass().getSimpleName(), "terminate ParseChatRoomEventTask");
			// Clears the shared reference only if it still points to this thread, so a newer
			// instance created after stopInstance is kept.
			if (mInstance == this) {
				mInstance = null;
			}
		}
	}

	/**
	 * The whole "ids" string is used as one key, and the phoneStatus from "extra" is stored under
	 * it. Message 4017 is then posted with that single id. A missing "extra" throws a
	 * JSONException, which is logged; a missing phoneStatus posts nothing.
	 */
	private void parsePhoneStatus(JSONObject jsonObject) {
		try {
			if (jsonObject.has("ids")) {
				String jids = jsonObject.getString("ids");
				List<String> empStatuslist = new ArrayList<>();

				JSONObject extra_ = jsonObject.getJSONObject("extra");
				if (extra_.has("phoneStatus")) {
					ContactManager.setPhoneEmpStatus(jids, extra_.getString("phoneStatus"));
					empStatuslist.add(jids);
				}

				if (!empStatuslist.isEmpty()) {
					EventBus.getDefault().post(new EventBusMessage(4017, empStatuslist));
				}
			}
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "parseChatPresence", e);
		}
	}

	/**
	 * Same flow as parsePhoneStatus, but it stores a location status and posts message 4018.
	 */
	private void parseLocPhoneStatus(JSONObject jsonObject) {
		try {
			if (jsonObject.has("ids")) {
				String jids = jsonObject.getString("ids");
				List<String> empStatuslist = new ArrayList<>();

				JSONObject extra_ = jsonObject.getJSONObject("extra");
				if (extra_.has("phoneStatus")) {
					ContactManager.setPhoneLocStatus(jids, extra_.getString("phoneStatus"));
					empStatuslist.add(jids);
				}

				if (!empStatuslist.isEmpty()) {
					EventBus.getDefault().post(new EventBusMessage(4018, empStatuslist));
				}
			}
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "parseChatPresence", e);
		}
	}

	/**
	 * Treats the array as the server's list of still-unread chat event ids. Each locally unread
	 * message whose event id is not in that list is marked read and queued as a ChatMsgReadEvent.
	 * Next, the incoming ids that are not older than the oldest local event are looked up, and
	 * states with play status 1 are stored as remote marks and passed to markChatEventAsRead. The
	 * queued events are posted last.
	 */
	public void updateChatEventReadStatus(JSONArray eventIds) {
		final Set<Long> unreadEventId = new HashSet<>();
		try {
			// With a null array every unread row that has both ids is marked read. A non-numeric
			// element makes getLong throw before any database update. Example: server [10, 12]
			// with local event ids 10, 11 and 12 updates only the row with 11.
			if (eventIds != null) {
				int length = eventIds.length();

				for (int x = 0; x < length; x++) {
					unreadEventId.add(eventIds.getLong(x));
				}
			}

			final List<Object[]> data = UCDBMessage.findUnreadMsgIds2(mCtx);
			final List<ChatMsgReadEvent> events = new ArrayList<>();
			for (int i = 0; i < data.size(); i++) {
				Object[] entry = data.get(i);
				// Each row is read as message id, event id and room jid; a row missing either id
				// is skipped.
				Long msgId = (Long) entry[0];
				Long eventId = (Long) entry[1];
				String roomJid = (String) entry[2];
				if (msgId != null && eventId != null) {
					if (!unreadEventId.contains(eventId)) {
						UCDBMessage.updateChatRoomMsgReadStatus(mCtx, msgId);
						ChatMsgReadEvent chatMsgReadEvent = new ChatMsgReadEvent();
						chatMsgReadEvent.setRoomJid(roomJid);
						chatMsgReadEvent.setMsgId(msgId);
						events.add(chatMsgReadEvent);
					}
				}
			}

			// Errors in this remote-mark pass are caught here, so the local read events collected
			// above are still posted.
			try {
				final Set<Long> remarkEventIds = new HashSet<>();

				Long oldestEventId = UCDBMessage.getOldestEventId(mCtx);

				if (eventIds != null) {
					int length = eventIds.length();
					for (int x = 0; x < length; x++) {
						long eventId = eventIds.getLong(x);

						// Nothing is selected when the oldest id is null or 0. Example: oldest 100
						// with incoming [90, 120] keeps only 120.
						if (oldestEventId != null && oldestEventId != 0 && oldestEventId <= eventId) {
							remarkEventIds.add(eventId);
						}
					}
				}

				Set<MsgState> msgStates = UCDBMessage.findAllChatEventIds(mCtx, remarkEventIds);
				for (MsgState msgState : msgStates) {
					if (msgState.getPlayStatus() == 1) {
						UCDBRemoteMark.addRemoteMark(mCtx, 3, msgState.getId());
						getWebAgent().markChatEventAsRead(msgState.getId());
					}
				}
			} catch (Throwable e) {
				Log.e("EventController", "ERROR:" + e.getLocalizedMessage(), e);
			}

			// ContactHistoryChangedEvent is posted once, and only if at least one message changed.
			if (!events.isEmpty()) {
				for (ChatMsgReadEvent event : events) {
					EventBus.getDefault().post(event);
				}
				EventBus.getDefault().post(new ContactHistoryChangedEvent());
			}
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "updatePresenceArray", e);
		}
	}
	
	/**
	 * Rebuilds the location status cache: it is cleared first, then each element's phoneStatus is
	 * applied to every id in its comma-separated "ids". Elements lacking either key are skipped. A
	 * malformed element throws, ends the loop and posts nothing. Each distinct id appears once in
	 * message 4018.
	 */
	public void updateLocPhoneStatusArray(JSONArray array) {
		try {
			ContactManager.clearPhoneLocStatusCache();

			if (array != null) {
				List<String> jids = new ArrayList<>();
				int length = array.length();
				// Also stops when the worker is terminated; ids gathered so far are still posted.
				for (int x = 0; x < length && !isTerminate(); x++) {
					JSONObject unit = array.getJSONObject(x);
					if (unit.has("phoneStatus")) {
						String phoneStatus = unit.getString("phoneStatus");
						if (unit.has("ids")) {
							String ids = unit.getString("ids");

							String[] empJids = ids.split(",");
							for (String empJid : empJids) {
								ContactManager.setPhoneLocStatus(empJid, phoneStatus);

								// Keeps the posted list free of duplicates when an id appears in
								// several elements.
								if (!jids.contains(empJid)) {
									jids.add(empJid);
								}
							}
						}
					}
				}

				if (!jids.isEmpty()) {
					EventBus.getDefault().post(new EventBusMessage(4018, jids));
				}
			}
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "updatePresenceArray", e);
		}
	}

	/**
	 * Same steps as updateLocPhoneStatusArray, applied to the employee status cache and posting
	 * message 4017.
	 */
	public void updatePhoneStatusArray(JSONArray array) {
		try {
			ContactManager.clearPhoneEmpStatusCache();

			if (array != null) {
				List<String> empJids = new ArrayList<>();
				int length = array.length();
				for (int x = 0; x < length && !isTerminate(); x++) {
					JSONObject unit = array.getJSONObject(x);
					if (unit.has("phoneStatus")) {
						String phoneStatus = unit.getString("phoneStatus");
						if (unit.has("ids")) {
							String ids = unit.getString("ids");

							String[] jids = ids.split(",");
							for (String jid : jids) {
								ContactManager.setPhoneEmpStatus(jid, phoneStatus);

								if (!empJids.contains(jid)) {
									empJids.add(jid);
								}
							}
						}
					}
				}

				if (!empJids.isEmpty()) {
					EventBus.getDefault().post(new EventBusMessage(4017, empJids));
				}
			}
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "updatePresenceArray", e);
		}
	}

	/**
	 * Pairs a payload with its type code; run reads it once after removing it from the queue.
	 */
	private static class Event {
		private Object mData;
		private int mType;

		public Object getData() {
			return mData;
		}

		public void setData(Object data) {
			this.mData = data;
		}

		public int getType() {
			return mType;
		}

		public void setType(int type) {
			this.mType = type;
		}
	}
}
