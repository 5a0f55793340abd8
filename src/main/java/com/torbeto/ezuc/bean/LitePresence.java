/*
 * Models a presence as a type, an optional mode and a name, with five shared constants and two
 * factory methods that map strings onto them. getPresence resolves by the type string first and
 * then by name, while getPresenceByName looks at the name alone. INVISIBLE, AWAY and BUSY share
 * the same type and mode, so only their name tells them apart. For known names both factories
 * return the shared constants rather than new objects.
 */
package com.torbeto.ezuc.bean;

public class LitePresence {

	private static final String ONLINE_NAME="ONLINE",INVISIBLE_NAME="INVISIBLE",AWAY_NAME="AWAY",OFFLINE_NAME="OFFLINE",BUSY_NAME="BUSY";
	
	public static final LitePresence ONLINE = new LitePresence(LitePresence.Type.available, LitePresence.Mode.available,ONLINE_NAME);
	
	public static final LitePresence INVISIBLE = new LitePresence(LitePresence.Type.available, LitePresence.Mode.away,INVISIBLE_NAME);
	
	public static final LitePresence AWAY = new LitePresence(LitePresence.Type.available, LitePresence.Mode.away,AWAY_NAME);
	
	public static final LitePresence BUSY = new LitePresence(LitePresence.Type.available, LitePresence.Mode.away, BUSY_NAME);
	
	public static final LitePresence OFFLINE = new LitePresence(LitePresence.Type.unavailable,null, OFFLINE_NAME);
	
	/**
	 * A null type gives null, and "unavailable" gives OFFLINE whatever the mode or name.
	 * "available" picks a constant by name, ignores mode and falls back to ONLINE. Example:
	 * ("available", "dnd", "BUSY") returns BUSY, while ("available", null, "X") returns ONLINE.
	 */
	public static final LitePresence getPresence(String type,String mode,String name) {
		if (type == null) {
			return null;
		}
		if (type.equals(LitePresence.Type.unavailable.name())) {
			return OFFLINE;
		}
		if (type.equals(LitePresence.Type.available.name())) {
			if (name == null) {
				return ONLINE;
			}
			else if (name.equals(INVISIBLE_NAME)) {
				return INVISIBLE;
			}
			else if (name.equals(AWAY_NAME)) {
				return AWAY;
			}
			else if (name.equals(BUSY_NAME)) {
				return BUSY;
			}
			else {
				return ONLINE;
			}
		}
		// Only other type strings, such as "unsubscribe", reach here, and a new instance is built
		// from them. Enum.valueOf throws IllegalArgumentException for a type or mode string that
		// names no constant.
		LitePresence.Mode pmode = mode !=null?LitePresence.Mode.valueOf(mode):null;
		return new LitePresence(LitePresence.Type.valueOf(type), pmode, name);
	}
	
	/**
	 * Unlike getPresence, an unknown name returns null here instead of ONLINE.
	 */
	public static final LitePresence getPresenceByName(String name) {
		if (name == null) {
			return null;
		}
		if (name.equals(OFFLINE_NAME)) {
			return OFFLINE;
		}
		if (name.equals(ONLINE_NAME)) {
			return ONLINE;
		}
		else if (name.equals(INVISIBLE_NAME)) {
			return INVISIBLE;
		}
		else if (name.equals(AWAY_NAME)) {
			return AWAY;
		}
		else if (name.equals(BUSY_NAME)) {
			return BUSY;
		}
		else {
			return null;
		}
	}
	
	public enum Type {
		available, unavailable, unsubscribe
	}

	public enum Mode {
		chat /* in chat */, available, away /* away from keyboard */, xa /* extended away */, dnd /* busy */	
	}
	
	private Type type;
	
	private Mode mode;
	
	private String name;

	public LitePresence() {
	}
	
	public LitePresence(LitePresence.Type type) {
		super();
		this.type = type;
	}
	
	public LitePresence(LitePresence.Type type, LitePresence.Mode mode) {
		super();
		this.type = type;
		this.mode = mode;
	}

	public LitePresence(LitePresence.Type type, LitePresence.Mode mode, String name) {
		super();
		this.type = type;
		this.mode = mode;
		this.name = name;
	}

	public LitePresence.Type getType() {
		return type;
	}

	public void setType(LitePresence.Type type) {
		this.type = type;
	}

	public LitePresence.Mode getMode() {
		return mode;
	}

	public void setMode(LitePresence.Mode mode) {
		this.mode = mode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name+"-"+type.toString();
	}
	

}
