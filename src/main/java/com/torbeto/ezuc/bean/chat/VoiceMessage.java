/*
 * Holds one voice message's id, caller, originate time and duration, filled either by id alone or
 * all at once, and renders them as an XML fragment.
 */
package com.torbeto.ezuc.bean.chat;

import java.util.Date;

public class VoiceMessage {
  String id;
  String caller;
  Date origianteTime;
  long duration;
  
  public VoiceMessage(String id){
    this.id=id;
  }
  
  public VoiceMessage(String id,String caller,Date origianteTime,long duration){
    this.id=id;
    this.caller=caller;
    this.origianteTime=origianteTime;
    this.duration=duration;
  }
  
  public String getId() {
    return id;
  }
  
  public void setId(String id) {
    this.id = id;
  }
  
  public String getCaller() {
    return caller;
  }
  
  public void setCaller(String caller) {
    this.caller = caller;
  }
  
  public Date getOrigianteTime() {
    return origianteTime;
  }
  
  public void setOrigianteTime(Date origianteTime) {
    this.origianteTime = origianteTime;
  }
  
  public long getDuration() {
    return duration;
  }
  
  public void setDuration(long duration) {
    this.duration = duration;
  }

  /**
   * Reads the fields through the getters and writes the id as an attribute, then caller,
   * origianteTime and duration children. The Date is written by its own toString, so its text
   * depends on the JVM's default time zone, and a null caller or time appears as the text null.
   */
  public String toXML(){
    StringBuilder result=new StringBuilder();
    result.append("<voiceMessage ")
    .append("id=\"")
    .append(getId())
    .append("\">");
    
    result.append("<caller>")
    .append(getCaller())
    .append("</caller>");
    
    result.append("<origianteTime>")
    .append(getOrigianteTime())
    .append("</origianteTime>");
    
    result.append("<duration>")
    .append(getDuration())
    .append("</duration>")
    .append("</voiceMessage>");
    
    return result.toString();
  }
}
