/*
 * Starts and stops video preview on a SurfaceHolder's surface for the current call, but only while
 * the line info reports video ready. surfaceCreated does nothing; preview starts in
 * surfaceChanged, which follows creation and repeats on every format or size change, and stops in
 * surfaceDestroyed. Each callback looks up PhoneAgent through the stored context.
 */
package com.torbeto.mobile.ezuc.phone;

import android.content.Context;
import android.view.SurfaceHolder;

import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;

public class VideoPreviewHandler implements SurfaceHolder.Callback {

	public final Context mCtx;
	
	public VideoPreviewHandler(Context mCtx) {

		this.mCtx = mCtx;
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		PhoneAgent phoneAgent = PhoneAgent.getInstance(mCtx);
		PhoneLineInfo phoneLineInfo = phoneAgent.getCurrentCallLine().getLineInfo();
		
		if( phoneLineInfo == null || !phoneLineInfo.isVideoReady() ) {
			return;
		}
		
		phoneAgent.startVideoPreview(surfaceHolder.getSurface());
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		PhoneAgent phoneAgent = PhoneAgent.getInstance(mCtx);
		PhoneLineInfo phoneLineInfo = phoneAgent.getCurrentCallLine().getLineInfo();
		
		if( phoneLineInfo == null || !phoneLineInfo.isVideoReady() ) {
			return;
		}

		phoneAgent.stopVideoPreview();
	}
}
