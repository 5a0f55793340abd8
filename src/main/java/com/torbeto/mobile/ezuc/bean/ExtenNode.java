/*
 * Node subtype that adds a boxed site id, which may be null and is fixed by the constructor.
 */
package com.torbeto.mobile.ezuc.bean;

public class ExtenNode extends Node{
    private final Long mSiteId;

	public ExtenNode(String label, String header, String data, boolean chkbox, Long siteId){
		super(label, header, data, chkbox);
		mSiteId = siteId;
	}

    public Long getSiteId() {
        return mSiteId;
    }
}
