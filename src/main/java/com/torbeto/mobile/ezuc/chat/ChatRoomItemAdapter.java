/*
 * Builds the rows of a chat room's participant list: member rows first, then action buttons.
 * setContent merges live conference users with chat participants into ChatRoomMember rows and
 * resolves each one to a contact through a per-room cache, the contact manager or the phone
 * matcher. It marks admins, drops duplicates and decorates rows for the active kick or mute mode.
 * It then picks which ChatRoomAction buttons to append and publishes the result to getView. The
 * mode setters and setCurrentAction change nothing until the next setContent call, so callers must
 * set them before refreshing.
 */
package com.torbeto.mobile.ezuc.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteConferenceRoomType;
import com.torbeto.ezuc.bean.web.LiteConferenceUserStatus;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ChatRoomAction;
import com.torbeto.mobile.ezuc.bean.ChatRoomItem;
import com.torbeto.mobile.ezuc.bean.ChatRoomMember;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.PhoneMatcher;
import com.torbeto.mobile.ezuc.manager.PhoneMatcherResult;
import com.torbeto.mobile.ezuc.sorter.ChatRoomMemberListSorter;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.MobileAddressBookUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Items are ChatRoomMember rows followed by ChatRoomAction rows, both typed as ChatRoomItem.
 * getView tells them apart with instanceof.
 */
public class ChatRoomItemAdapter extends BaseAdapter {
    /**
     * These tags label ChatRoomAction items and are the values setContent compares against
     * mCurrentAction.
     */
    public static final String ACTION_NONE = "[none]";
    public static final String ACTION_MUTE = "[mute]";
    public static final String ACTION_MINUS = "[minus]";
    public static final String ACTION_PLUS = "[plus]";
    public static final String ACTION_ALLMUTE = "[allmute]";
    public static final String ACTION_LOCK = "[lock]";
    /**
     * Recomputed on every setContent call. It is cleared at the start and forced back to false for
     * any room whose type is not STATIC.
     */
    public boolean loginUserIsAdminFlag = false;
    private final Context mCtx;

    /**
     * Derived from the conference users whenever setContent gets a non-null room, so a value set
     * through setAllMuteFlag lasts only until then.
     */
    private boolean mAllmute = false;
    private boolean mMuteSelection = false;//Check is selected mute button
    private boolean mMinusSelection = false;//check is selected minus button
    /**
     * Must not be null, because setContent calls equals on it for every member row.
     */
    private String mCurrentAction = ACTION_NONE;
    /**
     * Overwritten from room.isLocked() whenever setContent receives a room.
     */
    private boolean mLock = false;
    /**
     * Lets the first refresh from this adapter instance reach the server whatever the stored
     * timestamp. It is cleared only when a refresh is actually sent.
     */
    private boolean firstTime = true;
    /**
     * Synchronized wrapper; setContent refills it completely on each successful call, and getView
     * reads rows from it by position.
     */
    private final List<ChatRoomItem> mParticipantsDataList;

    public ChatRoomItemAdapter(Context context) {
        // Keeps only the application context, so the adapter does not hold the caller's context.
        // Drawables in getView come from the parent view's context instead.
        mCtx = context.getApplicationContext();
        mParticipantsDataList = Collections.synchronizedList(new ArrayList<>());
    }

    public boolean isMuteAll() {
        return mAllmute;
    }

    public boolean isLocked() {
        return mLock;
    }

    public void setMuteSelection(boolean muteSelection) {
        mMuteSelection = muteSelection;
    }

    public boolean getMuteSelection() {
        return mMuteSelection;
    }

    public void setMinusSelection(boolean minusSelection) {
        mMinusSelection = minusSelection;
    }

    public boolean getMinusSelection() {
        return mMinusSelection;
    }

    /**
     * Overwritten by the next setContent call that has a room, so it only bridges the gap until
     * then.
     */
    public void setAllMuteFlag(boolean enable) {
        mAllmute = enable;
    }

    public void setLockFlag(boolean enable) {
        mLock = enable;
    }

    public void setCurrentAction(String action) {
        mCurrentAction = action;
    }

    public String getCurrentAction() {
        return mCurrentAction;
    }

    /**
     * Synchronized so concurrent refreshes cannot interleave their updates of the shared flags.
     * messageType 0 adds roomJid as a participant to resolve; 1 and 2 leave the current rows
     * untouched when no member resolves; 2 unlocks the admin-only buttons.
     */
    public synchronized void setContent(int messageType, String roomJid, LiteConferenceRoom room, HashSet<String> adminJids, ChatRoomInfoData chatRoomInfo) {
        // Reset so that only admin evidence from this call counts.
        loginUserIsAdminFlag = false;

        boolean allForce = true;  //whether every non-admin conference user is muted
        // isExistNormalMember covers non-admins from either source; isExistGormalMeetme covers
        // non-admin conference users only and gates the mute buttons.
        boolean isExistNormalMember = false;
        boolean isExistGormalMeetme = false;

        List<ChatRoomMember> participantsDataList = new ArrayList<>();
        List<ChatRoomAction> actionDataList = new ArrayList<>();
        List<String> list = chatRoomInfo.getChatParticipants();
        if (list == null) {
            list = new ArrayList<>();
        }

        if (messageType == 0) {
            // The room JID goes through the same contact resolution as any other chat participant.
            list.add(roomJid);
        }

        // Collects employee ids outside the user's address book scope, so their details can be
        // fetched from the server later. Nothing is collected when the scope is the whole company.
        HashSet<Long> loadList = new HashSet<>();
        boolean showAllFlag = PreferencesUtil.isAddressBookScopeWholeCompany(mCtx);
        Set<Long> addressBookScopeEmpList = PreferencesUtil.getAddressBookScopeEmpList(mCtx);
        Set<Long> addressBookExtraEmpList = PreferencesUtil.getAddressBookExtraEmpList(mCtx);

        //conference member
        if (room != null) {
            mLock = room.isLocked();
            if ("admin".equals(chatRoomInfo.getRole())) {
                loginUserIsAdminFlag = true;
            }

            List<LiteConferenceUserStatus> meetmeUsers = chatRoomInfo.getMeetmeUsers();
            if (meetmeUsers != null) {
                // Each conference user becomes a member row with the conference flag and its
                // current mute state.
                for (LiteConferenceUserStatus user : meetmeUsers) {
                    ChatRoomMember member = new ChatRoomMember();
                    member.setMeetmeOn(true);
                    member.setMeetmeUserNo(user.getUserNo());
                    member.setMeetmeIsMute(user.isMuted());
                    member.setAdmin(isRoomAdmin(room, user));
                    if ("EMPLOYEE".equals(user.getCallerType())) {
                        // An EMPLOYEE user with a blank id is skipped entirely: no row is added
                        // and it cannot clear allForce.
                        String callerDbId = user.getCallerDbId() == null ? null : user.getCallerDbId().trim();

                        if (StringUtils.isBlank(callerDbId)) {
                            continue;
                        }
                        else {
                            // Non-numeric text throws NumberFormatException out of setContent
                            // here. isRoomAdmin parses the same field through parseCallerDbId,
                            // which returns null instead.
                            Long callerId = Long.parseLong(callerDbId);

                            if (!showAllFlag &&
                                    !addressBookScopeEmpList.contains(callerId) &&
                                    !addressBookExtraEmpList.contains(callerId)) {
                                loadList.add(callerId);
                            }

                            LiteContact contact = getContactFromCacheFirst(callerId, chatRoomInfo);
                            if (contact != null) {
                                member.setTitle(ContactManager.getContactShortName(mCtx, contact));
                                member.setJid(contact.getJid());
                                member.setContact(contact);
                                // The logged-in user is matched here by numeric user id rather
                                // than by JID.
                                boolean isLoginUser = PreferencesUtil.getUserId(mCtx) == callerId.longValue();
                                // Removes the JID from the chat list so a person already in the
                                // conference does not get a second row as a chat member.
                                list.remove(contact.getJid());
                                if (isLoginUser && member.isAdmin()) {
                                    loginUserIsAdminFlag = true;
                                }
                            } else {
                                // Unresolved callers show their number, with a synthetic JID; for
                                // example caller number 1234 becomes 1234@phonenumber.
                                member.setTitle(user.getCallerIdNumber());
                                member.setJid(user.getCallerIdNumber() + "@phonenumber");
                            }
                        }
                    } else if ("LOCATION".equals(user.getCallerType())) {
                        // LOCATION callers are looked up by site and number; the contact is read
                        // only when a JID comes back.
                        String locJid = ContactManager.getJidByLocId(mCtx, user.getCallerIdNumberSite(), user.getCallerIdNumber());
                        LiteContact contact = locJid == null ? null : ContactManager.getContact(mCtx, locJid);
                        if (contact != null) {
                            member.setTitle(ContactManager.getContactFullName(contact));
                            member.setJid(contact.getJid());
                            member.setContact(contact);
                        } else {
                            member.setTitle(user.getCallerIdNumber());
                            member.setJid(user.getCallerIdNumber() + "@phonenumber");
                        }
                    } else {
                        // Other caller types go through phone matching. Types 0 and 4 are handled
                        // like employees: short name, login-user check and removal from the chat
                        // list. Type 1 uses the full name and target JID. Types 5 and 6 keep only
                        // name and JID. Anything else falls back to the raw number.
                        PhoneMatcherResult phoneMatcherResult = PhoneMatcher.match(mCtx, user.getCallerIdNumber(), true);
                        if (phoneMatcherResult != null) {
                            if (
                                    phoneMatcherResult.getMatchType() == 0 ||
                                            phoneMatcherResult.getMatchType() == 4
                            ) {
                                LiteContact contact = phoneMatcherResult.getContact();

                                member.setTitle(ContactManager.getContactShortName(mCtx, contact));
                                member.setJid(contact.getJid());
                                member.setContact(contact);
                                boolean isLoginUser = PreferencesUtil.getUserJid(mCtx) != null && PreferencesUtil.getUserJid(mCtx).equals(phoneMatcherResult.getTargetJid());
                                if (isLoginUser && member.isAdmin()) {
                                    loginUserIsAdminFlag = true;
                                }

                                list.remove(contact.getJid());
                            } else if (phoneMatcherResult.getMatchType() == 1) {
                                LiteContact contact = phoneMatcherResult.getContact();
                                member.setTitle(ContactManager.getContactFullName(contact));
                                member.setJid(phoneMatcherResult.getTargetJid());
                                member.setContact(contact);
                            } else if (phoneMatcherResult.getMatchType() == 5) {
                                member.setTitle(phoneMatcherResult.getTargetName());
                                member.setJid(phoneMatcherResult.getTargetJid());
                            } else if (phoneMatcherResult.getMatchType() == 6) {
                                member.setTitle(phoneMatcherResult.getTargetName());
                                member.setJid(phoneMatcherResult.getTargetJid());
                            } else {
                                member.setTitle(user.getCallerIdNumber());
                                member.setJid(user.getCallerIdNumber() + "@phonenumber");
                            }
                        } else {
                            member.setTitle(user.getCallerIdNumber());
                            member.setJid(user.getCallerIdNumber() + "@phonenumber");
                        }
                    }

                    // Every conference user that gets this far is added, resolved or not.
                    participantsDataList.add(member);
                    // Any non-admin conference user counts for both flags, and one unmuted
                    // non-admin is enough to clear allForce.
                    if (!member.isAdmin()) {
                        isExistNormalMember = true;
                        isExistGormalMeetme = true;
                        if (!user.isMuted()) {
                            allForce = false;
                        }
                    }
                }
            }

            // True only if there is at least one conference user and no non-admin among the
            // processed ones is unmuted. For example, an unmuted admin plus two muted non-admins
            // gives true. A room with only admins also gives true, because allForce is never
            // cleared.
            mAllmute = meetmeUsers != null && !meetmeUsers.isEmpty() && allForce;
        }

        //chat member
        for (String jid : list) {
            LiteContact contact = getContactFromCacheFirst(jid, chatRoomInfo);
            if (contact == null) {
                continue;
            }

            ChatRoomMember member = new ChatRoomMember();
            // Employees are checked against the address book scope and shown by short name; other
            // contacts use the full name and skip the scope check.
            if (JidUtil.isEmployeeJid(contact.getJid())) {
                long empId = contact.getId();

                if (!showAllFlag &&
                        !addressBookScopeEmpList.contains(empId) &&
                        !addressBookExtraEmpList.contains(empId)) {
                    loadList.add(empId);
                }

                member.setTitle(ContactManager.getContactShortName(mCtx, contact));
                member.setJid(contact.getJid());
                member.setContact(contact);
                member.setMeetmeOn(false);
                // Chat-side admin status comes only from adminJids, not from the room's manager or
                // chairman data.
                member.setAdmin(isRoomAdmin(jid, adminJids));

            } else {
                member.setTitle(ContactManager.getContactFullName(contact));
                member.setJid(contact.getJid());
                member.setContact(contact);
                member.setMeetmeOn(false);
                member.setAdmin(isRoomAdmin(jid, adminJids));
            }
            participantsDataList.add(member);

            // Chat members are matched to the logged-in user by JID.
            boolean isLoginUser = PreferencesUtil.getUserJid(mCtx) != null && PreferencesUtil.getUserJid(mCtx).equals(jid);
            if (isLoginUser && member.isAdmin()) {
                loginUserIsAdminFlag = true;
            }

            if (!member.isAdmin()) {
                isExistNormalMember = true;
            }
        }

        // Rows are decorated only when the current action matches and its selection flag is on.
        // Kick mode marks non-admins with the remove icon. Mute mode gives non-admin conference
        // rows an icon showing their present mute state; chat-only rows get nothing.
        for (ChatRoomMember mData : participantsDataList) {
            if (mCurrentAction.equals(ACTION_MINUS)) {
                if (mMinusSelection) {
                    if (mData.isAdmin()) {
                        mData.setKickFlag(false);
                    } else {
                        mData.setKickFlag(true);
                        mData.setActionResId(R.drawable.removeicon);
                    }
                }
            }
            if (mCurrentAction.equals(ACTION_MUTE)) {
                if (mMuteSelection) {
                    if (mData.isAdmin()) {
                        mData.setMuteFlag(false);
                    } else {
                        if (mData.isMeetmeOn()) {
                            if (mData.isMeetmeIsMute()) {
                                mData.setActionResId(R.drawable.muteon);
                                mData.setMuteFlag(true);
                            } else {
                                mData.setActionResId(R.drawable.muteoff);
                                mData.setMuteFlag(false);
                            }
                        }
                    }
                }
            }
        }

        // Admin rights only apply in STATIC rooms. This overrides an earlier true, including one
        // set from the "admin" role.
        if (room != null && room.getType() != LiteConferenceRoomType.STATIC) {
            loginUserIsAdminFlag = false;
        }

        // Returning here leaves the previous rows in place and sends no change notification.
        if (messageType == 2 || messageType == 1) {
            if (participantsDataList.isEmpty()) {
                return;
            }
        }

        //Members outside the address book scope are loaded from the server
        if (!loadList.isEmpty()) {
            // Uses the room's stored member timestamp. A refresh is sent on the first attempt or
            // once more than 600000 ms have passed; for example, 660000 ms after the last load, a
            // refresh goes out.
            long lastLoadUsersTime = UCDBChatRoom.getMemberTimestamp(mCtx, roomJid);
            if (firstTime || (System.currentTimeMillis() - lastLoadUsersTime) > 10 * 60 * 1000) {//Every 10 minutes, give it a chance to refresh
                WebAgent.getInstance(mCtx).refreshChatRoomMemberListByIds(roomJid, lastLoadUsersTime, loadList);
                firstTime = false;
            }
        }

        // Only member rows are sorted; action buttons are appended afterwards, so they always stay
        // at the end.
        Collections.sort(participantsDataList, new ChatRoomMemberListSorter(mCtx));
        // The add button is hidden while either selection mode is active, and also for non-admins
        // in a locked room.
        boolean mFlag = !(mMinusSelection || mMuteSelection);

        //Only admins may add participants to a locked room
        if (room != null && room.isLocked() && !loginUserIsAdminFlag) {
            mFlag = false;
        }

        if (mFlag) {
            actionDataList.add(new ChatRoomAction(ACTION_PLUS, R.drawable.background_btn_participants_add));
        }
        // For type 1 the remove button appears for everyone unless mute mode is on, and its icon
        // shows whether kick mode is active.
        if (messageType == 1 && !mMuteSelection) {
            if (mMinusSelection) {
                actionDataList.add(new ChatRoomAction(ACTION_MINUS, R.drawable.remove_on));
            } else {
                actionDataList.add(new ChatRoomAction(ACTION_MINUS, R.drawable.remove));
            }

        }
        // For type 2, only a room admin gets these buttons. Remove needs a non-admin member and
        // mute needs a non-admin conference user, unless that mode is already on, so the user can
        // still switch it off. All-mute and lock appear only when neither mode is active.
        if (loginUserIsAdminFlag && messageType == 2) {
            if (!mMuteSelection && (mMinusSelection || isExistNormalMember)) {
                if (mMinusSelection) {
                    actionDataList.add(new ChatRoomAction(ACTION_MINUS, R.drawable.remove_on));
                } else {
                    actionDataList.add(new ChatRoomAction(ACTION_MINUS, R.drawable.remove));
                }
            }
            if (!mMinusSelection && (mMuteSelection || isExistGormalMeetme)) {
                if (mMuteSelection) {
                    actionDataList.add(new ChatRoomAction(ACTION_MUTE, R.drawable.voiceset_on));
                } else {
                    actionDataList.add(new ChatRoomAction(ACTION_MUTE, R.drawable.voiceset));
                }
            }

            if (!mMinusSelection && !mMuteSelection && isExistGormalMeetme) {
                if (mAllmute) {
                    actionDataList.add(new ChatRoomAction(ACTION_ALLMUTE, R.drawable.allmuteon));
                } else {
                    actionDataList.add(new ChatRoomAction(ACTION_ALLMUTE, R.drawable.allmuteoff));
                }
            }
            if (!mMinusSelection && !mMuteSelection) {
                if (mLock) {
                    actionDataList.add(new ChatRoomAction(ACTION_LOCK, R.drawable.lock_on));
                } else {
                    actionDataList.add(new ChatRoomAction(ACTION_LOCK, R.drawable.lock_off));
                }
            }
        }

        // The rows are built locally and copied in at the end. clear and the two addAll calls lock
        // separately, so another thread could briefly see a partial list.
        mParticipantsDataList.clear();
        mParticipantsDataList.addAll(participantsDataList);
        mParticipantsDataList.addAll(actionDataList);

        // Observers then re-read getCount and getView for the new rows.
        notifyDataSetChanged();
    }

    /**
     * jidList and contactsMap are read as parallel lists: the JID's index picks the contact. For
     * example, a JID at index 2 with only two cached contacts is out of range, so the lookup falls
     * back to ContactManager. A null cached entry falls back the same way.
     */
    private LiteContact getContactFromCacheFirst(String jid, ChatRoomInfoData chatRoomInfo) {
        List<LiteContact> contactsMap = chatRoomInfo.getContactsMap();
        int size = contactsMap.size();
        LiteContact contact = null;

        int jidIndex = chatRoomInfo.getJidList().indexOf(jid);
        if (jidIndex >= 0 && jidIndex < size) {
            contact = contactsMap.get(jidIndex);
        }

        if (contact == null) {
            contact = ContactManager.getContact(mCtx, jid);
        }

        return contact;
    }

    /**
     * Same cache lookup keyed by employee id through empIdList, falling back to ContactManager by
     * id.
     */
    private LiteContact getContactFromCacheFirst(Long uid, ChatRoomInfoData chatRoomInfo) {
        List<LiteContact> contactsMap = chatRoomInfo.getContactsMap();
        int size = contactsMap.size();
        LiteContact contact = null;

        int uidIndex = chatRoomInfo.getEmpIdList().indexOf(uid);
        if (uidIndex >= 0 && uidIndex < size) {
            contact = contactsMap.get(uidIndex);
        }

        if (contact == null) {
            contact = ContactManager.getContact(mCtx, uid);
        }

        return contact;
    }

    /**
     * Only the candidate JID is trimmed, not the set entries; a null JID or null set means not
     * admin.
     */
    private boolean isRoomAdmin(String jid, HashSet<String> adminJids) {
        if (jid != null && adminJids != null) {
            return adminJids.contains(jid.trim());
        }

        return false;
    }

    /**
     * Order matters: a room that is not STATIC returns false even when the user carries the admin
     * flag. After that come the user's own flag, the manager id and then the chairman ids. A
     * malformed id only skips the id-based checks.
     */
    private boolean isRoomAdmin(LiteConferenceRoom room, LiteConferenceUserStatus user) {
        if (room != null && user != null) {
            Long callerId = parseCallerDbId(user.getCallerDbId());
            if (room.getType() != LiteConferenceRoomType.STATIC) {
                return false;
            } else if (user.isAdmin()) {
                return true;
            } else if (callerId != null && room.getManagerId() != null && room.getManagerId() == callerId.longValue()) {
                return true;
            } else if (callerId != null) {
                // A null chairman list simply ends the loop without a match.
                for (int i = 0; room.getChairmanIds() != null && i < room.getChairmanIds().size(); i++) {
                    if (room.getChairmanIds().get(i) == callerId.longValue()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns null for blank or non-numeric input; for example, " 42 " gives 42 and "abc" gives
     * null.
     */
    private static Long parseCallerDbId(String callerDbId) {
        if (StringUtils.isBlank(callerDbId)) {
            return null;
        }
        try {
            return Long.parseLong(callerDbId.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public int getCount() {
        return mParticipantsDataList.size();
    }

    @Override
    public Object getItem(int i) {
        return mParticipantsDataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Rows have no stable ids, so every position reports 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view may still show the previous row's state, so each field is reset below
        // before it is filled.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.adapter_item_participants, null);
        }

        if (mParticipantsDataList != null && !mParticipantsDataList.isEmpty()) {
            ChatRoomItem participantData = mParticipantsDataList.get(position);

            TextView title = convertView.findViewById(R.id.txtTitle);
            ImageView imgAvatar = convertView.findViewById(R.id.imgIcon);
            ImageView imgAction = convertView.findViewById(R.id.imgAction);
            ImageView imgVoice = convertView.findViewById(R.id.imgVoiceState);

            // Clears any chairman background, image and tag left by a recycled row, then applies
            // the base color.
            imgAvatar.setBackground(null);
            imgAvatar.setImageDrawable(null);
            imgAvatar.setImageBitmap(null);
            imgAvatar.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.participant_item_base_color));
            imgAvatar.setTag(null);
            title.setText("");

            if (participantData instanceof ChatRoomMember) {
                ChatRoomMember member = (ChatRoomMember) participantData;

                if (member.isAdmin()) {
                    imgAvatar.setBackground(ContextCompat.getDrawable(parent.getContext(), R.drawable.chairman));
                }

                // An action resource id of -1 means the row has no action icon.
                if (member.getActionResId() != -1) {
                    imgAction.setVisibility(View.VISIBLE);
                    imgAction.setImageDrawable(ContextCompat.getDrawable(parent.getContext(), member.getActionResId()));
                } else {
                    imgAction.setVisibility(View.GONE);
                }

                // The voice icon appears only for conference users and shows their mute state.
                if (member.isMeetmeOn()) {
                    imgVoice.setVisibility(View.VISIBLE);
                    if (member.isMeetmeIsMute()) {
                        imgVoice.setImageDrawable(ContextCompat.getDrawable(parent.getContext(), R.drawable.voice_off));
                    } else {
                        imgVoice.setImageDrawable(ContextCompat.getDrawable(parent.getContext(), R.drawable.voice_on));
                    }
                } else {
                    imgVoice.setVisibility(View.GONE);
                }

                title.setText(member.getTitle());
                // The default icon goes on first; the branches below replace it only when a
                // JID-specific image is found.
                ViewUtils.setDefaultIcon(parent.getContext(), imgAvatar);

                if (JidUtil.isEmployeeJid(member.getJid())) {
                    ViewUtils.setContactIcon(mCtx, member.getContact(), imgAvatar);
                } else if (JidUtil.isLocationJid(member.getJid())) {
                    if (member.getContact() != null) {
                        ViewUtils.setPublicPhoneIcon(parent.getContext(), member.getContact(), imgAvatar);
                        return convertView;
                    }
                } else if (JidUtil.isMyContactJid(member.getJid())) {
                    // The external contact is loaded from the local database by the id taken from
                    // the JID, each time the row is bound.
                    long id = JidUtil.trimExternalContactId(member.getJid());
                    LiteMyContact contact = UCDBExternalContact.getExternalContactById(mCtx, id);
                    ViewUtils.setMyContactIcon(mCtx, contact, imgAvatar);
                } else if (JidUtil.isMobileContactJid(member.getJid())) {
                    long id = JidUtil.trimMobileContactId(member.getJid());
                    // The address book photo is read on every bind; when there is none, the
                    // default icon stays.
                    Bitmap photo = MobileAddressBookUtil.getPhoneAddressBookPhoto(parent.getContext(), id);
                    if (photo != null) {
                        imgAvatar.setImageBitmap(photo);
                    }
                }
            } else if (participantData instanceof ChatRoomAction) {
                ChatRoomAction action = (ChatRoomAction) participantData;

                // Action rows hide both overlays and show the button drawable as the avatar image,
                // on top of the base background color.
                imgAction.setVisibility(View.GONE);
                imgVoice.setVisibility(View.GONE);
                imgAvatar.setImageDrawable(ContextCompat.getDrawable(parent.getContext(), action.resId()));
            }
        }

        return convertView;
    }

    public void destroy() {
    }
}
