/*
 * Decodes an image file at reduced resolution so it fits roughly within a target size, as a
 * Callable that can be handed to an executor. call() first reads only the image bounds, then picks
 * a power-of-two sample size with calculateInSampleSize. It then decodes the pixels at that size
 * and returns whatever FileUtil.convertExif produces for the path and the decoded bitmap.
 */
package com.torbeto.mobile.ezuc.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.torbeto.mobile.ezuc.util.FileUtil;

import java.util.concurrent.Callable;

public class LoadImageTask implements Callable<Bitmap> {
	private final    String mPhotoPath;
	private final    int    mTargetWidth;
	private final    int    mTargetHeight;
	
	public LoadImageTask(String photoPath, int targetWidth, int targetHeight) {
		mPhotoPath = photoPath;
		mTargetWidth = targetWidth;
		mTargetHeight = targetHeight;
	}
	
	@Override
	public Bitmap call() {
		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile fills only outWidth/outHeight and allocates no
		// pixels, so the size can be read cheaply before the real decode.
		bmOptions.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(mPhotoPath, bmOptions);
		
		// Determine how much to scale down the image
		bmOptions.inSampleSize = calculateInSampleSize(bmOptions, mTargetWidth, mTargetHeight);
		
		// Decode the image file into a Bitmap sized to fill the view
		bmOptions.inJustDecodeBounds = false;
		
		// Second pass uses the same options, now with inSampleSize set and bounds-only mode off,
		// so pixels are allocated at the reduced size.
		Bitmap bitmap = BitmapFactory.decodeFile(mPhotoPath, bmOptions);
		
		return FileUtil.convertExif(mPhotoPath, bitmap);
	}
	
	private Bitmap rotate(Bitmap image, float angle) {
		final Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		
		return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
	}
	
	private Bitmap flip(Bitmap image, boolean horizontal, boolean vertical) {
		Matrix matrix = new Matrix();
		matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
		
		return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
	}
	
	/**
	 * Doubles the sample size until the sampled pixel count fits within the target area padded by
	 * 100 on each side, so the result is always a power of two. For example, a 4000x3000 image
	 * with a 1080x1920 target gives a limit of 1180*2020 = 2,383,600: 12,000,000 at 1 and
	 * 3,000,000 at 2 both exceed it, while 750,000 at 4 does not, so 4 is returned. Zero bounds
	 * never enter the loop and give 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int width = options.outWidth;
		final int height = options.outHeight;
		int inSampleSize = 1;
		Log.i("LoadImageTask", "original (" + width + "," + height + ") ==> target (" + reqWidth + "," + reqHeight + ")");
		while ((height / inSampleSize)*(width / inSampleSize) > (reqHeight+100) * (reqWidth+100) ) {
			inSampleSize *= 2;
		}
		
		Log.i("LoadImageTask", " inSampleSize==>" + inSampleSize);
		return inSampleSize;
	}
}
