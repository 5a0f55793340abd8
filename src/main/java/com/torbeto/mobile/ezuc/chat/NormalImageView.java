/*
 * Zoomable image view that shows a chat image from an inline Base64 string, a file path loaded in
 * the background, or both. Data set through setLocalImageData or setThumbnailImageData is drawn
 * only once onSizeChanged reports a width above zero, since the loader is given the view's width
 * and height; directShowImage starts loading at once. Starting a new load destroys the previous
 * TaskRunner, so at most one is kept. onDestroy marks the view terminated, after which size
 * changes and direct loads start nothing. Loaded bitmaps are painted over the app background
 * colour before being displayed.
 */
package com.torbeto.mobile.ezuc.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;

import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.util.AppUtils;

import uk.co.senab.photoview.PhotoView;

public class NormalImageView extends PhotoView {

    private String mImageContent;
    private String mImagePath;

    private TaskRunner taskRunner;

    /**
     * Set by onDestroy; it is checked under the view's lock before any new load is started.
     */
    private boolean mTerminated = false;

    public NormalImageView(Context context) {
        super(context);
    }

    public NormalImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NormalImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLocalImageData(String imageContent, String imagePath) {
        this.mImageContent = imageContent;
        this.mImagePath = imagePath;
    }

    public void setThumbnailImageData(String imageContent) {
        this.mImageContent = imageContent;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        synchronized (this) {
            if (mTerminated) {
                return;
            }
            if (w > 0) {
                try {
                    if (mImageContent != null) {
                        // Inline data is shown straight away; when a path is also set, the
                        // background load below replaces it once it finishes.
                        byte[] b = android.util.Base64.decode(mImageContent, Base64.DEFAULT);
                        setImageBitmap(BitmapFactory.decodeByteArray(b, 0, b.length));
                    }
                    if (mImagePath != null) {
                        if (taskRunner != null) {
                            taskRunner.onDestroy();
                            taskRunner = null;
                        }
                        taskRunner = MyApplication.newTaskRunner();
                        taskRunner.executeAsync(new LoadImageTask(mImagePath, getWidth(), getHeight()), this::onLoadFinished);
                    }
                } catch (Throwable e) {
                    Log.e(getClass().getName(), e.getLocalizedMessage(), e);
                }
            }
        }
    }

    public void directShowImage(String imagePath) {
        // Clears the inline data so a later size change does not redraw the old thumbnail over the
        // loaded image.
        this.mImageContent = null;
        this.mImagePath = imagePath;
        synchronized (this) {
            if (mTerminated) {
                return;
            }
            if (taskRunner != null) {
                taskRunner.onDestroy();
            }
            taskRunner = MyApplication.newTaskRunner();
            taskRunner.executeAsync(new LoadImageTask(mImagePath, getWidth(), getHeight()), this::onLoadFinished);
        }
    }

    public void onDestroy() {
        mTerminated = true;
        if (taskRunner != null) {
            taskRunner.onDestroy();
            taskRunner = null;
        }
    }

    /**
     * Callback for LoadImageTask. A null bitmap is logged and leaves the current image unchanged.
     */
    public void onLoadFinished(Bitmap bitmap) {
        if (bitmap == null) {
            Log.e("NormalImageView", "bitmap is null, for image path " + mImagePath);
            return;
        }
        // createBitmap needs a config, so bitmaps without one are shown as they are. Copying onto
        // a canvas filled with AppUtils.BG_COLOR makes any transparent areas show that colour.
        if (bitmap.getConfig() != null) {
            // Draw the image over the background color
            Bitmap nb = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas c = new Canvas(nb);
            c.drawColor(AppUtils.BG_COLOR);
            c.drawBitmap(bitmap, 0, 0, null);
            setImageBitmap(nb);
        } else {
            setImageBitmap(bitmap);
        }
    }


}
