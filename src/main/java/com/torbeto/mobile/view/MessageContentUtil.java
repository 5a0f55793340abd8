/*
 * Turns a stored chat Message into the one-line notice text shown for it, choosing a localized
 * string resource by the message's numeric type and filling in names. convertMessage is the entry
 * point: most branches are plain resource lookups, some parse the message content as JSON
 * (org.json) or Gson, and many resolve JIDs to short display names through ContactManager using
 * the caller's contact map. Two private getMembers overloads build a sorted, separator-joined name
 * list from either a comma-separated JID string or a List. One branch also writes back to the
 * message database while formatting.
 */
package com.torbeto.mobile.view;

import android.content.Context;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.sorter.NameListSorter;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageContentUtil {

	/**
	 * Walks an if-else chain on msgType and returns the first matching branch's text. It returns
	 * "" for any type not listed, and for JSON branches whose keys do not match. isConference
	 * picks the conference-room or chat-room variant of each join and leave string.
	 * accountContactsMap is only passed through to ContactManager and getMembers for name
	 * resolution.
	 */
	public static String convertMessage(Context context,
			Message message, Map<String, LiteContact> accountContactsMap, boolean isConference) {

		int type = message.getMsgType();
		String content = "";
		// The raw stored content is the default result, so a content string that is not JSON, or
		// lacks promptType 19, is shown as-is.
		if (type == 201) {
			content = message.getContent();

			// Handle send failure.
			try {
				// A parse failure lands in the catch below; content keeps the raw text set just
				// above.
				JSONObject json = new JSONObject(message.getContent());
				if (json.has("promptType")) {
					int promptType = json.getInt("promptType");
					if (promptType == 19) {
						// Rewrites this message's stored type to 318, keyed by packet id, so later
						// renderings of it take the 318 branch directly. This call happens during
						// text formatting, so converting a message can change the database.
						UCDBMessage.updateChatMsgType(context, message.getPacketId(), 318);
						content = context
								.getString(R.string.customer_notice_msg_send_failed);
					}
				}
			} catch (JSONException e) {
				Log.e("MessageContentUtil", "ERROR:" + e.getLocalizedMessage(), e);
			}

		} else if (type == 311) {
			// unregister
			content = context
					.getString(R.string.customer_notice_unregistration);
		} else if (type == 312) {
			// timeout
			content = context.getString(R.string.customer_notice_timeout);
		} else if (type == 313) {
			// agent close
			content = context
					.getString(R.string.customer_notice_closed_by_agent_self);
			// The self-closed text is preset and replaced only when an executer is named and
			// differs from the signed-in account. A missing key, a null account or a JSON error
			// all leave the preset text.
			try {
				JSONObject json = new JSONObject(message.getContent());
				if (json.has("executer")) {
					String executerName = json.getString("executer");
					LiteContact account = PreferencesUtil.getUserInfo(context);
					String executerJid = executerName + "@chat.example";
					if (account != null
							&& !account.getJid().equals(executerJid)) {
						content = ContactManager.getContactShortName(context,
								accountContactsMap, executerJid);
						// The resolved short name, stored in content on the previous line, is fed
						// back as the format argument of the other-agent string.
						content = context.getString(
								R.string.customer_notice_closed_by_agent_other,
								content);
					}
				}
			} catch (JSONException e) {
				Log.e("MessageContentUtil", "ERROR:" + e.getLocalizedMessage(), e);
			}
		} else if (type == 314) {
			// admin close
			try {
				// Unlike the 313 branch, nothing is preset here, so content stays "" when executer
				// is absent or the JSON fails to parse.
				JSONObject json = new JSONObject(message.getContent());
				if (json.has("executer")) {
					String executerName = json.getString("executer");

					// a missing executer type counts as a plain user
					boolean isAdmin = false;
					if (json.has("executerType")) {
						String executerType = json.getString("executerType");
						if (executerType.equals("admin")) {
							isAdmin = true;
						}
					}
					// Admin executers are shown by their raw name; anyone else is resolved to a
					// contact short name via the suffixed JID.
					if (!isAdmin) {
						executerName = ContactManager.getContactShortName(
								context, accountContactsMap, executerName + "@chat.example");
					}
					content = context.getString(
							R.string.customer_notice_closed_by_admin,
							executerName);
				}
			} catch (JSONException e) {
				Log.e("MessageContentUtil", "ERROR:" + e.getLocalizedMessage(), e);
			}
		} else if (type == 315) {
			// sys reassign
			try {
				// Content stays "" unless the signed-in account matches the transferor or the
				// transferee. Other participants in the chat see no text for this type.
				JSONObject json = new JSONObject(message.getContent());
				if (json.has("transferor")) {
					String transferor = json.getString("transferor") + "@chat.example";
					LiteContact account = PreferencesUtil.getUserInfo(context);
					if (account != null
							&& account.getJid().equals(transferor)) {
						content = context
								.getString(R.string.customer_notice_sys_reassign_from_you);
					}
				}
				// This runs after the transferor check, so when both keys are present and both
				// match the account, the transferee string overwrites the transferor one.
				if (json.has("transferee")) {
					String transferee = json.getString("transferee") + "@chat.example";
					LiteContact account = PreferencesUtil.getUserInfo(context);
					if (account != null
							&& account.getJid().equals(transferee)) {
						content = context
								.getString(R.string.customer_notice_sys_reassign_to_you);
					}
				}
			} catch (JSONException e) {
				Log.e("MessageContentUtil", "ERROR:" + e.getLocalizedMessage(), e);
			}
		} else if (type == 316) {
			// admin or agent reassign
			try {
				JSONObject json = new JSONObject(message.getContent());

				// The flag counts as set only when the value reads as the string "1". A missing
				// key defaults to "0", so the agent-reassign path below handles it.
				Boolean isAdminTransfer = json
						.optString("adminTransfer", "0").equals("1");
				if (isAdminTransfer) {
					// getString throws when executer is absent; the catch then leaves content as
					// "".
					String executerName = json.getString("executer");
					String adminName = executerName;
					// a missing executer type counts as a plain user
					boolean isAdmin = false;
					if (json.has("executerType")) {
						String executerType = json
								.getString("executerType");
						if (executerType.equals("admin")) {
							isAdmin = true;
						}
					}
					if (!isAdmin) {
						adminName = ContactManager.getContactShortName(
								context, accountContactsMap,
								executerName + "@chat.example");
					}
					String transferorJid = null;
					String transfereeJid = null;
					if (json.has("transferor")) {
						transferorJid = json.getString("transferor")
								+ "@chat.example";
					}
					if (json.has("transferee")) {
						transfereeJid = json.getString("transferee")
								+ "@chat.example";
					}
					LiteContact account = PreferencesUtil
							.getUserInfo(context);
					if (account != null) {
						// Both JIDs may still be null when their keys are missing; equals(null) is
						// false, so an absent party never matches. The transferor test runs
						// second, so if both match the account, the "from you" text wins.
						if (account.getJid().equals(transfereeJid)) {
							content = context
									.getString(
											R.string.customer_notice_admin_reassign_to_you,
											adminName);
						}
						if (account.getJid().equals(transferorJid)) {
							// transfereeJid is reused to hold the transferee's display name for
							// the format argument.
							transfereeJid = ContactManager
									.getContactShortName(context,
											accountContactsMap,
											transfereeJid);
							content = context
									.getString(
											R.string.customer_notice_admin_reassign_from_you,
											adminName, transfereeJid);
						}
					}
				} else {
					// Agent-to-agent transfer, with the same matching rules as the admin path. The
					// text names the other party, not an admin.
					String transferorJid = null;
					String transfereeJid = null;
					if (json.has("transferor")) {
						transferorJid = json.getString("transferor") + "@chat.example";
					}
					if (json.has("transferee")) {
						transfereeJid = json.getString("transferee") + "@chat.example";

					}
					LiteContact account = PreferencesUtil
							.getUserInfo(context);
					if (account != null) {
						if (account.getJid().equals(transfereeJid)) {
							// When the account is the receiver, the sender is named; when it is
							// the sender (next block), the receiver is named.
							String transferorName = ContactManager
									.getContactShortName(context,
											accountContactsMap,
											transferorJid);
							content = context
									.getString(
											R.string.customer_notice_agent_reassign_to_you,
											transferorName);
						}
						if (account.getJid().equals(transferorJid)) {
							transfereeJid = ContactManager
									.getContactShortName(context,
											accountContactsMap,
											transfereeJid);
							content = context
									.getString(
											R.string.customer_notice_agent_reassign_from_you,
											transfereeJid);
						}
					}
				}
			} catch (JSONException e) {
				Log.e("MessageContentUtil", "ERROR:" + e.getLocalizedMessage(), e);
			}
		} else if (type == 317) {
			// system closed
			content = context.getString(R.string.customer_notice_sys_closed);
		} else if (type == 318) {
			// msg send failed
			content = context.getString(R.string.customer_notice_msg_send_failed);
		} else if (type == 251 || type == 252) {
			// you join
			content = context.getString(isConference ? R.string.chat_join_conf_room_you_self
					: R.string.chat_join_chat_room_you_self);
		} else if (type == 253) {
			// other join
			String other = ContactManager.getContactShortName(context, accountContactsMap,
					message.getFromJid());

			content = context.getString(
					isConference ? R.string.chat_join_conf_room_other_you
							: R.string.chat_join_chat_room_other_you, other);

		} else if (type == 254 || type == 255) {
			// you join with others
			String otherList = getMembers(context, accountContactsMap, message.getToJid());
			content = context.getString(
					isConference ? R.string.chat_join_conf_room_you_other_self
							: R.string.chat_join_chat_room_you_other_self, otherList);
		} else if (type == 256) {
			// other1 join other2
			String other = ContactManager.getContactShortName(context, accountContactsMap,
					message.getFromJid());

			String otherList = getMembers(context, accountContactsMap, message.getToJid());
			content = context.getString(
					isConference ? R.string.chat_join_conf_room_you_other_other
							: R.string.chat_join_chat_room_you_other_other, other, otherList);
		} else if (type == 257) {
			// others join
			String otherList = getMembers(context, accountContactsMap, message.getToJid());

			content = context.getString(
					isConference ? R.string.chat_join_conf_room_other_self
							: R.string.chat_join_chat_room_other_self, otherList);

		} else if (type == 258) {
			// you join other
			String otherList = getMembers(context, accountContactsMap, message.getToJid());

			content = context.getString(
					isConference ? R.string.chat_join_conf_room_you_other
							: R.string.chat_join_chat_room_you_other, otherList);


		} else if (type == 259) {
			// other join other
			String other = ContactManager.getContactShortName(context, accountContactsMap,
					message.getFromJid());
			// Here fromJid names the actor and toJid the affected members, each resolved
			// separately for the two format arguments.
			String others = getMembers(context, accountContactsMap, message.getToJid());

			content = context.getString(
					isConference ? R.string.chat_join_conf_room_other_other
							: R.string.chat_join_chat_room_other_other, other, others);


		} else if (type == 261 || type == 262) {
			// you left
			content = context.getString(isConference ? R.string.chat_leave_conf_room_you_self
					: R.string.chat_leave_chat_room_you_self);
		} else if (type == 263) {
			// other left
			String other = ContactManager.getContactShortName(context, accountContactsMap,
					message.getFromJid());

			content = context.getString(
					isConference ? R.string.chat_leave_conf_room_other_you
							: R.string.chat_leave_chat_room_other_you, other);


		} else if (type == 264 || type == 265) {
			// you left with others
			String otherList = getMembers(context, accountContactsMap, message.getToJid());
			content = context.getString(
					isConference ? R.string.chat_leave_conf_room_you_other_self
							: R.string.chat_leave_chat_room_you_other_self, otherList);
		} else if (type == 266) {
			// other1 left other2
			String other = ContactManager.getContactShortName(context, accountContactsMap,
					message.getFromJid());
			String otherList = getMembers(context, accountContactsMap, message.getToJid());

			content = context.getString(
					isConference ? R.string.chat_leave_conf_room_you_other_other
							: R.string.chat_leave_chat_room_you_other_other, other, otherList);
		} else if (type == 267) {
			// others left
			String otherList = getMembers(context, accountContactsMap, message.getToJid());

			content = context.getString(
					isConference ? R.string.chat_leave_conf_room_other_self
							: R.string.chat_leave_chat_room_other_self, otherList);
		} else if (type == 268) {
			// you left other
			String otherList = getMembers(context, accountContactsMap, message.getToJid());
			content = context.getString(
					isConference ? R.string.chat_leave_conf_room_you_other
							: R.string.chat_leave_chat_room_you_other, otherList);
		} else if (type == 269) {
			// other left other
			String other = ContactManager.getContactShortName(context, accountContactsMap,
					message.getFromJid());

			String otherList = getMembers(context, accountContactsMap, message.getToJid());
			if (message.getFromJid() != null && message.getToJid() != null
					&& message.getFromJid().equals(message.getToJid())) {
				content = context
						.getString(
								isConference ? R.string.chat_leave_conf_room_other_self
										: R.string.chat_leave_chat_room_other_self,
								otherList);
			} else {
				content = context.getString(
						isConference ? R.string.chat_leave_conf_room_other_other
								: R.string.chat_leave_chat_room_other_other, other, otherList);
			}
		} else if (type == 213) {
			// you start conference or group chat
			content = context.getString(isConference ? R.string.chat_join_conf_room_you_self
					: R.string.chat_join_chat_room_you_self);
		} else if (type == 210) {
			// others join, listed in the content
			try {
				// The anonymous TypeToken subclass keeps the generic List<String> type at runtime
				// so Gson can decode a JSON array of JIDs from the content.
				Type typeOfObjectsList = new TypeToken<List<String>>() {
				}.getType();
				List<String> others = new Gson().fromJson(message.getContent(), typeOfObjectsList);

				// Only lists of one or two entries produce text. An empty list or three or more
				// entries yield "", and any parse or formatting error is caught as Throwable and
				// also yields "".
				if (others.size() == 2) {
					String other1 = others.get(0);
					String other2 = others.get(1);

					other1 = ContactManager.getContactShortName(context, accountContactsMap, other1);
					other2 = ContactManager.getContactShortName(context, accountContactsMap, other2);
					content = context.getString(
							isConference ? R.string.chat_join_conf_room_other_other
									: R.string.chat_join_chat_room_other_other, other1, other2);
				} else if (others.size() == 1) {
					String other = others.get(0);
					other = ContactManager.getContactShortName(context, accountContactsMap, other);
					content = context.getString(
							isConference ? R.string.chat_join_conf_room_other_self
									: R.string.chat_join_chat_room_other_self, other);

				} else {
					content = "";
				}
			} catch (Throwable t) {
				Log.e("MessageContentUtil", "ERROR:" + t.getLocalizedMessage(), t);
				content = "";
			}
		} else if (type == 211) {
			// another user joins, named in the content
			try {
				// A null content means no other user is named, so the self-join text is used.
				if (message.getContent() == null) {
					content = context.getString(isConference ? R.string.chat_join_conf_room_you_self
							: R.string.chat_join_chat_room_you_self);
				} else {
					Type typeOfObjectsList = new TypeToken<String>() {
					}.getType();
					String other = new Gson().fromJson(message.getContent(), typeOfObjectsList);
					other = ContactManager.getContactShortName(context, accountContactsMap,other);
					content = context.getString(
							isConference ? R.string.chat_join_conf_room_other_you
									: R.string.chat_join_chat_room_other_you, other);
				}

			} catch (Throwable t) {
				Log.e("MessageContentUtil", "ERROR:" + t.getLocalizedMessage(), t);
				content = "";
			}
		} else if (type == 212) {
			// you join others, listed in the content
			try {
				Type typeOfObjectsList = new TypeToken<List<String>>() {
				}.getType();
				List<String> others = new Gson().fromJson(message.getContent(), typeOfObjectsList);
				// Uses the List overload of getMembers, which accepts a null list and then
				// produces an empty member string.
				String otherList = getMembers(context, accountContactsMap, others);
				content = context.getString(
						isConference ? R.string.chat_join_conf_room_you_other
								: R.string.chat_join_chat_room_you_other, otherList);
			} catch (Throwable t) {
				Log.e("MessageContentUtil", "ERROR:" + t.getLocalizedMessage(), t);
				content = "";
			}
		} else if (type == 214) {
			// other left
			String other = ContactManager.getContactShortName(context, accountContactsMap,
					message.getFromJid());

			content = context.getString(
					isConference ? R.string.chat_leave_conf_room_other_self
							: R.string.chat_leave_chat_room_other_self, other);
		} else if (type == 215) {
			// you left
			content = context.getString(isConference ? R.string.chat_leave_conf_room_you_self
					: R.string.chat_leave_chat_room_you_self);
		} else if (type == 216) {
			// other left
			String other = ContactManager.getContactShortName(context, accountContactsMap,
					message.getFromJid());

			content = context.getString(
					isConference ? R.string.chat_leave_conf_room_other_you
							: R.string.chat_leave_chat_room_other_you, other);
		} else if (type == 231) {
			// you join as meetme
			content = context.getString(R.string.chat_meetme_join_chat_room);
		} else if (type == 232) {
			// other join as meetme
			String other = ContactManager.getContactShortName(context, accountContactsMap,
					message.getFromJid());
			// When no short name is found, the raw content plus a trailing space stands in as the
			// name in the format argument.
			if (other == null) {
				other = message.getContent() + " ";
			}
			content = context.getString(R.string.chat_meetme_join_chat_room_other, other);
		} else if (type == 233) {
			// you left as meetme
			content = context.getString(R.string.chat_meetme_leave_chat_room);
		} else if (type == 234) {
			// other left as meetme
			String other = ContactManager.getContactShortName(context, accountContactsMap,
					message.getFromJid());
			// Same fallback as the meetme join case: raw content plus a space replaces a missing
			// short name.
			if (other == null) {
				other = message.getContent() + " ";
			}
			content = context.getString(R.string.chat_meetme_leave_chat_room_other, other);
		}

		return content;
	}

	/**
	 * Splits the comma-separated JIDs, resolves each to a short name, sorts them with
	 * NameListSorter, then joins them with the localized separator. For example, "b@x,a@x"
	 * resolves to two names that come out in sorter order, joined once.
	 */
	private static String getMembers(Context context,
			Map<String, LiteContact> accountContactsMap, String others) {

		StringBuilder members = new StringBuilder();

		ArrayList<String> nameList = new ArrayList<String>();
		// An empty input string splits into a single "" element, so one lookup still runs for it.
		String[] ary = others.split(",");
		for (String jid : ary) {
			nameList.add(ContactManager.getContactShortName(context, accountContactsMap, jid));
		}

		Collections.sort(nameList, new NameListSorter(context));

		// The separator comes from resources so it follows the device language; it is fetched once
		// per call, not per name.
		String comma = context.getString(R.string.comma);
		for (int i = 0; i < nameList.size(); i++) {

			String name = nameList.get(i);
			// The separator is written before every name except the first, so three names give
			// exactly two separators and none at either end.
			if (i != 0) {
				members.append(comma);
			}
			members.append(name);
		}

		return members.toString();
	}

	/**
	 * Same resolve, sort and join steps as the String overload, but the JIDs come already split as
	 * a list.
	 */
	private static String getMembers(Context context,
			Map<String, LiteContact> accountContactsMap, List<String> others) {
		StringBuilder members = new StringBuilder();

		ArrayList<String> nameList = new ArrayList<String>();
		// The null check sits in the loop condition, so a null list skips the loop and the method
		// returns "".
		for (int i = 0; others != null && i < others.size(); i++) {
			nameList.add(ContactManager.getContactShortName(context, accountContactsMap, others.get(i)));
		}
		Collections.sort(nameList, new NameListSorter(context));

		String comma = context.getString(R.string.comma);
		for (int i = 0; i < nameList.size(); i++) {

			String name = nameList.get(i);
			if (i != 0) {
				members.append(comma);
			}
			members.append(name);
		}
		return members.toString();
	}
}
