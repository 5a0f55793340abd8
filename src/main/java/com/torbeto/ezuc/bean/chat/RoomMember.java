/*
 * Holds one room member's jid, nickname and affiliation and renders them as XML or as a short text
 * line; nickName is filled only through its setter.
 */
package com.torbeto.ezuc.bean.chat;

public class RoomMember {
  
  private String jid;  
  private String nickName;  
  private RoomAffiliation affiliation;
 
  public RoomMember(String jid,RoomAffiliation affiliation) {
    this.jid=jid;
    this.affiliation=affiliation;
  }

  public String getJid() {
    return jid;
  }

  public void setJid(String jid) {
    this.jid = jid;
  }
  
  public String getNickName() {
    return nickName;
  }

  public void setNickName(String nickName) {
    this.nickName = nickName;
  }

  public RoomAffiliation getAffiliation() {
    return affiliation;
  }

  public void setAffiliation(RoomAffiliation affiliation) {
    this.affiliation = affiliation;
  }

  /**
   * Writes a member element with jid and affiliation as attributes and a nickname child;
   * affiliation must be non-null, and a nickname that was never set appears as the text null.
   */
  public String toXML(){
    StringBuilder result=new StringBuilder();
    result.append("<member jid=\"");
    result.append(jid);
    result.append("\" affiliation=\"");
    result.append(affiliation.name());
    result.append("\">");
    
    result.append("<nickname>")
    .append(nickName)
    .append("</nickname>");
     
    result.append("</member>");
    return result.toString();
  }
  
  @Override
  public String toString() {
    return nickName + "("+affiliation.name()+", "+ jid + ")";
  }
 
}
