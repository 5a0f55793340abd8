/*
 * Resolves a phone string to a call target by trying sources in a fixed order and stopping at the
 * first hit: extension lookup in the company directory, then (PSTN calls only) a meet-me
 * conference room, then a directory contact's phone number, then an external contact, and finally
 * the device address book when READ_CONTACTS is granted. Each hit fills a PhoneMatcherResult with
 * a jid, display names, a MatchType constant and the matched record where one was loaded. Input
 * that is null or contains '*', or that matches no source, yields null, so callers must handle a
 * null result.
 */
package com.torbeto.mobile.ezuc.manager;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.mobile.ezuc.bean.EmployeeMatchInfo;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.MobileAddressBookUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.Map;

public class PhoneMatcher {

    /**
     * isPstnCall decides whether the meet-me room check runs, and it is passed on unchanged to
     * both phone-number lookups.
     */
    public static PhoneMatcherResult match(Context context, String phone, boolean isPstnCall) {

        PhoneMatcherResult result = new PhoneMatcherResult();

        // Strings containing '*' are rejected before any database work; the result object created
        // above is then simply discarded.
        if (phone == null || phone.contains("*")){
            return null;
        }

        EmployeeMatchInfo matchInfo;

        // The extension lookup is scoped by the prefix of the site stored as the SIP PBX site;
        // SiteManager returns an empty string when that site is unknown.
        matchInfo = UCDBContact.getTargetJidByExt(context, phone,
                SiteManager.getSitePrefixById(context, PreferencesUtil.getSipUsePbxSite(context)), UCDBSite.getAllSites(context));

        if (matchInfo != null) {
            result.setTargetJid(matchInfo.getJid());
            // The jid-derived key is only a fallback name; the employee and location branches
            // below overwrite it with the contact's own name.
            result.setTargetName(JidUtil.convertKey(matchInfo.getJid()));

            LiteSite site = UCDBSite.getSiteByPrefix(context, matchInfo.getSitePrefix());

            // With no site for the matched prefix, targetSiteId stays null.
            if(site != null) {
                result.setTargetSiteId(site.getId());
            }

            LiteContact contact = ContactManager.getContact(context, matchInfo.getJid());
            // If no contact is loaded, or the jid is neither an employee nor a location jid, the
            // result keeps only the jid, key name and site id, and no match type is set.
            if(contact != null) {
                if(JidUtil.isEmployeeJid(result.getTargetJid())) {
                    result.setMatchType(PhoneMatcherResult.MatchType.EMP_EXT);
                    result.setTargetName(ContactManager.getNonEnglishName(contact));
                    result.setTargetEngName(ContactManager.getFullEnglishName(contact));
                    result.setExt(matchInfo.getExt());
                    result.setContact(contact);
                } else if(JidUtil.isLocationJid(result.getTargetJid())) {
                    result.setMatchType(PhoneMatcherResult.MatchType.LOCATION_EXT);
                    result.setTargetName(ContactManager.getContactFullName(contact));
                    result.setTargetEngName(null);
                    result.setExt(matchInfo.getExt());
                    result.setContact(contact);
                }
            }
        } else {
            if(isPstnCall) {
                String prefix = OutboundPrefixManager.getMeetmePrefix(context);
                // The room number is whatever follows the meet-me prefix; for example, prefix "9"
                // and phone "9123" look up room "123".
                if (phone.startsWith(prefix)) {
                    LiteConferenceRoom room = UCDBConf.getConfRoomByRoomNo(context, phone.substring(prefix.length()));
                    if (room != null) {
                        result.setMatchType(PhoneMatcherResult.MatchType.CONFERENCE_CHAT_ROOM);
                        result.setTargetJid(room.getChatRoomId());
                        result.setTargetName(room.getName());
                        return result;
                    } else {
                        // A number that carries the meet-me prefix but names no room returns null
                        // at once, without trying any contact lookup.
                        return null;
                    }
                }
            }



            String jid = UCDBContact.getMatchedContactJidByPhoneNo(context, phone, isPstnCall);
            if (jid != null) {
                result.setTargetJid(jid);
                result.setMatchType(PhoneMatcherResult.MatchType.EMPLOYEE);
                LiteContact contact = ContactManager.getContact(context, jid);
                if (contact != null) {
                    result.setTargetName(ContactManager.getNonEnglishName(contact));
                    result.setTargetEngName(ContactManager.getFullEnglishName(contact));
                    result.setContact(contact);
                } else {
                    // Without a loaded contact, the name falls back to the jid key while the match
                    // type stays EMPLOYEE.
                    result.setTargetName(JidUtil.convertKey(jid));
                }
            } else {
                long externalId = UCDBExternalContact.getMatchedExternalContactIdByPhoneNo(context, phone, isPstnCall);
                // -1 means no external contact has this number.
                if(externalId != -1) {
                    LiteMyContact contact = UCDBExternalContact.getExternalContactById(context, externalId);
                    if (contact != null) {
                        result.setMatchType(PhoneMatcherResult.MatchType.MY_CONTACT);
                        // External contacts get a synthetic jid built from their id, so id 42
                        // gives "42@externalcontact".
                        jid = externalId + "@externalcontact";
                        result.setTargetJid(jid);
                        result.setTargetName(contact.getName());
                        result.setMyContact(contact);
                    } else {
                         // If the record cannot be loaded, only the name is set, to the synthetic
                         // jid; targetJid and the match type stay unset.
                         jid = externalId + "@externalcontact";
                        result.setTargetName(jid);
                    }
                } else {

                    //If permission READ_CONTACT is granted
                    if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS)
                            == PackageManager.PERMISSION_GRANTED) {

                        // The returned map carries CONTACT_ID as an Integer and CONTACT_NAME as a
                        // String; the id becomes a synthetic jid such as "7@mobilecontact".
                        Map<String, Object> contactData = MobileAddressBookUtil.getMatchedPhoneContactIdByPhoneNo(context, phone, isPstnCall);
                        if (contactData != null) {
                            Integer contactId = (Integer) contactData.get("CONTACT_ID");
                            String contactName = (String) contactData.get("CONTACT_NAME");
                            result.setMatchType(PhoneMatcherResult.MatchType.MOBILE_CONTACT);
                            jid = contactId + "@mobilecontact";
                            result.setTargetJid(jid);
                            result.setTargetName(contactName);
                            return result;
                        }

                    }

                    // Reached when no address-book entry matches or the READ_CONTACTS permission
                    // is not granted.
                    return null;

                }

            }
        }

        return result;
    }
}
