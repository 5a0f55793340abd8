/*
 * Stores and reads app images and attachments as files in the app's external files area, in a
 * photo tree and a separate bulletin tree. The photo tree holds sticker, emp, apiuser and
 * mycontact subfolders plus logo and registration files at its top level. Public helpers resolve a
 * per-kind folder, create it if needed, and name each file from a jid or numeric id plus a suffix.
 * They then delegate to the shared writeFile, readFile, readFileStream and deleteFile routines.
 * Writes replace any existing file and delete a partial one after a caught failure, and reads
 * return null when a folder or file is missing. The rest covers stream closing, copying, size
 * text, MIME lookup, extension parsing and EXIF orientation fixes.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.exifinterface.media.ExifInterface;

import com.torbeto.mobile.ezuc.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * All members are static and there is no instance state apart from the shared static lock. Callers
 * pass a Context so each method can resolve the app-specific folder it needs.
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * photo is created directly in the external files area; the other four names are subfolders
     * inside it.
     */
    private static final String PHOTO_FOLDER = "photo";
    private static final String MYCONTACT_FOLDER = "mycontact";
    private static final String API_USER_FOLDER = "apiuser";
    private static final String STICKER_FOLDER = "sticker";
    private static final String EMP_FOLDER = "emp";

    /**
     * put the lock while IO operation
     */
    private static final Object lock = new Object();

    /**
     * Deletes depth first: children go before their parent because File.delete fails on a
     * non-empty directory. A null or missing f does nothing. If listFiles returns null (f is a
     * plain file or cannot be listed), only f itself is deleted. Delete results are ignored.
     */
    public static void deleteDirectory(File f) {
        if (f != null && f.exists()) {
            final File[] file = f.listFiles();
            if (file != null) {
                for (int i = 0; i < file.length; i++) {
                    if (file[i].isDirectory()) {
                        deleteDirectory(file[i]);
                    } else {
                        file[i].delete();
                    }
                }
            }
            f.delete();
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Delete Directory or File">
    public static void cleanAllPhoto(Context context) {
        // Removes the whole photo tree, including every subfolder and the logo and registration
        // files at its top level. Later calls to getPhotoRoot recreate the root.
        deleteDirectory(getPhotoRoot(context));
    }

    /**
     * The target is voiceMailRoot/folderName/fileName. A null root does nothing, and the delete
     * result is not checked.
     */
    public static void deleteVoiceMailFile(File voiceMailRoot, String folderName, String fileName) {
        if (voiceMailRoot != null) {
            File folder = new File(voiceMailRoot, folderName);

            File file = new File(folder, fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public static void del(Context context, String parentFolder, String fileName) {

        // getDir resolves a private internal-storage directory for parentFolder, not the external
        // folders used elsewhere here, and creates it if needed.
        File root = context.getDir(parentFolder, Context.MODE_PRIVATE);

        File file = new File(root, fileName);

        // A missing file logs a warning; an existing file that cannot be deleted logs an error.
        if (file.exists()) {
            if (!file.delete()) {
                Log.e(TAG, "del fail!" + fileName);
            }
        } else {
            Log.w(TAG, "del fail! The file is not exist" + fileName);
        }
    }

    /**
     * parent must be non-null. Nothing happens when the parent or the file is absent, and only a
     * failed delete is logged.
     */
    public static void deleteFile(File parent, String fileName) {
        if (parent.exists()) {
            File file = new File(parent, fileName);

            if (file.exists()) {
                // clean the file
                final boolean isDelete = file.delete();
                if (!isDelete) {
                    Log.e(TAG, "delete file fail!" + fileName);
                }

            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Photo">

    /**
     * @param cont used to get the photo folder in external app storage
     */
    public static File getPhotoRoot(Context cont) {
        // getExternalFilesDir can return null when shared storage is unavailable; checkAndCreate
        // skips a null, and f is returned as is.
        File f = cont.getExternalFilesDir(PHOTO_FOLDER);
        checkAndCreate(f);
        return f;
    }

    /**
     * mkdir creates only the last path level, so the parent must already exist. The subfolder
     * getters satisfy this by resolving their root first.
     */
    private static void checkAndCreate(File file) {
        if (file != null && !file.exists()) {
            file.mkdir();
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Sticker">
    public static File getStickerRoot(Context cont) {
        // Each call re-resolves the photo root and sticker folder and recreates them if needed, so
        // callers never create folders themselves.
        File photo = getPhotoRoot(cont);
        File sticker = new File(photo, STICKER_FOLDER);
        checkAndCreate(sticker);
        return sticker;
    }

    /**
     * Returns bare file names, not paths; File.list gives null if the folder cannot be listed.
     */
    public static String[] listStickerFiles(Context cont) {
        File root = getStickerRoot(cont);
        return root.list();
    }

    /**
     * The bitmap is re-encoded as PNG under the caller's fileName, replacing any existing file of
     * that name.
     */
    public static void writeSticker(Context cont, String fileName, Bitmap image) {
        writeFile(getStickerRoot(cont), fileName, image);
    }


    /**
     * Null when the file is missing or BitmapFactory cannot decode it.
     */
    public static Bitmap readSticker(Context cont, String fileName) {
        return readFile(getStickerRoot(cont), fileName);
    }

    public static void deleteSticker(Context cont, String fileName) {
        deleteFile(getStickerRoot(cont), fileName);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="EMP photo small/big">

    /**
     * @param cont used to get the employee photo folder under the photo root
     */
    public static File getEmpPhotoRoot(Context cont) {
        File photo = getPhotoRoot(cont);
        File emp = new File(photo, EMP_FOLDER);
        checkAndCreate(emp);
        return emp;
    }

    /**
     * Small and big copies for one jid share the emp folder and differ only by suffix: jid abc
     * gives abc_s.png here and abc_b.png for the big variant. The stream bytes are copied
     * verbatim, and the caller still owns ins and must close it.
     */
    public static void writeJidSmallPhoto(Context cont, String jid, InputStream ins) {
        writeFile(getEmpPhotoRoot(cont), jid + "_s.png", ins);
    }

    public static Bitmap readJidSmallPhoto(Context cont, String jid) {
        Bitmap bmp = readFile(getEmpPhotoRoot(cont), jid + "_s.png");
        if (bmp == null) {
            return null;
        }
        // The decoded image goes through BitmapUtil.getRoundedCornerBitmap with 48 dp converted to
        // pixels for both size arguments. A missing or undecodable file returns null before any
        // conversion.
        return BitmapUtil.getRoundedCornerBitmap(bmp, CommonUtil.convertDpToPixel(cont, 48), CommonUtil.convertDpToPixel(cont, 48));
    }

    /**
     * Checks presence only, not whether the file decodes.
     */
    public static boolean existJidSmallPhoto(Context context, String jid) {
        File root = getEmpPhotoRoot(context);
        File file = new File(root, jid + "_s.png");
        return file.exists();
    }

    public static void deleteJidSmallPhoto(Context cont, String jid) {
        deleteFile(getEmpPhotoRoot(cont), jid + "_s.png");
    }

    public static void writeJidBigPhoto(Context cont, String jid, InputStream ins) {
        writeFile(getEmpPhotoRoot(cont), jid + "_b.png", ins);
    }

    public static Bitmap readJidBigPhoto(Context cont, String jid) {
        Bitmap bmp = readFile(getEmpPhotoRoot(cont), jid + "_b.png");
        if (bmp == null) {
            return null;
        }

        // Same as the small read, but with 110 dp for both size arguments.
        return BitmapUtil.getRoundedCornerBitmap(bmp, CommonUtil.convertDpToPixel(cont, 110), CommonUtil.convertDpToPixel(cont, 110));
    }

    public static void deleteJidBigPhoto(Context cont, String jid) {
        deleteFile(getEmpPhotoRoot(cont), jid + "_b.png");
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Message Channel">
    public static File getMessageChannelPhotoRoot(Context cont) {
        File photo = getPhotoRoot(cont);
        File apiUser = new File(photo, API_USER_FOLDER);
        checkAndCreate(apiUser);
        return apiUser;
    }

    /**
     * Channel photos have one size and are named by the numeric id alone, e.g. id 42 gives
     * apiuser/42.png.
     */
    public static void writeMessageChannelPhoto(Context context, long id, InputStream ins) {
        File root = getMessageChannelPhotoRoot(context);
        writeFile(root, id + ".png", ins);
    }

    /**
     * Uses the same 48 dp rounding as the small jid and contact photo reads.
     */
    public static Bitmap readMessageChannelPhoto(Context context, long id) {
        Bitmap bmp = readFile(getMessageChannelPhotoRoot(context), id + ".png");
        if (bmp == null) {
            return null;
        }

        return BitmapUtil.getRoundedCornerBitmap(bmp, CommonUtil.convertDpToPixel(context, 48), CommonUtil.convertDpToPixel(context, 48));
    }

    public static void deleteMessageChannelPhoto(Context context, long id) {
        // Takes the shared lock, unlike the channel write and read above.
        synchronized (lock) {
            final File root = getMessageChannelPhotoRoot(context);
            deleteFile(root, id + ".png");
        }
    }

    /**
     * Deletes the apiuser folder and its contents; the next getMessageChannelPhotoRoot call
     * recreates it empty.
     */
    public static void cleanAllMessageChannel(Context context) {
        final File root = getMessageChannelPhotoRoot(context);
        deleteDirectory(root);

    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="My Contact">
    public static File getMyContactPhotoRoot(Context cont) {
        File photo = getPhotoRoot(cont);
        File myContact = new File(photo, MYCONTACT_FOLDER);
        checkAndCreate(myContact);
        return myContact;
    }

    /**
     * Contact photos reuse the _s/_b suffix scheme in the mycontact folder, keyed by numeric id,
     * e.g. 7_s.png and 7_b.png.
     */
    public static void writeContactSmallPhoto(Context context, long id, InputStream ins) {
        File root = getMyContactPhotoRoot(context);
        writeFile(root, id + "_s.png", ins);
    }

    public static Bitmap readContactSmallPhoto(Context context, long id) {
        Bitmap bmp = readFile(getMyContactPhotoRoot(context), id + "_s.png");
        if (bmp == null) {
            return null;
        }
        return BitmapUtil.getRoundedCornerBitmap(bmp, CommonUtil.convertDpToPixel(context, 48), CommonUtil.convertDpToPixel(context, 48));
    }

    public static void deleteContactSmallPhoto(Context context, long id) {
        File root = getMyContactPhotoRoot(context);
        deleteFile(root, id + "_s.png");
    }

    // big photo
    public static void writeContactBigPhoto(Context context, long id, InputStream ins) {
        File root = getMyContactPhotoRoot(context);
        writeFile(root, id + "_b.png", ins);
    }

    public static Bitmap readContactBigPhoto(Context context, long id) {
        Bitmap bmp = readFile(getMyContactPhotoRoot(context), id + "_b.png");
        if (bmp == null) {
            return null;
        }
        return BitmapUtil.getRoundedCornerBitmap(bmp, CommonUtil.convertDpToPixel(context, 110),
                CommonUtil.convertDpToPixel(context, 110));
    }

    public static void deleteContactBigPhoto(Context context, long id) {
        final File root = getMyContactPhotoRoot(context);
        deleteFile(root, id + "_b.png");
    }

    // big logo
    public static void writeLogoBigPhoto(Context context, Bitmap bmp) {
        // Logos sit directly in the photo root, so cleanAllPhoto removes them too. Because they
        // are written from a Bitmap, they are re-encoded as PNG.
        final File root = getPhotoRoot(context);
        writeFile(root, "logo_b.png", bmp);
    }

    public static Bitmap readLogoBigPhoto(Context context) {
        final File root = getPhotoRoot(context);
        // Returned without rounding, unlike the id-based photo reads.
        return readFile(root, "logo_b.png");
    }

    public static void deleteLogoBigPhoto(Context context) {
        final File root = getPhotoRoot(context);
        deleteFile(root, "logo_b.png");
    }

    // sml logo
    public static void writeLogoSmallPhoto(Context context, Bitmap bmp) {
        final File root = getPhotoRoot(context);
        writeFile(root, "logo_s.png", bmp);
    }

    public static Bitmap readLogoSmallPhoto(Context context) {
        final File root = getPhotoRoot(context);
        return readFile(root, "logo_s.png");
    }

    public static void deleteLogoSmallPhoto(Context context) {
        final File root = getPhotoRoot(context);
        deleteFile(root, "logo_s.png");
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Registration Background Image">
    public static void writeRegistrationBackgtoundFile(Context context, InputStream ins) {
        // Holding the lock for the whole copy stops a locked read from opening the file between
        // the old file's delete and its rewrite.
        synchronized (lock) {
            final File root = getPhotoRoot(context);
            writeFile(root, "reg_background.png", ins);
        }
    }

    public static InputStream readRegistrationBackgtoundFile(Context context) {
        // The lock covers only opening the stream; the caller reads it after the lock is released
        // and must close it. Null when the folder or file is missing.
        synchronized (lock) {
            final File root = getPhotoRoot(context);
            return readFileStream(root, "reg_background.png");
        }
    }

    /**
     * Unlocked; repeats readFileStream's folder and file checks and logs a warning for whichever
     * is missing.
     */
    public static boolean existRegistrationBackgtoundFile(Context context) {
        final File root = getPhotoRoot(context);
        if (!root.exists()) {
            Log.w(TAG, "read file fail!: folder not found" + root.getAbsolutePath());
            return false;
        }
        File image = new File(root, "reg_background.png");
        if (!image.exists()) {
            Log.w(TAG, "read file fail!: file not found" + image.getAbsolutePath());
            return false;
        }
        return true;
    }

    public static void deleteRegistrationBackgroundFile(Context context) {
        final File root = getPhotoRoot(context);
        deleteFile(root, "reg_background.png");
    }

    public static void writeRegistrationLogoFile(Context context, InputStream ins) {
        synchronized (lock) {
            final File root = getPhotoRoot(context);
            writeFile(root, "reg_logo.png", ins);
        }
    }

    public static InputStream readRegistrationLogoFile(Context context) {
        synchronized (lock) {
            final File root = getPhotoRoot(context);
            return readFileStream(root, "reg_logo.png");
        }
    }

    /**
     * Same checks as existRegistrationBackgtoundFile, applied to reg_logo.png.
     */
    public static boolean existRegistrationLogoFile(Context context) {
        final File root = getPhotoRoot(context);
        if (!root.exists()) {
            Log.w(TAG, "read file fail!: folder not found" + root.getAbsolutePath());
            return false;
        }
        File image = new File(root, "reg_logo.png");
        if (!image.exists()) {
            Log.w(TAG, "read file fail!: file not found" + image.getAbsolutePath());
            return false;
        }
        return true;
    }

    public static void deleteRegistrationLogoFile(Context context) {
        final File root = getPhotoRoot(context);
        deleteFile(root, "reg_logo.png");
    }
    // </editor-fold>

    private static InputStream readFileStream(File root, String fileName) {
        // Returns an open FileInputStream that the caller owns and must close. It returns null,
        // with a log line, when the folder or file is missing or opening fails.
        if (!root.exists()) {
            Log.w(TAG, "read file fail!: folder not found" + root.getAbsolutePath());
            return null;
        }
        File file = new File(root, fileName);
        if (!file.exists()) {
            Log.w(TAG, "read file fail!: file not found" + file.getAbsolutePath());
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "read file fail!", e);
        }
        return null;
    }

    /**
     * Replaces root/fileName with the bytes of ins. Missing folders are made with mkdirs, any old
     * file is deleted, then a new file is filled in 4096-byte chunks until read returns -1. ins is
     * read to its end but never closed here.
     */
    public static void writeFile(File root, String fileName, InputStream ins) {
        if (!root.exists()) {
            if (!root.mkdirs()) {
                Log.e(TAG, "write file fail! : create folder fail!" + root.getAbsolutePath());
                return;
            }
        }

        File file = new File(root, fileName);

        // createNewFile returns false for an existing file, so the old one must be deleted first
        // for the copy to run; this delete's result is not checked.
        if (file.exists()) {
            // clean the file
            file.delete();
            Log.i(TAG, fileName + " delete older file first!");
        }

        // this section is to read file from inputStream and save to expected
        // folder
        FileOutputStream fos = null;
        try {
            // When createNewFile returns false, nothing is copied and nothing is logged.
            if (file.createNewFile()) {

                fos = new FileOutputStream(file);
                byte[] buf = new byte[4096];
                int len;
                while (-1 != (len = ins.read(buf))) {
                    fos.write(buf, 0, len);
                }
                Log.i(TAG, "create new file " + fileName + " done!");
            }
        } catch (Throwable t) {
            Log.e(TAG, "writePhoto fail!", t);
            if (!file.delete()) {
                Log.e(TAG, "file deleted failed:" + file.getName());
            }
        } finally {
            // fos is still null if createNewFile failed or threw; close accepts null.
            close(fos);
        }

    }

    /**
     * Same replace sequence as the stream overload, but the content is bmp compressed to PNG. PNG
     * is lossless, so quality 100 does not change the output.
     */
    public static void writeFile(File root, String fileName, Bitmap bmp) {
        if (!root.exists()) {
            if (!root.mkdirs()) {
                Log.e(TAG, "write file fail! : create folder fail!" + root.getAbsolutePath());
                return;
            }
        }

        File file = new File(root, fileName);

        if (file.exists()) {
            // clean the file
            file.delete();
            Log.i(TAG, fileName + " delete older file first!");
        }

        // this section is to compress the bitmap as PNG and save to expected
        // folder
        FileOutputStream fos = null;
        try {
            if (file.createNewFile()) {

                fos = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                Log.i(TAG, "create new file " + fileName + " done!");
            } else {
                Log.e(TAG, "create new file fail!" + file.getAbsolutePath());
            }
        } catch (IOException e) {
            Log.e(TAG, "writePhoto fail!", e);
            if (!file.delete()) {
                Log.e(TAG, "file deleted failed:" + file.getName());
            }
        } finally {
            close(fos);
        }
    }

    /**
     * Decodes root/fileName into a Bitmap. Null when the folder or file is missing, opening fails,
     * or BitmapFactory cannot decode the bytes. The stream is closed in finally however the method
     * exits.
     */
    private static Bitmap readFile(File root, String fileName) {
        if (!root.exists()) {
            Log.w(TAG, "read file fail!: folder not found" + root.getAbsolutePath());
            return null;
        }
        File file = new File(root, fileName);
        if (!file.exists()) {
            Log.w(TAG, "read file fail!: file not found" + file.getAbsolutePath());
            return null;
        }
        FileInputStream fins = null;
        try {
            fins = new FileInputStream(file);
            return BitmapFactory.decodeStream(fins);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "read file fail!", e);
        } finally {
            close(fins);
        }
        return null;
    }

    /**
     * Both close overloads accept null and log a close failure instead of throwing, so they can
     * run in finally blocks.
     */
    public static void close(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "close stream fail!", e);
            }
        }
    }

    public static void close(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                Log.e(TAG, "close stream fail!", e);
            }
        }
    }

    /**
     * Copies sourceFile byte for byte into targetFile, overwriting it since append is false.
     * Parent folders are created first when the target does not exist yet. Errors, including a
     * missing source, are logged and not thrown.
     */
    public static void copyFile(File sourceFile, File targetFile) {
        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;

        try {
            if (!(targetFile.exists())) {
                if (targetFile.getParentFile() != null) {
                    targetFile.getParentFile().mkdirs();
                }
            }

            inBuff = new BufferedInputStream(new FileInputStream(sourceFile));
            outBuff = new BufferedOutputStream(new FileOutputStream(targetFile, false));
            int bufSize = 4096;
            byte[] buffer = new byte[bufSize];

            // With a non-empty buffer, read returns at least 1, or -1 at end of stream, so the > 0
            // test stops exactly at the end.
            for (int len; (len = inBuff.read(buffer)) > 0;) {
                outBuff.write(buffer, 0, len);
            }
            outBuff.flush();
        } catch (IOException e) {
            Log.e(TAG, "copyFile", e);
        } finally {
            try {
                if (inBuff != null)
                    inBuff.close();
                if (outBuff != null)
                    outBuff.close();
            } catch (IOException e) {
                Log.e(TAG, "copyFile", e);
            }
        }
    }

    /**
     * Encodes bm fully in memory. quality is a 0 to 100 hint that PNG ignores. No close is needed
     * because ByteArrayOutputStream holds no system resource.
     */
    public static byte[] convertBitmapToByteArray(Bitmap bm, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bm.compress(format, quality, stream);
        return stream.toByteArray();
    }

    /**
     * Zero or negative sizes show the literal text 0 Byte. Otherwise the media_file_size resource
     * is used as a format with convertFileSizeDisplay's text, e.g. 1536 inserts 1.5 KB.
     */
    public static String getFileSizeText(Context context, long fileSize) {
        if (fileSize <= 0) {
            return String.format(context.getString(R.string.media_file_size), "0 Byte");
        } else {
            return String.format(context.getString(R.string.media_file_size), convertFileSizeDisplay(fileSize));
        }
    }

    public static String convertFileSizeDisplay(long fileSize) {
        if (fileSize <= 0) {
            return "0";
        }
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // digitGroups is log base 1024 truncated toward zero. 1536 gives 3.186 / 3.010 ≈ 1.06, so
        // 1 and KB; 500 gives 0.897, so 0 and B.
        int digitGroups = (int) (Math.log10(fileSize) / Math.log10(1024));
        // Keeps at most one decimal and groups thousands with the default locale's symbols.
        // 1,000,000 bytes is 976.5625 KB and prints 976.6 KB; 1,048,000 bytes is 1023.4375 KB and
        // prints 1,023.4 KB.
        return new DecimalFormat("#,##0.#").format(fileSize / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Checks fixed office, text and PDF suffixes first and falls back to the platform MimeTypeMap,
     * returning null when no extension is found or the map has none. The tests look at the last
     * letters of the whole path with no dot required. A name ending in docx, pptx or ppsx still
     * reaches its own branch because it does not end in doc, ppt or pps.
     */
    public static String getFileMimeType(String filePath) {
        if (filePath.toLowerCase(Locale.US).endsWith("pdf")) {
            return "application/pdf";
        } else if (filePath.toLowerCase(Locale.US).endsWith("doc")) {
            return "application/msword";
        } else if (filePath.toLowerCase(Locale.US).endsWith("docx")) {
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        } else if (filePath.toLowerCase(Locale.US).endsWith("xls")) {
            return "application/vnd.ms-excel";
        } else if (filePath.toLowerCase(Locale.US).endsWith("xlsx")) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else if (filePath.toLowerCase(Locale.US).endsWith("ppt")) {
            return "application/mspowerpoint";
        } else if (filePath.toLowerCase(Locale.US).endsWith("pptx")) {
            return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        } else if (filePath.toLowerCase(Locale.US).endsWith("pps")) {
            return "application/vnd.ms-powerpoint";
        } else if (filePath.toLowerCase(Locale.US).endsWith("ppsx")) {
            return "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
        } else if (filePath.toLowerCase().endsWith("vsd")) {
            return "application/vnd.visio";
        } else if (filePath.toLowerCase(Locale.US).endsWith("log")) {
            return "text/plain";
        } else if (filePath.toLowerCase(Locale.US).endsWith("txt")) {
            return "text/plain";
        } else if (filePath.toLowerCase(Locale.US).endsWith("text")) {
            return "text/plain";
        } else if (filePath.toLowerCase(Locale.US).endsWith("rtf")) {
            return "text/rtf";
        } else if (filePath.toLowerCase(Locale.US).endsWith("csv")) {
            return "text/csv";


        } else {
            // Only this fallback parses an extension: a path ending in photo.JPG?size=2 matches no
            // suffix above, and fileExt turns it into jpg before the lookup.
            String type = fileExt(filePath);
            if (type != null) {
                MimeTypeMap map = MimeTypeMap.getSingleton();
                return map.getMimeTypeFromExtension(type);
            } else {
                return null;
            }
        }
    }

    private static String fileExt(String url) {
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf(".") + 1);
            if (ext.contains("%")) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.contains("/")) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();
        }
    }


    /**
     * bulletin sits beside photo in the external files area; subject and attachment are folders
     * inside it.
     */
    private static final String BULLETIN_FOLDER = "bulletin";
    private static final String BULLETIN_SUBJECT_FOLDER = "subject";
    private static final String BULLETIN_ATTACHMENT_FOLDER = "attachment";

    // <editor-fold defaultstate="collapsed" desc="Bulletin">
    public static File getBulletinRoot(Context context) {
        // A separate top-level tree, so cleanAllPhoto leaves bulletin files alone, while
        // cleanAllBulletin removes both the subject and attachment folders.
        File f = context.getExternalFilesDir(BULLETIN_FOLDER);
        checkAndCreate(f);
        return f;
    }

    public static void cleanAllBulletin(Context context) {
        deleteDirectory(getBulletinRoot(context));
    }

    public static File getBulletinSubjectPhotoRoot(Context context) {
        File photo = getBulletinRoot(context);
        File subject = new File(photo, BULLETIN_SUBJECT_FOLDER);
        checkAndCreate(subject);
        return subject;
    }

    /**
     * Subject photos are named id.png inside bulletin/subject, e.g. id 5 gives 5.png.
     */
    public static boolean existBulletinSubjectPhoto(Context context, long id) {
        File root = getBulletinSubjectPhotoRoot(context);
        File file = new File(root, id + ".png");
        return file.exists();
    }

    /**
     * Returns the path whether or not the file exists; existBulletinSubjectPhoto performs the
     * check.
     */
    public static File getBulletinSubjectPhoto(Context context, long id) {
        File root = getBulletinSubjectPhotoRoot(context);
        return new File(root, id + ".png");
    }

    public static void writeBulletinSubjectPhoto(Context context, long id, InputStream ins) {
        // All four subject photo operations share the lock, so a write's delete and rewrite cannot
        // interleave with a locked read or delete.
        synchronized (lock) {
            File root = getBulletinSubjectPhotoRoot(context);
            writeFile(root, id + ".png", ins);
        }
    }

    public static InputStream readBulletinSubjectPhotoStream(Context context, long id) {
        // As with the registration stream reads, the lock ends once the stream is open; the caller
        // reads and closes it.
        synchronized (lock) {
            File root = getBulletinSubjectPhotoRoot(context);
            return readFileStream(root, id + ".png");
        }
    }

    public static Bitmap readBulletinSubjectPhoto(Context context, long id) {
        synchronized (lock) {
            File root = getBulletinSubjectPhotoRoot(context);
            return readFile(root, id + ".png");
        }
    }

    public static void deleteBulletinSubjectPhoto(Context context, long id) {
        synchronized (lock) {
            File root = getBulletinSubjectPhotoRoot(context);
            deleteFile(root, id + ".png");
        }
    }

    /**
     * Attachments are stored as id_index with no extension, e.g. id 5 and index 2 give 5_2. Of the
     * attachment methods, only the delete takes the lock.
     */
    public static File getBulletinAttachmentRoot(Context context) {
        File photo = getBulletinRoot(context);
        File attach = new File(photo, BULLETIN_ATTACHMENT_FOLDER);
        checkAndCreate(attach);
        return attach;
    }

    public static boolean existBulletinAttachment(Context context, long id, int index) {
        File root = getBulletinAttachmentRoot(context);
        File file = new File(root, id + "_" + index);
        return file.exists();
    }

    public static void deleteBulletinAttachment(Context context, long id, int index) {
        synchronized (lock) {
            File root = getBulletinAttachmentRoot(context);
            deleteFile(root, id + "_" + index);
        }
    }

    /**
     * Returns the path whether or not the file exists.
     */
    public static File getBulletinAttachment(Context context, long id, int index) {
        File root = getBulletinAttachmentRoot(context);
        return new File(root, id + "_" + index);
    }

    /**
     * Reads the EXIF orientation tag from the file at filePath, not from src, defaulting to normal
     * when the tag is absent. It returns a new bitmap mirrored or rotated to match, leaving src
     * unchanged. Transpose, transverse, normal and unknown values return src as is, and so does
     * any failure reading the EXIF data.
     */
    public static Bitmap convertExif(String filePath, Bitmap src) {
        try {
            int orientation = new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) {
                return flip(src, true, false);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                return rotate(src, 180);
            } else if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) {
                return flip(src, false, true);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                // EXIF rotate values are clockwise turns, and a positive postRotate angle also
                // turns clockwise in Android's y-down coordinates, so the degrees pass through
                // unchanged.
                return rotate(src, 90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                return rotate(src, 270);
            }
        } catch (Throwable e) {
            // unreadable EXIF: keep the original bitmap
        }
        return src;
    }

    /**
     * createBitmap applies the matrix and sizes the result to the transformed bounds, so 90 and
     * 270 swap width and height; filter true smooths the resampling.
     */
    private static Bitmap rotate(Bitmap src, float deg) {
        Matrix matrix = new Matrix();
        matrix.postRotate(deg);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * A scale of -1 mirrors across an axis. createBitmap shifts the mirrored content back into
     * positive coordinates, so the result keeps src's size.
     */
    private static Bitmap flip(Bitmap src, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }
    // </editor-fold>

    public static String getFileExtension(String fileName) {
        // get file extension
        String url = fileName.toLowerCase();
        // Unlike fileExt, no query or '%' is stripped, and a missing dot gives an empty string
        // rather than null. E.g. Report.Final.PDF gives pdf, while notes and archive. both give an
        // empty string. Lowercasing uses the default locale.
        if (url.lastIndexOf('.') < 0) {
            return "";
        } else {
            return url.substring(url.lastIndexOf('.') + 1);
        }
    }

}
