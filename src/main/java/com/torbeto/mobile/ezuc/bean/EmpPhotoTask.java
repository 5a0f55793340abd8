/*
 * PhotoLoadTask holding one EmpKey, null until setEmpKey runs, whose toString embeds that key's
 * own string form.
 */
package com.torbeto.mobile.ezuc.bean;

public class EmpPhotoTask implements PhotoLoadTask {
	
	private EmpKey mEmpKey = null;
	
	public EmpPhotoTask() {	
	}

	public EmpKey getEmpKey() {
		return mEmpKey;
	}

	public void setEmpKey(EmpKey empKey) {
		this.mEmpKey = empKey;
	}

	@Override
	public String toString() {
		return "EmpPhotoTask [mEmpKey=" + mEmpKey + "]";
	}
}
