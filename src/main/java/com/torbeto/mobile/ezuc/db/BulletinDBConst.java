/*
 * Maps the bulletin tables' columns to bulletin beans. Each select-column array is the projection
 * for one query, and the matching setBulletin...Value method copies the cursor's current row into
 * a header, detail or attachment bean by position. The readers count columns from 0 instead of
 * looking them up by name, so a cursor must be queried with exactly the paired array. Any column
 * that is added or moved must change the array and its reader together.
 */
package com.torbeto.mobile.ezuc.db;

import android.database.Cursor;

import com.torbeto.ezuc.bean.web.LiteBulletinAttachment;
import com.torbeto.ezuc.bean.web.LiteBulletinDetail;
import com.torbeto.ezuc.bean.web.LiteBulletinHeader;

public class BulletinDBConst {

    public static final String FIELD_BULLETIN_ID = "id";
    public static final String FIELD_BULLETIN_TYPE_NAME = "typeName";
    public static final String FIELD_BULLETIN_SUBJECT = "subject";
    public static final String FIELD_BULLETIN_SUMMARY = "summary";
    public static final String FIELD_BULLETIN_START_TIMESTAMP = "timestamp";
    public static final String FIELD_BULLETIN_READ_FLAG = "read";
    public static final String FIELD_BULLETIN_MARK_FLAG = "mark";

    public static final String FIELD_BULLETIN_SUBJECT_PHOTO_URL = "subjectPhotoUrl";
    public static final String FIELD_BULLETIN_CONTENT = "content";
    public static final String FIELD_BULLETIN_READ_COUNT = "readCount";
    public static final String FIELD_BULLETIN_DETAIL_LOAD = "detailLoad";

    public static final String FIELD_BULLETIN_ATTACHMENT_INDEX = "attachmentIndex";
    public static final String FIELD_BULLETIN_ATTACHMENT_NAME = "attachmentName";
    public static final String FIELD_BULLETIN_ATTACHMENT_SIZE = "attachmentSize";
    public static final String FIELD_BULLETIN_ATTACHMENT_URL = "attachmentUrl";


    /**
     * Projection for setBulletinHeaderValue: position 4 is the start timestamp, and positions 5
     * and 6 are the read and mark flags.
     */
    public static final String[] bulletinHeaderSelectColumns = new String[] {
            FIELD_BULLETIN_ID,
            FIELD_BULLETIN_TYPE_NAME,
            FIELD_BULLETIN_SUBJECT,
            FIELD_BULLETIN_SUMMARY,
            FIELD_BULLETIN_START_TIMESTAMP,
            FIELD_BULLETIN_READ_FLAG,
            FIELD_BULLETIN_MARK_FLAG
    };

    /**
     * Projection for setBulletinDetailValue, in the order id, content, readCount, subjectPhotoUrl
     * that the reader expects.
     */
    public static final String[] bulletinSelectColumns = new String[] {
            FIELD_BULLETIN_ID,
            FIELD_BULLETIN_CONTENT,
            FIELD_BULLETIN_READ_COUNT,
            FIELD_BULLETIN_SUBJECT_PHOTO_URL
    };

    public static final String[] bulletinAttachmentSelectColumns = new String[] {
            FIELD_BULLETIN_ID,
            FIELD_BULLETIN_ATTACHMENT_INDEX,
            FIELD_BULLETIN_ATTACHMENT_NAME,
            FIELD_BULLETIN_ATTACHMENT_URL,
            FIELD_BULLETIN_ATTACHMENT_SIZE
    };

    public static void setBulletinDetailValue(Cursor cursor, LiteBulletinDetail bulletinDetail) {
        int index = 0;
        // The id is read as a string and then parsed, so a null or non-numeric id column makes
        // Long.parseLong throw NumberFormatException and stops the copy.
        bulletinDetail.setId(Long.parseLong(cursor.getString(index++)));
        bulletinDetail.setContent(cursor.getString(index++));
        bulletinDetail.setCount(cursor.getInt(index++));
        bulletinDetail.setSubjectPhoto(cursor.getString(index++));
    }

    public static void setBulletinHeaderValue(Cursor cursor, LiteBulletinHeader bulletinHeader) {
        int index = 0;
        bulletinHeader.setId(Long.parseLong(cursor.getString(index++)));
        bulletinHeader.setTypeName(cursor.getString(index++));
        bulletinHeader.setSubject(cursor.getString(index++));
        bulletinHeader.setSummary(cursor.getString(index++));
        bulletinHeader.setStart(cursor.getLong(index++));
        // A flag counts as set only when the stored integer is exactly 1; 0, 2 or -1 all give
        // false.
        bulletinHeader.setRead(cursor.getInt(index++) == 1);
        bulletinHeader.setMark(cursor.getInt(index++) == 1);
    }

    public static void setBulletinAttachmentValue(Cursor cursor, LiteBulletinAttachment attachment) {
        int index = 0;
        // Reads in bulletinAttachmentSelectColumns order, so the URL comes before the size even
        // though the field constants declare size first.
        attachment.setId(Long.parseLong(cursor.getString(index++)));
        attachment.setIndex(cursor.getInt(index++));
        attachment.setFileName(cursor.getString(index++));
        attachment.setUrl(cursor.getString(index++));
        attachment.setSize(cursor.getLong(index++));
    }
}
