/*
 * Schema definitions for a local SQLite database: its name and version, CREATE and DROP
 * statements, and nested classes naming tables, columns and integer setting codes. The Sql
 * statements are concatenated from the Table and Field_* constants, so renaming a column in a
 * Field class also changes the generated DDL. The remaining top-level strings are a path
 * separator, an encoding name, a settings separator, a time pattern and on/off markers.
 */
package com.torbeto.mobile.ezuc.db;

public class DBConsts {

	/**
	 * Both are protected, so only this package and subclasses can read the database name and
	 * schema version.
	 */
	protected static final String	DBNAME = "ucUserData";
	protected static final int		VERSION = 3;
	
	public static final String		ENCODING = "UTF-8";
	
	public static final String		SP = "/";
	
	/**
	 * These statements are package-private, so only classes in this package can reach them. Each
	 * CREATE has a matching DROP further down, so a new table needs both.
	 */
	public static class Sql
	{
		/**
		 * Conference rows get an autoincrement _id key, a numeric room id that may be null, and a
		 * role that must be present.
		 */
		static final String CREATE_CONFERENCE = "create table " + Table.CONFERENCEROOM + " (" +
                Field_Conference.ID + " integer primary key autoincrement, " +
				Field_Conference.ROOMID + " NUMERIC , " +
                Field_Conference.ROLE + " text not null);";
		/**
		 * The sticker, symbol and sentence tables share the Field_Emoticon layout; hitrate
		 * defaults to 0 when an insert omits it.
		 */
		static final String CREATE_STICKER = "create table " + Table.STICKER + "(" +
                Field_Emoticon.ID + " integer primary key autoincrement, " + 
                Field_Emoticon.CONTENT + " text not null, " +
                Field_Emoticon.HITRATE + " NUMERIC DEFAULT 0);";
        static final String CREATE_SYMBOL = "create table " + Table.SYMBOL + "(" +
                Field_Emoticon.ID + " integer primary key autoincrement, " +
                Field_Emoticon.CONTENT + " text not null, " +
                Field_Emoticon.HITRATE + " NUMERIC DEFAULT 0);";
        static final String CREATE_SENTANCE = "create table " + Table.SENTANCE + " (" +
                Field_Emoticon.ID + " integer primary key autoincrement, " +
                Field_Emoticon.CONTENT + " text not null, " +
                Field_Emoticon.HITRATE + " NUMERIC DEFAULT 0);";

        static final String CREATE_PENDING_MESSAGE = "create table " + Table.PENDING_MESSAGE + "(" +
                Field_PENDING.ID + " integer primary key autoincrement, " +
                Field_PENDING.CHATROOMID + " text not null , " +
                Field_PENDING.MESSAGE + " text);";
		
		/**
		 * The table name is written literally here instead of coming from Table.GENERAL_SETTINGS,
		 * so the two must be kept equal by hand. The same applies to both notification tables and
		 * to their DROP statements.
		 */
		static final String CREATE_GENERAL_SETTINGS = "create table general_settings" +
				"(" + 
                Field_GENERLAL.ID + " integer primary key autoincrement, " +
                Field_GENERLAL.SETTING_ITEM + " NUMERIC DEFAULT 0, " +
                Field_GENERLAL.SETTING_CONTENT + " text);";
	
		static final String CREATE_NOTIFICATION_DISABLELIST = "create table notifications_disable_list(" +
								Field_DISABLE.ID + " integer primary key autoincrement, " +
								Field_DISABLE.CHATROOMID + " text not null);";
		
		/**
		 * Same shape as general_settings but built from Field_Notification, whose column names
		 * currently equal those of Field_GENERLAL.
		 */
		static final String CREATE_NOTIFICATION_SETTINGS = "create table notifications_settings" +
                "(" +
                Field_Notification.ID + " integer primary key autoincrement, " +
                Field_Notification.SETTING_ITEM + " NUMERIC DEFAULT 0, " +
                Field_Notification.SETTING_CONTENT + " text);";

        /**
         * IF EXISTS lets each drop run without error even when the table was never created.
         */
        static final String DROP_PENDING_MESSAGE = "DROP TABLE IF EXISTS " + Table.PENDING_MESSAGE;
        static final String DROP_STICKER = "DROP TABLE IF EXISTS " + Table.STICKER;
        static final String DROP_SYMBOL = "DROP TABLE IF EXISTS " + Table.SYMBOL;
        static final String DROP_SENTANCE = "DROP TABLE IF EXISTS " + Table.SENTANCE;
        static final String DROP_CONFERENCE = "DROP TABLE IF EXISTS " + Table.CONFERENCEROOM;
        static final String DROP_GENERAL_SETTINGS = "DROP TABLE IF EXISTS general_settings";
        static final String DROP_NOTIFICATION_SETTINGS = "DROP TABLE IF EXISTS notifications_settings";
        static final String DROP_NOTIFICATION_DISABLELIST = "DROP TABLE IF EXISTS notifications_disable_list";
		
	}
	
	public static class Table
	{
        public static final String STICKER = "uc_sticker";
        public static final String SYMBOL = "uc_symbol";
        public static final String SENTANCE = "uc_sentance";
        public static final String CONFERENCEROOM = "uc_conferenceroom";
        public static final String PENDING_MESSAGE = "pending_message";
		public static final String GENERAL_SETTINGS = "general_settings";
		public static final String NOTIFICATION_SETTINGS = "notifications_settings";
		public static final String NOTIFICATION_DISABLELIST = "notifications_disable_list";
	}



    public static class Field_Conference
    {
        public static final String ID = "_id";
        public static final String ROLE = "role";
        public static final String ROOMID = "roomid";
    }

   public static class Field_Emoticon
   {
	   public static final String ID = "_id";
	   public static final String CONTENT = "content";
	   public static final String HITRATE = "hitrate";
   }

    public static class Field_PENDING
    {
        public static final String ID = "_id";
        public static final String CHATROOMID = "chatroomid";
        public static final String MESSAGE = "message";
    }
	
	public static class Field_Notification
	{
		public static final String ID = "_id";
		public static final String SETTING_ITEM = "setting";
		public static final String SETTING_CONTENT = "value";
	}
	
	/**
	 * Unlike the other Field classes, these constants are package-private, so code outside this
	 * package cannot refer to them.
	 */
	public static class Field_DISABLE
	{
		static final String ID = "_id";
		static final String CHATROOMID = "chatroomid";
	}
	
	public static class Field_GENERLAL
	{
		public static final String ID = "_id";
		public static final String SETTING_ITEM = "setting";
		public static final String SETTING_CONTENT = "value";
	}
	
	
	/**
	 * Integer setting codes. Every value in this class is distinct, so a new code must avoid the
	 * values already used here.
	 */
	public static class Settings_Item
	{
		public static final int NOTIFICATION_SOUND = 4;
	    public static final int AUTO_LIGHT_UP = 20;
		public static final int NOTIFY_MESSAGE = 6;
        public static final int RING_SOUND = 10;
        public static final int RING_VIBRATION = 9;
        public static final int NOTIFY_VIBRATION = 8;
        
		public static final int NOTIFYTIME = 5;
		public static final int PLAYSOUND = 2;
		public static final int DISPLAYCONTENT = 3;
		
		// Audio gain settings for the PJSIP audio device
		public static final int PJSIP_AUDIO_MIC_GAIN = 31;
		public static final int PJSIP_AUDIO_PLAY_GAIN = 30;
		
		public static final int SCREEN_BRIGHTNESS = 22;
        public static final int SCREEN_BRIGHTNESS_MODE = 21;
		
		public static final int VIDEO_ENCODING_FPS = 35;
		public static final int VIDEO_ENCODING_AVG_BITRATE = 36;
		public static final int VIDEO_ENCODING_MAX_BITRATE = 37;
		public static final int VIDEO_DECODING_RESOLUTION = 38;
		public static final int VIDEO_ENCODING_WIDTH = 39;
		public static final int VIDEO_ENCODING_HEIGHT = 40;
		public static final int VIDEO_CAMERA_PREVIEW_SIZE_LIST = 41;
		
		
		
	}
   
	public static final String SETTINGS_SP = "-";
	/**
	 * A SimpleDateFormat pattern in which kk is the hour of day from 1 to 24, so half past
	 * midnight formats as 24:30 rather than 00:30.
	 */
	public static final String SETTINGS_TIMEFORMAT = "kk:mm";
	/**
	 * On is "0" and off is "1", so code testing these flags must compare against these constants
	 * rather than assume 1 means on.
	 */
	public static final String SETTINGS_ON = "0";
	public static final String SETTINGS_OFF = "1";
	public static final String IMPORTSTICKER="sticker";
	public static final String IMPORTSYMBOL="symbol";
}
