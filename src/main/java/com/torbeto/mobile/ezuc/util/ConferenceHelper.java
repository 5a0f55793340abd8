/*
 * Decides whether the current user may enter a conference room, and if so joins its chat room for
 * them. A verify call loads the room and works out a role from the room's manager and chairman
 * ids, a role stored locally, or the room's auth type. Depending on that role it reports at once,
 * joins, asks for a PIN or requests the member list. Server answers arrive as EventBus events on
 * the main thread, and each success path stores the role and joins. The join-done event then hands
 * the role, room id and chat room id to the VerifyComplete callback; the fields carry one room
 * across these asynchronous steps, so a new verify call replaces them.
 */
package com.torbeto.mobile.ezuc.util;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteConferenceRoomAuthType;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.event.FindConfMemberResultEvent;
import com.torbeto.mobile.ezuc.event.JoinChatRoomDoneEvent;
import com.torbeto.mobile.ezuc.event.VerifyPinCodeResultEvent;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for both PIN dialog buttons, so one instance handles one room at a
 * time.
 */
public class ConferenceHelper implements View.OnClickListener {

    /**
     * The room being verified. The event handlers read it, so they assume a verify call has
     * already set it.
     */
    private LiteConferenceRoom mConferenceRoom;
    /**
     * Wait dialog shown while a server request runs. It stays non-null until closed, so a second
     * request reuses it instead of opening another.
     */
    private WaitDialogFragment mProgressDialog;
    private Dialog mVerifyDialog;
    private final VerifyComplete mVerifyComplete;

    /**
     * Either verify overload fills both ids: one from its argument, the other from the loaded
     * room. If the room isn't found, the other id keeps its earlier value.
     */
    private long mRoomId;
    private String mChatRoomId;
    /**
     * Employee id of the signed-in user. It is looked up from the stored JID the first time a
     * member list arrives, then reused.
     */
    private Long mEmpId;
    /**
     * Role reached so far. Each verify call resets it to null, and it is passed to the callback
     * once the user has joined.
     */
    private String mRole;

    private final Context mCtx;
    private final FragmentActivity mFragmentActivity;

    private static class VerifyResult {

        /**
         * Result value the PIN check returns for a wrong code; any other value is taken as the
         * granted role.
         */
        private static final String Fail = "fail";
    }

    private static class MemberListResult {

        /**
         * Role strings found in member list entries. Only MEMBER is rewritten, to lowercase
         * member.
         */
        private static final String MEMBER = "MEMBER";
        private static final String MANAGER = "MANAGER";
        private static final String CHAIRMAN = "CHAIRMAN";
    }


    /**
     * Registers with the default EventBus at once, so every posted result event of the handled
     * types reaches this helper until destroy is called.
     */
    public ConferenceHelper(FragmentActivity ctx, VerifyComplete verifyComplete) {
        mFragmentActivity = ctx;
        mCtx = ctx;
        mVerifyComplete = verifyComplete;
        mRole = null;
        EventBus.getDefault().register(this);
    }

    /**
     * Closes the wait dialog for any join-done event. It acts further only when the event's JID
     * matches the current room's chat room id, in which case it toasts and hands the role and ids
     * to the callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(final JoinChatRoomDoneEvent pEvent) {
        closeProgressDialog();
        String chatRoomJid = pEvent.getChatRoomJid();
        if (mConferenceRoom != null && mConferenceRoom.getChatRoomId().equals(chatRoomJid)) {
            ToastUtil.show(mCtx, mCtx.getString(R.string.conference_notice_join_done, mConferenceRoom.getName()), Toast.LENGTH_SHORT);

            if (mVerifyComplete != null) {
                mVerifyComplete.verifyComplete(mRole, mRoomId, mChatRoomId);
            }
        }
    }

    /**
     * Handles the member list requested for MEMBER_COMPARE rooms; the result isn't matched to a
     * room, so it applies to mRoomId. On success it stores the role and joins, returning early so
     * the wait dialog stays up until the join finishes. Every failure path toasts and falls
     * through to close the dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(FindConfMemberResultEvent pEvent) {
        int returnCode = pEvent.getReturnCode();
        JSONArray jsonArray = pEvent.getData();
        Log.e(getClass().getSimpleName(), "FETCH_CONFERENCE_ROOM_MEMBER_LIST jarr:" + jsonArray);
        if (mEmpId == null) {
            String jid = PreferencesUtil.getUserJid(mCtx);
            mEmpId = UCDBContact.getEmpIdByJid(mCtx, jid);
        }
        if (returnCode == 0 && jsonArray != null) {
            try {
                int size = jsonArray.length();
                String role = null;
                for (int i = 0; i < size; i++) {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    long id = jsonObject.getLong("employeeId");
                    // mEmpId unboxes here for a numeric comparison, and the first matching entry
                    // wins.
                    if (mEmpId == id) {
                        role = jsonObject.getString("role");
                        break;
                    }
                }
                if (StringUtils.isNotBlank(role)) {
                    // MEMBER becomes member, while MANAGER or CHAIRMAN stay uppercase, so they
                    // don't equal admin in the lock check below.
                    if (MemberListResult.MEMBER.equals(role)) {
                        role = "member";
                    }
                    mRole = role;
                    if (mConferenceRoom.isLocked() && !"admin".equals(mRole)) {
                        ToastUtil.show(mCtx, mCtx.getString(R.string.conference_locked), Toast.LENGTH_SHORT);
                    } else {
                        // Saves the role for this room so a later getRole call finds it without
                        // asking the server. A return of -1 is treated as a failed insert.
                        long ret = UserDatabaseManager.insertConference(mCtx, role, mRoomId);
                        if (ret != -1) {
                            joinConference();
                            return;
                        } else {
                            Log.e(getClass().getSimpleName(), " insert fail!:" + ret);
                            ToastUtil.show(mCtx, mCtx.getString(R.string.conference_notice_join_failed), Toast.LENGTH_SHORT);
                        }
                    }
                } else {
                    ToastUtil.show(mCtx, mCtx.getString(R.string.conference_notice_join_failed), Toast.LENGTH_SHORT);
                }
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), "WEB_VERIFYCONFERENCEROOMPINCODE_EVENT fail!:", e);
                ToastUtil.show(mCtx, mCtx.getString(R.string.conference_notice_join_failed), Toast.LENGTH_SHORT);
            }
        } else {
            Log.e(getClass().getSimpleName(), "WEB_VERIFYCONFERENCEROOMPINCODE_EVENT fail!:");
            ToastUtil.show(mCtx, mCtx.getString(R.string.conference_notice_join_failed), Toast.LENGTH_SHORT);
        }
        closeProgressDialog();
    }

    /**
     * Handles the answer to the PIN sent from the dialog. A result of fail means a wrong code. Any
     * other result becomes the role, which a locked room refuses unless it is admin; otherwise the
     * role is stored and joined, as in the member list path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(VerifyPinCodeResultEvent pEvent) {
        int returnCode = pEvent.getReturnCode();
        JSONObject jsonObject = pEvent.getData();
        if (returnCode == 0 && jsonObject != null) {
            try {
                Log.i(getClass().getSimpleName(), "VERIFY_CONFERENCE_PIN_CODE_RESULT:" + jsonObject);
                String result = jsonObject.getString("result");
                if (VerifyResult.Fail.equals(result)) {
                    ToastUtil.show(mCtx, mCtx.getString(R.string.conference_notice_pin_error), Toast.LENGTH_SHORT);
                } else {
                    mRole = result;
                    if (mConferenceRoom.isLocked() && !"admin".equals(mRole)) {
                        ToastUtil.show(mCtx, mCtx.getString(R.string.conference_locked), Toast.LENGTH_SHORT);
                    } else {
                        long ret = UserDatabaseManager.insertConference(mCtx, result, mRoomId);
                        if (ret != -1) {
                            joinConference();
                            return;
                        } else {
                            Log.e(getClass().getSimpleName(), " insert fail!:" + ret);
                            ToastUtil.show(mCtx, mCtx.getString(R.string.conference_notice_pin_error), Toast.LENGTH_SHORT);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), "WEB_VERIFYCONFERENCEROOMPINCODE_EVENT fail!:", e);
                ToastUtil.show(mCtx, mCtx.getString(R.string.conference_notice_pin_error), Toast.LENGTH_SHORT);
            }
        } else {
            Log.e(getClass().getSimpleName(), "WEB_VERIFYCONFERENCEROOMPINCODE_EVENT fail!:");
            ToastUtil.show(mCtx, mCtx.getString(R.string.conference_notice_pin_error), Toast.LENGTH_SHORT);
        }
        closeProgressDialog();
    }

    /**
     * Starts verification from a chat room id; the numeric room id comes from the locally known
     * room, if there is one.
     */
    public void verifyChatRoomInfo(String pChatRoomId, long empId) {
        mChatRoomId = pChatRoomId;
        mConferenceRoom = MeetmeManager.getMeetme(mCtx, pChatRoomId);

        if (mConferenceRoom != null) {
            mRoomId = mConferenceRoom.getRoomId();
        }
        mRole = null;
        doVerify(empId);
    }

    /**
     * Same as the other overload, but keyed by the numeric room id, with the chat room id taken
     * from the loaded room.
     */
    public void verifyChatRoomInfo(long pRoomId, long empId) {
        mRoomId = pRoomId;
        mConferenceRoom = MeetmeManager.getMeetme(mCtx, Long.valueOf(pRoomId));

        if (mConferenceRoom != null) {
            mChatRoomId = mConferenceRoom.getChatRoomId();
        }
        mRole = null;
        doVerify(empId);
    }

    /**
     * On the positive button, a blank entry only shows an error and keeps the dialog open.
     * Otherwise the dialog closes, a wait dialog opens and the PIN goes to the server, whose
     * answer arrives as VerifyPinCodeResultEvent.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.positivebtn && mVerifyDialog != null) {
            EditText editText = mVerifyDialog.findViewById(R.id.edit);
            String editString = editText.getEditableText().toString();
            if (StringUtils.isBlank(editString)) {
                editText.setError(v.getContext().getString(R.string.pw_validation_pw_too_short));
                return;
            }
            closeVerifyDialog();
            if (mProgressDialog == null) {
                mProgressDialog = AppUtils.showWaitingDialog(mFragmentActivity);
            }
            WebAgent.getInstance(mCtx).verifyConferenceRoomPinCode(mRoomId, editString);
        } else if (v.getId() == R.id.negativebtn) {
            closeVerifyDialog();
        }
    }

    /**
     * Nulls the field after dismissing, so the next request shows a fresh dialog.
     */
    private void closeProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Chooses the next step from the role that getRole returns. Example: in a PIN_CODE room, a
     * user who is neither manager nor chairman and has no stored role gets null, so the PIN dialog
     * opens. The same user with a stored role of member joins directly unless the room is locked.
     */
    public void doVerify(long empId) {
        if (mConferenceRoom == null) {
            Log.e(getClass().getSimpleName(), "doVerify room not found:" + mChatRoomId);
            ToastUtil.show(mCtx, mCtx.getString(R.string.conference_notice_join_failed), Toast.LENGTH_SHORT);
            return;
        }
        mRole = getRole(mConferenceRoom, mCtx, empId);
        // A user already in the chat room skips joining and gets the callback at once, with user
        // as the fallback role.
        if (isInChatRoom(mChatRoomId, mCtx)) {
            if(StringUtils.isBlank(mRole)){
                mRole = "user";
            }
            if (mVerifyComplete != null) {
                mVerifyComplete.verifyComplete(mRole, mRoomId, mChatRoomId);
            }
        } else if ("admin".equals(mRole)) {
            joinConference();
        } else if (StringUtils.isBlank(mRole)) {
            LiteConferenceRoomAuthType authType = mConferenceRoom.getAuthType();
            Long roomId = mConferenceRoom.getRoomId();
            if (authType.equals(LiteConferenceRoomAuthType.PIN_CODE)) {
                showVerifyDialog();
            } else if (authType.equals(LiteConferenceRoomAuthType.MEMBER_COMPARE)) {
                if (mProgressDialog == null) {
                    mProgressDialog = AppUtils.showWaitingDialog(mFragmentActivity);
                }
                WebAgent.getInstance(mCtx).getConferenceRoomMemberList(roomId);
            } else {
                Log.e(getClass().getSimpleName(), "verifyIdentity fail authType:" + authType);
            }
        } else {
            // Reached with a known non-admin role, so a locked room refuses entry.
            if (mConferenceRoom.isLocked()) {
                ToastUtil.show(mCtx, mCtx.getString(R.string.conference_locked), Toast.LENGTH_SHORT);
            } else {
                joinConference();
            }
        }
    }

    private void closeVerifyDialog() {
        if (mVerifyDialog != null) {
            mVerifyDialog.dismiss();
            mVerifyDialog = null;
        }
    }

    /**
     * Replaces any open PIN dialog and wires both buttons to this helper's onClick. Input is
     * limited to digits on a single line.
     */
    private void showVerifyDialog() {
        closeVerifyDialog();
        mVerifyDialog = DialogUtil.createSingleEditDialog(mCtx, mCtx.getString(R.string.conference_title_pin_code));
        DialogUtil.setButton(mVerifyDialog, mCtx.getString(R.string.common_btn_cancel), this,
                mCtx.getString(R.string.common_btn_ok), this);
        EditText editText = mVerifyDialog.findViewById(R.id.edit);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setSingleLine();
        editText.requestFocus();
    }

    /**
     * Reuses an open wait dialog, which stays up until JoinChatRoomDoneEvent closes it.
     */
    private void joinConference() {
        if (mProgressDialog == null) {
            mProgressDialog = AppUtils.showWaitingDialog(mFragmentActivity);
        }
        WebAgent.getInstance(mCtx).joinChatRoom(mChatRoomId);
    }

    /**
     * Call this when the owner is finished: the default bus keeps registered subscribers, and with
     * them this helper and its activity.
     */
    public void destroy() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * A blank id counts as not in the room; otherwise the local chat room table decides through
     * hasParticipants.
     */
    private static boolean isInChatRoom(String chatRoomId, Context context) {
        if (StringUtils.isNotBlank(chatRoomId)) {
            return UCDBChatRoom.hasParticipants(context, chatRoomId);
        }

        return false;
    }

    /**
     * Returns admin for the manager or a chairman, then the role stored for the room, then user
     * when the auth type is NONE, and null otherwise. A missing chat room id gives null with only
     * a debug toast, before the admin check runs.
     */
    @Nullable
    public static String getRole(LiteConferenceRoom liteConferenceRoom, Context ctx, long empId) {
        String chatRoomId = liteConferenceRoom.getChatRoomId();
        long roomId = liteConferenceRoom.getRoomId();

        if (chatRoomId == null) {
            ToastUtil.debug(ctx, "ChatRoomId is null !!", Toast.LENGTH_LONG);

            return null;
        } else {
            if (isConferenceAdmin(liteConferenceRoom, empId)) {
                return "admin";
            }
            ContentValues conferenceInfo = UserDatabaseManager.queryConferenceRoleInfo(ctx, roomId);
            String role = null;
            if (conferenceInfo != null) {
                role = conferenceInfo.getAsString("role");
            }
            if (StringUtils.isNotBlank(role)) {
                return role;
            } else if (liteConferenceRoom.getAuthType() == LiteConferenceRoomAuthType.NONE) {
                return "user";
            }
        }

        return null;
    }

    /**
     * Compares ids by value, since each Long unboxes against the long empId. A null room or a null
     * chairman list gives false for that check.
     */
    private static boolean isConferenceAdmin(LiteConferenceRoom liteConferenceRoom, long empId) {

        if (liteConferenceRoom == null) return false;

        if (liteConferenceRoom.getManagerId() != null && liteConferenceRoom.getManagerId() == empId)
            return true;

        List<Long> chairmanIds = liteConferenceRoom.getChairmanIds();
        if (chairmanIds != null) {
            int size = chairmanIds.size();
            for (int i = 0; i < size; i++) {
                if (chairmanIds.get(i) == empId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called on the main thread once the user is in the chat room, either at once when already
     * present or after the join completes.
     */
    public interface VerifyComplete {
        void verifyComplete(String role, long confRoomId, String chatRoomId);
    }
}
