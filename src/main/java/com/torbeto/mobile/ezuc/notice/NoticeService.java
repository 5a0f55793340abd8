/*
 * Builds and posts Android status-bar notifications for reminders, unread faxes, new app versions,
 * unread bulletins and unread chat messages, and can play a notification sound for them. Each
 * notification method fills a NotificationCompat.Builder on its own channel id and builds a
 * TaskStackBuilder back stack that starts at MainActivity with a "tab" extra. It wraps that stack
 * in a PendingIntent, posts the notification through NotificationManager and then calls playSound,
 * which the chat methods skip for old events. Sound is played by this class only below Android O,
 * and the ringtone and mStopRingFuture fields are shared so that at most one ringtone plays and a
 * task on the injected executor stops it after five seconds. Callers should call onDestroy to
 * cancel a pending stop task.
 */
package com.torbeto.mobile.ezuc.notice;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.torbeto.mobile.ezuc.CustomActivityManager;
import com.torbeto.mobile.ezuc.MainActivity;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.fax.FaxDocActivity;
import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryActivity;
import com.torbeto.mobile.ezuc.setting.AboutActivity;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.PhotoCache;
import com.torbeto.mobile.ezuc.util.ScreenUtil;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class NoticeService {
    /**
     * Accent color given to every notification built here through setColor.
     */
    public static final int NOTIFY_BG_COLOR = Color.rgb(29, 204, 126);
    /**
     * The ringtone currently or last started by playSound; stopNoticeRing resets it to null so the
     * next sound builds a fresh Ringtone.
     */
    private Ringtone ringtone = null;
    /**
     * Pending StopRingTask for the current ringtone, or null when none is scheduled; replaced each
     * time a new ringtone starts.
     */
    private ScheduledFuture<?> mStopRingFuture;
    /**
     * Executor supplied by the caller that runs StopRingTask; this class only schedules on it and
     * never shuts it down.
     */
    private final ScheduledExecutorService mExecutorService;

    public NoticeService(ScheduledExecutorService executorService) {
        mExecutorService = executorService;
    }

    /**
     * Returns the defaults mask for setDefaults. Below Android O, vibration is added only when
     * UserDatabaseManager.isNotificationVibrationOn returns true, and lights are always included.
     * From O on, sound, vibration and lights are governed by the notification channel, so the full
     * vibrate-plus-lights mask is returned unconditionally.
     */
    public static int notificationDefaultOption(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (UserDatabaseManager.isNotificationVibrationOn(context)) {
                return Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
            } else {
                return Notification.DEFAULT_LIGHTS;
            }
        } else {
            return Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        }
    }

    /**
     * Posts a reminder notification whose title is the remind channel's display string and whose
     * body is message; any failure inside the try is logged and nothing is rethrown.
     */
    public void setReminderNotification(Context context, String title, String message, String clid) {
        try {
            int smallIcon = R.drawable.notification_icon;

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "com.torbeto.mobileapp.ezuc.notice.remind");
            notificationBuilder.setOngoing(false);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSmallIcon(smallIcon);
            notificationBuilder.setDefaults(notificationDefaultOption(context));

            String contentTitle = context.getString(R.string.notification_channel_remind);
            notificationBuilder.setContentTitle(contentTitle);
            // The subtext line is shown only for a non-blank title, so a null, empty or whitespace
            // title leaves just the fixed content title.
            if (StringUtils.isNotBlank(title)) {
                notificationBuilder.setSubText(title);
            }
            notificationBuilder.setContentText(message);
            notificationBuilder.setColor(NOTIFY_BG_COLOR);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.putExtra("tab", "0");
            stackBuilder.addNextIntent(mainIntent);

            // Uptime in milliseconds truncated to int gives each PendingIntent its own request
            // code, e.g. an uptime of 123456789 ms becomes request code 123456789. With
            // FLAG_UPDATE_CURRENT, reusing one request code would overwrite the extras of intents
            // already held by earlier notifications.
            int requestId = (int) SystemClock.uptimeMillis();
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(requestId, getPendingIntentFlag());
            notificationBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Unlike the other notifications, the id is not a fixed constant but comes from
            // AppUtils.getIntHash(clid), so reminders with different resulting ids appear side by
            // side while an equal id replaces the earlier reminder.
            int notificationId = AppUtils.getIntHash(clid);
            notificationManager.notify(notificationId, notificationBuilder.build());

            // Sound is attempted last, so an exception while building or posting the notification
            // skips it.
            playSound(context);
        } catch (Throwable tr) {
            Log.e("MainService", "ERROR:" + tr.getLocalizedMessage(), tr);
        }
    }

    /**
     * set the new fax notification
     *
     * @param context
     * @param count
     */
    public void setNewFaxNotification(Context context, int count) {
        // Uses fixed id 1008, so each call replaces the previous unread-fax notification instead
        // of adding a new one.
        try {
            int smallIcon = R.drawable.notification_icon;
            int notificationId = 1008;

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "com.torbeto.mobileapp.ezuc.notice.faxunread");
            notificationBuilder.setOngoing(false);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSmallIcon(smallIcon);
            notificationBuilder.setDefaults(notificationDefaultOption(context));

            //set title
            String appName = context.getString(R.string.app_name);
            String notificationTitle = context.getString(R.string.notification_fax_unread_title, appName);
            // count is passed twice: once to pick the plural form (for example 1 selects the "one"
            // form, 3 the "other" form) and once as the format argument that fills the number into
            // that form.
            String faxNumStr = context.getResources().getQuantityString(R.plurals.newFaxCount, count, count);
            String notificationText = context.getString(R.string.notification_fax_unread_amount, faxNumStr);

            notificationBuilder.setContentTitle(notificationTitle);
            notificationBuilder.setContentText(notificationText);
            notificationBuilder.setColor(NOTIFY_BG_COLOR);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.putExtra("tab", "0");
            stackBuilder.addNextIntent(mainIntent);

            // Adding FaxDocActivity after MainActivity opens the fax screen on tap, and pressing
            // Back from it returns to MainActivity on tab "0" rather than leaving the app.
            Intent faxIntent = new Intent(context, FaxDocActivity.class);
            stackBuilder.addNextIntent(faxIntent);

            int requestId = (int) SystemClock.uptimeMillis();
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(requestId, getPendingIntentFlag());
            notificationBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notificationBuilder.build());

            // Passes the application context rather than the caller's context; playSound uses it
            // for settings, screen and keyguard checks and for creating the Ringtone.
            playSound(context.getApplicationContext());
        } catch (Throwable tr) {
            Log.e("MainService", "ERROR:" + tr.getLocalizedMessage(), tr);
        }
    }

    /**
     * set the new version notification
     *
     * @param context
     */
    public void setNewVersionNotificationPlayPlay(Context context) {
        // Uses fixed id 1004, shared with setNewVersionNotification, so whichever of the two runs
        // last replaces the other's notification.
        try {
            int smallIcon = R.drawable.notification_icon;
            int notificationId = 1004;

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "com.torbeto.mobileapp.ezuc.notice.newversion");
            notificationBuilder.setOngoing(false);
            notificationBuilder.setAutoCancel(true);
            // No setDefaults call is made here, so below Android O the builder keeps its own
            // defaults for vibration and lights.
            notificationBuilder.setSmallIcon(smallIcon);

            //set title
            String appName = context.getString(R.string.app_name);
            String notificationTitle = context.getString(R.string.version_hasnewversion_title, appName);
            // An empty string fills the version placeholder, so the body names no version number.
            String notificationText = context.getString(R.string.version_hasnewversion_body, "");

            notificationBuilder.setContentTitle(notificationTitle);
            notificationBuilder.setContentText(notificationText);
            notificationBuilder.setColor(NOTIFY_BG_COLOR);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            Intent mainIntent = new Intent(context, MainActivity.class);
            // Tab "4" is selected in MainActivity, with AboutActivity stacked on top so Back
            // returns to that tab.
            mainIntent.putExtra("tab", "4");
            stackBuilder.addNextIntent(mainIntent);

            Intent myintent = new Intent(context, AboutActivity.class);
            stackBuilder.addNextIntent(myintent);

            int requestId = (int) SystemClock.uptimeMillis();
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(requestId, getPendingIntentFlag());
            notificationBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notificationBuilder.build());

            playSound(context);
        } catch (Throwable tr) {
            Log.e("MainService", "ERROR:" + tr.getLocalizedMessage(), tr);
        }
    }

    /**
     * set the new version notification
     *
     * @param context
     * @param version
     */
    public void setNewVersionNotification(Context context, Bundle version) {
        // Same notification as setNewVersionNotificationPlayPlay, but the body shows the version
        // name read from the bundle, and the whole bundle is forwarded to AboutActivity.
        try {
            int smallIcon = R.drawable.notification_icon;
            int notificationId = 1004;

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "com.torbeto.mobileapp.ezuc.notice.newversion");
            notificationBuilder.setOngoing(false);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSmallIcon(smallIcon);

            //set message
            String verStr = version.getString("versionName", null);
            // Keeps only the part before the first "(": "2.3.1 (build 45)" has "(" at index 6,
            // substring(0, 6) gives "2.3.1 " and trim yields "2.3.1". When there is no "(",
            // indexOf returns -1, substring throws, the error is logged at info level and verStr
            // keeps the full string.
            try {
                int pos = verStr.indexOf("(");
                verStr = verStr.substring(0, pos).trim();
            } catch (Throwable tr) {
                Log.i("MainService", "ERROR:" + tr.getMessage(), tr);
            }

            //set title
            String appName = context.getString(R.string.app_name);
            String notificationTitle = context.getString(R.string.version_hasnewversion_title, appName);
            // A leading space is added before the version so the body text separates it from the
            // preceding words of the template.
            String notificationText = context.getString(R.string.version_hasnewversion_body, " " + verStr);

            notificationBuilder.setContentTitle(notificationTitle);
            notificationBuilder.setContentText(notificationText);
            notificationBuilder.setColor(NOTIFY_BG_COLOR);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.putExtra("tab", "4");
            stackBuilder.addNextIntent(mainIntent);

            Intent myintent = new Intent(context, AboutActivity.class);
            // The entire version Bundle is stored as one extra under the key "versionName", not
            // the parsed string.
            myintent.putExtra("versionName", version);
            stackBuilder.addNextIntent(myintent);

            int requestId = (int) SystemClock.uptimeMillis();
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(requestId, getPendingIntentFlag());
            notificationBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notificationBuilder.build());

            playSound(context);
        } catch (Throwable tr) {
            Log.e("MainService", "ERROR:" + tr.getLocalizedMessage(), tr);
        }
    }

    /**
     * set the new bulletin notification
     *
     * @param context
     * @param count
     */
    public void setNewBulletinNotification(Context context, int count) {
        // Uses fixed id 1006, so a new count replaces the previous unread-bulletin notification.
        try {
            int smallIcon = R.drawable.notification_icon;
            int notificationId = 1006;

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "com.torbeto.mobileapp.ezuc.notice.bulletinunread");
            notificationBuilder.setOngoing(false);
            // Auto-cancel is off, so this notification stays in the shade after it is tapped,
            // unlike the others built here.
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setSmallIcon(smallIcon);
            notificationBuilder.setDefaults(notificationDefaultOption(context));

            String appName = context.getString(R.string.app_name);
            String notificationTitle = context.getString(R.string.notification_bulletin_unread_title, appName);
            // As with the fax count, count both selects the plural form and supplies the number
            // shown.
            String bulletinStr = context.getResources().getQuantityString(R.plurals.newBulletinCount, count, count);
            String notificationText = context.getString(R.string.notification_bulletin_unread_amount, bulletinStr);

            notificationBuilder.setContentTitle(notificationTitle);
            notificationBuilder.setContentText(notificationText);
            notificationBuilder.setColor(NOTIFY_BG_COLOR);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            Intent mainIntent = new Intent(context, MainActivity.class);
            // Tapping opens MainActivity on tab "3" with no further activity stacked above it.
            mainIntent.putExtra("tab", "3");
            stackBuilder.addNextIntent(mainIntent);

            int requestId = (int) SystemClock.uptimeMillis();
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(requestId, getPendingIntentFlag());
            notificationBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notificationBuilder.build());

            playSound(context);
        } catch (Throwable tr) {
            Log.e("MainService", "ERROR:" + tr.getLocalizedMessage(), tr);
        }
    }

    /**
     * set the notification
     *
     * @param context
     * @param isOldChatEvent
     * @param isRecall
     */
    public void setUnreadNotification(Context context, boolean isOldChatEvent, boolean isRecall) {
        // Posts a generic unread-chat summary under fixed id 1003, replacing any earlier one;
        // isRecall makes it silent and isOldChatEvent suppresses the sound played here.
        Log.i("MainService", "setUnreadNotification");
        try {
            int smallIcon = R.drawable.notification_icon;
            int largeIcon = R.drawable.ic_launcher;
            int notificationId = 1003;

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "com.torbeto.mobileapp.ezuc.notice.chatunread");
            // When isRecall is true the notification is posted without sound or vibration alerts.
            notificationBuilder.setSilent(isRecall);
            notificationBuilder.setOngoing(false);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSmallIcon(smallIcon);
            notificationBuilder.setDefaults(notificationDefaultOption(context));

            String appName = context.getString(R.string.app_name);
            String notificationTitle = context.getString(R.string.notification_unread_title, appName);

            notificationBuilder.setContentTitle(notificationTitle);
            notificationBuilder.setContentText(context.getString(R.string.notification_chat_unread_amount));
            // The large icon is decoded from the launcher drawable on each call.
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
            notificationBuilder.setColor(NOTIFY_BG_COLOR);

            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.putExtra("tab", "0");

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(mainIntent);

            int requestId = (int) SystemClock.uptimeMillis();
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(requestId, getPendingIntentFlag());
            notificationBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notificationBuilder.build());

            // The sound is played only for a new chat event.
            if (!isOldChatEvent) {
                playSound(context);
            }
        } catch (Throwable tr) {
            Log.e("MainService", "ERROR:" + tr.getLocalizedMessage(), tr);
        }
    }

    /**
     * set the notification
     *
     * @param context
     * @param notificationId
     * @param chatId
     * @param avatar
     * @param smallIconId
     * @param title          notification title
     * @param content
     * @param isOldChatEvent
     * @param isRecall
     */
    public void setUnreadContentNotification(Context context, int notificationId, String chatId, Bitmap avatar,
                                             int smallIconId, String title, String content, boolean isOldChatEvent, boolean isRecall) {
        Log.i("MainService", "content:" + content);
        try {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "com.torbeto.mobileapp.ezuc.notice.chatunread");
            notificationBuilder.setSilent(isRecall);
            notificationBuilder.setOngoing(false);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSmallIcon(smallIconId);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setDefaults(notificationDefaultOption(context));
            notificationBuilder.setContentText(content);
            // A null avatar falls back to PhotoCache's default image, so the notification always
            // carries a large icon.
            if (avatar == null) {
                notificationBuilder.setLargeIcon(PhotoCache.getInstance().getDefaultImage(context));
            } else {
                notificationBuilder.setLargeIcon(avatar);
            }
            notificationBuilder.setColor(NOTIFY_BG_COLOR);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.putExtra("tab", "0");
            stackBuilder.addNextIntent(mainIntent);

            // A null or blank chatId leaves only MainActivity in the back stack, and the chat room
            // database is not queried.
            if (StringUtils.isNotBlank(chatId)) {
                ChatRoomInfo chatRoom = UCDBChatRoom.getChatRoom(context, chatId);
                // chat rooms of type 3 open the phone history instead of the chat room
                if (chatRoom.getType() == 3) {
                    Intent myintent = new Intent(context, PhoneHistoryActivity.class);
                    stackBuilder.addNextIntent(myintent);
                } else {
                    Intent myintent = new Intent(context, ChatRoomActivity.class);
                    // The chat id reaches ChatRoomActivity as the "chatId" extra inside a Bundle.
                    Bundle b = new Bundle();
                    b.putString("chatId", chatId);
                    myintent.putExtras(b);
                    stackBuilder.addNextIntent(myintent);
                }
            }

            int requestId = (int) SystemClock.uptimeMillis();
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(requestId, getPendingIntentFlag());
            notificationBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notificationBuilder.build());

            // As in setUnreadNotification, the sound is played only for a new chat event.
            if (!isOldChatEvent) {
                playSound(context);
            }
        } catch (Throwable tr) {
            Log.e("MainService", "ERROR:" + tr.getLocalizedMessage(), tr);
        }
    }

    /**
     * Runs only below Android O, when UserDatabaseManager.isSoundOn returns true. Even then, sound
     * plays only if the screen is off, the keyguard is locked or the app is in the background, so
     * a user looking at the unlocked app in the foreground hears nothing. From O on, the channel
     * handles sound and this method does nothing.
     */
    private void playSound(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            boolean isSoundOn = UserDatabaseManager.isSoundOn(context);
            if (isSoundOn) {
                String notiSound = UserDatabaseManager.getNotificationSound(context);

                boolean isScreenOn = ScreenUtil.isScreenOn(context);
                KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                boolean isKeyguardLocked = km.isKeyguardLocked();
                if (!isScreenOn || isKeyguardLocked || CustomActivityManager.getInstance().isInBackground()) {
                    playSound(context, notiSound);
                }
            }
        }
    }

    /**
     * Synchronized on this instance, as stopNoticeRing is, so starting and stopping a ringtone
     * never interleave.
     */
    private synchronized void playSound(final Context context, final String uri) {
        Uri notiUri = null;
        // A blank stored sound means the system default: if the user has a notification ringtone
        // set, the default-notification URI is used, which resolves to the current default when
        // played. If none is set, notiUri stays null and nothing plays.
        if (StringUtils.isBlank(uri)) {
            Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
            if (defaultRingtoneUri != null) {
                notiUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        } else {
            notiUri = Uri.parse(uri);
        }

        if (notiUri != null) {
            //prevent to play repeatedly
            if (ringtone != null && ringtone.isPlaying()) {
                Log.i(getClass().getSimpleName(), "can't play ringtone now");
                return;
            }

            ringtone = RingtoneManager.getRingtone(context, notiUri);
            ringtone.play();

            // Any older stop task is cancelled first so that it cannot cut short the ringtone just
            // started.
            cancelStopRingTask();
            // Schedules the stop five seconds (5000 ms) after playback begins, limiting how long a
            // long notification sound can run.
            mStopRingFuture = mExecutorService.schedule(new StopRingTask(), 5000L, TimeUnit.MILLISECONDS);
            Log.i(getClass().getSimpleName(), "play ringtone");
        }
    }

    /**
     * Inner, non-static class, so run stops the ringtone of the NoticeService instance that
     * scheduled it.
     */
    public class StopRingTask implements Runnable {

        /** {@inheritDoc} */
        @Override
        public void run() {
            Log.d("MainService", "StopRingTask ...");
            stopNoticeRing();
        }
    }

    /**
     * Stops playback if still running and clears the field; calling it when ringtone is already
     * null does nothing.
     */
    private synchronized void stopNoticeRing() {
        if (ringtone != null) {
            if (ringtone.isPlaying()) {
                ringtone.stop();
            }
            ringtone = null;
        }
    }

    /**
     * Cancels with interruption allowed and then drops the reference; the cancelled flag is false
     * when the task has already run or was cancelled before, which only affects the log line.
     */
    private void cancelStopRingTask() {
        if (mStopRingFuture != null) {
            boolean cancelled = mStopRingFuture.cancel(true);
            Log.i("NoticeService", "mStopRingFuture cancelled: " + cancelled);
            mStopRingFuture = null;
        }
    }

    /**
     * Cancels only the scheduled stop; a ringtone already playing is left alone.
     */
    public void onDestroy() {
        cancelStopRingTask();
    }

    /**
     * FLAG_UPDATE_CURRENT refreshes extras of an existing PendingIntent that has the same request
     * code, and FLAG_IMMUTABLE is required from Android 12 on, where every PendingIntent must
     * declare whether it is mutable.
     */
    private int getPendingIntentFlag() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
