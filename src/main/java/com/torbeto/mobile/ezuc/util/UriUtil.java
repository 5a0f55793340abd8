/*
 * Copies the content behind an Android content Uri into a local file. fetchUriInfo asks the
 * provider for the display name, MIME type, document flags and size. readFileFromUri uses that to
 * choose a file name and apply a size limit, then copyFileFromUri streams the bytes, opening
 * virtual documents through a typed asset descriptor. Failures are logged and reported as null or
 * false instead of being thrown.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

public class UriUtil {
    private static final String TAG = "UriUtil";

    /**
     * No fallback names are passed, so the name comes from the provider or else from the Uri's
     * last segment.
     */
    public static FetchUriResult readFileFromUri(Context context, Uri importFileUri, long maxFileSize) {
        return readFileFromUri(context, importFileUri, null, null, maxFileSize);
    }

    /**
     * Returns null only if something throws. Otherwise the result carries the fetched UriInfo,
     * which may be null, and it carries the file only when the size limit allowed the copy and the
     * copy succeeded. A maxFileSize of -1 turns the limit off.
     */
    public static FetchUriResult readFileFromUri(Context context, Uri fileUri, String defaultFileName, String alternativeFileName, long maxFileSize) {
        try {
            Log.i(TAG, "fileUri:" + fileUri);

            FetchUriResult result = new FetchUriResult();

            UriInfo uriInfo = fetchUriInfo(context, fileUri);
            result.setUriInfo(uriInfo);

            // Names are tried in this order: the provider's display name, then defaultFileName,
            // then alternativeFileName, then the decoded last segment of the Uri.
            String fileName;
            if (uriInfo != null && uriInfo.getName() != null) {
                fileName = uriInfo.getName();
            } else if (defaultFileName != null) {
                fileName = defaultFileName;
            } else if (alternativeFileName != null) {
                fileName = alternativeFileName;
            } else {
                // 沒有端的Uri資訊則嘗試用檔名來從副檔名判斷檔案類型
                String uriString = fileUri.toString();
                // For example, a last segment of My%20File.pdf becomes My File.pdf.
                fileName = URLDecoder.decode(uriString.substring(uriString.lastIndexOf('/') + 1), "utf-8");
            }

            // With no UriInfo the size check is skipped. When the size exceeds the limit, nothing
            // is copied and the result has no file.
            if (maxFileSize != -1 && uriInfo != null && uriInfo.getFileSize() > maxFileSize) {
                // file size too big
            } else {
                // keep only the last path segment so the name cannot leave the import directory
                File dest = new File(MediaFileUtil.getImportMediaFileDir(context), new File(fileName).getName());
                // Without provider info, a UriInfo with zero flags is built, so isVirtualFile
                // treats the Uri as an ordinary stream.
                UriInfo copyInfo = uriInfo != null ? uriInfo : new UriInfo(fileUri, fileName, null, 0, (Long) null);
                if (copyFileFromUri(context, copyInfo, dest)) {
                    result.setFile(dest);
                }
            }

            return result;
        } catch (Throwable t) {
            Log.e(TAG, "ERROR:" + t.getLocalizedMessage(), t);
        }
        return null;
    }

    /**
     * Copies into a file the caller chooses, with no size limit and no name handling. It returns
     * false on any failure.
     */
    public static boolean readFileFromUri(Context context, Uri importFileUri, File importFile) {
        try {
            Log.i(TAG, "importFileUri:" + importFileUri);

            UriInfo uriInfo = fetchUriInfo(context, importFileUri);

            return copyFileFromUri(context, uriInfo != null ? uriInfo : new UriInfo(importFileUri, null, null, 0, null), importFile);
        } catch (Throwable t) {
            Log.e(TAG, "ERROR:" + t.getLocalizedMessage(), t);
        }
        return false;
    }

    /**
     * Returns true only when a stream was opened and read to its end. A null stream gives false,
     * and any exception is logged and also gives false.
     */
    public static boolean copyFileFromUri(Context context, UriInfo uriInfo, File importFile) {
        InputStream input = null;
        FileOutputStream output = null;
        try {
            if(isVirtualFile(context,uriInfo)) {
                input = getInputStreamForVirtualFile(context, uriInfo.getUri());
            } else {
                input = context.getContentResolver().openInputStream(uriInfo.getUri());
            }
            if (input != null) {
                output = new FileOutputStream(importFile);
                byte[] buffer = new byte[4096];
                int read;
                // Copies in 4096-byte chunks until read returns -1.
                while (-1 != (read = input.read(buffer))) {
                    output.write(buffer, 0, read);
                }
                return true;
            }
            return false;
        } catch (Throwable t) {
            Log.e(TAG, "copyFile", t);
            return false;
        } finally {
            try {
                if (null != input) {
                    input.close();
                }
                if (null != output) {
                    output.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "getFileFromUri 3 ", e);
            }
        }
    }

    /**
     * 取得檔案
     */
    private static InputStream getInputStreamForVirtualFile(Context context, Uri uri) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        // Asks the provider which MIME types it can stream for any requested type and opens the
        // first one. If it lists none, the document cannot be read as a stream.
        String[] openableMimeTypes = resolver.getStreamTypes(uri, "*/*");
        if ((openableMimeTypes == null) || (openableMimeTypes.length < 1)) {
            throw new FileNotFoundException();
        }
        AssetFileDescriptor afd = resolver.openTypedAssetFileDescriptor(uri, openableMimeTypes[0], null);
        if (null != afd) {
            // the returned stream closes the descriptor itself
            try {
                return afd.createInputStream();
            } catch (IOException e) {
                afd.close();
                throw e;
            }
        }
        return null;
    }

    /**
     * Only document Uris can be virtual, so any other Uri returns false without the flags being
     * checked.
     */
    private static boolean isVirtualFile(Context context, UriInfo uriInfo) {
        if (!DocumentsContract.isDocumentUri(context, uriInfo.getUri())) {
            return false;
        }
        int flag = uriInfo.getFlags();
        return (flag & Document.FLAG_VIRTUAL_DOCUMENT) != 0;
    }


    /**
     * Reads only the first row. Columns the provider does not supply leave the name and MIME type
     * null, the flags 0 and the size null. Returns null if the query gives no cursor or throws.
     * The cursor is closed by try-with-resources.
     */
    public static UriInfo fetchUriInfo(Context context, Uri uri) {
        try (Cursor query = context.getContentResolver().query(
                uri, null, null, null, null)) {
            if (null == query) {
                return null;
            }
            int fileNameIdx = query.getColumnIndex(Document.COLUMN_DISPLAY_NAME);
            int attrIdx = query.getColumnIndex(Document.COLUMN_MIME_TYPE);
            int flagIdx = query.getColumnIndex(Document.COLUMN_FLAGS);
            int sizeIdx = query.getColumnIndex(Document.COLUMN_SIZE);

            String s_fileName = null;
            String s_attr = null;
            int f_flags = 0;
            Long f_size = null;

            if (query.moveToFirst()) {
                if (fileNameIdx != -1) {
                    s_fileName = query.getString(fileNameIdx);
                }
                if (attrIdx != -1) {
                    s_attr = query.getString(attrIdx);
                }
                if (flagIdx != -1) {
                    f_flags = query.getInt(flagIdx);
                }
                // A NULL size column means the size is unknown, so it stays null rather than
                // becoming 0.
                if (sizeIdx != -1 && !query.isNull(sizeIdx)) {
                    f_size = query.getLong(sizeIdx);
                }
            }

            return new UriInfo(uri, s_fileName, s_attr, f_flags, f_size);
        } catch (Throwable t) {
            Log.e(TAG, "ERROR:" + t.getLocalizedMessage(), t);
            return null;
        }
    }
}
