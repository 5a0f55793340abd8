/*
 * Hosts the customer info fragment and handles changing the customer's level. initialView puts
 * WeChatInfoFragment into the container and loads the customer by its account key.
 * onClickLevelButton opens a single-choice dialog of five levels with the current one preselected
 * and remembers that level. onItemClick sends the new level through the web agent and writes it
 * into the level label straight away. If an event tagged 8005 arrives, onMessage puts the
 * remembered level back and shows a failure toast.
 */
package com.torbeto.mobile.ezuc.chat;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WeChatInfoActivity extends UCBaseActivity implements AdapterView.OnItemClickListener {

    private String          jid;
    /**
     * Loaded once in initialView and used only to decide whether the level dialog may open; the
     * level itself is read again on each click.
     */
    private LiteCustomer customer = null;
    private String          account;
    private Dialog          levelDialog;
    /**
     * Level shown when the dialog opened; onMessage writes it back into the label on failure.
     */
    private int             oldLevelValue = 0;

    @Override
    public int getViewLayoutId() {
        return R.layout.activity_wechat_info;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage event) {
        // 8005: updating the customer level failed, restore the previous level
        if (event.getTag() != 8005) {
            return;
        }
        // The label belongs to the fragment's layout and is found through the activity's views; it
        // is null when that view is not present.
        TextView v = (TextView) super.findViewById(R.id.textLV);
        if (v != null) {
            v.setText(this.getString(R.string.wechat_level_format, this.oldLevelValue));
        }
        ToastUtil.show(this, this.getString(R.string.common_notice_update_failed), Toast.LENGTH_SHORT);
    }

    @Override
    public void initialView(Bundle savedInstanceState) {
        // Added only on a fresh start; after re-creation the fragment manager restores the
        // fragment it had, so adding another here would duplicate it.
        if(savedInstanceState==null){
            switchPage(new WeChatInfoFragment(), false);
        }
        jid = super.getIntent().getStringExtra("contactJID");
        account = JidUtil.convertKey(jid);
        customer = CustomerManager.getCustomerInfo(this, account);
        Log.i("WeChatInfoActivity", account);
    }

    /**
     * Replaces whatever is in the container; with addToBackStack the back key returns to the
     * previous fragment. commitAllowingStateLoss also commits after the state has been saved, at
     * the cost that such a change may be lost on restore.
     */
    public void switchPage(Fragment fragment, boolean addToBackStack){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragementcontent, fragment);
        if(addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    public void onClickLevelButton(View v) {
        if (this.customer == null) {
            return;
        }
        // A stored level of 0 or a missing customer counts as level 1, so the preselected index
        // lev - 1 is at least 0: level 3 selects row 2, level 0 selects row 0.
        int lev = 1;
        LiteCustomer customer = CustomerManager.getCustomerInfo(this, this.account);
        if (customer != null && customer.getLevel() != 0) {
            lev = customer.getLevel();
        }
        this.oldLevelValue = lev;
        String[] levels = new String[5];
        // Labels are the level string followed by 1 to 5.
        for (int i = 0; i < 5; i++) {
            levels[i] = this.getString(R.string.wechat_level) + (i + 1);
        }

        List<String> levelList = Arrays.asList(levels);
        if (this.levelDialog != null) {
            this.levelDialog.dismiss();
            this.levelDialog = null;
        }
        this.levelDialog = DialogUtil.createSingleSelectListViewDialog(this, this.getString(R.string.wechat_cust_level), levelList, this, false, (lev - 1), DialogTag.LEVEL);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View itemView, int position, long itemId) {
        Log.i("WeChatInfoActivity", "onClickLevelButton");
        if (this.levelDialog != null) {
            this.levelDialog.dismiss();
        }

        Object tag = parent.getTag();
        if (DialogTag.LEVEL.equals(tag)) {
            // Rows are 0-based and levels 1-based: position 2 sends level 3.
            int i = position + 1;
            Log.i("WeChatInfoActivity", "onClickLevelButton:" + i);
            this.getWebAgent().updateCustomerLevel(this.account, i);

            // The label changes before any reply; a failed update is undone by onMessage using
            // oldLevelValue.
            TextView v = (TextView) super.findViewById(R.id.textLV);
            if (v != null) {
                v.setText(this.getString(R.string.wechat_level_format, i));
            }
            else {
                Log.i("WeChatInfoActivity", "onClickLevelButtonXXX:" + i);
            }
        }
    }

    private static class DialogTag {
        static final String LEVEL = "LEVEL";
    }

}
