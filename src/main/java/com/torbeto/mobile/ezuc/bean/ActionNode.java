/*
 * Node subtype that adds an integer type fixed at construction and an action flag that is read by
 * hasAction and changed by setHasAction.
 */
package com.torbeto.mobile.ezuc.bean;

public class ActionNode extends Node{
		
	private final int mType;	
	private boolean mHasAction;

	public ActionNode(String label, String header, String data, boolean hasAction, int type){
		super(label, header, data, hasAction);
		mType = type;
		mHasAction = false;
	}
	
	public void setHasAction(boolean hasAction) {
		mHasAction = hasAction;
	}
		
	public boolean hasAction() {
		return mHasAction;
	}
	
	public int getType() {
		return mType;
	}
	
}
