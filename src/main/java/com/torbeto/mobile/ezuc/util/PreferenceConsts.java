/*
 * Builds video encoding and decoding settings from values held in UserDatabase, and fills in an
 * encoding size from the front camera's preview sizes when none is stored. getVideoConfig combines
 * the stored frame rate and bitrates with getEncodingSize and a square decoding size.
 * verifyEncodingResolution first caches the front-camera sizes as a JSON array of {w,h} objects if
 * that cache is blank. Then, only when the stored width or height is missing, it picks one of
 * those sizes, stores it and posts an EventBus message.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Log;
import android.util.Size;

import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.event.EventBusMessage;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class PreferenceConsts {
    public static VideoConfig getVideoConfig(Context context) {
        UserDatabase db = UserDatabase.getInstance(context);
        // Each stored value is parsed with no catch here, so a non-numeric string throws
        // NumberFormatException to the caller; the bitrates go through Integer.parseInt before
        // widening to long, so they must fit in an int.
        int videoEncodingFPS = Integer.parseInt(db.getVideoEncodingFPS("15"));
        long videoEncodingAvgBitrate = Integer.parseInt(db.getVideoEncodingAvgBitrate("512000"));
        long videoEncodingMaxBitrate = Integer.parseInt(db.getVideoEncodingMaxBitrate("1024000"));
        long videoDecodingResolution = Long.parseLong(db.getVideoDecodingResolution("2500"));

        VideoConfig videoConfig = new VideoConfig();
        videoConfig.setEncodingSize(getEncodingSize(context));
        videoConfig.setEncFps(videoEncodingFPS);
        videoConfig.setAvgBitrate(videoEncodingAvgBitrate);
        videoConfig.setMaxBitrate(videoEncodingMaxBitrate);
        // The single decoding value fills both sides, so a stored 2500 gives a 2500 by 2500 size.
        VideoSize decodingSize = new VideoSize();
        decodingSize.setHeight(videoDecodingResolution);
        decodingSize.setWidth(videoDecodingResolution);
        videoConfig.setDecodingSize(decodingSize);
        return videoConfig;
    }

    public static VideoSize getEncodingSize(Context context) {
        UserDatabase db = UserDatabase.getInstance(context);
        long videoEncodingWidth = Long.parseLong(db.getVideoEncodingWidgh("352"));
        long videoEncodingHeight = Long.parseLong(db.getVideoEncodingHeight("288"));
        VideoSize size = new VideoSize();
        size.setWidth(videoEncodingWidth);
        size.setHeight(videoEncodingHeight);
        return size;
    }

    public static String getEncodingResolutionDispName(Context context) {
        VideoSize encodingSize = getEncodingSize(context);
        // A width of 352 and a height of 288 give "352X288".
        return encodingSize.getWidth() + "X" + encodingSize.getHeight();
    }

    public static void verifyEncodingResolution(Context context) {
        UserDatabase db = UserDatabase.getInstance(context);
        String videoCameraPreviewSizeList = db.getVideoCameraPreviewSizeList();
        // The camera scan runs only while the cached list is blank; with no front camera the array
        // is empty but still stored as "[]", which is not blank, so later calls skip the scan.
        if (StringUtils.isBlank(videoCameraPreviewSizeList)) {
            try {
                JSONArray jaSizes = new JSONArray();
                CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                String[] camIds = cameraManager.getCameraIdList();
                for (String camId : camIds) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(camId);
                    Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                        if (map != null) {
                            Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
                            for (Size size : sizes) {
                                JSONObject joSize = new JSONObject();
                                joSize.put("w", size.getWidth());
                                joSize.put("h", size.getHeight());
                                jaSizes.put(joSize);
                            }
                        }
                    }
                }
                String cameraPreviewSizes = jaSizes.toString();
                db.setVideoCameraPreviewSizeList(cameraPreviewSizes);
            } catch (Exception ex) {
                // A camera failure is only logged, so the cache can stay blank and the selection
                // below falls back to 352 by 288.
                Log.e("PreferenceConsts", "ERROR:" + ex.getMessage(), ex);
            }
        }

        String width = db.getVideoEncodingWidgh(null);
        String height = db.getVideoEncodingHeight(null);
        JSONObject result = null;
        // Selection runs only when either stored dimension reads back as null; when both are
        // present nothing below changes them.
        if (width == null || height == null) {
            videoCameraPreviewSizeList = db.getVideoCameraPreviewSizeList();
            try {
                JSONObject tray500 = null;
                JSONObject overtray250 = null;
                JSONObject last = null;
                if (StringUtils.isNotBlank(videoCameraPreviewSizeList)) {
                    JSONArray jaSize = new JSONArray(videoCameraPreviewSizeList);
                    for (int i = 0; i < jaSize.length(); i++) {
                        last = jaSize.getJSONObject(i);
                        int w = last.getInt("w");
                        int h = last.getInt("h");
                        // Later matches overwrite earlier ones, so each candidate is the last
                        // qualifying entry in array order; for [1920x1080, 352x288, 176x144] both
                        // candidates become 352x288 and last is 176x144.
                        if (w < 600 && w > 250 && h < 600 && h > 250) {
                            tray500 = last;
                        }
                        if (w > 250 && h > 250) {
                            overtray250 = last;
                        }
                    }
                }
                // Priority is a size with both sides strictly between 250 and 600, then any size
                // with both sides over 250, then the final entry; a blank or empty list leaves
                // result null.
                if (tray500 != null) {
                    result = tray500;
                } else if (overtray250 != null) {
                    result = overtray250;
                } else if (last != null) {
                    result = last;
                }
                if (result != null) {
                    int w = result.getInt("w");
                    int h = result.getInt("h");
                    db.setVideoEncodingWidth(String.valueOf(w));
                    db.setVideoEncodingHeight(String.valueOf(h));
                    Log.i("PreferenceConsts", "RESOLUTION SET TO CAMERA (" + w + "," + h + ")");
                } else {
                    db.setVideoEncodingWidth(String.valueOf(352));
                    db.setVideoEncodingHeight(String.valueOf(288));
                    Log.i("PreferenceConsts", "RESOLUTION SET TO DEFAULT (352,288)");
                }
                // Reached after either branch stores a size; a malformed JSON list or entry throws
                // before this, so nothing is stored or posted.
                EventBus.getDefault().post(new EventBusMessage(4003, "video encode config updated"));
            } catch (Exception ex) {
                Log.e("PreferenceConsts", "ERROR:" + ex.getLocalizedMessage(), ex);
            }
        }
    }
}
