/*
 * Mutable pair of an employee id and an int named scpoe, both 0 until their setters run.
 */
package com.torbeto.mobile.ezuc.bean;

public class ContactScope {	
	private long employeeId;
	private int scpoe;
	
	public long getEmployeeId() {
		return employeeId;
	}

	public int getScpoe() {
		return scpoe;
	}

	public void setEmployeeId(long employeeId) {
		this.employeeId = employeeId;
	}

	public void setScpoe(int scpoe) {
		this.scpoe = scpoe;
	}
	
	
}
