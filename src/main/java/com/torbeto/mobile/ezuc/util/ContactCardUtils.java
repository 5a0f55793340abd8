/*
 * Shows a full-screen popup card for one contact, looked up by jid, with its photo, name, status,
 * a favorite toggle and buttons for chat, audio call, video call and details. The one popup and
 * its views are built once in the constructor and reused by every show(jid). While the card is
 * shown the instance is registered on EventBus, so photo-change and favorite-refresh messages
 * update it on the main thread. The photo is loaded in the background through a TaskRunner.
 * dismiss() cancels that load, unregisters from EventBus and closes the window. Location jids get
 * a reduced layout, and calls are handed to the hosting activity when it implements
 * PermissionCheck.
 */
package com.torbeto.mobile.ezuc.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.action.DialEmp;
import com.torbeto.mobile.ezuc.action.DialLocation;
import com.torbeto.mobile.ezuc.action.PermissionCheck;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.event.ContactPhotoChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ContactManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactCardUtils implements View.OnClickListener, View.OnTouchListener {
    private final Activity mAct;
    private final View mParent;
    private final View mCloseLayout;
    private final PopupWindow mPopupContactWindow;
    private final ImageView mContactPhoto;
    private final TextView mContactName;
    private final TextView mContactStatus;
    private final ImageView mFavoriteStatus;
    private final TextView mTextChatView;
    private final TextView mAudioPhoneView;
    private final TextView mVideoPhoneView;
    private final TextView mDetailInfoView;
    /**
     * Reloaded from ContactManager by updatePhoto(String) and updateFavorites, so it can become
     * null while the card is open, which turns the action methods into no-ops.
     */
    private LiteContact mContact;
    /**
     * Local favorite state; addOrRemoveFavorite flips it at once without waiting for the web
     * request.
     */
    private boolean mIsFavorite;
    /**
     * At most one photo load is kept; it is destroyed before a new one starts and on dismiss.
     */
    private TaskRunner taskRunner;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ContactPhotoChangedEvent event) {
        // Ignored unless the jid matches the contact currently held.
        updatePhoto(event.getJid());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage message) {
        switch (message.getTag()) {
            // favorite list refreshed
            case 6106:
                updateFavorites();
                break;
        }
    }

    /**
     * The layout is inflated once here; later calls to show only refill and re-show the same
     * views.
     */
    public ContactCardUtils(Activity act, View parentView) {
        mAct = act;
        mParent = parentView;

        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // A null root means the layout's own root params are ignored; the PopupWindow below sets
        // the size to MATCH_PARENT itself.
        View view = inflater.inflate(R.layout.addressbook_contact_popup, null);

        mPopupContactWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Outside touches reach the interceptor, which sees ACTION_OUTSIDE and calls dismiss() so
        // the photo task and EventBus registration are released too.
        mPopupContactWindow.setOutsideTouchable(true);
        mPopupContactWindow.setTouchInterceptor(this);

        mCloseLayout = view.findViewById(R.id.adrsContactPopupClose);
        mContactPhoto = view.findViewById(R.id.adrsContactPhoto);
        mContactName = view.findViewById(R.id.adrsName);
        mContactStatus = view.findViewById(R.id.adrsPersonalStatus);

        mFavoriteStatus = view.findViewById(R.id.adrsFuncMyFavorite);
        mFavoriteStatus.setOnClickListener(this);

        mTextChatView = view.findViewById(R.id.textChat);
        mAudioPhoneView = view.findViewById(R.id.audioPhone);
        mVideoPhoneView = view.findViewById(R.id.videoPhone);
        mDetailInfoView = view.findViewById(R.id.detailInfo);

        mTextChatView.setOnClickListener(this);
        mAudioPhoneView.setOnClickListener(this);
        mVideoPhoneView.setOnClickListener(this);
        mDetailInfoView.setOnClickListener(this);

        mCloseLayout.setOnClickListener(this);
    }

    private void updatePhoto() {
        // Tearing down the previous runner first keeps a late result for an earlier contact from
        // replacing the photo now shown.
        if (taskRunner != null) {
            taskRunner.onDestroy();
            taskRunner = null;
        }
        if (mContact == null) {
            return;
        }
        // Location jids only get the public-phone icon, with no network load.
        if (JidUtil.isLocationJid(mContact.getJid())) {
            ViewUtils.setPublicPhoneIcon(mAct, mContact, mContactPhoto);
        } else {
            // The placeholder icon is set first and stays in place if the contact has no photo
            // flag or the load fails.
            ViewUtils.setContactIcon(mAct, mContact, mContactPhoto);
            if (mContact != null && mContact.isPhotoFlag()) {
                taskRunner = MyApplication.newTaskRunner();

                taskRunner.executeAsync(new PhotoTask(mAct, "/ucrm/employee/showBigPhoto?employeeId=",
                        mContact.getId(), mContact.getJid()), new TaskRunner.Callback<Bitmap>() {
                    @Override
                    public void onComplete(Bitmap result) {
                        if (result != null && mContactPhoto != null) {
                            // The placeholder background and image are removed before the bitmap
                            // is set, so the loaded photo is not drawn over the placeholder.
                            cleanPhoto();
                            mContactPhoto.setImageBitmap(result);
                        } else {
                            Log.i(getClass().getSimpleName(), "load image fail");
                        }
                    }
                });
            }
        }
    }

    public void show(String jid) {
        // An unknown jid leaves mContact null and shows nothing.
        mContact = ContactManager.getContact(mAct, jid);
        if (mContact != null) {
            show();
        }
    }

    private void show() {
        // Dismissing first also unregisters from EventBus, since registering the same subscriber
        // twice makes EventBus throw.
        if (isShow())
            dismiss();
        EventBus.getDefault().register(this);
        // cleanPhoto clears this background, so it must be set again on every show.
        mContactPhoto.setBackgroundResource(R.drawable.background_contact_photo);
        updatePhoto();
        mContactName.setText(ContactManager.getTwoLineName(mContact));
        mContactStatus.setText(mContact.getPersonalStatus());

        updateFavorites();
        mPopupContactWindow.showAtLocation(mParent, Gravity.CENTER, 0, 0);

        // With chat, details and favorite hidden, audio and video are the outer buttons and take
        // the left and right end backgrounds; otherwise both sit in the middle.
        if (JidUtil.isLocationJid(mContact.getJid())) {
            mFavoriteStatus.setVisibility(View.GONE);
            mTextChatView.setVisibility(View.GONE);
            mDetailInfoView.setVisibility(View.GONE);
            handleBackground(mAudioPhoneView, R.drawable.popup_btn_left);
            handleBackground(mVideoPhoneView, R.drawable.popup_btn_right);
        } else {
            mFavoriteStatus.setVisibility(View.VISIBLE);
            mTextChatView.setVisibility(View.VISIBLE);
            mDetailInfoView.setVisibility(View.VISIBLE);
            handleBackground(mAudioPhoneView, R.drawable.popup_btn_middle);
            handleBackground(mVideoPhoneView, R.drawable.popup_btn_middle);
        }

        // Video is offered only when both the API check and the video-call license pass, whatever
        // the jid type.
        if (ApiVersion.isApi6Later(mAct) && PreferencesUtil.hasVideoCallLicense(mAct)) {
            mVideoPhoneView.setVisibility(View.VISIBLE);
        } else {
            mVideoPhoneView.setVisibility(View.GONE);
        }
    }

    /**
     * Setting a background drawable can replace the view's padding with the drawable's own, so the
     * padding is saved first and restored afterwards.
     */
    private void handleBackground(TextView textView, int resId) {
        int bottom = textView.getPaddingBottom();
        int top = textView.getPaddingTop();
        int right = textView.getPaddingRight();
        int left = textView.getPaddingLeft();

        textView.setBackgroundResource(resId);

        textView.setPadding(left, top, right, bottom);
    }

    private void cleanPhoto() {
        if (mContactPhoto != null) {
            mContactPhoto.setBackgroundResource(0);
            mContactPhoto.setImageBitmap(null);
            mContactPhoto.setImageDrawable(null);
            mContactPhoto.setTag(null);
        }
    }

    /**
     * Cleanup runs even when the window is already closed, so this can be called more than once;
     * it returns true only if a showing window was closed.
     */
    public boolean dismiss() {
        cleanPhoto();
        if (taskRunner != null) {
            taskRunner.onDestroy();
            taskRunner = null;
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mPopupContactWindow.isShowing()) {
            mPopupContactWindow.dismiss();
            return true;
        }
        return false;
    }

    public boolean isShow() {
        return mPopupContactWindow.isShowing();
    }

    public void updatePhoto(String jid) {
        if (mContact != null && mContact.getJid().equals(jid)) {
            // The contact is reloaded so that the photo flag and data used by updatePhoto() are
            // current.
            mContact = ContactManager.getContact(mAct, mContact.getJid());
            updatePhoto();
        }
    }

    /**
     * Also re-enables the favorite button that addOrRemoveFavorite disables, so the button stays
     * off until this runs again, for example on a favorite-refresh message or the next show.
     */
    public void updateFavorites() {
        if (mContact == null) {
            return;
        }
        mContact = ContactManager.getContact(mAct, mContact.getJid());
        if (mContact != null) {
            // The id is passed as text with the same type argument 1 that addOrRemoveFavorite
            // sends to WebAgent.
            mIsFavorite = ContactManager.isInMyFavorite(mAct, String.valueOf(mContact.getId()), 1);
            updateFavoritesView();
            mFavoriteStatus.setEnabled(true);
        }
    }

    private void updateFavoritesView() {
        // Set isFavorite ? Yes : No image
        if (mIsFavorite) {
            mFavoriteStatus.setImageDrawable(ContextCompat.getDrawable(mAct, R.drawable.addressbook_popup_favorite_yes));
        } else {
            mFavoriteStatus.setImageDrawable(ContextCompat.getDrawable(mAct, R.drawable.addressbook_popup_favorite_no));
        }
    }

    public void startChat() {
        if (mContact != null && mContact.getJid() != null) {
            // The popup is closed only when AppUtils.startChat reports success; otherwise it stays
            // open.
            if (AppUtils.startChat(mAct, mContact.getJid(), null)) {
                dismiss();
            }
        }
    }

    public void startContactInfo() {
        if (mContact != null && mContact.getJid() != null) {
            // Unlike startChat, this leaves the popup open.
            AppUtils.startContactInfo(mAct, mContact.getJid());
        }
    }

    public void startCall() {
        // Nothing happens unless the activity implements PermissionCheck; the dial action is
        // stored first and then run through the permission check.
        if (mContact != null && mContact.getJid() != null && mAct instanceof PermissionCheck) {
            PermissionCheck mPermissionCheck = (PermissionCheck) mAct;
            if (JidUtil.isLocationJid(mContact.getJid())) {
                // Passes false where startVideo passes true for the same action classes.
                mPermissionCheck.setPermissionAction(new DialLocation(mAct, mContact.getJid(), false));
            } else {
                mPermissionCheck.setPermissionAction(new DialEmp(mAct, mContact.getJid(), false));
            }
            mPermissionCheck.checkMicPermission();
        }
    }

    public void startVideo() {
        if (mContact != null && mContact.getJid() != null && mAct instanceof PermissionCheck) {
            PermissionCheck mPermissionCheck = (PermissionCheck) mAct;
            if (JidUtil.isLocationJid(mContact.getJid())) {
                mPermissionCheck.setPermissionAction(new DialLocation(mAct, mContact.getJid(), true));
            } else {
                mPermissionCheck.setPermissionAction(new DialEmp(mAct, mContact.getJid(), true));
            }
            // Video asks for both microphone and camera, while audio asks only for the microphone.
            mPermissionCheck.checkMicAndCameraPermission();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.adrsFuncMyFavorite) {
            addOrRemoveFavorite();
        } else if (v.getId() == R.id.textChat) {
            startChat();
        } else if (v.getId() == R.id.audioPhone) {
            startCall();
        } else if (v.getId() == R.id.videoPhone) {
            startVideo();
        } else if (v.getId() == R.id.detailInfo) {
            startContactInfo();
        } else if (v.getId() == R.id.adrsContactPopupClose || v.getId() == R.id.adrsContactPopupClose) {
            dismiss();
        }
    }

    private void addOrRemoveFavorite() {
        // The contact's numeric id written as a decimal string.
        String jid = String.valueOf(mContact.getId().longValue());
        // Disabled until updateFavorites enables it again, so repeated taps cannot send a second
        // request before the list is refreshed.
        mFavoriteStatus.setEnabled(false);

        if (mIsFavorite) {
            WebAgent.getInstance(mAct).removeFavorite(jid, 1);
        } else {
            WebAgent.getInstance(mAct).addFavorite(jid, 1);
        }
        mIsFavorite = !mIsFavorite;
        updateFavoritesView();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only outside touches are consumed; any other event returns false and goes on to the
        // popup's views.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            dismiss();
            return true;
        }
        return false;
    }
}
