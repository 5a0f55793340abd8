/*
 * Shows a chat image once the view has a size. Base64 content is decoded on the spot; a file path
 * is loaded in the background through a TaskRunner, sized to the view's width and height, and
 * delivered to onLoadFinished. setLocalImageData only stores the sources, and loading starts at
 * the next onSizeChanged; directShowImage starts a file load at once. onDestroy sets a terminal
 * flag and destroys the current runner; after that, neither entry point starts a load. The flag
 * and the runner are guarded by synchronizing on the view.
 */
package com.torbeto.mobile.ezuc.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.TaskRunner;

public class ResizeImageView extends AppCompatImageView {

    private String mImageContent;
    private String mImagePath;
    private TaskRunner taskRunner;
    /**
     * Set once by onDestroy and never cleared.
     */
    private boolean mTerminated = false;

    public ResizeImageView(final Context context) {
        super(context);
    }

    public ResizeImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stores both sources without loading; nothing is displayed until the next size change.
     */
    public void setLocalImageData(final String imgContent, final String imagePath) {
        mImageContent = imgContent;
        mImagePath    = imagePath;
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        synchronized (this) {
            if (mTerminated) {
                return;
            }

            // Loading waits for a positive width because the file loader is sized from the view's
            // dimensions.
            if (w > 0) {
                try {
                    // Load local for mImageContent is not null
                    if (mImageContent != null) {
                        // If both sources are set, the decoded base64 image shows first and is
                        // replaced when the file load delivers a non-null bitmap.
                        try {
                            // Flag 0 is Base64.DEFAULT; data that does not decode to an image
                            // gives a null bitmap, which clears the view.
                            byte[] pictureData = Base64.decode(mImageContent, 0);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);
                            setImageBitmap(bitmap);
                        } catch (IllegalArgumentException e) {
                            Log.e(getClass().getName(), e.getLocalizedMessage(), e);
                        }
                    }

                    // Load local file content with mImagePath
                    if (mImagePath != null) {
                        // Any earlier runner is destroyed before a new one is created, so each
                        // size change starts its file load on a fresh runner.
                        if (taskRunner != null) {
                            taskRunner.onDestroy();
                            taskRunner = null;
                        }
                        taskRunner = MyApplication.newTaskRunner();
                        taskRunner.executeAsync(new LoadImageTask(mImagePath, getWidth(), getHeight()), this::onLoadFinished);
                    }

                } catch (Throwable t) {
                    Log.e(getClass().getName(), t.getLocalizedMessage(), t);
                }
            }
        }
    }

    // Directly show image and ignore base64 content
    public void directShowImage(String imagePath) {
        // Clearing the base64 content means later size changes reload only this file.
        mImageContent = null;
        mImagePath    = imagePath;

        synchronized (this) {
            if (mTerminated) {
                return;
            }
            if (taskRunner != null) taskRunner.onDestroy();
            taskRunner = MyApplication.newTaskRunner();
            // Uses the current width and height, which are 0 if the view has not been laid out
            // yet.
            taskRunner.executeAsync(new LoadImageTask(mImagePath, getWidth(), getHeight()), this::onLoadFinished);
        }
    }

    public synchronized void onDestroy() {
        mTerminated = true;
        if (taskRunner != null) {
            taskRunner.onDestroy();
            taskRunner = null;
        }
    }

    public void onLoadFinished(Bitmap bitmap) {
        // On a null result the previous image stays in place and only a log entry is written.
        if (bitmap == null) {
            Log.e("ResizeImageView", "bitmap is null, for image path " + mImagePath);
        } else {
            setImageBitmap(bitmap);
        }
    }
}
