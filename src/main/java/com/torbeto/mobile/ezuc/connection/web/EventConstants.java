/*
 * Names server event types as string constants whose values repeat their field names exactly,
 * unlike the dotted identifiers in Commands.
 */
package com.torbeto.mobile.ezuc.connection.web;

public class EventConstants {

    public static final String SipAccountInfoEvent = "SipAccountInfoEvent";
    public static final String ChatEvent = "ChatEvent";
    public static final String DataChangeEvent = "DataChangeEvent";

    public static final String MessageEvent = "MessageEvent";

    /**
     * Six MeetMe events, covering join, leave, lock, end, talking and mute, alongside the meetme
     * commands in Commands.
     */
    public static final String MeetMeJoinEvent = "MeetMeJoinEvent";

    public static final String MeetMeLeaveEvent = "MeetMeLeaveEvent";

    public static final String MeetMeLockEvent = "MeetMeLockEvent";

    public static final String MeetMeEndEvent = "MeetMeEndEvent";

    public static final String MeetMeTalkingEvent = "MeetMeTalkingEvent";

    public static final String MeetMeMuteEvent = "MeetMeMuteEvent";
}
