/*
 * Lets the user close a customer-service case for one contact by choosing a top-level category, an
 * optional subcategory and an optional memo. The categories come from a JSON array kept in
 * preferences, parsed once into categoryArray, where each entry is linked to its parent by its
 * "parent" id. onClickCategory lists the entries whose parent is 0, onItemClick records the pick
 * and shows the subcategory row only when the pick has children, and onClickSubcategory lists
 * those children. The two JSONObject lists map a dialog position back to its entry. onClickClose
 * needs a category and sends the most specific id chosen.
 */
package com.torbeto.mobile.ezuc.chat;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeChatCloseActivity extends UCBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private String jid;
    /**
     * Conversion of jid through JidUtil.convertKey; this is the account the close request is sent
     * for.
     */
    private String         account;
    private LinearLayout   subcategoryLinearLayout = null;
    private TextView        category1                = null;
    private TextView       category2                = null;
    private Dialog         categoryDialog;
    private Dialog         subcategoryDialog;
    /**
     * Holds top-level and child entries together; onClickSubcategory reads it too, so it is filled
     * only by onClickCategory.
     */
    private JSONArray      categoryArray            = null;
    /**
     * Rebuilt each time the category dialog opens, in the same order as its rows, so a clicked
     * position indexes this list.
     */
    private List<JSONObject> categoryJSList           = null;
    private List<JSONObject> subcategoryJSList        = null;
    /**
     * Set to -1 until the first category pick; onItemClick compares against it to see whether the
     * category changed.
     */
    private int            categorySelectIndex      = -1;
    /**
     * A value of -1 means no category yet, which blocks onClickClose; otherwise it is the parent
     * id that subcategories are matched against.
     */
    private long           categoryId               = -1;
    /**
     * Stays -1 when no subcategory is chosen, and onClickClose then sends categoryId instead.
     */
    private long           subcategoryId            = -1;

    @Override
    public int getViewLayoutId() {
        return R.layout.activity_wechat_close;
    }

    @Override
    public void initialView(Bundle savedInstanceState) {
        TitleBarController tc = getTitleBarController();
        tc.reset();
        tc.enableNaviBackGroup(v -> onBackClicked());
        tc.enableMainTitle(R.string.wechat_title_closed_case_list);

        getSearchBarController().showSearch(false);

        subcategoryLinearLayout = (LinearLayout) super.findViewById(R.id.category_line2);
        // Hidden at start; onItemClick shows it only once the chosen category has at least one
        // child entry.
        subcategoryLinearLayout.setVisibility(View.GONE);

        category1   = (TextView) super.findViewById(R.id.category1);
        category2   = (TextView) super.findViewById(R.id.category2);

        jid        = super.getIntent().getStringExtra("contactJID");
        account = JidUtil.convertKey(jid);
    }

    private void onBackClicked() {
        super.setResult(Activity.RESULT_CANCELED);
        super.finish();
    }

    @Override
    public void onClick(View v) {
        // The dialogs' cancel button closes whichever dialog is open; the references are cleared
        // so later checks see no dialog.
        if (v.getId() == R.id.negativebtn) {
            if (this.categoryDialog != null) {
                this.categoryDialog.dismiss();
                this.categoryDialog = null;
            }
            if (this.subcategoryDialog != null) {
                this.subcategoryDialog.dismiss();
                this.subcategoryDialog = null;
            }
        }
    }

    public void onClickCategory(View v) {
        // init category
        String json = PreferencesUtil.getString(this, "customer.service.cotegory", null);
        // A missing or blank preference shows a "no item" toast and opens no dialog.
        if (StringUtils.isBlank(json)) {
            ToastUtil.show(v.getContext(), this.getString(R.string.common_no_item_all), Toast.LENGTH_SHORT);
            return;
        }
        // Parsed only once, so later clicks reuse the cached array even if the preference changes
        // meanwhile.
        if (this.categoryArray == null) {
            try {
                this.categoryArray = new JSONArray(json);
            }
            catch (JSONException e) {
                // On a parse error categoryArray stays null, so the next click tries to parse
                // again.
                Log.e("WeChatCloseActivity", "onClickCategory", e);
                ToastUtil.show(v.getContext(), this.getString(R.string.common_no_item_all), Toast.LENGTH_SHORT);
                return;
            }
        }
        try {
            List<String> categoryList = new ArrayList<String>();
            JSONArray    categoryArray          = this.categoryArray;
            this.categoryJSList  = new ArrayList<JSONObject>();
            for (int i = 0; i < categoryArray.length(); i++) {
                JSONObject jo = categoryArray.getJSONObject(i);
                // Only entries whose parent is 0 are top level: with {id 5, parent 0} and {id 9,
                // parent 5}, only id 5 is listed.
                if (jo.getLong("parent") != 0) {
                    continue;
                }
                categoryList.add(jo.getString("name"));
                this.categoryJSList.add(jo);
            }
            // Any earlier dialog is dismissed first so only one category dialog is shown at a
            // time.
            if (this.categoryDialog != null) {
                this.categoryDialog.dismiss();
                this.categoryDialog = null;
            }
            this.categoryDialog = DialogUtil.createSimpleListViewDialog(this, this.getString(R.string.wechat_select_category), categoryList, this, DialogTag.CATEGORY);
        }
        catch (JSONException e) {
            // A missing "parent" or "name" key stops the loop here; no dialog is created by this
            // call and categoryJSList may hold only part of the entries.
            Log.e("WeChatCloseActivity", "onClickCategory fail", e);
        }
    }

    public void onClickSubcategory(View v) {
        try {
            List<String> subcategoryList = new ArrayList<String>();
            List<JSONObject> subcategoryJs      = new ArrayList<JSONObject>();
            JSONArray    categoryArray     = this.categoryArray;
            for (int i = 0; i < categoryArray.length(); i++) {
                JSONObject jo = categoryArray.getJSONObject(i);
                // Children of the current category: with categoryId 5, the entry {id 9, parent 5}
                // is listed.
                if (jo.getLong("parent") != this.categoryId) {
                    continue;
                }
                subcategoryList.add(jo.getString("name"));
                subcategoryJs.add(jo);
            }
            // No children: no dialog opens and the previous subcategoryJSList is kept.
            if (subcategoryList.isEmpty()) {
                return;
            }

            // Stored only after a non-empty list is built, so it matches the dialog about to be
            // shown.
            this.subcategoryJSList = subcategoryJs;
            if (this.subcategoryDialog != null) {
                this.subcategoryDialog.dismiss();
                this.subcategoryDialog = null;
            }
            this.subcategoryDialog = DialogUtil.createSimpleListViewDialog(this, this.getString(R.string.wechat_select_category), subcategoryList, this, DialogTag.SUBCATEGORY);
        }
        catch (JSONException e) {
            Log.e("WeChatCloseActivity", "onClickSubcategory fail", e);
        }
    }

    public void onClickCancel(View v) {
        super.setResult(Activity.RESULT_CANCELED);
        super.finish();


    }

    public void onClickClose(View v) {
        if (this.categoryId == -1) {
            ToastUtil.show(v.getContext(), this.getString(R.string.wechat_alert_select_category), Toast.LENGTH_SHORT);
            return;
        }

        // Pending messages for this contact are deleted locally before the close request is sent.
        UserDatabaseManager.deletePendingMessage(this, jid);
        EditText editText = (EditText) super.findViewById(R.id.edtMemo);
        // Sends the subcategory if one was picked, else the category: categoryId 5 with
        // subcategoryId 9 sends 9, with subcategoryId -1 it sends 5. The memo may be empty.
        this.getWebAgent().setCustomerServiceDone(this.account, this.subcategoryId > -1 ? this.subcategoryId : this.categoryId, editText.getText().toString());

        super.setResult(Activity.RESULT_OK);
        super.finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
        // Both dialogs are dismissed on any pick; the list's tag then tells which dialog the click
        // came from.
        if (this.categoryDialog != null) {
            this.categoryDialog.dismiss();
            this.categoryDialog = null;
        }
        if (this.subcategoryDialog != null) {
            this.subcategoryDialog.dismiss();
            this.subcategoryDialog = null;
        }

        Object tag = parent.getTag();
        if (DialogTag.CATEGORY.equals(tag)) {
            Log.i("WeChatCloseActivity", "CATEGORY position:" + position);
            // Picking a different category drops the old subcategory: picks at position 0 then 2
            // reset subcategoryId and clear category2, while picking 2 again keeps them. The first
            // pick has nothing to clear.
            if (this.categorySelectIndex != position && this.categorySelectIndex != -1) {
                this.subcategoryId = -1;
                this.category2.setText(null);
            }
            this.categorySelectIndex = position;
            try {
                JSONObject jo = this.categoryJSList.get(position);
                this.categoryId = jo.getLong("id");
                this.category1.setText(jo.getString("name"));
                // Scans for any child of the chosen category; the first match shows the
                // subcategory row and ends the method.
                for (int i = 0; i < this.categoryArray.length(); i++) {
                    JSONObject jo_sub = this.categoryArray.getJSONObject(i);
                    if (jo_sub.getLong("parent") == this.categoryId) {
                        this.subcategoryLinearLayout.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                // No children were found, so the row is hidden and onClickClose will send the
                // category id.
                this.subcategoryLinearLayout.setVisibility(View.GONE);
                this.subcategoryId = -1;
            }
            catch (JSONException e) {
                Log.e("WeChatCloseActivity", "onItemClick CATEGORY fail", e);
            }
        }
        else if (DialogTag.SUBCATEGORY.equals(tag)) {
            Log.i("WeChatCloseActivity", "SUBCATEGORY position:" + position);
            try {
                // The position indexes subcategoryJSList, which was built in the same order as the
                // dialog's rows.
                JSONObject jo = this.subcategoryJSList.get(position);
                this.subcategoryId = jo.getLong("id");
                this.category2.setText(jo.getString("name"));
            }
            catch (JSONException e) {
                Log.e("WeChatCloseActivity", "onItemClick SUBCATEGORY fail", e);
            }
        }
    }

    /**
     * Tag values compared against the list view's tag in onItemClick.
     */
    private static class DialogTag {
        static final String CATEGORY     = "CATEGORY";
        static final String SUBCATEGORY = "SUBCATEGORY";
    }

}
