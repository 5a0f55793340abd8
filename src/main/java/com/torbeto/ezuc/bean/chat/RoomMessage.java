package com.torbeto.ezuc.bean.chat;

import java.util.Properties;

/**
 * text message only with properties.
 *     
 */
public class RoomMessage {
   long serverReceiveTime;//server receive time
   String senderJID;//the jid who send this message
   String subject;//the message subject
   String body;//the message body
   Properties properties;//message properties
   

  /**
   * Both constructors create an empty Properties, so isNotifyMessage sees a map unless properties
   * is replaced. serverReceiveTime stays 0 here.
   */
  public RoomMessage() {
    properties=new Properties();
  }
  
  public RoomMessage(long serverReceiveTime) {
    properties=new Properties();
    this.serverReceiveTime=serverReceiveTime;
  }

  public String getSenderJID() {
    return senderJID;
  }


  public void setSenderJID(String senderJID) {
    this.senderJID = senderJID;
  }

  public long getServerReceiveTime() {
    return serverReceiveTime;
  }

  public void setServerReceiveTime(long serverReceiveTime) {
    this.serverReceiveTime = serverReceiveTime;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public String getBody() {
    return body;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public void addProperty(String key,String value) {
    // Properties is a Hashtable, so a null key or value throws NullPointerException. A repeated
    // key replaces the earlier value.
    properties.put(key, value);
  }
  
  /**
   * Check whether is message for update subject
   * @return true for update subject
   */
  public boolean isSubjectUpdateMessage(){
    // Any non-null subject, even an empty one, marks a subject update.
    return subject != null;
  }
  
  /**
   * Check whether is notify message
   * @return true for notify message
   */
  public boolean isNotifyMessage(){
    // Only the presence of the "ucchatMessageType" key counts, not its value.
    return properties!=null && properties.get("ucchatMessageType")!=null;
  }
  
  /**
   * Properties are not written. A null sender, subject or body is written as the text "null".
   */
  public String toXML(){
    StringBuilder result=new StringBuilder();
    result.append("<message ");
    result.append(" serverReceiveTime=\"");
    result.append(serverReceiveTime);
    result.append("\">");
    
    result.append("<senderJID>")
    .append(senderJID)
    .append("</senderJID>");
    
    result.append("<subject>");
    result.append(subject);
    result.append("</subject>");
    
    result.append("<body>");
    result.append(body);
    result.append("</body>");
     
    
    result.append("</message>");
    return result.toString();
  }
  
  @Override
  public String toString() {
    return "subject:" + subject + ", body:" + body+"("+senderJID+")";
  }
}
