/*
 * Shows a popup that lets the user choose which PBX site SIP uses. The constructor reads the
 * stored site list into parallel id and name arrays and wires the list, the commit button,
 * outside-touch handling and dismiss handling. show() preselects the current site. Committing a
 * different site stores its id, restarts the SIP request process through WebAgent and posts
 * EventBus messages. The exact steps depend on the screen given at construction. On the main
 * screen, closing without a choice either stores the first site or posts event 4001, depending on
 * whether a site is stored. On the login screen, setLoginHandler supplies the handler and runnable
 * that commit schedules.
 */
package com.torbeto.mobile.ezuc.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.setting.PBXDataReload;

import org.greenrobot.eventbus.EventBus;

public class ChoosePBXSiteUtils {
    /**
     * Screen codes passed as atScreen. They select the branches in the touch, dismiss and commit
     * handlers.
     */
    public static final int AT_SETTING_FRAGMENT = 0;
    public static final int AT_LOGIN_ACTIVITY = 1;
    public static final int AT_MAIN_ACTIVITY = 2;

    private final Activity mAct;
    private final View mParent;
    private final int mAtScreen;
    private final PopupWindow mPopupWindow;
    private final PBXDataReload mReloader;
    /**
     * Index into siteIds and siteNames. A value of -1 means nothing is selected, and commit then
     * does nothing.
     */
    private int newPosition = -1;
    /**
     * Parsed from the same JSON as siteNames, so index i in both arrays refers to the same site.
     */
    public String[] siteIds;
    public final String[] siteNames;
    private ListView listView;
    private Button commitBtn;
    private Handler waitLoginHandler = null;
    private Runnable waitLoginTimer = null;

    /**
     * Starts false only on the main screen, so dismissal there runs the fallback until a choice
     * marks it handled.
     */
    private boolean isSelect = true;
    public ChoosePBXSiteUtils(final Activity activity, View parent, final int atScreen, final PBXDataReload reloader) {
        mAct = activity;
        mParent = parent;
        mReloader = reloader;
        mAtScreen = atScreen;
        LayoutInflater inflater = (LayoutInflater) mAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_choose_pbx_site, null);

        if (mAtScreen == AT_MAIN_ACTIVITY){
            isSelect = false;
        }
        mPopupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setTouchable(true);
        // Uses a 1x1 bitmap as the window background so the popup has a non-null background.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(mAct.getApplicationContext().getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        // Only ACTION_OUTSIDE is consumed. On the main screen with no stored site (-1), it returns
        // false without dismissing, so the popup stays open until a site is chosen.
        mPopupWindow.setTouchInterceptor((v, event) -> {
            boolean result = false;
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                Log.d("ChoosePBXSiteUtils", "mPopupWindow ACTION_OUTSIDE");
                if (mAtScreen == AT_MAIN_ACTIVITY) {
                    long sipUsePbxSite = PreferencesUtil.getSipUsePbxSite(mAct);
                    if(sipUsePbxSite == -1){
                        return false;
                    }
                    // isSelect makes event 4001 post at most once before the popup closes. It is
                    // skipped when isRegistered equals STAT_REGISTERED.
                    if (!isSelect) {
                        isSelect = true;
                        if (PhoneAgent.isRegistered!= PhoneAgent.STAT_REGISTERED) {
                            EventBus.getDefault().post(new EventBusMessage(4001, "ChoosePBXSiteUtils onTouch OUTSIDE"));
                        }
                    }
                }
                mPopupWindow.dismiss();
                rollbackBackground();
                result = true;
            }
            return result;
        });

        // Runs on every dismissal, including after commit. Commit and outside touch set isSelect
        // first, which skips the main-screen fallback. Other dismissals, such as dismiss(), reach
        // it with isSelect still false.
        mPopupWindow.setOnDismissListener(() -> {
            mParent.setEnabled(true);
            rollbackBackground();
            if(!isSelect && mAtScreen == AT_MAIN_ACTIVITY) {
                long sipUsePbxSite = PreferencesUtil.getSipUsePbxSite(mAct);
                if (sipUsePbxSite == -1) {
                    if (siteIds != null && siteIds.length>0) {
                        Log.w("ChoosePBXSiteUtils", "getSipUsePbxSite empty isSelect:"+isSelect);
                        // With no stored site, the first listed site is stored and SIP is
                        // restarted.
                        String newId = siteIds[0];
                        PreferencesUtil.setSipUsePbxSite(mAct, newId);
                        WebAgent.getInstance(mAct).startSipRequestProcess("ChoosePBXSiteUtils OnDismiss");
                        refreshListSinceMeetmePrefixMayChanged();
                    }else{
                        Log.w("ChoosePBXSiteUtils", "unknown error!!!");
                    }
                }else {
                    EventBus.getDefault().post(new EventBusMessage(4001, "ChoosePBXSiteUtils onDismiss"));
                }
            }
        });

        // getJsonDataArray pulls the "id" and "name" fields from the stored JSON list.
        String sipPbxList = PreferencesUtil.getSipMyPbxSiteList(activity);

        siteIds = CommonUtil.getJsonDataArray(sipPbxList, "id");
        siteNames = CommonUtil.getJsonDataArray(sipPbxList, "name");

        long sipUsePbxSite = PreferencesUtil.getSipUsePbxSite(activity);
        // Returns before wiring listView and commitBtn when either array is missing, or when fewer
        // than two sites exist and none is stored.
        if (siteIds == null || siteNames == null || (siteIds.length < 2 && sipUsePbxSite == -1)) {
            return;
        }

        listView = mPopupWindow.getContentView().findViewById(R.id.listviewSite);
        // The rows show names, and a row position indexes siteIds.
        listView.setAdapter(new ArrayAdapter(mAct, android.R.layout.simple_list_item_single_choice, siteNames));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener((adapterView, view1, position, id) -> {
            Log.d("ChoosePBXSiteUtils", "position:"+position);
            newPosition = position;
        });

        commitBtn = mPopupWindow.getContentView().findViewById(R.id.neutralbtn);
        // Stored ids are longs and list ids are strings, so the new id is parsed for comparison.
        // Long.parseLong throws NumberFormatException on a non-numeric id.
        commitBtn.setOnClickListener(v -> {
            Log.d("ChoosePBXSiteUtils", "newPosition:"+newPosition);
            if (newPosition == -1)
                return;
            isSelect = true;
            String newId = siteIds[newPosition];
            long oldId = PreferencesUtil.getSipUsePbxSite(mAct);
            Log.d("ChoosePBXSiteUtils", "site oldId:" + oldId + " newId:" + newId + " isRing:"+false);
            // On the settings screen, a changed site also clears the stored SIP phone info and
            // updates the login site before SIP restarts. Choosing the same site there only
            // reloads data and dismisses.
            if (oldId != Long.parseLong(newId) && mAtScreen == AT_SETTING_FRAGMENT) {
                PreferencesUtil.setSipUsePbxSite(mAct, newId);
                PreferencesUtil.setSipPhoneInfo(mAct, null, null, null, null, null, null, null);
                WebAgent.getInstance(mAct).updateLoginSite();
                EventBus.getDefault().post(new EventBusMessage(4002, "doChangeSite"));
                WebAgent.getInstance(mAct).startSipRequestProcess("ChoosePBXSiteUtils ...");
                refreshListSinceMeetmePrefixMayChanged();
            } else if (mAtScreen == AT_MAIN_ACTIVITY) {
                if (oldId != Long.parseLong(newId)) {
                    PreferencesUtil.setSipUsePbxSite(mAct, newId);
                    WebAgent.getInstance(mAct).startSipRequestProcess("ChoosePBXSiteUtils onClick MainAct");
                    refreshListSinceMeetmePrefixMayChanged();
                } else if(PhoneAgent.isRegistered!=PhoneAgent.STAT_REGISTERED){
                    EventBus.getDefault().post(new EventBusMessage(4001, "ChoosePBXSiteUtils onClick MainAct"));
                }
            }else if(mAtScreen == AT_LOGIN_ACTIVITY){
                if (oldId != Long.parseLong(newId)) {
                    PreferencesUtil.setSipUsePbxSite(mAct, newId);
                    WebAgent.getInstance(mAct).startSipRequestProcess("ChoosePBXSiteUtils onClick LoginAct");
                    refreshListSinceMeetmePrefixMayChanged();
                } else if(PhoneAgent.isRegistered!=PhoneAgent.STAT_REGISTERED){
                    EventBus.getDefault().post(new EventBusMessage(4001, "ChoosePBXSiteUtils onClick LoginAct"));
                }
                // Uses the pair from setLoginHandler, which must have been set before commit on
                // the login screen. The runnable runs 500 ms later.
                waitLoginHandler.postDelayed(waitLoginTimer, 500);
            }
            // Both are cleared after each commit, so a later login-screen commit needs a new
            // setLoginHandler call.
            waitLoginHandler = null;
            waitLoginTimer = null;
            if (mReloader != null) {
                mReloader.reloadData();
            }
            mPopupWindow.dismiss();
        });
    }

    /**
     * Posts a contact-history-changed event and message 4200, but only when more than one site
     * exists.
     */
    private void refreshListSinceMeetmePrefixMayChanged() {
        if (siteIds.length > 1) {
            EventBus.getDefault().post(new ContactHistoryChangedEvent());
            EventBus.getDefault().post(new EventBusMessage(4200));
        }
    }

    public int getMyPbxSiteSize() {
        return siteIds != null ? siteIds.length : 0;
    }

    /**
     * Does nothing unless WebAgent reports a web login. Preselects the stored site, or index 0
     * when it is not found or none is stored. For example, ids {"3","7"} with 7 stored give
     * position 1, and if ids repeat the last match wins.
     */
    public void show() {
        if (!WebAgent.isLogin) {
            Log.w("ChoosePBXSiteUtils", "webLogin?" + WebAgent.isLogin);
            return;
        }
        mPopupWindow.setFocusable(true);
        mPopupWindow.showAtLocation(mParent, Gravity.CENTER, 0, 0);

        long sipUsePbxSite = PreferencesUtil.getSipUsePbxSite(mAct);
        if(sipUsePbxSite != -1) {
            boolean isSet = false;
            for (int i = 0; i < siteIds.length; ++i) {
                if (sipUsePbxSite == Long.parseLong(siteIds[i])) {
                    newPosition = i;
                    isSet = true;
                }
            }
            if (!isSet && siteIds.length > 0) {
                newPosition = 0;
            }
        }else {
            if(siteIds.length>0){
                newPosition = 0;
            }
        }

        // listView is null when the constructor returned early, so checking and scrolling are
        // skipped.
        for (int i = 0; listView != null && i < siteIds.length; ++i) {
            listView.setItemChecked(i, newPosition == i);
        }
        if (listView != null && newPosition != -1) {
            listView.setSelection(newPosition);
        }
        // The parent stays disabled while the popup shows, and the dismiss listener enables it
        // again.
        mParent.setEnabled(false);

    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }

    public void dismiss() {
        Log.d("ChoosePBXSiteUtils", "----------dismiss");
        if(mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            rollbackBackground();
        }
    }

    /**
     * Acts only on the settings screen. It re-enables three views found under the parent and skips
     * any that are missing.
     */
    private void rollbackBackground() {
        if (mAtScreen == AT_SETTING_FRAGMENT) {
            View pbxView = mParent.findViewById(R.id.setting_list_host);
            if (pbxView != null) {
                pbxView.setEnabled(true);
            }
            View abortView = mParent.findViewById(R.id.setting_list_others);
            if (abortView != null) {
                abortView.setEnabled(true);
            }
            View signOutView = mParent.findViewById(R.id.sign_out_button);
            if (signOutView != null) {
                signOutView.setEnabled(true);
            }
        }
    }

    /**
     * The pair is kept until the next commit clears it.
     */
    public void setLoginHandler(Handler loginHandler, Runnable loginRunnable) {
        waitLoginHandler = loginHandler;
        waitLoginTimer = loginRunnable;
    }
}
