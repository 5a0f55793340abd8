/*
 * A composite key of jid and employee id, either of which may be null; equals and hashCode both
 * use the pair, so mutating a field after use as a map key changes its hash.
 */
package com.torbeto.mobile.ezuc.bean;

import java.util.Objects;

public class EmpKey {

	private String mJid = null;
	private Long mEmpId = null;

	public String getJid() {
		return mJid;
	}

	public void setJid(String jid) {
		this.mJid = jid;
	}

	public Long getEmpId() {
		return mEmpId;
	}

	public void setEmpId(Long empId) {
		this.mEmpId = empId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(mEmpId, mJid);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		EmpKey other = (EmpKey) obj;
		// Objects.equals rather than == on the boxed Long, so equal ids held in distinct objects
		// still match.
		return Objects.equals(mEmpId, other.mEmpId) && Objects.equals(mJid, other.mJid);
	}

	@Override
	public String toString() {
		return "EmpKey [jid=" + mJid + ", empId=" + mEmpId + "]";
	}
}
