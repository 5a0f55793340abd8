/*
 * Composite key made of a jid string and a boxed customer id, either of which may be null. equals
 * and hashCode treat two nulls as matching, so the key works consistently in hash-based maps and
 * sets.
 */
package com.torbeto.mobile.ezuc.bean;

public class CustomerKey {
	
	private String mJid	= null;	
	private Long mCustomerId = null;
	
	public String getJid() {
		return mJid;
	}
	
	public void setJid(String jid) {
		this.mJid = jid;
	}
	
	public Long getCustomerId() {
		return mCustomerId;
	}

	public void setCustomerId(Long customerId) {
		this.mCustomerId = customerId;
	}

	/**
	 * Uses the 31-multiplier combine over the same two fields that equals compares. With both
	 * fields null the result is 31*(31*1+0)+0 = 961.
	 */
	@Override 
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mCustomerId == null) ? 0 : mCustomerId.hashCode());
		result = prime * result + ((mJid == null) ? 0 : mJid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CustomerKey other = (CustomerKey) obj;
		if (mCustomerId == null) {
			if (other.mCustomerId != null)
				return false;
		} else if (!mCustomerId.equals(other.mCustomerId))
			return false;
		if (mJid == null) {
			if (other.mJid != null)
				return false;
		} else if (!mJid.equals(other.mJid))
			return false;
		return true;
	}

	/**
	 * Produces text such as "EmpKey [jid=a, customerId=5]", with the EmpKey label as written.
	 */
	@Override
	public String toString() {
		return "EmpKey [jid=" + mJid + ", customerId=" + mCustomerId + "]";
	}
	
}
