/*
 * Handles a tap on a received chat message by choosing an action from the message's content type
 * and then its message type. Text-type audio messages start or stop playback through the
 * activity's audio player. Personal recordings and voice mail go to the activity's voice mail
 * player. Location and punch-card messages open a map from coordinates held in the message's JSON
 * props. File messages stop any audio, then go by display MIME type to the image viewer, to video
 * preview, or to a menu action. Each listener is bound at construction to one message and its
 * bubble views.
 */
package com.torbeto.mobile.ezuc.chat;

import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.menu.DisplayOtherMenuAction;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.view.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherOnClickListener implements View.OnClickListener {

    /**
     * Owning screen; supplies the audio player, the chat id, the keypad and the voice mail and
     * audio stop operations used below.
     */
    private final ChatRoomActivity mActivity;
    private final Message mMessage;
    /**
     * View whose background is cast to AnimationDrawable and handed to the audio player; may be
     * null.
     */
    private final TextView mRes;
    /**
     * Unread indicator hidden once playback of an unplayed or played message starts; may be null.
     */
    private final View mPlayMark;
    /**
     * Duration label passed through to the audio player; null when the four-argument constructor
     * is used.
     */
    private final TextView mDuration;

    public OtherOnClickListener(final ChatRoomActivity activity, final Message message, final TextView otherVoiceRes, final View newotherUnreadIcon) {
        // Delegates with a null duration view, so the player receives no duration label.
        this(activity, message, otherVoiceRes, newotherUnreadIcon, null);
    }

    public OtherOnClickListener(final ChatRoomActivity activity, final Message message, final TextView otherVoiceRes, final View newotherUnreadIcon, final TextView otherDuration) {
        mActivity   = activity;
        mMessage    = message;
        mRes        = otherVoiceRes;
        mPlayMark = newotherUnreadIcon;
        mDuration = otherDuration;
    }

    @Override
    public void onClick(View v) {
        // Runs before the switch, so every tap dismisses the keyboard, including taps that end in
        // a toast or do nothing.
        mActivity.hideSoftKeypad();

        switch (mMessage.getContentType()) {
            case TEXT:
                if (mMessage.getMsgType() == ChatRoomDBConst.MSG_TYPE_AUDIO || mMessage.getMsgType() == ChatRoomDBConst.MSG_TYPE_AUDIO_MP3) {
                    // A tap on the message that is already playing stops it instead of restarting
                    // it, and nothing else in this branch runs.
                    if (mActivity.getPlayAudioUtils().isPlayingMsg(mMessage)) {
                        mActivity.getPlayAudioUtils().stop(false);
                        break;
                    }

                    // Playback is refused while the current call line is in any state other than
                    // IDLE.
                    if (PhoneAgent.getInstance(mActivity).getCurrentCallLine().getState() != CallState.IDLE) {
                        ToastUtil.show(mActivity, mActivity.getString(R.string.chat_notice_incall_cannot_play_voice_msg), 0);
                        break;
                    }

                    // Checked before marking the message played, so a message whose audio is still
                    // lazy or missing stays unplayed until it can actually be heard.
                    if (mMessage.isLazyContent() || mMessage.getContent() == null) {
                        ToastUtil.show(mActivity, mActivity.getString(R.string.chat_notice_audio_download_wait), 0);
                        break;
                    }

                    // The played flag is written only for messages not yet marked.
                    if (!mMessage.isPlayed()) {
                        ChatRoomManager.markMsgAsPlayed(mActivity, mMessage);
                    }

                    if (mPlayMark != null) { mPlayMark.setVisibility(View.GONE); }

                    // A null resource view gives a null animation rather than a cast.
                    final AnimationDrawable animation = (mRes != null) ? (AnimationDrawable) mRes.getBackground() : null;
                    // The message type is passed along so the player can tell the plain audio type
                    // from the MP3 one.
                    mActivity.getPlayAudioUtils().play(mMessage, animation, mMessage.getMsgType(), mDuration);
                } else if (mMessage.getMsgType() == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD || mMessage.getMsgType() == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD_SERVER
                        || mMessage.getMsgType() == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE || mMessage.getMsgType() == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE_SERVER) {

                    if (PhoneAgent.getInstance(mActivity).getCurrentCallLine().getState() != CallState.IDLE) {
                        // Chooses between a personal-recording toast and a voice-mail toast for
                        // the in-call refusal.
                        if (mMessage.getMsgType() == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD || mMessage.getMsgType() == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD_SERVER) {
                            ToastUtil.show(mActivity, mActivity.getString(R.string.chat_notice_incall_cannot_play_record), 0);
                        } else {
                            ToastUtil.show(mActivity, mActivity.getString(R.string.chat_notice_incall_cannot_play_voicemail), 0);
                        }
                        break;
                    }

                    if (!mMessage.isPlayed()) {
                        ChatRoomManager.markMsgAsPlayed(mActivity, mMessage);
                    }

                    if (mPlayMark != null) { mPlayMark.setVisibility(View.GONE); }

                    // Unlike plain audio, there is no lazy-content check and no toggle-to-stop
                    // here; the activity handles playback itself.
                    mActivity.doPlayVoiceMail(mMessage);
                } else if (mMessage.getMsgType() == ChatRoomDBConst.MSG_TYPE_LOCATION) {
                    // A message with null props does nothing on tap.
                    String props = mMessage.getProps();
                    if (props != null) {
                        try {
                            JSONObject jLoc = new JSONObject(props);
                            // location
                            double latitude = 0;

                            // Each coordinate starts at 0 and stays 0 if its key is missing or its
                            // string does not parse; for example "latitude":"abc" leaves latitude
                            // at 0.
                            if (jLoc.has("latitude")) {
                                String szVal = jLoc.getString("latitude");
                                try {
                                    latitude = Double.parseDouble(szVal);
                                } catch(Throwable ignored) {}
                            }

                            double longitude = 0;

                            if (jLoc.has("longitude")) {
                                String szVal = jLoc.getString("longitude");
                                try {
                                    longitude = Double.parseDouble(szVal);
                                } catch(Throwable ignored) {}
                            }
                            // The message title is used as the address and the content as the
                            // place name.
                            String address = mMessage.getTitle();
                            String name = mMessage.getContent();
                            // If either coordinate is 0 (missing, unparsable or exactly zero) no
                            // map is shown.
                            if (latitude != 0 && longitude != 0) {
                                AppUtils.showLocation(mActivity, latitude, longitude, address, name);
                            }

                        } catch (JSONException e) {
                            // Malformed props JSON is only logged; the tap has no visible effect.
                            Log.e("OtherOnClickListener", "ERROR:" + e.getMessage(), e);
                        }
                    }
                } else if (mMessage.getMsgType() == ChatRoomDBConst.MSG_TYPE_PUNCHCARD) {
                    // Punch-card messages are handled exactly like location messages.
                    String props = mMessage.getProps();
                    if (props != null) {
                        try {
                            JSONObject jLoc = new JSONObject(props);
                            // location
                            double latitude = 0;

                            if (jLoc.has("latitude")) {
                                String szVal = jLoc.getString("latitude");
                                try {
                                    latitude = Double.parseDouble(szVal);
                                } catch(Throwable ignored) {}
                            }

                            double longitude = 0;

                            if (jLoc.has("longitude")) {
                                String szVal = jLoc.getString("longitude");
                                try {
                                    longitude = Double.parseDouble(szVal);
                                } catch(Throwable ignored) {}
                            }
                            String address = mMessage.getTitle();
                            String name = mMessage.getContent();
                            if (latitude != 0 && longitude != 0) {
                                AppUtils.showLocation(mActivity, latitude, longitude, address, name);
                            }

                        } catch (JSONException e) {
                            Log.e("OtherOnClickListener", "ERROR:" + e.getMessage(), e);
                        }
                    }
                }
                break;

            case FILE:
                // Any audio in progress is stopped before any file message is opened.
                mActivity.stopAudioPlaying();

                // File message
                String mimeType = mMessage.getMimeTypeForDisp();
                // Without a display MIME type the tap is ignored.
                if (mimeType == null) {
                    break;
                } else if (mimeType.startsWith("image/tiff")) {
                    new DisplayOtherMenuAction(mActivity, mMessage).execute();
                    return;
                } else if (mimeType.startsWith("image/")) {
                    // The viewer is given the chat id, the main type and the message id, not the
                    // file itself.
                    AppUtils.showImageViewer(mActivity, mActivity.getChatId(), mMessage.getMainType(), mMessage.getId());
                    return;
                } else if (mimeType.startsWith("video/")) {
                    AppUtils.previewVideo(mActivity, mActivity.getChatId(), mMessage.getMainType(), mMessage.getId());
                    return;
                }
                // Every MIME type not matched above falls back to the menu action.
                new DisplayOtherMenuAction(mActivity, mMessage).execute();
                return;

            default:
                // Content types other than TEXT and FILE are ignored.
                break;
        }
    }
}
