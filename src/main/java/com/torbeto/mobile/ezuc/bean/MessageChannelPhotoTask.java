/*
 * A PhotoLoadTask carrying only a boxed id, null until set.
 */
package com.torbeto.mobile.ezuc.bean;

public class MessageChannelPhotoTask implements PhotoLoadTask {

	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
