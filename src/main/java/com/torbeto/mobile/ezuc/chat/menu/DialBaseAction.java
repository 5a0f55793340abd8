/*
 * Starts calls from a chat room. doDialOut branches on the activity's chat type. Some types go
 * straight to a dial action, while contact types first gather the contact's phone numbers as Node
 * items: none shows a toast, exactly one dials at once, and more opens a list dialog. The dialog
 * keeps the node list and the video flag in fields so its click handler can map the tapped
 * position back to a node. Every dial path registers a dial action on the activity and then starts
 * a microphone, or microphone and camera, permission check; doDialOutboundAgain builds such
 * actions directly from known numbers.
 */
package com.torbeto.mobile.ezuc.chat.menu;

import android.app.Dialog;
import android.widget.Toast;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.action.DialConfAction;
import com.torbeto.mobile.ezuc.action.DialLocation;
import com.torbeto.mobile.ezuc.action.DialMobileContact;
import com.torbeto.mobile.ezuc.action.DialMobileContact2;
import com.torbeto.mobile.ezuc.action.DialMyContact;
import com.torbeto.mobile.ezuc.action.DialMyContactWithPrefix;
import com.torbeto.mobile.ezuc.action.DialNode;
import com.torbeto.mobile.ezuc.action.DialOne2OneContact;
import com.torbeto.mobile.ezuc.action.DialOutboundNum;
import com.torbeto.mobile.ezuc.action.DialOutboundNum2;
import com.torbeto.mobile.ezuc.bean.ExtenNode;
import com.torbeto.mobile.ezuc.bean.ExtendedSysNode;
import com.torbeto.mobile.ezuc.bean.Node;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.SiteManager;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.EmpExtendedSysPhoneConfig;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.LiteContactHelper;
import com.torbeto.mobile.ezuc.util.MobileAddressBookUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Make call inside chat room
 */
public class DialBaseAction {
    protected final ChatRoomActivity mAct;
    /**
     * The open number picker, the nodes it lists in display order, and the video flag chosen with
     * it. The click handler reads the last two; cleanup clears the list and the dialog but leaves
     * the flag.
     */
    private Dialog mPhoneListDialog;
    private List<Node> mPhoneNodeList;
    private boolean mVideoEnabled = false;

    public DialBaseAction(ChatRoomActivity act) {
        mAct = act;
    }

    /**
     * Dial out from message actions
     * @param dialValue value to dial, a contact jid or a number depending on chat type.
     * @param videoEnabled Video call or not.
     */
    public void doDialOut(String dialValue, boolean videoEnabled) {
        // Runs before any branch, so the keypad is hidden even when no call follows.
        mAct.hideSoftKeypad();

        int chatType = mAct.getChatType();
        switch(chatType) {
            case 1:
            case 2:
                // Conference call
                mAct.setPermissionAction(new DialConfAction(mAct, dialValue));
                mAct.checkMicPermission();
                break;
            // Types 0, 5 and 6 treat dialValue as a contact JID and resolve it to phone numbers
            // before dialing.
            case 0:
                handleEmpContactPickResult(dialValue, videoEnabled);
                break;
            case 5:
                handleMyContactPickResult(dialValue, videoEnabled);
                break;
            case 6:
                handleMobileContactPickResult(dialValue, videoEnabled);
                break;
            // Type 4 and every unlisted type dial dialValue directly; video needs microphone and
            // camera, voice only the microphone.
            case 4:
                mAct.setPermissionAction(new DialLocation(mAct, dialValue, videoEnabled));
                // Check permission
                if (videoEnabled) {
                    mAct.checkMicAndCameraPermission();
                } else {
                    mAct.checkMicPermission();
                }
                break;
            default:
                mAct.setPermissionAction(new DialOutboundNum(mAct, dialValue, videoEnabled));
                // Check permission
                if (videoEnabled) {
                    mAct.checkMicAndCameraPermission();
                } else {
                    mAct.checkMicPermission();
                }
                break;
        }
    }
    private void handleEmpContactPickResult(String contactJid, boolean videoEnabled) {
        LiteContact contact = ContactManager.getContact(mAct, contactJid);
        // An unknown JID returns silently, with no toast, unlike the other contact paths.
        if (contact == null) {
            return;
        }

        // Numbers are collected in this order, which is also the order the picker shows them:
        // extensions, then extended system numbers 1 to 4, then mobile and home.
        ArrayList<Node> phoneNodeList = new ArrayList<>();
        // Add ext number first
        LiteContactHelper.addExtNoByContact(mAct, phoneNodeList, false, contact);

        EmpExtendedSysPhoneConfig empExtendedSysPhoneCfg = PreferencesUtil.getEmpExtendedSysPhoneConfig(mAct);
        // Each extended number is added only when its config flag is on and the contact's value is
        // not blank, and its label comes from the config in the preferred locale. With flags 1 and
        // 3 on and both numbers set, two nodes are added.
        if (empExtendedSysPhoneCfg.isEmpExtendedSystemPhoneFlag1() && StringUtils.isNotBlank(contact.getExtendedPhoneNumber1())) {
            String mainText = empExtendedSysPhoneCfg.getEmpExtendedSysPhoneName1(CommonUtil.getPreferredLocale(mAct));
            phoneNodeList.add(new ExtendedSysNode(contact.getJid(), mainText, contact.getExtendedPhoneNumber1(), false));
        }
        if (empExtendedSysPhoneCfg.isEmpExtendedSystemPhoneFlag2() && StringUtils.isNotBlank(contact.getExtendedPhoneNumber2())) {
            String mainText = empExtendedSysPhoneCfg.getEmpExtendedSysPhoneName2(CommonUtil.getPreferredLocale(mAct));
            phoneNodeList.add(new ExtendedSysNode(contact.getJid(), mainText,contact.getExtendedPhoneNumber2(), false));
        }
        if (empExtendedSysPhoneCfg.isEmpExtendedSystemPhoneFlag3() && StringUtils.isNotBlank(contact.getExtendedPhoneNumber3())) {
            String mainText = empExtendedSysPhoneCfg.getEmpExtendedSysPhoneName3(CommonUtil.getPreferredLocale(mAct));
            phoneNodeList.add(new ExtendedSysNode(contact.getJid(), mainText, contact.getExtendedPhoneNumber3(), false));
        }
        if (empExtendedSysPhoneCfg.isEmpExtendedSystemPhoneFlag4() && StringUtils.isNotBlank(contact.getExtendedPhoneNumber4())) {
            String mainText = empExtendedSysPhoneCfg.getEmpExtendedSysPhoneName4(CommonUtil.getPreferredLocale(mAct));
            phoneNodeList.add(new ExtendedSysNode(contact.getJid(), mainText, contact.getExtendedPhoneNumber4(), false));
        }
        // Add mobile, home phone second.
        LiteContactHelper.addTelephonesByContact(mAct, phoneNodeList, false, contact.getMobilePhone(), contact.getHomePhone(), contact.getJid());

        // Zero numbers shows a toast, exactly one dials at once, and two or more open the picker
        // tagged for this path.
        if (phoneNodeList.isEmpty()) {
            ToastUtil.show(mAct, mAct.getString(R.string.call_no_phone_num_to_dial), Toast.LENGTH_SHORT);
        }
        else if (phoneNodeList.size() == 1) {
            handleContactNodeDialout(phoneNodeList.get(0), videoEnabled);
        }
        else {
            // Ask to choose a number
            showSelectTelephonesForChatRoom(phoneNodeList, DialogTag.SELECT_EMP_LOC_NUMBER, videoEnabled);
        }
    }

    /**
     * Make call with specific address book contact item type and video call or not
     *
     * @param item address book contact item.
     * @param isVideo Video call or not.
     */
    private void handleContactNodeDialout(Node item, boolean isVideo) {
        // The dial action is registered before the permission check starts, the same order used by
        // every dial path in this class.
        mAct.setPermissionAction(new DialNode(mAct, item, isVideo));
        // Check permission
        if (isVideo) {
            mAct.checkMicAndCameraPermission();
        } else {
            mAct.checkMicPermission();
        }
    }
    /**
     * Clean up while select telephones ready to dial.
     */
    private void phoneListDialotCleanUp() {
        mPhoneNodeList = null;

        // Runs both after a pick and from the dismiss listener; the null checks make any later
        // call do nothing.
        if (mPhoneListDialog != null) {
            mPhoneListDialog.dismiss();
            mPhoneListDialog = null;
        }
    }

    /**
     * Tags are passed to the list dialog and read back from the clicked view, telling the shared
     * click handler which dial path the list came from.
     */
    private static class DialogTag {
        static final String SELECT_EMP_LOC_NUMBER = "selectEmpLocNumber";
        static final String SELECT_MY_CONTACT_NUMBER = "selectMyContactNumber";
        static final String SELECT_PHONE_CONTACT_NUMBER = "selectPhoneContactNumber";
    }

    /**
     * Show select telephones dialog for user to dial.
     */
    private void showSelectTelephonesForChatRoom(List<Node> phoneNodeList, final String dialogTag, final boolean videoEnabled) {
        // Closes any earlier picker before the fields are replaced, so the handler always reads
        // the list of the visible dialog.
        phoneListDialotCleanUp();
        mPhoneNodeList = phoneNodeList;
        mVideoEnabled = videoEnabled;

        // Telephones with main text and sub text.
        ArrayList<String> displayValues = new ArrayList<>();

        // A null list yields a picker with no entries.
        if (phoneNodeList != null) {
            for (Node item : phoneNodeList) {
                // handle number display
                if (item instanceof ExtenNode) {
                    ExtenNode extenItem = (ExtenNode) item;
                    // When sites are shown, display site along with extension number
                    if (mAct.isShowSite()) {
                        LiteSite site = SiteManager.getSite(mAct, extenItem.getSiteId());
                        // With sites shown, an extension with main text Ext, site SiteA and sub
                        // text 1001 reads "[Ext SiteA] 1001"; an unknown site drops the name,
                        // giving "[Ext] 1001".
                        displayValues.add("[" + item.getMainText() + (site != null? " " + site.getName() : "") + "] " + item.getSubText());
                    } else {
                        displayValues.add("[" + item.getMainText() + "] " + item.getSubText());
                    }
                } else if (item instanceof ExtendedSysNode) {
                    // Extended system nodes and all other nodes use the same bracketed format as
                    // an extension shown without a site.
                    displayValues.add("[" + item.getMainText() + "] " + item.getSubText());
                } else {
                    displayValues.add("[" + item.getMainText() + "] " + item.getSubText());
                }
            }
        }

        String title = videoEnabled ? mAct.getString(R.string.call_title_select_number_to_call_video) :
                mAct.getString(R.string.call_title_select_number_to_call_phone);

        // Pop up select address book item dialog
        mPhoneListDialog = DialogUtil.createSimpleListViewDialog(mAct, title, displayValues, (view, itemView, position, id) -> {
            // position indexes mPhoneNodeList because displayValues was built from it in the same
            // order. Dialing runs before the cleanup call below, which sets that list to null.
            Object itemTag = view.getTag();
            if (DialogTag.SELECT_EMP_LOC_NUMBER.equals(itemTag)) {
                // Start call process for this item type
                handleContactNodeDialout(mPhoneNodeList.get(position), mVideoEnabled);
            } else if (DialogTag.SELECT_MY_CONTACT_NUMBER.equals(itemTag)) {
                // Second step: start call process for this item type
                handleMyContactNodeDialout(mPhoneNodeList.get(position), mVideoEnabled);
            } else if (DialogTag.SELECT_PHONE_CONTACT_NUMBER.equals(itemTag)) {
                // For mobile contact picks, the contact name is looked up again from the node's
                // JID before dialing.
                Node item = mPhoneNodeList.get(position);
                long contactId = JidUtil.trimMobileContactId(item.getJid());
                String mobileUserName = MobileAddressBookUtil.getName(mAct, contactId);
                // Start call process for this item type
                handleMobileContactNodeDialout(item, mobileUserName, mVideoEnabled);
            }
            // Clean up
            phoneListDialotCleanUp();
        }, dialogTag);
        // Clean up after dismiss
        mPhoneListDialog.setOnDismissListener(dialog -> phoneListDialotCleanUp());
    }

    private void handleMyContactPickResult(String contactJid, boolean videoEnabled) {
        // Check if the contact still exists
        long contactId = JidUtil.trimExternalContactId(contactJid);
        // The JID is reduced to an external contact ID; if the contact is missing, a long toast is
        // shown and no call is made.
        LiteMyContact myContact = ContactManager.getExternalContact(mAct, contactId);
        if (myContact == null) {
            ToastUtil.show(mAct, mAct.getString(R.string.call_notice_contact_deleted), Toast.LENGTH_LONG);
            return;
        }

        List<Node> mobileUserPhoneList = new ArrayList<>();

        // Check company telephone first
        String telephoneNumber = myContact.getCompanyTel();

        // A non-blank company number is listed first, labelled with the office string, ahead of
        // the office, mobile and home numbers added next.
        if (StringUtils.isNotBlank(telephoneNumber)) {
            // Main text: Office
            String workItemTxt = mAct.getString(R.string.abook_office);
            mobileUserPhoneList.add(new Node(contactJid, workItemTxt, telephoneNumber, false));
        }

        // Add other telephones of the contact
        LiteContactHelper.addTelephonesByMyContact(mAct, mobileUserPhoneList, false,
            myContact.getOfficePhone(), myContact.getMobilePhone(), myContact.getHomePhone(), contactJid);

        if (mobileUserPhoneList.isEmpty()) {
            ToastUtil.show(mAct, mAct.getString(R.string.call_no_phone_num_to_dial), Toast.LENGTH_SHORT);
        }
        else if (mobileUserPhoneList.size() == 1) {
            handleMyContactNodeDialout(mobileUserPhoneList.get(0), videoEnabled);
        }
        else {
            // Show select telephone dialog and specify dialog tag for next phase.
            showSelectTelephonesForChatRoom(mobileUserPhoneList, DialogTag.SELECT_MY_CONTACT_NUMBER, videoEnabled);
        }
    }
    /**
     * Make call with specific mobile user and video call or not
     *
     * @param myContactItem user item.
     * @param isVideo Video call or not.
     */
    private void handleMyContactNodeDialout(Node myContactItem, boolean isVideo) {
        // Dials the node's sub text as the number and starts only the microphone check; isVideo is
        // handed to the action.
        mAct.setPermissionAction(new DialMyContact(mAct, myContactItem.getSubText(), myContactItem.getJid(), isVideo));
        mAct.checkMicPermission();
    }
    private void handleMobileContactPickResult(String contactJid, boolean videoEnabled) {
        // Check if mobile contact exists in mobile's address book
        long mobileUserContactId = JidUtil.trimMobileContactId(contactJid);
        // The name is read before the numbers and passed on when exactly one number exists; an
        // empty number list is reported as a deleted contact.
        String mobileUserName = MobileAddressBookUtil.getName(mAct, mobileUserContactId);
        List<Node> mobileUserPhoneList = MobileAddressBookUtil.getPhoneNumberList(mAct, mobileUserContactId);
        if (mobileUserPhoneList.isEmpty()) {
            ToastUtil.show(mAct, mAct.getString(R.string.call_notice_contact_deleted), Toast.LENGTH_LONG);
        }
        else if (mobileUserPhoneList.size() == 1) {
            handleMobileContactNodeDialout(mobileUserPhoneList.get(0), mobileUserName, videoEnabled);
        }
        else {
            // Show select telephone dialog and specify dialog tag for next phase.
            showSelectTelephonesForChatRoom(mobileUserPhoneList, DialogTag.SELECT_PHONE_CONTACT_NUMBER, videoEnabled);
        }
    }
    /**
     * Make call with specific mobile user and video call or not
     *
     * @param mobileUserItem user item.
     * @param mobileUserName  user name.
     * @param isVideo Video call or not.
     */
    private void handleMobileContactNodeDialout(Node mobileUserItem, String mobileUserName, boolean isVideo) {
        // Only the microphone check is started here as well.
        mAct.setPermissionAction(new DialMobileContact2(mAct, mobileUserItem.getSubText(), mobileUserItem.getJid(), mobileUserName, isVideo));
        mAct.checkMicPermission();
    }

    public void doDialOutboundAgain(String phone, Long fromSiteId, String destPhone, boolean isVideoCall) {
        int chatType = mAct.getChatType();

        // If call from site ID is the default PBX site one, set to be null.
        long coreSitePkgId = PreferencesUtil.getSipUsePbxSite(mAct);
        // fromSiteId is checked for null before the comparison unboxes it to long. When it equals
        // the PBX site, for example both 3, it becomes null; the cleared value is used only by the
        // chat type 0 branch.
        if (fromSiteId != null && fromSiteId == coreSitePkgId) {
            fromSiteId = null;
        }

        // Unlike doDialOut, these branches receive the numbers directly and open no picker; types
        // 5 and 6 start only the microphone check.
        if (chatType == 5) {
            // One to one call for my contact.
            mAct.setPermissionAction(new DialMyContactWithPrefix(mAct, destPhone, phone, isVideoCall));
            mAct.checkMicPermission();
        } else if (chatType == 6) {
            // One to one call for phone contact.
            mAct.setPermissionAction(new DialMobileContact(mAct, destPhone, phone, isVideoCall));
            mAct.checkMicPermission();
        } else if (chatType == 4) {
            mAct.setPermissionAction(new DialLocation(mAct, phone, isVideoCall));
            // Check permission
            if (isVideoCall) {
                mAct.checkMicAndCameraPermission();
            } else {
                mAct.checkMicPermission();
            }
        } else if (chatType == 0) {
            mAct.setPermissionAction(new DialOne2OneContact(mAct, destPhone, fromSiteId, phone, isVideoCall));
            // Check permission
            if (isVideoCall) {
                mAct.checkMicAndCameraPermission();
            } else {
                mAct.checkMicPermission();
            }
        } else {
            // Every unlisted chat type dials destPhone as a plain outbound number.
            mAct.setPermissionAction(new DialOutboundNum2(mAct, destPhone, isVideoCall));
            // Check permission
            if (isVideoCall) {
                mAct.checkMicAndCameraPermission();
            } else {
                mAct.checkMicPermission();
            }
        }
    }
}
