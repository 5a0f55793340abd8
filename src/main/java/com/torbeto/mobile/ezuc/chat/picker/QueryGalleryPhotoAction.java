/*
 * execute calls doQueryPhoto to load the gallery, and reject calls cancelQueryPhoto, which closes
 * the picker.
 */
package com.torbeto.mobile.ezuc.chat.picker;

import com.torbeto.mobile.ezuc.action.PermissionAction;

public class QueryGalleryPhotoAction implements PermissionAction {

	private final PhotoPickerActivity activity;

    public QueryGalleryPhotoAction(PhotoPickerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void execute() {
		activity.doQueryPhoto();		
	}

	@Override
	public void reject() {
		activity.cancelQueryPhoto();		
	}

}
