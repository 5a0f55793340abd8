/*
 * Lets the user reassign a customer chat by picking a top-level category, an optional subcategory
 * and a target contact, then sends the transfer through the web agent and finishes with RESULT_OK.
 * Categories come from a JSON array stored in preferences: entries whose "parent" is 0 are
 * top-level, and each other entry sits under the entry whose "id" equals its "parent". Both
 * category dialogs report to the shared onItemClick, which tells them apart by the tag string on
 * the list view. The contact picker returns through the launcher registered in onCreate, which
 * fills transferToJid and transferToEmpId. onClickTransfer needs a category id and a resolved
 * contact before it sends anything.
 */
package com.torbeto.mobile.ezuc.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.adapter.PickerDialogListAdapter;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeChatTransferActivity extends UCBaseActivity  implements View.OnClickListener , AdapterView.OnItemClickListener {
	private final static String TAG = "WeChatTransferActivity";
	/**
	 * Tags handed to the list dialogs and read back from the AdapterView in onItemClick, so one
	 * listener can serve both pickers.
	 */
	private final static class DialogTag {
		final static String CATEGORY = "CATEGORY";
		final static String SUBCATEGORY = "SUBCATEGORY";
	}

	/**
	 * Chat JID from the "contactJID" extra; its pending messages are deleted on transfer, and
	 * account is derived from it with JidUtil.convertKey.
	 */
	private String jid;
	private ActivityResultLauncher<Intent> launcher;
	
	private Dialog mPickerDialog;
	private String account;
	private LinearLayout subcategoryLinearLayout = null;

	private TextView category1 = null;
	private TextView category2 = null;
	private TextView transferTo = null;
	/**
	 * Parsed on the first category click and then reused for the life of the activity, so a later
	 * change to the preference is not seen here.
	 */
	private JSONArray categoryArray = null;
	/**
	 * Top-level entries in the same order as the dialog rows, so a clicked position indexes
	 * straight into this list.
	 */
	private List<JSONObject> categoryJSList = null;
	/**
	 * Children of the chosen category; replaced only when a subcategory dialog with at least one
	 * row is built, so positions match the list last shown.
	 */
	private List<JSONObject> subcategoryJSList = null;
	private Dialog categoryDialog;
	private Dialog subcategoryDialog;
	/**
	 * Position of the last chosen top-level category, -1 before any choice; used to drop the
	 * subcategory when the choice changes.
	 */
	private int categorySelectIndex = -1;
    /**
     * -1 means nothing chosen; onClickTransfer sends subcategoryId when it is above -1 and
     * categoryId otherwise.
     */
    private long categoryId = -1L,subcategoryId = -1L;
    private String transferToJid = null;
    /**
     * These two are set together only when the picked JID resolves to a contact, and are reset
     * together when it does not.
     */
    private long transferToEmpId = -1L;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate because launchers must be registered before the activity starts;
		// cancelled or empty results change nothing, and only the first JID of "jidList" is used.
		launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
			if (result.getResultCode() == RESULT_OK) {
				if(null != result.getData())	{
					Intent data = result.getData();
					
					// Closes the source picker dialog if it is still showing.
					if (mPickerDialog != null) {
						mPickerDialog.dismiss();
						mPickerDialog = null;
					}
					
					Bundle bundle = data.getExtras();
					ArrayList<String> selectedJids = bundle.getStringArrayList("jidList");
					if ((selectedJids != null) && (!selectedJids.isEmpty())) {
						Log.i(TAG, "1 selectedJids:" + selectedJids.get(0));
						transferToJid = selectedJids.get(0);
						LiteContact lc = ContactManager.getContact(this, transferToJid);
						// An unknown JID clears the target and its label, so onClickTransfer will
						// refuse until a valid contact is picked.
						if(null == lc)	{
							transferToJid = null;
							transferTo.setText("");
							transferToEmpId = -1L;
							ToastUtil.show(this, "Fail!", Toast.LENGTH_SHORT);
							return;
						}
						
						transferToEmpId = lc.getId();
						transferTo.setText(ContactManager.getContactFullName(lc));
					}
				}
			}
		});
	}

	@Override
	public int getViewLayoutId() {
		return R.layout.activity_wechat_transfer;
	}

	@Override
	public void initialView(Bundle savedInstanceState) {
		TitleBarController tbc = getTitleBarController();
		tbc.reset();
		tbc.enableNaviBackGroup(view -> onBackClicked());
		tbc.enableMainTitle(R.string.wechat_title_reassign);
		getSearchBarController().showSearch(false);

		subcategoryLinearLayout = super.findViewById(R.id.category_line2);
		// Stays hidden until a category that has children is chosen.
		subcategoryLinearLayout.setVisibility(View.GONE);

		category1 = super.findViewById(R.id.category1);
		category2 = super.findViewById(R.id.category2);
		transferTo = super.findViewById(R.id.transfer_to);

		jid = super.getIntent().getStringExtra("contactJID");
		account = JidUtil.convertKey(jid);

	}

	private void onBackClicked() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// The negative button of either category dialog closes whichever of them is open.
		if(id == R.id.negativebtn)	{
			if (categoryDialog != null) {
				categoryDialog.dismiss();
				categoryDialog = null;
			}

			if (subcategoryDialog != null) {
				subcategoryDialog.dismiss();
				subcategoryDialog = null;
			}
		}
	}

	/**
	 * A blank preference or JSON that cannot be parsed shows the no-items toast; an entry missing
	 * "parent" or "name" throws, which is logged, and no dialog opens.
	 */
	public void onClickCategory(View view)	{
		String customerCotegoryStr = PreferencesUtil.getString(this, "customer.service.cotegory", null);
		if(StringUtils.isBlank(customerCotegoryStr))	{
			ToastUtil.show(view.getContext(), getString(R.string.common_no_item_all), Toast.LENGTH_SHORT);
			return;
		}

		if(categoryArray == null)	{
			try {
			    categoryArray = new JSONArray(customerCotegoryStr);
			}
			catch (JSONException jsonException) {
				Log.e(TAG, "onClickCategory", jsonException);
				ToastUtil.show(view.getContext(), getString(R.string.common_no_item_all), Toast.LENGTH_SHORT);
				return;
			}
		}

		try {
			List<String> categorys = new ArrayList<String>();
			categoryJSList = new ArrayList<JSONObject>();
			JSONObject itemJS;
			long parent;
			// Example: [{id 5, parent 0, name A}, {id 9, parent 5, name B}] lists only A here; B
			// shows up later as a subcategory of A.
			for(int i = 0; i < categoryArray.length(); i++)	{
				itemJS = categoryArray.getJSONObject(i);
				parent = itemJS.getLong("parent");
				if(parent == 0)	{
					categorys.add(itemJS.getString("name"));
					categoryJSList.add(itemJS);
				}
			}

			if (categoryDialog != null) {
				categoryDialog.dismiss();
				categoryDialog = null;
			}
			
			categoryDialog = DialogUtil.createSimpleListViewDialog(this, getString(R.string.wechat_select_category), categorys, this, DialogTag.CATEGORY);
		} catch (JSONException jsonException) {
			Log.e(TAG, "onClickCategory fail", jsonException);
		}

	}

	/**
	 * Lists the entries whose parent equals categoryId; when none match, no dialog opens and the
	 * earlier subcategory list is kept.
	 */
	public void onClickSubcategory(View view)	{
		try {
			List<String> subcategorys = new ArrayList<String>();
			List<JSONObject> subcategoryJSList = new ArrayList<JSONObject>();
			JSONObject itemJS;
			long parent;
			for(int i = 0; i < categoryArray.length(); i++)	{
				itemJS = categoryArray.getJSONObject(i);
				parent = itemJS.getLong("parent");
				if(parent == categoryId)	{
					subcategorys.add(itemJS.getString("name"));
					subcategoryJSList.add(itemJS);
				}
			}

			if(!subcategorys.isEmpty()) {

			    // The field is swapped only alongside a new dialog, keeping dialog positions and
			    // list indexes in step.
			    this.subcategoryJSList = subcategoryJSList;

				if (subcategoryDialog != null) {
					subcategoryDialog.dismiss();
					subcategoryDialog = null;
				}

				subcategoryDialog = DialogUtil.createSimpleListViewDialog(this, getString(R.string.wechat_select_category), subcategorys, this, DialogTag.SUBCATEGORY);
			}
		} catch (JSONException jsonException) {
			Log.e(TAG, "onClickSubcategory fail", jsonException);
		}

	}

	public void onClickChooseTransferPeople(View view)	{
		if (mPickerDialog != null) {
			mPickerDialog.dismiss();
			mPickerDialog = null;
		}
		
		String[] optionArray = getResources().getStringArray(R.array.picker_options_wechat_transfer_to);
		PickerDialogListAdapter adapter = new PickerDialogListAdapter(R.layout.simpledialog_listitem, 4);
        List<String> options = new ArrayList<>(Arrays.asList(optionArray));
        adapter.setContent(options);
        
        mPickerDialog = DialogUtil.createSimpleListViewDialog(
    			this, 
    			getString(R.string.wechat_select_to_reassign),
    			(parent, listView, position, id) -> {
	            	// Positions follow the order of the option array: 0 the UCPlusListEmpOnly
	            	// list, 1 favorites, 2 employees; any other position only closes the dialog.
	            	switch (position) {
	                case 0:
	                	AppUtils.showContactsPicker(this, "wechat_transfer", SelectContactsActivity.PickerMode.UCPlusListEmpOnly.name(), true, 4, launcher);
	                	break;
	                case 1:
	                	AppUtils.showContactsPicker(this, "wechat_transfer", SelectContactsActivity.PickerMode.Favoirte.name(), true, 4, launcher);
	                	break;
	                case 2:
	                	AppUtils.showContactsPicker(this, "wechat_transfer", SelectContactsActivity.PickerMode.Empolyee.name(), true, 4, launcher);
	                    break;
	            	}

	            	if (mPickerDialog != null) {
	            		mPickerDialog.dismiss();
	            		mPickerDialog = null;
	            	}
				},
    			adapter,
                null
        );

	}

	/**
	 * Same outcome as the title bar back button: RESULT_CANCELED and no transfer sent.
	 */
	public void onClickCancel(View view)	{
		setResult(RESULT_CANCELED);
		finish();
	}

	public void onClickTransfer(View view)	{
		// Checks run in this order, so a missing category is reported before a missing contact.
		if(categoryId == -1)	{
			ToastUtil.show(view.getContext(), getString(R.string.wechat_alert_select_category), Toast.LENGTH_SHORT);
			return;
		}

		if(StringUtils.isBlank(transferToJid) || transferToEmpId == -1)	{
			ToastUtil.show(view.getContext(), getString(R.string.wechat_alert_select_to_reassign), Toast.LENGTH_SHORT);
			return;
		}

		// Pending messages for the chat are deleted before the transfer request is sent.
		UserDatabaseManager.deletePendingMessage(this, jid);
		
		EditText mEdtMemo = findViewById(R.id.edtMemo);
		// Example: category 5 with subcategory 9 sends 9; category 5 with no subcategory sends 5.
		getWebAgent().setCustomerManualTransfer(account, transferToEmpId, subcategoryId > -1 ? subcategoryId : categoryId, mEdtMemo.getText().toString());

		setResult(Activity.RESULT_OK);
		finish();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Both dialogs are closed first because either one may be the source of the click.
		if (categoryDialog != null) {
			categoryDialog.dismiss();
			categoryDialog = null;
		}

		if (subcategoryDialog != null) {
			subcategoryDialog.dismiss();
			subcategoryDialog = null;
		}

		// the dialog tag is set on the list view itself
		Object obj = parent.getTag();
		if((null != obj) && DialogTag.CATEGORY.equals(obj))	{
			Log.i(TAG, "CATEGORY position:" + position);

			// Picking a different category clears the subcategory; the first pick (index -1) or
			// picking the same row again keeps it.
			if(categorySelectIndex != position && categorySelectIndex != -1)	{
				subcategoryId = -1;
				category2.setText(null);
			}

			categorySelectIndex = position;

			try {
				JSONObject jo = categoryJSList.get(position);
				categoryId = jo.getLong("id");
				category1.setText(jo.getString("name"));

				boolean needSubcategory = false;
				// Any child of the chosen category decides whether the subcategory row is shown.
				for(int i = 0; i < categoryArray.length(); i++)	{
					JSONObject itemJS = categoryArray.getJSONObject(i);
					long parentId = itemJS.getLong("parent");
					if(parentId == categoryId)	{
						needSubcategory = true;
						break;
					}
				}

				if(needSubcategory)
				    subcategoryLinearLayout.setVisibility(View.VISIBLE);
				else {
				    // With no children, subcategoryId is cleared so a subcategory left from an
				    // earlier choice is not sent.
				    subcategoryLinearLayout.setVisibility(View.GONE);
                    subcategoryId = -1;
                }
			}
			catch (JSONException jsonException) {
				Log.e(TAG, "onItemClick CATEGORY fail", jsonException);
			}
		}
		else if((null != obj) && DialogTag.SUBCATEGORY.equals(obj))	{
			Log.i(TAG, "SUBCATEGORY position:" + position);

			try {
				JSONObject jo = subcategoryJSList.get(position);
				subcategoryId = jo.getLong("id");
				category2.setText(jo.getString("name"));
			}
			catch (JSONException jsonException) {
				Log.e(TAG, "onItemClick SUBCATEGORY fail", jsonException);
			}
		}
	}

}
