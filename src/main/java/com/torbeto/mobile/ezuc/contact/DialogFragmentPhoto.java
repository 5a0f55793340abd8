/*
 * Asks the user whether a photo should come from the album or the camera, and hands the choice to
 * the two activity-result launchers the caller passes in. The album choice starts the picker at
 * once, while the camera choice first goes through the hosting activity's camera-permission check.
 */
package com.torbeto.mobile.ezuc.contact;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.action.PermissionCheck;
import com.torbeto.mobile.ezuc.action.TakePhotoAction;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.view.DialogUtil;

public class DialogFragmentPhoto extends DialogFragment
		implements View.OnClickListener {
	
	/**
	 * Both launchers are set only by the two-argument constructor and stay null on an instance
	 * built through the empty one.
	 */
	private ActivityResultLauncher<Intent> takePictureLauncher;
	private ActivityResultLauncher<Intent> photoPickerLauncher;
	
	/**
	 * Used by the fragment manager when it re-creates the dialog after a restart or a restore. The
	 * launchers given in code do not come back, so a re-created one closes itself in onCreate and
	 * the user taps the photo again.
	 */
	public DialogFragmentPhoto() {
	}
	
	public DialogFragmentPhoto(ActivityResultLauncher<Intent> takePictureLauncher,
							   ActivityResultLauncher<Intent> photoPickerLauncher) {
		this.takePictureLauncher = takePictureLauncher;
		this.photoPickerLauncher = photoPickerLauncher;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			dismiss();
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context ctx = this.getActivity();
		String title = getString(R.string.common_title_selection);
		String message = getString(R.string.chat_title_image_source);
		Dialog mDialog = DialogUtil.createSimpleMessageDialog(ctx, title, message);
		
		String negativeText = getString(R.string.chat_media_source_albrm);
		String positiveText = getString(R.string.chat_media_source_image_camera);
		
		// One listener serves both buttons, and onClick tells them apart by the view ids
		// negativebtn and positivebtn.
		DialogUtil.setButton(mDialog, negativeText, this, positiveText, this);
		
		return mDialog;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each branch dismisses first, so the dialog is already closing when the picker or the
		// camera flow starts.
		if (id == R.id.negativebtn) {
			this.dismiss();
			AppUtils.pickPhoto(photoPickerLauncher);
		} else if (id == R.id.positivebtn) {
			this.dismiss();
			FragmentActivity activity = this.getActivity();
			// The camera path needs a host that implements PermissionCheck. The TakePhotoAction is
			// stored on the host before the permission check runs, and with any other host the tap
			// only closes the dialog.
			if (activity instanceof PermissionCheck) {
				PermissionCheck permissionCheck = (PermissionCheck) activity;
				permissionCheck
						.setPermissionAction(new TakePhotoAction(this.getActivity(), takePictureLauncher));
				permissionCheck.checkCameraPermission();
			}
		}
	}

}
