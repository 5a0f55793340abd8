/*
 * Shows a pre-dial check for an outbound call. The constructor parses a server JSON result into a
 * blacklist notice and a list of past call records, then builds the view from them. If the number
 * is blacklisted, the dial button stays disabled and the add-to-blacklist button is hidden.
 * Otherwise the user may dial, which passes the request parameters to DialoutManager, or may open
 * AddNumToOutboundBlackListDialog. PhoneHistoryAdapter renders rows from the shared record array,
 * and tapping a row that has a recording plays it through SystemRecordingAction.
 */
package com.torbeto.mobile.ezuc.outboundfilter;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.SysRecordingItem;
import com.torbeto.mobile.ezuc.manager.DialoutManager;
import com.torbeto.mobile.ezuc.manager.action.SystemRecordingAction;
import com.torbeto.mobile.ezuc.phone.SystemRecordingDialog;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.DateTimeUtil;
import com.torbeto.mobile.view.FormatterMap;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DialoutBlockCheckDialog extends Dialog implements View.OnClickListener, ListView.OnItemClickListener {

    private final FragmentActivity mAct;
    /**
     * Response read only by handleData, using the optional keys blackList, contactRecordSize and
     * contactRecords.
     */
    private final JSONObject mDataObj;
    /**
     * Dial request parameters, passed unchanged to DialoutManager.doDialOut and read for the
     * phoneNum key when adding to the blacklist.
     */
    private final JSONObject mParaObj;
    /**
     * Formatted blacklist notice. It stays null when the response has no blackList entry, and that
     * null is what enables dialing in the constructor.
     */
    private String blockingInfo = null;
    /**
     * Label above the history list; while it is null or blank, both the label and the list are
     * hidden.
     */
    private String callHistoryInfo = null;
    /**
     * Total record count reported in the response, which may differ from the number of records
     * actually sent.
     */
    private int contactRecordSize = 0;
    // Per record: 0 source, 1 dialed number, 2 start time, 3 duration, 4 result text, 5 CallResultType, 6 RecordingItem
    private Object [][] contactRecordData = null;
    private PhoneHistoryAdapter adapter = null;
    /**
     * The three buttons are kept so their row weights can be rebalanced depending on whether the
     * blacklist button is shown.
     */
    private final TextView mSubmitBtn;
    private final TextView mAddToBlackListBtn;
    private final TextView mCancelBtn;

    public DialoutBlockCheckDialog(FragmentActivity context, JSONObject dataObj, JSONObject paraObj) {
        super(context, R.style.voicemail_playback_dialog);
        mAct = context;
        mDataObj = dataObj;
        mParaObj = paraObj;
        // Must run before the view is built, because the branches below read blockingInfo and
        // callHistoryInfo, which are set there. getContext already works after the super call.
        handleData();
        setContentView(R.layout.fragment_phone_block);
        setCanceledOnTouchOutside(true);
        TextView title = findViewById(R.id.title);
        title.setText(R.string.outbound_check_contact_records_dialog_title);

        mSubmitBtn = findViewById(R.id.submitBtn);
        mSubmitBtn.setOnClickListener(this);
        // Dial starts grey and disabled; only the branch with no blacklist notice turns it blue
        // and enables it.
        mSubmitBtn.setTextColor(ContextCompat.getColor(context, R.color.LightDarkGray));
        mSubmitBtn.setEnabled(false);

        mAddToBlackListBtn = findViewById(R.id.addToBlackListBtn);
        mAddToBlackListBtn.setOnClickListener(this);

        mCancelBtn = findViewById(R.id.cancelBtn);
        mCancelBtn.setOnClickListener(this);

        TextView blockingInfoLabel = findViewById(R.id.blockingInfoLabel);
        TextView blockingInfoTextView = findViewById(R.id.blockingInfo);
        blockingInfoTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Both weight sets sum to 13, so the row keeps the same proportions. 6.5/0/6.5 splits the
        // row between dial and cancel once the blacklist button is gone, and 4/5/4 shares it among
        // all three buttons.
        if (StringUtils.isNotBlank(blockingInfo)) {
            blockingInfoLabel.setVisibility(View.VISIBLE);
            blockingInfoTextView.setVisibility(View.VISIBLE);
            blockingInfoTextView.setText(blockingInfo);
            mAddToBlackListBtn.setVisibility(View.GONE);
            ((TableRow.LayoutParams)mSubmitBtn.getLayoutParams()).weight = 6.5f;
            ((TableRow.LayoutParams)mAddToBlackListBtn.getLayoutParams()).weight = 0.0f;
            ((TableRow.LayoutParams)mCancelBtn.getLayoutParams()).weight = 6.5f;
        } else {
            blockingInfoLabel.setVisibility(View.GONE);
            blockingInfoTextView.setVisibility(View.GONE);
            mSubmitBtn.setTextColor(ContextCompat.getColor(context, R.color.DodgerBlue));
            mSubmitBtn.setEnabled(true);
            mAddToBlackListBtn.setVisibility(View.VISIBLE);
            ((TableRow.LayoutParams)mSubmitBtn.getLayoutParams()).weight = 4.0f;
            ((TableRow.LayoutParams)mAddToBlackListBtn.getLayoutParams()).weight = 5.0f;
            ((TableRow.LayoutParams)mCancelBtn.getLayoutParams()).weight = 4.0f;
        }

        TextView phoneHistoryLabel = findViewById(R.id.phoneHistoryLabel);
        ListView listView = findViewById(R.id.phoneHistoryList);
        listView.setOnItemClickListener(this);
        // The list appears only when handleData produced a label. If parsing threw before reaching
        // the label, the history section stays hidden.
        if (StringUtils.isNotBlank(callHistoryInfo)) {
            phoneHistoryLabel.setVisibility(View.VISIBLE);
            phoneHistoryLabel.setText(callHistoryInfo);
            adapter = new PhoneHistoryAdapter();
            adapter.setContent(contactRecordData);
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
        } else {
            phoneHistoryLabel.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }

    }

    /**
     * Plays the recording for the tapped row, if there is one. Slot 6 holds a RecordingItem only
     * when the record had a key, site id and contact record id. Its fields are copied into a
     * SysRecordingItem and handed to SystemRecordingAction together with the dialed number from
     * slot 1; the playback callbacks do nothing here.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object[] contentItem = (Object[]) parent.getItemAtPosition(position);
        Object recordItemObj = contentItem[6];
        if (recordItemObj != null) {
            RecordingItem recordingItem = (RecordingItem) recordItemObj;
            SysRecordingItem sysRecordingItem = new SysRecordingItem();
            sysRecordingItem.setContactRecordId(recordingItem.getContactRecordId());
            sysRecordingItem.setEncodedRecordKey(recordingItem.getKey());
            sysRecordingItem.setFileSize(recordingItem.getFileSize());
            sysRecordingItem.setRecordSiteId(recordingItem.getSiteId());
            sysRecordingItem.setStartTime(recordingItem.getStartTime());

            SystemRecordingAction action = new SystemRecordingAction(mAct, (String) contentItem[1], recordingItem.getContactRecordId(), sysRecordingItem, new SystemRecordingDialog.VoiceDialogListener() {
                @Override
                public void startPlay(long position) {
                }

                @Override
                public void onDismiss(long position) {
                }

                @Override
                public void completePlay(long position) {
                }
            });
            action.execute();
        }
    }

    /**
     * Each button closes this dialog. Dial forwards the original request parameters, and the
     * blacklist button first opens the add dialog for the number under the phoneNum key.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancelBtn) {
            dismiss();
        } else if (id == R.id.submitBtn) {
            DialoutManager.doDialOut(mAct, mParaObj);
            dismiss();
        } else if (id == R.id.addToBlackListBtn) {
            try {
                final String blackPhoneNum = mParaObj.getString("phoneNum");
                AddNumToOutboundBlackListDialog addNumToOutboundBlackListDialog = new AddNumToOutboundBlackListDialog(mAct, blackPhoneNum);
                addNumToOutboundBlackListDialog.show();
            } catch (Throwable th) {
                Log.e("DialoutBlockCheckDialog", "ERROR:" + th.getLocalizedMessage(), th);
            }
            dismiss();
        }
    }

    /**
     * Fills blockingInfo, contactRecordSize, contactRecordData and callHistoryInfo from mDataObj.
     * Any exception, such as a missing required key or a non-numeric timestamp, is logged and
     * stops parsing, so fields already set keep their values and later ones stay at their
     * defaults.
     */
    private void handleData() {
        try {
            Context context = getContext();
            // A blackList entry requires number, reason, updateUserDispName and lastUpdateTime.
            // The time is a string of epoch milliseconds, shown as yyyy/MM/dd HH:mm in the default
            // locale.
            if (mDataObj.has("blackList")) {
                JSONObject o = mDataObj.getJSONObject("blackList");
                String blackNum = o.getString("number");
                String reason = o.getString("reason");
                String updateUserDispName = o.getString("updateUserDispName");
                String strUpdateTime = o.getString("lastUpdateTime");
                Date dateUpdateTime = new Date();
                dateUpdateTime.setTime(Long.parseLong(strUpdateTime));
                blockingInfo = context.getString(R.string.outbound_check_blocking_alert,
                        blackNum,
                        FormatterMap.format(
                                "yyyy/MM/dd HH:mm",
                                Locale.getDefault(),
                                dateUpdateTime),
                        updateUserDispName,
                        reason);
            }
            if (mDataObj.has("contactRecordSize")) {
                contactRecordSize = mDataObj.getInt("contactRecordSize");
            }
            if (mDataObj.has("contactRecords")) {
                JSONArray ca = mDataObj.getJSONArray("contactRecords");
                // Seven slots per record, laid out as in the field comment; a slot whose key is
                // absent stays null.
                contactRecordData =  new Object [ca.length()][7];
                for (int i = 0; i < ca.length(); i++) {
                    JSONObject o = ca.getJSONObject(i);
                    String srcType = o.getString("srcType");
                    // The source falls back to the extension, or to empty text; employee and
                    // location sources use their display name when one is present.
                    String strSrcName = o.has("srcExt")? o.getString("srcExt"): "";
                    contactRecordData[i][0] = strSrcName;
                    if ("EMPLOYEE".equals(srcType) || "LOCATION".equals(srcType)) {
                        if (o.has("srcDispName")) {
                            contactRecordData[i][0] = o.getString("srcDispName");
                        }
                    }
                    // When smask is 1, the dialed number is shown as received. Otherwise it goes
                    // through fuzzyNum, but only if the fuzzy outbound preference is on.
                    final boolean smaskMode = o.has("smask") && o.getInt("smask") == 1;
                    if (o.has("dstDialExt")) {
                        String dstDialExt = o.getString("dstDialExt");
                        if (!smaskMode && PreferencesUtil.isFuzzyOutboundNumber(context)) {
                            dstDialExt = WebAgent.getInstance(context).fuzzyNum(dstDialExt);
                        }
                        contactRecordData[i][1] = dstDialExt;
                    }
                    if (o.has("startTime")) {
                        long startTime = o.getLong("startTime");
                        // The start time is pre-formatted here, so the adapter only sets text.
                        contactRecordData[i][2] = DateTimeUtil.getTimeStr(context, startTime, true);
                    }
                    if (o.has("duration")) {
                        contactRecordData[i][3] = o.getString("duration");
                    }
                    if (o.has("dialResult")) {
                        // Maps the numeric code to a label. A code with no branch, such as
                        // NO_DIAL_TIME_QUOTA_EXHAUSTED or an unknown id for which getValue returns
                        // null, leaves the text empty. The enum value, possibly null, is still
                        // stored in slot 5 for the adapter.
                        CallResultType dialResult = CallResultType.getValue(o.getInt("dialResult"));
                        String callResult = "";
                        if (dialResult == CallResultType.ANSWERED)
                            callResult = context.getString(R.string.contactRecord_status_option_answered);
                        else if (dialResult == CallResultType.NO_ANSWERED)
                            callResult = context.getString(R.string.contactRecord_status_option_noanswer);
                        else if (dialResult == CallResultType.BUSY)
                            callResult = context.getString(R.string.contactRecord_status_option_busy);
                        else if (dialResult == CallResultType.DND)
                            callResult = context.getString(R.string.contactRecord_status_option_dnd);
                        else if (dialResult == CallResultType.TRANSFER)
                            callResult = context.getString(R.string.contactRecord_status_option_transferred);
                        else if (dialResult == CallResultType.CANCELED_CALLER_HANGUP)
                            callResult = context.getString(R.string.contactRecord_status_option_canceled);
                        else if (dialResult == CallResultType.CANCELED_ANSWERED_ELSEWHERE)
                            callResult = context.getString(R.string.contactRecord_status_option_answeredelsewhere);
                        else if (dialResult == CallResultType.BLOCKED)
                            callResult = context.getString(R.string.contactRecord_status_option_block);
                        else if (dialResult == CallResultType.FAILED_UNKNOWN)
                            callResult = context.getString(R.string.contactRecord_status_option_failed);
                        else if (dialResult == CallResultType.FAILED_ROUTIG_ERROR)
                            callResult = context.getString(R.string.contactRecord_status_option_failed_routing_error);
                        else if (dialResult == CallResultType.FAILED_CONGESTION)
                            callResult = context.getString(R.string.contactRecord_status_option_failed_congestion);
                        else if (dialResult == CallResultType.NO_DIAL_RUN_OUT_TIME)
                            callResult = context.getString(R.string.contactRecord_status_option_totalTimeOver);
                        else if (dialResult == CallResultType.NO_DIAL_NO_PERMISSION)
                            callResult = context.getString(R.string.contactRecord_status_option_noPermission);
                        else if (dialResult == CallResultType.NO_DIAL_IN_BLOCK_LIST)
                            callResult = context.getString(R.string.contactRecord_status_option_inBlockList);
                        else if (dialResult == CallResultType.NO_DIAL_FORBIDDEN_TIME)
                            callResult = context.getString(R.string.contactRecord_status_option_forbiddenTime);
                        else if (dialResult == CallResultType.NO_DIAL_WRONG_NO)
                            callResult = context.getString(R.string.contactRecord_status_option_wrong_no);
                        contactRecordData[i][4] = callResult;
                        contactRecordData[i][5] = dialResult;
                    }
                    // A recording needs all three keys. startTime is also read here, and the file
                    // size stays zero when recordFileSize is absent.
                    if (o.has("encodedRecordKey") && o.has("recordSiteId") && o.has("contactRecordId")) {
                        RecordingItem record = new RecordingItem();
                        record.setKey(o.getString("encodedRecordKey"));
                        record.setSiteId(o.getLong("recordSiteId"));
                        record.setContactRecordId(o.getLong("contactRecordId"));
                        record.setStartTime(o.getLong("startTime"));
                        if (o.has("recordFileSize")) {
                            record.setFileSize(o.getLong("recordFileSize"));
                        }
                        contactRecordData[i][6] = record;
                    }
                }
            }
            // Example: a reported size of 25 with 10 records sent fills the long title with 25 and
            // 10, while equal counts use the short title with the single count.
            if (contactRecordSize != this.contactRecordData.length) {
                callHistoryInfo = context.getString(R.string.outbound_check_contact_history_title, String.valueOf(contactRecordSize), String.valueOf(this.contactRecordData.length));
            } else {
                callHistoryInfo = context.getString(R.string.outbound_check_contact_history_title_short, String.valueOf(contactRecordSize));
            }
        } catch (Exception e) {
            Log.e("DialoutBlockCheckDialog", "ERROR:" + e.getMessage(), e);
        }
    }

    /**
     * Presents the shared record array as list rows. setContent must be called before the adapter
     * is attached, because getCount reads the array length.
     */
    private static class PhoneHistoryAdapter extends BaseAdapter {

        private Object [][] contactRecordAry = null;

        public void setContent(Object [][] contactRecordAry) {
            this.contactRecordAry = contactRecordAry;
        }

        @Override
        public int getCount() {
            return contactRecordAry.length;
        }

        @Override
        public Object getItem(int position) {
            return contactRecordAry[position];
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is offered, then overwrites every field so
            // reused rows show no stale data.
            if (convertView==null) {
                convertView = View.inflate(parent.getContext(), R.layout.phone_history_list_item_for_dialcheck, null);
            }
            TextView callNumber = convertView.findViewById(R.id.callNumber);
            Object[] contentItem = contactRecordAry[position];
            // The first line combines the source from slot 0 and the dialed number from slot 1
            // using the call_transfer_format string.
            callNumber.setText(parent.getContext().getString(R.string.call_transfer_format, contentItem[0], contentItem[1]));
            TextView callStatus = convertView.findViewById(R.id.callStatus);
            // Answered calls show their duration from slot 3; every other outcome shows the result
            // text from slot 4.
            if (contentItem[5] == CallResultType.ANSWERED) {
                callStatus.setText((String) contentItem[3]);
            } else {
                callStatus.setText((String) contentItem[4]);
            }
            TextView callTime = convertView.findViewById(R.id.callTime);
            callTime.setText((String) contentItem[2]);
            ImageView callRecording = convertView.findViewById(R.id.callRecording);
            // The recording icon appears only for rows that onItemClick can play.
            if (contentItem[6] == null) {
                callRecording.setVisibility(View.GONE);
            } else {
                callRecording.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }


}
