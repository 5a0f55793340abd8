/*
 * Loads a large photo as a Callable. It first reads a locally stored copy, and only when that
 * returns null does it download the image over HTTPS, write it to local storage and read it back.
 * The URL path decides the storage: the contact-photo path stores by numeric id, and any other
 * path stores by jid.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class PhotoTask implements Callable<Bitmap> {

	private final String mUrlSub;
	private final Long mId;
	private final Context mCtx;
	private final String mJid;
	
	public PhotoTask(Context ctx, String urlSub, Long id, String jid) {
		mUrlSub = urlSub;
		mId = id;
		mCtx = ctx;
		mJid = jid;
	}

	@Override
	public Bitmap call() {
		// Only an exact match of this path selects id-based storage; any other path uses the jid,
		// though the id is still appended to the URL.
		boolean isContactPhoto = "/ucrm/contact/showBigPhoto?contactId="
				.equals(mUrlSub);
		Bitmap bitmap = null;
		if (isContactPhoto) {
			bitmap = FileUtil.readContactBigPhoto(mCtx, mId);
		} else {
			bitmap = FileUtil.readJidBigPhoto(mCtx, mJid);
		}

		return bitmap== null ? getPhotoFromWebSite(mCtx, mUrlSub, mId, isContactPhoto, mJid) : bitmap;
	}



	private Bitmap getPhotoFromWebSite(Context ctx, String urlSub, Long id,
			boolean isContactPhoto, String jid) {
		Bitmap bitmap = null;
		HttpURLConnection connection = null;

		try {
			// The URL is host and port from CommonUtil, then the path, then the id. For example,
			// the contact path with id 7 ends in "contactId=7", and a null id appends "null".
			String url = "https://" + CommonUtil.getHttpsIpPort(ctx) + urlSub
					+ id;

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(10 * 1000);
			connection.connect();
			int responseCode = connection.getResponseCode();
			Log.i("CommonUtil", "responseCode:" + responseCode);
			// Any other status leaves the bitmap null without touching stored files.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream in = null;
				try {
					in = connection.getInputStream();
					if (isContactPhoto) {
						FileUtil.writeContactBigPhoto(ctx, id, in);
						// Reading back the written file means a downloaded photo is decoded the
						// same way as one already stored.
						bitmap = FileUtil.readContactBigPhoto(ctx, id);
					} else {
						FileUtil.writeJidBigPhoto(ctx, jid, in);
						bitmap = FileUtil.readJidBigPhoto(ctx, jid);
					}

				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
							Log.e("PhotoTask", "getPhotoFromWebSite fail", e);
						}
					}
				}
			}
		} catch (Throwable e) {
			// Catching Throwable turns any failure, including errors while writing or decoding,
			// into a null result instead of an exception from call.
			Log.e("PhotoTask", "getPhotoFromWebSite fail", e);

			// Drop any partially written photo file
			if (isContactPhoto) {
				FileUtil.deleteContactBigPhoto(ctx, id);
			} else {
				FileUtil.deleteJidBigPhoto(ctx, jid);
			}

		} finally {
			if (connection != null) {
				// Runs on success and failure alike, so the connection is always released.
				connection.disconnect();
			}
		}

		return bitmap;
	}

}
