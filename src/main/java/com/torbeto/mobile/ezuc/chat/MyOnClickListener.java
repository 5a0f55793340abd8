/*
 * Handles a tap on a chat message view by playing, showing or previewing its content, chosen by
 * content type and message type. For text-type messages, voice clips play through the activity's
 * shared PlayAudioUtils with an optional animation and duration view. Voicemails and recordings go
 * to the activity's voicemail player, and location or punch-card messages are shown with
 * AppUtils.showLocation using coordinates read from the message props. File messages first stop
 * audio, then open an image viewer, a video preview or the message menu according to their display
 * MIME type.
 */
package com.torbeto.mobile.ezuc.chat;

import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.menu.DisplayMyMenuAction;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.PlayAudioUtils;
import com.torbeto.mobile.view.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MyOnClickListener implements View.OnClickListener {
    private final ChatRoomActivity mActivity;
    private final Message mMessage;
    /**
     * Optional views: mRes's background drives the playback animation, mPlayMark is hidden once
     * the message is played, and mDuration is handed to the player. Any of them may be null.
     */
    private final TextView mRes;
    private final View mPlayMark;
    private final TextView mDuration;

    /**
     * Four-argument form for messages that have no duration view; it passes null for it.
     */
    public MyOnClickListener(final ChatRoomActivity activity, final Message message, final TextView res, final View mark) {
        this(activity, message, res, mark, null);
    }

    public MyOnClickListener(final ChatRoomActivity activity, final Message message, final TextView res, final View mark, final TextView duration) {
        mActivity = activity;
        mMessage = message;
        mRes = res;
        mPlayMark = mark;
        mDuration = duration;
    }

    @Override
    public void onClick(final View v) {
        mActivity.hideSoftKeypad();

        String status = mMessage.getStatus();

        Message.ContentType contentType = mMessage.getContentType();
        int msgType = mMessage.getMsgType();
        switch (contentType) {
        case TEXT:
            // voice messages
            if (msgType == ChatRoomDBConst.MSG_TYPE_AUDIO || msgType == ChatRoomDBConst.MSG_TYPE_AUDIO_MP3) {

                PlayAudioUtils pau = mActivity.getPlayAudioUtils();
                // Tapping the clip that is already playing stops it instead of restarting it.
                if (pau.isPlayingMsg(mMessage)) {
                    pau.stop(false);
                    return;
                }

                // No voice clip starts while the current call line is not IDLE; a toast explains
                // why.
                if (PhoneAgent.getInstance(mActivity).getCurrentCallLine().getState() != CallState.IDLE) {
                    ToastUtil.show(mActivity, mActivity.getString(R.string.chat_notice_incall_cannot_play_voice_msg), Toast.LENGTH_SHORT);
                    return;
                }

                // Lazy or null content means the clip can't be played yet, so the user is only
                // told to wait.
                if (mMessage.isLazyContent() || mMessage.getContent() == null) {
                    ToastUtil.show(mActivity, mActivity.getString(R.string.chat_notice_audio_download_wait), Toast.LENGTH_SHORT);
                    return;
                }

                // The played mark is set only on the first play, so the manager is called once per
                // message.
                if (!mMessage.isPlayed()) {
                    ChatRoomManager.markMsgAsPlayed(mActivity, mMessage);
                }

                if (null != mPlayMark) {
                    mPlayMark.setVisibility(View.GONE);
                }

                AnimationDrawable ad = null;
                if (mRes != null) {
                    // When mRes is present its background must be an AnimationDrawable, or this
                    // cast throws.
                    ad = (AnimationDrawable) mRes.getBackground();
                }

                mActivity.getPlayAudioUtils().play(mMessage, ad, mMessage.getMsgType(), mDuration);
            } else if (msgType == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD || msgType == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD_SERVER || msgType == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE || msgType == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE_SERVER) {
                // voicemails (12, 1005) and recordings (13, 1006)
                if (PhoneAgent.getInstance(mActivity).getCurrentCallLine().getState() != CallState.IDLE) {
                    // The in-call notice uses the voicemail text for voicemail types and the
                    // recording text for recording types.
                    if (msgType != ChatRoomDBConst.MSG_TYPE_PERSONALRECORD && msgType != ChatRoomDBConst.MSG_TYPE_PERSONALRECORD_SERVER) {
                        ToastUtil.show(mActivity, mActivity.getString(R.string.chat_notice_incall_cannot_play_voicemail), Toast.LENGTH_SHORT);
                    } else {
                        ToastUtil.show(mActivity, mActivity.getString(R.string.chat_notice_incall_cannot_play_record), Toast.LENGTH_SHORT);
                    }
                    return;
                }

                if (!mMessage.isPlayed()) {
                    ChatRoomManager.markMsgAsPlayed(mActivity, mMessage);
                }

                if (null != mPlayMark) {
                    mPlayMark.setVisibility(View.GONE);
                }

                mActivity.doPlayVoiceMail(mMessage);
            } else if (mMessage.getMsgType() == ChatRoomDBConst.MSG_TYPE_LOCATION || mMessage.getMsgType() == ChatRoomDBConst.MSG_TYPE_PUNCHCARD) {
                // location messages
                String propStr = mMessage.getProps();
                if (propStr != null) {
                    try {
                        JSONObject props = new JSONObject(propStr);
                        // Each coordinate stays 0 when its key is absent and falls back to 0 when
                        // its string does not parse.
                        double latitude = 0;
                        if (props.has("latitude")) {
                            String latitudeStr = props.getString("latitude");
                            try {
                                latitude = Double.parseDouble(latitudeStr);
                            } catch (Throwable throwable) {
                                latitude = 0.0;
                            }
                        }
                        double longitude = 0;
                        if (props.has("longitude")) {
                            String longitudeStr = props.getString("longitude");
                            try {
                                longitude = Double.parseDouble(longitudeStr);
                            } catch (Throwable throwable) {
                                longitude = 0.0;
                            }
                        }
                        String title = mMessage.getTitle();
                        String subtitle = mMessage.getContent();
                        // A zero coordinate suppresses the map. For example, latitude "25.03" with
                        // an unparsable longitude leaves longitude at 0, so the tap does nothing.
                        if (latitude != 0.0 && longitude != 0.0) {
                            AppUtils.showLocation(mActivity, latitude, longitude, title, subtitle);
                        }
                    } catch (JSONException e) {
                        // Malformed props JSON is only logged; the tap then has no visible effect.
                        Log.e("MyOnClickListener", "ERROR:" + e.getMessage(), e);
                    }
                }

            }
            break;
        case FILE:

            // Any voice playback is stopped before a file is opened.
            mActivity.stopAudioPlaying();

            String mimeType = mMessage.getMimeTypeForDisp();
            // With no display MIME type the tap is ignored.
            if (mimeType == null) {
                break;
            } else if (mimeType.startsWith("image/tiff")) {
                new DisplayMyMenuAction(mActivity, mMessage).execute();
            } else if (mimeType.startsWith("image/")) {
                AppUtils.showImageViewer(mActivity, mActivity.getChatId(), mMessage.getMainType(), mMessage.getId());
            } else if (mimeType.startsWith("video/")) {
                AppUtils.previewVideo(mActivity, mActivity.getChatId(), mMessage.getMainType(), mMessage.getId());
            } else {
                new DisplayMyMenuAction(mActivity, mMessage).execute();
            }
            break;
        default:
            break;
        }
    }
}
