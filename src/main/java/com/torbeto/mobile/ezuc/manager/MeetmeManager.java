package com.torbeto.mobile.ezuc.manager;

import android.content.Context;
import android.util.Log;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteConferenceUserStatus;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.task.FetchEmpTaskController;
import com.torbeto.mobile.ezuc.manager.task.GetMeetmeRoomDataTask;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class MeetmeManager {
	/**
	 * One lock serialises every conference-room database change made through this class. A list
	 * refresh, a single-room update and user changes therefore never interleave.
	 */
	private static final Object lock = new Object();

	public static void updateMeetMeList(Context context, JSONObject jobj) {
		parseMeetmeRoomList(context, jobj);
	}
	
	public static void updateOneMeetMe(Context context, JSONObject jobj) {
		parseMeetmeRoom(context, jobj);
	}
	
	public static void updateMeetMeUserList(Context context, JSONObject jobj) {
		Long confId = parseMeetmeUserList(context, jobj);
		if(confId != null) {
			// Posted only when the user list was fully parsed and the status fields read. The
			// payload is the room id.
			EventBus.getDefault().post(new EventBusMessage(4202, confId));
		}
	}

	public static List<LiteConferenceRoom> getStaticMeetmeList(Context context) {
		return UCDBConf.getAllStaticConfRooms(context);
	}

	public static List<LiteConferenceUserStatus> getMeetmeUserList(Context context, long id) {
		return UCDBConf.getConfRoomUsers(context, id);
	}

	/**
	 * Parse WEB MEETMEROOM result
	 * 
	 * @param context
	 * @param jobj
	 */
	private static void parseMeetmeRoom(Context context, JSONObject jobj) {
		synchronized (lock) {
			if(jobj == null) {
				return;
			}
			try {
				Gson gson = new Gson();
				LiteConferenceRoom room = gson.fromJson(jobj.toString(), new TypeToken<LiteConferenceRoom>() {
				}.getType());
				if (room != null) {
					Set<Long> employeeIds = new HashSet<Long>();
					// Fetch all employee user contacts
					List<Long> chaiList = room.getChairmanIds();
					if (chaiList != null) {
						for (Long chairId : chaiList) {
							if (UCDBContact.getContactByEmpId(context, chairId) == null) {
								employeeIds.add(chairId);
							}
						}
					}
					// Added the same way as chairmen. Because this is a Set, a manager who is also
					// a chairman is queried once.
					if (UCDBContact.getContactByEmpId(context, room.getManagerId()) == null) {
						employeeIds.add(room.getManagerId());
					}

					// persist conference room data
					MeetmeManager.addOrUpdateConfRoom(context, room);
					UCDBRemoteMark.addSyncChatRoomRemoteMark(context, room.getChatRoomId());
					WebAgent.getInstance(context).getOneRoomNew(room.getChatRoomId(), true);

					// query missing employee information
					if (!employeeIds.isEmpty()) {
						WebAgent.getInstance(context).queryEmployeeListByIds(employeeIds);
					}

					// The phone agent is told of title changes only for conference jids.
					if(JidUtil.isConfJid(room.getChatRoomId())) {
						// handle conf room title change if any
						PhoneAgent.getInstance(context).onConfRoomTitleChanged(room.getChatRoomId(), room.getName(), room.getRoomNo());
					}
					// notify UI change of the data
					EventBus.getDefault().post(new EventBusMessage(4201, room.getRoomId()));
					// notify UI change of the chatrooms data
					EventBus.getDefault().post(new ContactHistoryChangedEvent());
				}
			} catch (Exception ex) {
				// Any parse or database error is logged and swallowed. No events are posted in
				// that case.
				Log.e("MeetmeManager", "ERROR:" + ex.getLocalizedMessage(), ex);
			}
		}
	}

	/**
	 * Parse WEB MEETMEROOMLIST result
	 * 
	 * @param context
	 * @param jobj
	 */
	private static void parseMeetmeRoomList(Context context, JSONObject jobj) {
		synchronized (lock) {
			// A payload without "dataList" is ignored, and nothing stored is touched.
			if(jobj == null || !jobj.has("dataList")) {
				return;
			}
			try {
				JSONArray jdata = jobj.getJSONArray("dataList");

				Gson gson = new Gson();
				List<LiteConferenceRoom> roomList = gson.fromJson(jdata.toString(), new TypeToken<List<LiteConferenceRoom>>() {
				}.getType());
				if (roomList != null ) {
					// Rooms are stored by a background task registered with TaskController. This
					// method returns before they are written, and the lock does not cover that
					// work.
					GetMeetmeRoomDataTask task = new GetMeetmeRoomDataTask(context, roomList);
					TaskController.getInstance().addTask(task);
					task.start();
				}
			} catch (Exception ex) {
				Log.e("MeetmeManager", "ERROR:" + ex.getLocalizedMessage(), ex);
			}
		}
	}

	/**
	 * Parse CONFERENCEUSERS result
	 * 
	 * @param context
	 * @param jobj
	 */
	private static Long parseMeetmeUserList(Context context, JSONObject jobj) {
		synchronized (lock) {
			// Both keys are required. A null return means the caller posts no 4202 event.
			if(jobj == null || !jobj.has("conferenceUserStatus")) {
				return null;
			}
			if(!jobj.has("roomId")) {
				return null;
			}

			try {
				long confId = jobj.getLong("roomId");

				// Existing users of the room are deleted before the new array is read, so the
				// stored list is replaced, not merged. An empty array leaves the room with no
				// users.
				UCDBConf.deleteAllConfRoomUsers(context, confId);

				JSONArray jdata = jobj.getJSONArray("conferenceUserStatus");

				Gson gson = new Gson();
				List<LiteConferenceUserStatus> userList = gson.fromJson(jdata.toString(), new TypeToken<List<LiteConferenceUserStatus>>() {
				}.getType());

				if (userList != null) {
					Set<Long> employeeIds = new HashSet<Long>();
					// persist all users
					for (LiteConferenceUserStatus user : userList) {
						UCDBConf.addConfRoomUser(context, confId, user);

						// A per-user failure, such as a non-numeric caller db id, is logged and
						// skips only the contact lookup. The user row has already been written.
						try {
							if ("EMPLOYEE".equals(user.getCallerType())) {
								// employee user type
								if(StringUtils.isNotBlank(user.getCallerJid())) {
									if (ContactManager.getContactNoLoad(context, user.getCallerJid()) == null) {
										FetchEmpTaskController.getInstance(context).addTaskNoScopeCheck(user.getCallerJid());
									}
								} else {
									if (StringUtils.isNotBlank(user.getCallerDbId())) {
										long employeeId = Long.parseLong(user.getCallerDbId().trim());
										if (ContactManager.getContact(context, employeeId) == null) {
											employeeIds.add(employeeId);
										}
									}
								}
							}
						} catch (Exception ex) {
							Log.e(MeetmeManager.class.getName(), "ERROR:" + ex.getLocalizedMessage(), ex);
						}
					}
					if (!employeeIds.isEmpty()) {
						WebAgent.getInstance(context).queryEmployeeListByIds(employeeIds);
					}
				}
				// update conference room status
				int parties = jobj.getInt("parties");
				boolean locked = jobj.getBoolean("locked");
				boolean allMute = jobj.getBoolean("allMute");
				
				// Status is applied only to a room already stored; no room is created here.
				if(UCDBConf.existMeetmeById(context, confId)) {
					LiteConferenceRoom room = UCDBConf.getConfRoom(context, confId);
					if(room != null) {
						room.setMembers(parties);
						room.setLocked(locked);
						room.setAllMute(allMute);
						UCDBConf.updateConfRoom(context, room);
					}
				}
				
				return confId;
			} catch (Exception ex) {
				Log.e("MeetmeManager", ex.getLocalizedMessage(), ex);
			}
			return null;
		}
	}

	/**
	 * Get meetme conference room from database
	 * 
	 * @param context
	 * @param chatRoomId
	 * @return LiteConferenceRoom object
	 */
	public static LiteConferenceRoom getMeetme(Context context, String chatRoomId) {
		return UCDBConf.getConfRoomByChatRoomId(context, chatRoomId);
	}

	public static LiteConferenceRoom getStaticMeetme(Context context, String chatRoomId) {
		return UCDBConf.getStaticConfRoomByChatRoomId(context, chatRoomId);
	} 

	/**
	 * Get meetme conference room from database
	 * 
	 * @param context
	 * @param confId
	 * @return LiteConferenceRoom object
	 */
	public static LiteConferenceRoom getMeetme(Context context, Long confId) {
		return UCDBConf.getConfRoom(context, confId);
	}

	/**
	 * Posts no event. deleteConfRoomById posts 4201 after the lock has been released.
	 */
	public static void deleteConfRoomByIdNoBroadcast(Context context, long confId) {
		synchronized (lock) {
			// delete conference room
			UCDBConf.deleteConfRoom(context, confId);
		}
	}

	/**
	 * delete conference room from database
	 * 
	 * @param context
	 * @param confId
	 */
	public static void deleteConfRoomById(Context context, long confId) {
		deleteConfRoomByIdNoBroadcast(context, confId);
		// notify change for update
		EventBus.getDefault().post(new EventBusMessage(4201, confId));
	}

	/**
	 * leave conference room, delete user from database
	 * 
	 * @param context
	 * @param roomId
	 * @param callerJids
	 */
	public static void leaveConfRoomUser(Context context, Long roomId, Set<String> callerJids) {
		synchronized (lock) {
			// leave conference room
			UCDBConf.leaveConfRoomUser(context, roomId, callerJids);
		}
	}

	/**
	 * set mute status for the specify conference room user
	 * 
	 * @param context
	 * @param roomId
	 * @param callerJids
	 * @param isMute
	 */
	public static void muteConfRoomUser(Context context, Long roomId, Set<String> callerJids, String isMute) {
		synchronized (lock) {
			// mute conference room user
			UCDBConf.muteConfRoomUser(context, roomId, callerJids, "true".equals(isMute));
		}
	}

	/**
	 * add conference room user to database
	 * 
	 * @param context
	 * @param roomId
	 * @param conferenceUser
	 */
	public static void addConfRoomUser(Context context, Long roomId, LiteConferenceUserStatus conferenceUser) {
		synchronized (lock) {
			// The user number decides between update and insert.
			if(UCDBConf.getConfRoomUser(context, roomId, conferenceUser.getUserNo()) != null) {
				UCDBConf.updateConfRoomUser(context, roomId, conferenceUser);
			} else {
				UCDBConf.addConfRoomUser(context, roomId, conferenceUser);
			}
		}
	}

	/**
	 * delete all conference users from conference
	 * 
	 * @param context
	 * @param confId
	 */
	public static void deleteAllConfRoomUsers(Context context, long confId) {
		synchronized (lock) {
			UCDBConf.deleteAllConfRoomUsers(context, confId);
		}
	}

	/**
	 * delete all conference users from all conferences
	 * 
	 * @param context
	 */
	public static void deleteAllConfRoomUsers(Context context) {
		synchronized (lock) {
			UCDBConf.deleteAllConfRoomUsers(context);
		}
	}

	/**
	 * add conference room to database or update if exists
	 * 
	 * @param context
	 * @param room
	 */
	public static void addOrUpdateConfRoom(Context context, LiteConferenceRoom room) {
		synchronized (lock) {
			// The room id decides between update and insert.
			if(UCDBConf.existMeetmeById(context, room.getRoomId())) {
				UCDBConf.updateConfRoom(context, room);
			} else {
				UCDBConf.addConfRoom(context, room);
			}
		}
	}
	
	public static void cleanUserMeetmeInfo(Context context, long empId, long dbContactId) {
		synchronized (lock) {
			UCDBConf.leaveConfRoomByEmployeeId(context, empId, dbContactId);
		}
	}
}
