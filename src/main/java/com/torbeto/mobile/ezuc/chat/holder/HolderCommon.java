/*
 * Static helpers shared by chat message view holders: they style a bubble's title and body text,
 * pick a sender avatar by classifying a JID and looking it up in the matching contact source, and
 * scale bitmaps to a size based on a thumbnail dimension. No state is kept between calls.
 * resizeView and resizeFaxView both size against getPhotoDispSize, and convertView builds on
 * resizeView to return a centered square crop. Views passed in must have RelativeLayout layout
 * params, because their params are cast to RelativeLayout.LayoutParams without a check.
 */
package com.torbeto.mobile.ezuc.chat.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonUtils;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.MobileAddressBookUtil;
import com.torbeto.mobile.ezuc.util.ViewUtils;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class HolderCommon {

    /**
     * Applies the bubble background and shows the title, with null becoming empty text. Both text
     * views get the same message margin. Blank content hides the body view. Otherwise the content
     * is expanded into emoticon spans sized to the body's line height, then passed through
     * AppUtils.convertMsg with the keyword and highlight flag.
     */
    public static void showMessageContent(Context context, TextView tvFromName, TextView tvContent, ViewGroup llChatRoomMessage, String title, String content, int backgroundResId, String keyword, boolean highlight) {

        llChatRoomMessage.setBackgroundResource(backgroundResId);
        tvFromName.setVisibility(View.VISIBLE);
        if(title == null) title = "";
        tvFromName.setText(title);
        tvFromName.setGravity(Gravity.START);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvFromName.getLayoutParams();
        int margins = context.getResources().getDimensionPixelSize(R.dimen.chatroom_message_margin);
        layoutParams.setMargins(margins, margins, margins, margins);

        tvContent.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) tvContent.getLayoutParams();
        int marginContent = context.getResources().getDimensionPixelSize(R.dimen.chatroom_message_margin);
        layoutParams1.setMargins(marginContent, marginContent, marginContent, marginContent);
        // Removes any background left on the body view from an earlier use, so only the bubble
        // background set above shows.
        tvContent.setBackground(null);
        if (StringUtils.isBlank(content)) {
            tvContent.setVisibility(View.GONE);
        } else {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(AppUtils.convertMsg(EmoticonUtils.getEmotionsString(context, tvContent.getLineHeight(), content, false, true), content, false, keyword, highlight));
            tvContent.setGravity(Gravity.START);
        }
        // Puts the bubble in the selected state, so any state-list drawable on it uses its
        // selected variant.
        llChatRoomMessage.setSelected(true);
    }

    /**
     * Sets only the generic greenhead image, whatever the JID, and clears any click listener. The
     * JID is stored as the view tag, and the background is replaced only when a resource id is
     * given.
     */
    public static void populateContactPhoto(Context context, Integer backgroundResId, String fromJid, ImageView ivPhoto) {
        ivPhoto.setTag(fromJid);
        ivPhoto.setOnClickListener(null);

        if (backgroundResId != null) {
            ivPhoto.setBackground(ContextCompat.getDrawable(context, backgroundResId));
        }
        ivPhoto.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.greenhead));
        ivPhoto.setSelected(true);
    }

    /**
     * Scales to a quarter of the thumbnail size, then crops the largest centered square. For
     * example, a 120x80 result gives a size of 80 with x=20 and y=0, so a 20-pixel strip is cut
     * from each side.
     */
    public static Bitmap convertView(Context context, Bitmap bitmap) {
        bitmap = resizeView(context, bitmap, 0.25d);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = Math.min(width, height);
        int x = (width - size) / 2;
        int y = (height - size) / 2;
        return Bitmap.createBitmap(bitmap, x, y, size, size);
    }

    /*
     * 依螢幕大小調整晝面圖片
     * */
    public static Bitmap resizeView(Context context, Bitmap bitmap, double scale) {
        // A null bitmap is returned unchanged, so callers must handle null.
        if (bitmap == null) {
            return null;
        }
        double photoDispSize = getPhotoDispSize(context, scale);
        // These are the ratios that would make each side equal the display size. Using the smaller
        // one fits the whole image inside that square and keeps its aspect ratio.
        double newWidth = photoDispSize / bitmap.getWidth();
        double newHeight = photoDispSize / bitmap.getHeight();

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        double scalePicture;
        int intScalePicture;
        // Both branches scale the two sides by the chosen ratio and round up with ceil. For
        // example, with a display size of 200 and a 400x100 bitmap, the ratios are 0.5 and 2; 0.5
        // is used, giving 200x50. Smaller images are scaled up: 100x50 uses 2 and becomes 200x100.
        if (newWidth > newHeight) {
            scalePicture = newHeight;
            intScalePicture = (int) Math.ceil(width * scalePicture);
            bitmap = Bitmap.createScaledBitmap(bitmap, intScalePicture, (int) Math.ceil(height * scalePicture), true);
        } else {
            scalePicture = newWidth;
            intScalePicture = (int) Math.ceil(width * scalePicture);
            bitmap = Bitmap.createScaledBitmap(bitmap, intScalePicture, (int) Math.ceil(height * scalePicture), true);
        }
        return bitmap;
    }

    /**
     * Display size is the thumbnail width dimension times the ratio, capped at half the screen
     * width. For example, a 600px dimension with ratio 0.25 gives 150, well under the 540 cap on a
     * 1080px-wide screen.
     */
    private static double getPhotoDispSize(Context context, double ratio) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        double maxWidth = screenWidth / 2.0;
        return Math.min(context.getResources().getDimensionPixelSize(R.dimen.chat_photo_thumbnail_width) * ratio, maxWidth);
    }

    /**
     * Predicates are tested in this fixed order and the first match wins, so moving a branch
     * changes the icon for any JID that matches more than one. The phone-number forms get the
     * default icon and the announcer gets greenhead. The other kinds look up their source and fall
     * back to the default icon when the lookup returns null.
     */
    public static void getPhoto(Context context, HashMap<String, LiteContact> localMembers, String jid, ImageView contactPhoto) {

        if (JidUtil.isPhoneNumberOld(jid)) {
            Log.d("HolderCommon", jid + " isPhoneNumberOld");

            ViewUtils.setDefaultIcon(context, contactPhoto);

        } else if (JidUtil.isPhoneNumberJid(jid)) {
            Log.d("HolderCommon", jid + " isPhoneNumberJid");

            ViewUtils.setDefaultIcon(context, contactPhoto);

        } else if (JidUtil.isPhoneNumberJid2(jid)) {
            Log.d("HolderCommon", jid + " isPhoneNumberJid2");

            ViewUtils.setDefaultIcon(context, contactPhoto);

        } else if (JidUtil.isBcAnnouncerJid(jid)) {
            Log.d("HolderCommon", jid + " isBcAnnouncerJid");

            contactPhoto.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.greenhead));

        } else if (JidUtil.isCustomerJid(jid)) {
            LiteCustomer cust = CustomerManager.getCustomerInfo(context, JidUtil.convertKey(jid));
            if (cust != null) {
                ViewUtils.setCustomerIcon(context, cust, contactPhoto);
            } else {
                ViewUtils.setDefaultIcon(context, contactPhoto);
            }

        } else if (JidUtil.isMyContactJid(jid)) {
            LiteMyContact lite = UCDBExternalContact.getExternalContactById(context, JidUtil.trimExternalContactId(jid));
            if (lite != null) {
                ViewUtils.setMyContactIcon(context, lite, contactPhoto);
            } else {
                ViewUtils.setDefaultIcon(context, contactPhoto);
            }

        } else if (JidUtil.isAPIUserJid(jid)) {
            MessageChannel msgChannel = UCDBMessageChannel.getMessageChannelByJid(context, jid);
            if (msgChannel != null) {
                ViewUtils.setMsgChannelIcon(context, msgChannel, contactPhoto);
            } else {
                ViewUtils.setDefaultIcon(context, contactPhoto);
            }

        } else if (JidUtil.isMobileContactJid(jid)) {
            long mobileContactId = JidUtil.trimMobileContactId(jid);
            String name = MobileAddressBookUtil.getName(context, mobileContactId);
            // A non-null name from the address book is the only existence check before loading
            // that contact's photo.
            if (name != null) {
                ViewUtils.setPhoneAddressBookIcon(context, mobileContactId, contactPhoto);
            } else {
                ViewUtils.setDefaultIcon(context, contactPhoto);
            }
        } else if (JidUtil.isEmployeeJid(jid)) {
            // Employee and location JIDs resolve through the same contact lookup and cache map;
            // they differ only in which icon setter is used.
            LiteContact member = ContactManager.getContact(context, localMembers, jid);
            if (member != null) {
                ViewUtils.setContactIcon(context, member, contactPhoto);
            } else {
                ViewUtils.setDefaultIcon(context, contactPhoto);
            }
        } else if (JidUtil.isLocationJid(jid)) {
            LiteContact member = ContactManager.getContact(context, localMembers, jid);
            if (member != null) {
                ViewUtils.setPublicPhoneIcon(context, member, contactPhoto);
            } else {
                ViewUtils.setDefaultIcon(context, contactPhoto);
            }
        } else {
            ViewUtils.setDefaultIcon(context, contactPhoto);
        }
    }

    public static int dp2px(Context context, int dpVal) {
        // Converts using the display density and truncates toward zero. For example, 16dp at
        // density 2.0 gives 32px, and at density 1.5 gives 24px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal, context.getResources().getDisplayMetrics());
    }

    /**
     * 依螢幕大小調整晝面圖片
     */
    public static Bitmap resizeFaxView(Context context, Bitmap bitmap, int length, double scale) {
        // Null in, null out, as in resizeView.
        if (bitmap == null) {
            return null;
        }
        double photoDispSize = getPhotoDispSize(context, scale);
        // newWidth starts as the display size in pixels. Only in the portrait branch is that value
        // divided into a height ratio before newWidth is reused as a ratio.
        double newWidth = photoDispSize;
        double newHeight;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Landscape images scale so their width becomes the larger of length and the display size.
        // For example, with length 300, display size 150 and a 600x400 bitmap, the ratio is 0.5,
        // giving 300x200.
        if (bitmap.getWidth() > bitmap.getHeight()) { // 圖片寬 > 高; 將圖片寬帶滿顯示
            newWidth = Math.max(length, photoDispSize) / bitmap.getWidth();
            int x = (int) Math.ceil(w * newWidth);
            int y = (int) Math.ceil(h * newWidth);
            bitmap = Bitmap.createScaledBitmap(bitmap, x, y, true);
        } else { // 圖片高 > 寬; 將圖片高帶滿顯示
            // For portrait or square images, the larger of the height ratio (display size /
            // height) and the width ratio (length / width) is used. The result is therefore at
            // least the display size tall and at least length wide. For example, a 200x800 bitmap
            // with display size 150 and length 300 gives ratios 0.1875 and 1.5, so it becomes
            // 300x1200.
            newHeight = newWidth / bitmap.getHeight();
            newWidth = length * 1d / bitmap.getWidth();
            if (newWidth > newHeight) {
                int x = (int) Math.ceil(w * newWidth);
                int y = (int) Math.ceil(h * newWidth);
                bitmap = Bitmap.createScaledBitmap(bitmap, x, y, true);
            } else {
                int x = (int) Math.ceil(w * newHeight);
                int y = (int) Math.ceil(h * newHeight);
                bitmap = Bitmap.createScaledBitmap(bitmap, x, y, true);
            }
        }
        return bitmap;
    }
}
