/*
 * Holds one image or video row from MediaStore together with picker state such as the selection
 * number, the grid position and the local and remote paths, and travels between activities as a
 * Parcelable. getGalleryPhotos reads either the image or the video collection and returns the rows
 * with the highest _ID first. Equality and hashing depend on selectCount, so the way a list finds
 * a picture changes when the picture is selected or deselected. The Parcel constructor must read
 * the fields in exactly the order that writeToParcel writes them.
 */
package com.torbeto.mobile.ezuc.chat.picker;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public class Picture implements Parcelable {
    private Uri uri;
    /**
     * Zero means unselected in equals and hashCode; any other value alone decides equality with
     * other selected pictures.
     */
    private int selectCount;
    private int position;
    private String mimeType;
    private long size;
    private String dispName;
    /**
     * Defaults to 1 for instances built with the no-arg constructor; the Parcel constructor
     * overwrites it.
     */
    private int selected = 1;
    private int duration;
    /**
     * The MediaStore _ID; the queries also append it to the collection URI to form uri.
     */
    private long id;
    private String localPath;
    /**
     * The queries below fill this from the DATA column and leave localPath null.
     */
    private String remotePath;

    public Picture() {
    }

    public int getSelectCount() {
        return selectCount;
    }

    public void setSelectCount(int selectCount) {
        this.selectCount = selectCount;
    }

    /**
     * Equality compares selectCount, so list lookups by equals match on that count; pictures that
     * are not selected (count zero) are matched on uri and id instead.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Picture other = (Picture) obj;
        if (this.selectCount != other.getSelectCount()) {
            return false;
        }
        if (this.selectCount != 0) {
            return true;
        }
        // Unselected pictures are equal when their ids match and their uris are both null or
        // equal.
        return this.id == other.id && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: a selected picture hashes to its count, so a count of 2
        // gives 2. An unselected one uses the uri's hash, or, with no uri, the id folded to 32
        // bits, so id 5 gives 5.
        if (selectCount != 0) {
            return selectCount;
        }
        return uri == null ? (int) (id ^ (id >>> 32)) : uri.hashCode();
    }
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Reads in the same order that writeToParcel writes; adding a field means changing both
     * methods.
     */
    protected Picture(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        selectCount = in.readInt();
        position = in.readInt();
        mimeType = in.readString();
        size = in.readLong();
        dispName = in.readString();
        selected = in.readInt();
        duration = in.readInt();
        id = in.readLong();
        localPath = in.readString();
        remotePath = in.readString();
    }

    /**
     * Used when a list of pictures is rebuilt from intent extras, as PhotoPickerActivity does with
     * getParcelableArrayListExtra.
     */
    public static final Creator<Picture> CREATOR = new Creator<Picture>() {
        @Override
        public Picture createFromParcel(Parcel in) {
            return new Picture(in);
        }

        @Override
        public Picture[] newArray(int size) {
            return new Picture[size];
        }
    };

    public static ArrayList<Picture> getGalleryPhotos(Context context, String mediaType) {
        // Only "image" selects the image collection; any other value reads videos. mediaType must
        // be non-null.
        if (mediaType.equals("image")) {
            return fetchImageList(context);
        }
        return fetchVideoList(context);
    }
    private static ArrayList<Picture> fetchImageList(Context context) {
        ArrayList<Picture> list = new ArrayList<>();

        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.SIZE,
                MediaStore.Images.ImageColumns.DISPLAY_NAME
        };

        // Sorted by ascending _ID so that the reverse below puts the highest _ID first.
        String sortOrder = MediaStore.Images.Media._ID;

        try (Cursor cursor = context.getContentResolver().query(
                collection,
                projection,
                null,
                null,
                sortOrder
        )) {
            // A null cursor or zero rows leave the list empty, and reversing an empty list does
            // nothing.
            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    Picture picture = new Picture();
                    // _ID is required and throws if absent. The same value becomes the id and is
                    // appended to the collection URI, so id 42 gives the images URI ending in /42.
                    long pos = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                    picture.setId(pos);
                    picture.setRemotePath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
                    picture.setMimeType(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE)));
                    picture.setSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE)));
                    picture.setDispName(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME)));
                    picture.setUri(ContentUris.withAppendedId( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pos));
                    Log.d("Picture", "uri:" + picture.getUri() + ", disp:" + picture.getDispName() + ", size:" + picture.getSize() + " mime:" + picture.getMimeType());
                    list.add(picture);
                }
            }
            // newest first
            Collections.reverse(list);
        }

        return list;
    }


    /**
     * Follows fetchImageList but reads the video collection and also reads the DURATION column
     * into duration.
     */
    private static ArrayList<Picture> fetchVideoList(Context context) {
        ArrayList<Picture> list = new ArrayList<>();

        Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[] {
                MediaStore.Video.Media._ID,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.MIME_TYPE,
                MediaStore.Video.VideoColumns.SIZE,
                MediaStore.Video.VideoColumns.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DURATION
        };

        String sortOrder = MediaStore.Video.Media._ID;

        try (Cursor cursor = context.getContentResolver().query(
                collection,
                projection,
                null,
                null,
                sortOrder
        )) {
            // A null cursor or zero rows return an empty list.
            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {
                    Picture picture = new Picture();
                    long pos = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                    picture.setId(pos);
                    picture.setRemotePath(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA)));
                    picture.setMimeType(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.MIME_TYPE)));
                    picture.setSize(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE)));
                    picture.setDispName(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME)));
                    picture.setDuration(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)));
                    // Builds the content uri from the video collection, so an image and a video
                    // with the same id still get different uris.
                    picture.setUri(ContentUris.withAppendedId( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pos));
                    Log.d("Picture", "uri:" + picture.getUri() + ", disp:" + picture.getDispName() + ", size:" + picture.getSize() + " mime:" + picture.getMimeType() + " dur:" + picture.getDuration());
                    list.add(picture);
                }
            }
        }

        // newest first
        Collections.reverse(list);

        return list;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records the Uri together with its class, which lets the constructor
        // rebuild it using Uri's class loader.
        dest.writeParcelable(uri, flags);
        dest.writeInt(selectCount);
        dest.writeInt(position);
        dest.writeString(mimeType);
        dest.writeLong(size);
        dest.writeString(dispName);
        dest.writeInt(selected);
        dest.writeInt(duration);
        dest.writeLong(id);
        dest.writeString(localPath);
        dest.writeString(remotePath);
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDispName() {
        return dispName;
    }

    public void setDispName(String dispName) {
        this.dispName = dispName;
    }

    public int isSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }
}
