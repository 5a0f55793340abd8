/*
 * Node subtype adding nothing; its constructor passes all four arguments to Node.
 */
package com.torbeto.mobile.ezuc.bean;

public class ExtendedSysNode extends Node {
	
	public ExtendedSysNode(String label, String header, String data, boolean chkbox) {
		super(label, header, data, chkbox);
	}

}
