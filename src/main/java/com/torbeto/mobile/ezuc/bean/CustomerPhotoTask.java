/*
 * PhotoLoadTask holding one CustomerKey, null until setCustomerKey runs, which toString prints
 * under an EmpPhotoTask label.
 */
package com.torbeto.mobile.ezuc.bean;

public class CustomerPhotoTask implements PhotoLoadTask {
	
	private CustomerKey mCustomerKey;

	public CustomerPhotoTask() {	
	}

	public CustomerKey getCustomerKey() {
		return mCustomerKey;
	}

	public void setCustomerKey(CustomerKey customerKey) {
		this.mCustomerKey = customerKey;
	}

	@Override
	public String toString() {
		return "EmpPhotoTask [mCustomerKey=" + mCustomerKey + "]";
	}
}
