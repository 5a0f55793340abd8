/*
 * Shared message-type key and the ID prefixes for chat and conference rooms.
 */
package com.torbeto.ezuc;

public class Constants {

	public static final String UCCHAT_MESSAGE_TYPE = "ucchatMessageType";
	public static final String CHATROOM_ID_PREFIX = "chatroom_";
	public static final String CONFERENCEROOM_ID_PREFIX = "conferenceroom_";

}
