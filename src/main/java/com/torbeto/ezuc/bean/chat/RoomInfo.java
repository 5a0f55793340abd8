/*
 * Holds one chat room's details as seen by the current user and renders them as an XML fragment or
 * a short text line. The three constructors fill more fields in turn. Anything not passed stays
 * null for the strings and 0 for the count and the two times until it is set through the
 * accessors. Both toXML and toString read the affiliation's enum name, so affiliation must be set
 * before either is called.
 */
package com.torbeto.ezuc.bean.chat;

public class RoomInfo {
  private String jid;       
  private RoomAffiliation affiliation;   
  private String name;
  private String description;
  private String subject;
  private int occupantCount;//the count of occupant in this room.
  private long lastMessageTime;//the last message time.
  private long lastJoinTime;//the current user last joined time in this room.
  
  
  /**
   * Leaves affiliation null, so setAffiliation must run before toXML or toString, because both
   * call affiliation.name().
   */
  public RoomInfo(String jid){
    this.jid=jid;
  }
  
  public RoomInfo(String jid,RoomAffiliation affiliation){
    this.jid=jid;
    this.affiliation=affiliation;
  }
  
  
  public RoomInfo(String jid,RoomAffiliation affiliation,String name,String description,String subject){
    this.jid=jid;
    this.affiliation=affiliation;
    this.name=name;
    this.description=description;
    this.subject=subject;
  }

  public String getJid() {
    return jid;
  }
  

  public void setJid(String jid) {
    this.jid = jid;
  }
  

  public RoomAffiliation getAffiliation() {
    return affiliation;
  }
  

  public void setAffiliation(RoomAffiliation affiliation) {
    this.affiliation = affiliation;
  }
  

  public String getName() {
    return name;
  }
  

  public void setName(String name) {
    this.name = name;
  }
  

  public String getDescription() {
    return description;
  }
  

  public void setDescription(String description) {
    this.description = description;
  }
  

  public String getSubject() {
    return subject;
  }
  

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public int getOccupantCount() {
    return occupantCount;
  }

  public void setOccupantCount(int occupantCount) {
    this.occupantCount = occupantCount;
  }

  public long getLastMessageTime() {
    return lastMessageTime;
  }

  public void setLastMessageTime(long lastMessageTime) {
    this.lastMessageTime = lastMessageTime;
  }

  public long getLastJoinTime() {
    return lastJoinTime;
  }

  public void setLastJoinTime(long lastJoinTime) {
    this.lastJoinTime = lastJoinTime;
  }

  /**
   * Builds a room element with jid and affiliation as attributes, followed by six child elements
   * in fixed order: name, description, subject, occupantCount, lastMessageTime, lastJoinTime.
   * Values are appended as they are, so an unset string field appears as the text null and numbers
   * appear as decimal digits. For jid room1 with affiliation owner, the opening element carries
   * jid="room1" and affiliation="owner".
   */
  public String toXML(){
    StringBuilder result=new StringBuilder();
    result.append("<room jid=\"");
    result.append(jid);
    result.append("\" affiliation=\"");
    result.append(affiliation.name());
    result.append("\">");
    
    result.append("<name>")
    .append(name)
    .append("</name>");
    
    result.append("<description>");
    result.append(description);
    result.append("</description>");
    
    result.append("<subject>");
    result.append(subject);
    result.append("</subject>");
    
    result.append("<occupantCount>");
    result.append(occupantCount);
    result.append("</occupantCount>");
    
    result.append("<lastMessageTime>");
    result.append(lastMessageTime);
    result.append("</lastMessageTime>");
    
    result.append("<lastJoinTime>");
    result.append(lastJoinTime);
    result.append("</lastJoinTime>");
    
    result.append("</room>");
    return result.toString();
  }

  @Override
  public String toString() {
    return subject + "("+affiliation.name()+", "+ jid + ", " + name + ", " + description+")";
  }
}
