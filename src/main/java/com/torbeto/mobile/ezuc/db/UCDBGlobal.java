/*
 * Wipes per-user data by emptying many tables in turn through each table class's delete-all
 * method, fax records included, and calls UserDatabaseManager.reset last. The calls run in
 * sequence, so if one throws, the ones after it, the reset included, do not run.
 */
package com.torbeto.mobile.ezuc.db;

import android.content.Context;

import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;

public class UCDBGlobal extends UCDBBase {

    public static void cleanPersonalData(Context context) {
        _log("UCDBGlobal", "cleanPersonalData....");
        UCDBContact.deleteAllEmpContacts(context);
        UCDBContact.deleteAllLocationContacts(context);
        UCDBSite.deleteAllSites(context);
        UCDBSite.deleteAllOutboundPrefixs(context);
        UCDBConf.deleteAllConfRooms(context);
        UCDBGroup.deleteGroups(context);
        UCDBExternalContact.deleteAllExternalContacts(context);
        UCDBVoiceMsg.deleteAllVoiceData(context);
        UCDBCustomer.deleteAllCustomerData(context);
        UCDBRemoteMark.deleteAllRemoteMarks(context);
        UCDBMessage.deleteAllMessages(context);
        UCDBChatRoom.deleteAllChatRooms(context);
        UCDBBulletin.deleteAllBulletin(context);
        UCDBMessageChannel.deleteAllMessageChannels(context);
        UCDBDeletedJidContact.deleteAllDeletedJidContacts(context);
        UCDBFaxDoc.deleteAllFaxes(context);
        UCDBRecording.deleteAllRecording(context);
        UCDBPunchRecord.deleteAllPunchRecords(context);
        UCDBDept.deleteAllDepts(context);
        UserDatabaseManager.reset(context);
        _log("UCDBGlobal", "cleanPersonalData end");
    }
}
