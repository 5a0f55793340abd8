/*
 * Copies the content behind a URI into the import media directory and returns the copy, or null
 * when the name is unusable or the copy fails.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;

import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.UriInfo;
import com.torbeto.mobile.ezuc.util.UriUtil;

import java.io.File;
import java.util.concurrent.Callable;

public class LoadFaxFileTask implements Callable<File> {

    private final Context mCtx;
    private final UriInfo mUriInfo;

    public LoadFaxFileTask(final Context context, final UriInfo uriInfo) {
        mCtx = context.getApplicationContext();
        mUriInfo = uriInfo;
    }

    @Override
    public File call() throws Exception {

        // Only the last path segment is kept, so the name a/b/fax.pdf is written as fax.pdf inside
        // the import directory.
        final String fileName = new File(mUriInfo.getName()).getName();
        if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
            return null;
        }

        final File tempFile = new File(MediaFileUtil.getImportMediaFileDir(mCtx), fileName);
        if (UriUtil.copyFileFromUri(mCtx, mUriInfo, tempFile)) {
            return tempFile;
        }

        return null;
    }
}
