/*
 * Static helpers that fill Android views for contacts, customers and message channels. They set
 * phone-status text and colour, avatars and a grid of up to nine member photos, and they validate
 * a password field, size a grid and build grouped row lists. Every image setter reads from the
 * PhotoCache singleton and falls back to its default image when a thumbnail is missing or the
 * object has no photo flag. The initialDataView overloads clear a container and inflate one row
 * per Node, giving rows a rounded-corner background by position.
 */
package com.torbeto.mobile.ezuc.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.bean.Node;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.view.DialogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ViewUtils {

    /**
     * Maps the contact's phone status to a label, a colour and a visibility. A null contact, a
     * null status (also the result for a jid that is neither employee nor location) or "OFF_LINE"
     * gets transparent offline text and reaches the final GONE. The listed online states return
     * early as VISIBLE.
     */
    public static void setColoredPhoneStatusTextView(LiteContact liteContact, Context context, TextView textView) {

        String status = null;
        if (null == liteContact) {

            textView.setText(R.string.phone_status_off_line);
            textView.setTextColor(Color.TRANSPARENT);
        } else {
            // check the jabber id to pick employee or location status
            if (JidUtil.isEmployeeJid(liteContact.getJid())) {
                status = ContactManager.getPhoneEmpStatus(String.valueOf(liteContact.getId()));
            } else if (JidUtil.isLocationJid(liteContact.getJid())) {
                status = ContactManager.getPhoneLocStatus(liteContact.getJid());
            }

            if (null == status ) {

                textView.setText( R.string.phone_status_off_line );
                textView.setTextColor( Color.TRANSPARENT );

            } else {

                switch ( status ) {
                    case "DESKTOP":

                        textView.setText(R.string.phone_status_desktop);
                        textView.setTextColor(ContextCompat.getColor(context, R.color.status_color_online));
                        textView.setVisibility(View.VISIBLE);

                        return;
                    case "MOBILE":

                        textView.setText(R.string.phone_status_mobile);
                        textView.setTextColor(ContextCompat.getColor(context, R.color.status_color_online));
                        textView.setVisibility(View.VISIBLE);

                        return;
                    case "MOBILE_NS":

                        textView.setText(R.string.phone_status_mobile_ns);
                        textView.setTextColor(ContextCompat.getColor(context, R.color.status_color_mobile_ns));
                        textView.setVisibility(View.VISIBLE);

                        return;
                    case "DND":

                        textView.setText(R.string.phone_status_dnd);
                        textView.setTextColor(ContextCompat.getColor(context, R.color.status_color_dnd));
                        textView.setVisibility(View.VISIBLE);

                        return;
                    case "BUSY":

                        textView.setText(R.string.phone_status_busy);
                        textView.setTextColor(ContextCompat.getColor(context, R.color.status_color_busy));
                        textView.setVisibility(View.VISIBLE);

                        return;
                    case "OFF_LINE":

                        textView.setText(R.string.phone_status_off_line);
                        textView.setTextColor(Color.TRANSPARENT);

                        break;
                    case "HARD_PHONE":

                        textView.setText(R.string.phone_status_hard_phone);
                        textView.setTextColor(ContextCompat.getColor(context, R.color.status_color_online));
                        textView.setVisibility(View.VISIBLE);

                        return;
                    // An unknown status is shown but keeps whatever text and colour the view
                    // already had.
                    default:


                        textView.setVisibility(View.VISIBLE);
                        return;
                }

            }
        }

        // Reached only by the null-contact, null-status and OFF_LINE paths, because every other
        // case returns.
        textView.setVisibility(View.GONE);
    }


    /**
     * Rejects a blank value or one under four characters, so "abc" fails and so do four spaces,
     * since isBlank is checked first. On failure the error is shown on the field and focus moves
     * to it.
     */
    public static boolean isPwdValid(Context context, String pwd, EditText pwdEditText) {
        CharSequence errorMsg = null;
        if (StringUtils.isBlank(pwd) || (pwd).length() < 4) {
            errorMsg = context.getText(R.string.pw_validation_pw_too_short);
        }

        if (errorMsg != null) {
            pwdEditText.setError(errorMsg);
            pwdEditText.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Cancel and OK share one listener, so the caller must tell the buttons apart, for example by
     * view id.
     */
    public static Dialog showPromoteChangePasswordDialog(Context context,
                                  View.OnClickListener changePasswordListener) {
        Dialog dialog = DialogUtil.createSimpleDialog(context ,
                context.getString(R.string.fun_title_change_password),
                R.layout.dialog_password);
        DialogUtil.setButton(dialog,
                context.getString(R.string.common_btn_cancel), changePasswordListener,
                context.getString(R.string.common_btn_ok), changePasswordListener);

        return dialog;
    }


    /**
     * Returns the grid height in pixels for four items per row: rows times row height (65 dp for a
     * single item, else 85 dp), plus 20 dp of padding and 6 dp between rows, times density. For 5
     * items at density 2.0: 2 rows, 170+20+6 = 196 dp, giving 392 px. For 1 item: 85 dp. For 0
     * items: 20-6 = 14 dp.
     */
    public static int measureGridViewRealHeight( Context context, int itemCount ) {

        double ratio =  context.getResources().getDisplayMetrics().density;

        int rowHeight;
        int rowCountPerLine = 4;

        if(itemCount == 1){
            rowHeight = 65 ;
        }else {
            rowHeight = 85 ;
        }

        // Ceiling division: 5 items give 1 full row plus 1 partial row.
        int rowCount =  ( itemCount / rowCountPerLine ) + (( itemCount % rowCountPerLine ) == 0 ? 0 : 1 ) ;

        int cellHeight = 10 ;
        int realRowHeight = ( rowCount * rowHeight) + (2 * cellHeight) + ( (rowCount - 1)* 6 );

        return (int) ( (realRowHeight) * ratio ) ; // dp to px
    }

    public static void setCompanyPhoto(Context context, ImageView imageView ) {
        Bitmap photo = PhotoCache.getInstance().getCompanyLogoCache( context );

        imageView.setImageBitmap(photo);
    }

    public static void setPhoneUserIcon(Context context, ImageView imageView) {
        imageView.setImageBitmap( PhotoCache.getInstance().getDefaultImage( context ) );
    }

    public static void setDefaultIcon(Context context, ImageView imageView) {
        imageView.setImageBitmap( PhotoCache.getInstance().getDefaultImage( context ) );
    }

    /**
     * The contact argument is not read; the icon always comes from the cache's public-phone image.
     */
    public static void setPublicPhoneIcon(Context context, LiteContact whiteId, ImageView imageView) {
        imageView.setImageBitmap( PhotoCache.getInstance().getPublicPhone( context ) );
    }

    public static void setConferencePhoto(Context context, ImageView imageView) {
        imageView.setImageBitmap( PhotoCache.getInstance().getConference( context ) );
    }

    /**
     * Tries the device address-book photo for this id and falls back to the default image when
     * none is returned.
     */
    public static void setPhoneAddressBookIcon(Context context, long whiteId,
                                               ImageView imageView) {
        Bitmap bitmap = MobileAddressBookUtil.getPhoneAddressBookPhoto(context, whiteId);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageBitmap( PhotoCache.getInstance().getDefaultImage( context ) );
        }
    }

    /**
     * A null customer is logged and the ImageView is left unchanged, unlike the contact and
     * channel setters, which show the default image.
     */
    public static void setCustomerIcon(Context context, LiteCustomer liteCustomer,
                                       ImageView imageView) {
        if(liteCustomer==null){

            Log.e("ViewUtils","customer is null");
            return;
        }

        Bitmap bitmap = PhotoCache.getInstance().getCustomerThumbnail( context, liteCustomer );
        if ( bitmap != null) {

            imageView.setImageBitmap(bitmap);
        } else {

            imageView.setImageBitmap( PhotoCache.getInstance().getDefaultImage( context ) );
        }
    }

    public static void setContactIcon(Context context, LiteContact liteContact,
                                      ImageView imageView) {

        if ( liteContact != null && liteContact.isPhotoFlag() ) {

            Bitmap bitmap = PhotoCache.getInstance().getContactThumbnail( context, liteContact );
            if ( bitmap != null) {

                imageView.setImageBitmap(bitmap);
            } else {

                imageView.setImageBitmap( PhotoCache.getInstance().getDefaultImage( context ) );
            }
        } else {

            imageView.setImageBitmap( PhotoCache.getInstance().getDefaultImage( context ) );
        }
    }

    /**
     * Builds a combined image from the friends' thumbnails, capped at nine tiles. Friends without
     * a photo flag or a cached thumbnail add no tile, and the list is then padded with the default
     * image up to min(friendCount, 9). For 3 friends where only one has a photo, the tiles are
     * that thumbnail plus 2 defaults. A null or empty list returns the default image without
     * combining.
     */
    public static Bitmap generateMixBitmap(Context context, List<String> friendIds, Map<String, LiteContact> contactMap) {

        Bitmap defaultImage = PhotoCache.getInstance().getDefaultImage( context );
        Bitmap bitmap = defaultImage;


        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        if ( friendIds != null && ! friendIds.isEmpty() ) {

            for ( int index = 0; index < friendIds.size(); index++ ) {

                LiteContact contact = ContactManager.getContact(context, contactMap, friendIds.get(index));
                if(null != contact && contact.isPhotoFlag()) {

                    bitmap = PhotoCache.getInstance().getContactThumbnail( context, contact );
                    if ( null != bitmap ) {
                        bitmaps.add(bitmap);
                    }
                }

                // Stops scanning once nine real thumbnails exist, so later friends are never
                // looked up.
                if ( bitmaps.size() >= 9 ) {
                    break;
                }
            }

            // Padding keeps the tile count equal to the member count (at most nine) even when
            // photos are missing.
            while (bitmaps.size() < Math.min(friendIds.size(), 9)) {

                bitmaps.add( defaultImage );
            }

            bitmap = BitmapUtil.combineImages( bitmaps, 100, 100 );
            return bitmap;
        }

        return defaultImage;
    }

    public static void setMixedPhotoContent(Context context, List<String> friendIds, ImageView imageView,  Map<String, LiteContact> contactMap) {

        Bitmap bitmap = generateMixBitmap(context, friendIds, contactMap);

        if (bitmap != null) {

            imageView.setImageBitmap(bitmap);
        } else {

            imageView.setImageBitmap( PhotoCache.getInstance().getDefaultImage( context ) );
        }
    }


    public static void setMsgChannelIcon(Context context, MessageChannel msgChannel, ImageView imageView) {
        if ( msgChannel != null && msgChannel.isPhotoFlag() ) {

            Bitmap bitmap = PhotoCache.getInstance().getMsgChannelThumbnail( context, msgChannel );
            if ( bitmap != null) {

                imageView.setImageBitmap(bitmap);
            } else {

                imageView.setImageBitmap( PhotoCache.getInstance().getDefaultImage( context ) );
            }
        } else {

            imageView.setImageBitmap( PhotoCache.getInstance().getDefaultImage( context ) );
        }
    }

    /**
     * Same photo-flag, thumbnail, then default fallback as setContactIcon, applied to the user's
     * own contact entries.
     */
    public static void setMyContactIcon(Context context, LiteMyContact liteMyContact, ImageView imageView) {
        if (  liteMyContact != null && liteMyContact.isPhotoFlag() ) {
            Bitmap bitmap = PhotoCache.getInstance().getMyContactThumbnail(context, liteMyContact);
            if ( bitmap != null) {

                imageView.setImageBitmap(bitmap);
            } else {

                imageView.setImageBitmap(PhotoCache.getInstance().getDefaultImage( context ) );
            }
        } else {

            imageView.setImageBitmap( PhotoCache.getInstance().getDefaultImage( context ) );
        }
    }




    /**
     * Drawable resource ids for the two chat bubble backgrounds, one for the user's own messages
     * and one for others'.
     */
    public static final int MSG_MY_COLOR = R.drawable.chat_dialog_bg_mine;
    public static final int MSG_OTHER_COLOR = R.drawable.chat_dialog_bg_other;

    /**
     * Rebuilds the container from scratch, inflating each row from that node's own layout. The
     * first row gets the top-rounded background, inner rows the middle one, the last row the
     * bottom one, and a lone row the fully rounded one. With 3 nodes that is top, middle, bottom;
     * with 2 there is no middle; an empty list leaves the container empty. The callback runs
     * before each row is attached.
     */
    public static void initialDataView(ViewGroup dataLayout, final ArrayList<Node> nodes, ItemCreatedListener callback) {
        dataLayout.removeAllViews();

        int size = nodes.size();
        if (size >= 2) {
            Node firstNode = nodes.get(0);
            View firstRow = View.inflate(dataLayout.getContext(), firstNode.getLayoutId(), null);
            firstRow.setBackgroundResource(R.drawable.selector_rounded_corner_top);
            if (null != callback) {
                callback.initialItemView(firstNode, firstRow);
            }
            dataLayout.addView(firstRow);
            for ( int i = 1; i < size - 1; i++ ) {
                Node node = nodes.get(i);
                View view = View.inflate(dataLayout.getContext(), node.getLayoutId(), null);
                view.setBackgroundResource(R.drawable.selector_rounded_corner_middle);

                if (null != callback) {
                    callback.initialItemView(node, view);
                }
                dataLayout.addView(view);
            }
            Node lastNode = nodes.get(size - 1);
            View lastRow = View.inflate(dataLayout.getContext(), lastNode.getLayoutId(), null);
            lastRow.setBackgroundResource(R.drawable.selector_rounded_corner_bottom);
            if (null != callback) {
                callback.initialItemView(lastNode, lastRow);
            }
            dataLayout.addView(lastRow);
        } else if (size == 1) {
            Node firstNode = nodes.get(0);
            View firstRow = View.inflate(dataLayout.getContext(), firstNode.getLayoutId(), null);
            firstRow.setBackgroundResource(R.drawable.selector_rounded_corner);
            if (null != callback) {
                callback.initialItemView(firstNode, firstRow);
            }
            dataLayout.addView(firstRow);
        }
    }

    /**
     * Same positional backgrounds and callback order as the other overload, but every row is
     * inflated from the single layoutId passed in.
     */
    public static void initialDataView(ViewGroup dataLayout, ArrayList<Node> nodes, int layoutId, ItemCreatedListener callback) {
        dataLayout.removeAllViews();

        int size = nodes.size();
        if (size >= 2) {
            View view = null;

            view = View.inflate(dataLayout.getContext(), layoutId, null);
            view.setBackgroundResource(R.drawable.selector_rounded_corner_top);

            Node firstNode = nodes.get(0);
            if (null != callback) {
                callback.initialItemView(firstNode, view);
            }
            dataLayout.addView(view);
            for (int i = 1; i < size - 1; i++) {
                view = View.inflate(dataLayout.getContext(), layoutId, null);
                view.setBackgroundResource(R.drawable.selector_rounded_corner_middle);
                Node node = nodes.get(i);
                if (null != callback) {
                    callback.initialItemView(node, view);
                }
                dataLayout.addView(view);
            }
            view = View.inflate(dataLayout.getContext(), layoutId, null);
            Node lastNode = nodes.get(size - 1);
            view.setBackgroundResource(R.drawable.selector_rounded_corner_bottom);
            if (null != callback) {
                callback.initialItemView(lastNode, view);
            }
            dataLayout.addView(view);
        } else if (size == 1) {
            View view = null;
            view = View.inflate(dataLayout.getContext(), layoutId, null);

            view.setBackgroundResource(R.drawable.selector_rounded_corner);

            Node firstNode = nodes.get(0);
            if (null != callback) {
                callback.initialItemView(firstNode, view);
            }
            dataLayout.addView(view);
        }
    }

    /**
     * Called once per row, in list order, with the node and its freshly inflated, still unattached
     * view, so the implementer fills in the row's content.
     */
    public interface ItemCreatedListener {
        void initialItemView(Node data, View itemView);
    }
}
