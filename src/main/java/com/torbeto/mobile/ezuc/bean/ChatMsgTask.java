/*
 * Empty class with a no-argument constructor and no state.
 */
package com.torbeto.mobile.ezuc.bean;

public class ChatMsgTask {

	public ChatMsgTask(){
	}	
	
}
