/*
 * Receives the contacts picked on another screen and turns them into display names, which the chat
 * room inserts into the message being written. Callers start that screen through getLauncher. On a
 * successful result, the callback reads the "jidList" string list 200 ms later, maps the
 * "__ALL_FAKE_CONTACT_ID__" marker to "All" and looks up the other ids in the contact database.
 */
package com.torbeto.mobile.ezuc.chat.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.manager.ContactManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SelectionAction {
    private final ChatRoomActivity mActivity;
    private final ActivityResultLauncher<Intent> launcher;

    public SelectionAction(ChatRoomActivity mActivity) {
        this.mActivity = mActivity;
        this.launcher = mActivity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Intent data = result.getData();
                    if (data.getExtras() == null) {
                        return;
                    }

                    Bundle bd = data.getExtras();
                    mActivity.mHandler.postDelayed(() -> {
                                String jidName;
                                List<String> nameList;
                                // A result without a jidList is logged and ignored, so no names
                                // are added.
                                ArrayList<String> selectedJids = bd.getStringArrayList("jidList");
                                if (selectedJids == null) {
                                    Log.e("ChatRoomActivity", "SELECT_CONTACTS_FOR_NAME selectedJids is null");
                                    return;
                                }

                                nameList = new ArrayList<>();
                                // A set is used so that a jid chosen twice is looked up only once.
                                // The marker is matched ignoring case.
                                HashSet<String> uid = new HashSet<>();

                                // The "All" entry is placed before every looked-up name. For
                                // example, [a, __ALL_FAKE_CONTACT_ID__] gives ["All", short name
                                // of a].
                                for (String jid : selectedJids) {
                                    if ("__ALL_FAKE_CONTACT_ID__".equalsIgnoreCase(jid))
                                        nameList.add("All");
                                    else
                                        uid.add(jid);
                                }

                                // Names follow the order in which the database lookup returns
                                // contacts, because the id set keeps no selection order.
                                List<LiteContact> contacts = UCDBContact.getContactsByJids(mActivity, uid);
                                for (int i = 0; i < contacts.size(); i++) {
                                    jidName = ContactManager.getContactShortName(mActivity, contacts.get(i));
                                    nameList.add(jidName);
                                }
                                mActivity.addFromNameToMsgNoAt(nameList);
                            }
                            , 200);
                }
            }
        );

    }

    public ActivityResultLauncher<Intent> getLauncher() {
        return launcher;
    }
}
