package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.mobile.ezuc.bean.PhotoLoadTask;
import com.torbeto.mobile.ezuc.bean.PhotoType;

/**
 * A queued photo download in PhotoTaskController.
 */
record PhotoPair(PhotoLoadTask task, PhotoType photoType) {
}
