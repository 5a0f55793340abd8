/*
 * Turns four parallel comma-separated strings of ids, callers, originate times and durations into
 * a list of VoiceMessage objects. The strings and count are filled through setters first.
 * populateVoiceMessages then splits each string and pairs the i-th item of every list for the
 * first count positions.
 */
package com.torbeto.ezuc.bean.chat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class VoiceMessages {
  int count;
  String ids;
  String callerIds;
  String originateTimes;
  String durations;
  
  public int getCount() {
    return count;
  }
  public void setCount(int count) {
    this.count = count;
  }
  public String getIds() {
    return ids;
  }
  public void setIds(String ids) {
    this.ids = ids;
  }
  public String getCallerIds() {
    return callerIds;
  }
  public void setCallerIds(String callerIds) {
    this.callerIds = callerIds;
  }
  public String getOriginateTimes() {
    return originateTimes;
  }
  public void setOriginateTimes(String originateTimes) {
    this.originateTimes = originateTimes;
  }
  public String getDurations() {
    return durations;
  }
  public void setDurations(String durations) {
    this.durations = durations;
  }
 
  
  
  public List<VoiceMessage> populateVoiceMessages(){
    List<VoiceMessage> voiceMessages=new ArrayList<VoiceMessage>();
    
    // With count zero or less the list comes back empty and the strings are never read; otherwise
    // all four must be non-null and hold at least count items. For count 2, ids "11,12", times
    // "1000,2000" and durations "5,7", two messages result, the first dated 1000 ms after the
    // epoch with duration 5.
    if(count>0){
      String[] idAry=split(ids,",");
      String[] callerIdsAry=split(callerIds,",");
      String[] originateTimesAry=split(originateTimes,",");
      String[] durationsAry=split(durations,",");
      for(int i=0;i<count;i++){
        String id=idAry[i];
        String caller=callerIdsAry[i];
        Date originateTime=new Date(Long.parseLong(originateTimesAry[i]));
        long duration=Long.parseLong(durationsAry[i]);
        VoiceMessage voiceMessage=new VoiceMessage(id,caller,originateTime,duration);
        voiceMessages.add(voiceMessage);
      }
    }
    
    return voiceMessages;
  }
  
  /**
   * StringTokenizer skips empty items, so "a,,b" yields two tokens and every later item moves one
   * place left.
   */
  private String[] split(String line,String seperator){
    StringTokenizer tokenizer=new StringTokenizer(line,seperator);
    String[] result=new String[tokenizer.countTokens()];
    int index=0;
    while(tokenizer.hasMoreTokens()){
      result[index]=tokenizer.nextToken();
      index++;
    }
    return result;
  }
  
  

}
