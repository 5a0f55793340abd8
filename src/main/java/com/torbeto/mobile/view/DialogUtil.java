/*
 * Builds and shows the app's custom-styled Dialogs. The shapes are a titled frame with an inflated
 * content layout, a message-only box, plain, single-select and multi-select list pickers, and a
 * date picker. Most builders call show() before returning, so callers fill in extra views or
 * buttons on an already-visible dialog. createSimpleDialog(context, title) is the shared base: it
 * sets the simpledialog layout and the title, and hides the divider under a blank title. setButton
 * then configures the negative, neutral and positive buttons by label, hiding any whose label is
 * blank. MessageDialog wraps the message builder in a DialogFragment whose only button dismisses
 * it.
 */
package com.torbeto.mobile.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.adapter.SelectDialogListAdapter;
import com.torbeto.mobile.ezuc.adapter.SimpleDialogListAdapter;
import com.torbeto.mobile.ezuc.chat.menu.MenuAction;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DialogUtil {

	/**
	 * The content TextView is filled after createSimpleDialog has already shown the dialog.
	 */
	public static Dialog createSimpleMessageDialog(Context context, String title, String message) {
		Dialog dialog = createSimpleDialog(context, title, R.layout.simpledialog_message);
		((TextView) dialog.findViewById(R.id.textcontent)).setText(message);
		dialog.show();
		return dialog;
	}

	/**
	 * The DatePicker is created in code and given R.id.pickerDialog, so callers find it with
	 * dialog.findViewById(R.id.pickerDialog) to read the chosen date.
	 */
	public static Dialog createDateDialog(Context context) {
		Dialog dialog = new Dialog(context, R.style.voicemail_playback_dialog);
		dialog.setContentView(R.layout.simpledialog_date);
		LinearLayout content = dialog.findViewById(R.id.dialogcontent);
		DatePicker datePicker = new DatePicker(context);
		datePicker.setId(R.id.pickerDialog);
		content.addView(datePicker);
		dialog.show();
		return dialog;
	}

	/**
	 * Returns the dialog already shown, with the edit layout inflated; callers look up its views
	 * by id.
	 */
	public static Dialog createSingleEditDialog(Context context, String title) {
		return createSimpleDialog(context, title, R.layout.simpledialog_edit);
	}

	/**
	 * The warning drawable is placed on the left of the text, which is set after the dialog is
	 * shown.
	 */
	public static Dialog createSingleEdit2Dialog(Context context, String title, String content) {
		Dialog dialog = createSimpleDialog(context, title, R.layout.simpledialog_edit2);

		TextView textContent = dialog.findViewById(R.id.textcontent);
		textContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.warning, 0, 0, 0);
		textContent.setText(content);

		return dialog;
	}

	/**
	 * A pContentID of 0 or less skips inflation and leaves the content area empty. Inflating with
	 * dialogcontent as the root attaches the layout's views to that container.
	 */
	public static Dialog createSimpleDialog(Context context, String pTitle, int pContentID) {

		Dialog dialog = createSimpleDialog(context, pTitle);
		LinearLayout dialogcontent = dialog.findViewById(R.id.dialogcontent);
		if (pContentID > 0)
			View.inflate(dialog.getContext(), pContentID, dialogcontent);

		dialog.show();

		return dialog;

	}

	/**
	 * Not shown yet, so callers can keep changing it. A title that is null, empty or only
	 * whitespace hides the divider line under it.
	 */
	public static Dialog createSimpleDialog(Context context, String pTitle) {

		Dialog dialog = new Dialog(context, R.style.voicemail_playback_dialog);
		dialog.setContentView(R.layout.simpledialog);

		((TextView) dialog.findViewById(R.id.title)).setText(pTitle);

		View line = dialog.findViewById(R.id.dialog_line);
		if (StringUtils.isBlank(pTitle))

			line.setVisibility(View.GONE);

		else

			line.setVisibility(View.VISIBLE);

		return dialog;

	}

	public static Dialog showSimpleDialog(Context context, String pContent) {

		return showSimpleDialog(context, pContent, true);

	}

	/**
	 * pContent becomes the title text rather than the body. The content area and divider are
	 * hidden, and the title is made multi-line, black and regular weight so longer messages wrap.
	 * With cancellable false, neither Back nor a touch outside closes the dialog.
	 */
	public static Dialog showSimpleDialog(Context context, String pContent, boolean cancellable) {

		Dialog dialog = createSimpleDialog(context, pContent);

		TextView title = dialog.findViewById(R.id.title);
		View line = dialog.findViewById(R.id.dialog_line);
		View content = dialog.findViewById(R.id.dialogcontent);
		content.setVisibility(View.GONE);
		line.setVisibility(View.GONE);
		title.setSingleLine(false);
		title.setTextColor(ContextCompat.getColor(context, R.color.Black));
		title.setTypeface(Typeface.DEFAULT);

		if (!cancellable) {

			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

		}

		dialog.show();

		return dialog;

	}

	/**
	 * Cancellable variant: Back and outside touches close it.
	 */
	public static Dialog createSimpleListViewDialog(Context context, String pTitle, List<String> content,
													OnItemClickListener clickListener, String tag) {
		return createSimpleListViewDialog(context, pTitle, content, clickListener, tag, true);
	}

	/**
	 * The tag is stored on the ListView so a shared OnItemClickListener can tell which dialog was
	 * clicked by reading the parent's tag. This builder does not touch the title divider.
	 */
	public static Dialog createSimpleListViewDialog(Context context, String pTitle, List<String> content,
													OnItemClickListener clickListener, String tag, boolean cancellable) {

		Dialog dialog = new Dialog(context, R.style.voicemail_playback_dialog);
		dialog.setContentView(R.layout.simpledialog_listview);

		TextView title = dialog.findViewById(R.id.title);
		title.setText(pTitle);

		ListView listview = dialog.findViewById(R.id.listview);
		listview.setTag(tag);
		SimpleDialogListAdapter ad = new SimpleDialogListAdapter(R.layout.simpledialog_listitem);
		ad.setContent(content);
		listview.setAdapter(ad);
		listview.setOnItemClickListener(clickListener);
		if (!cancellable) {
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
		}

		dialog.show();

		return dialog;

	}

	/**
	 * Names are collected in list order, so the position the listener receives is also the index
	 * into content.
	 */
	public static Dialog createMenuActionListViewDialog(Context context, String pTitle, List<MenuAction> content,
														OnItemClickListener clickListener) {
		List<String> strList = new ArrayList<>();
		for (MenuAction menuAction : content) {
			strList.add(menuAction.getName());
		}
		Dialog dialog = DialogUtil.createSimpleListViewDialog(context, pTitle, strList, clickListener);
		return dialog;
	}

	public static Dialog createSimpleListViewDialog(Context context, String pTitle, List<String> content,
													OnItemClickListener clickListener) {

		return createSimpleListViewDialog(context, pTitle, content, clickListener, null);

	}

	/**
	 * Same as the tagged overload with a null tag.
	 */
	public static Dialog createSingleSelectListViewDialog(Context context, String pTitle, List<String> content,
														  OnItemClickListener clickListener, boolean showdetail, int selectedindex) {

		return createSingleSelectListViewDialog(context, pTitle, content, clickListener, showdetail, selectedindex,
				null);

	}

	/**
	 * A selectedindex below 0 leaves the adapter's initial selection unchanged. The adapter's
	 * second constructor argument is true here and false in createMultiSelectListViewDialog, which
	 * otherwise builds the same layout.
	 */
	public static Dialog createSingleSelectListViewDialog(Context context, String pTitle, List<String> content,
														  OnItemClickListener clickListener, boolean showdetail, int selectedindex, String tag) {

		Dialog dialog = new Dialog(context, R.style.voicemail_playback_dialog);
		dialog.setContentView(R.layout.simpledialog_selectablelistview);

		TextView title = dialog.findViewById(R.id.title);

		View line = dialog.findViewById(R.id.dialog_line);
		if (StringUtils.isBlank(pTitle))

			line.setVisibility(View.GONE);

		else

			line.setVisibility(View.VISIBLE);

		title.setText(pTitle);

		ListView listview = dialog.findViewById(R.id.listview);
		SelectDialogListAdapter ad = new SelectDialogListAdapter(R.layout.simpledialog_listitem, true, showdetail);
		if (selectedindex >= 0)
			ad.setSelectedIndex(selectedindex);
		ad.setContent(content);
		listview.setAdapter(ad);
		listview.setOnItemClickListener(clickListener);
		listview.setTag(tag);

		dialog.show();

		return dialog;

	}

	/**
	 * No preselection and no list tag are set here.
	 */
	public static Dialog createMultiSelectListViewDialog(Context context, String pTitle, List<String> content,
														 OnItemClickListener clickListener, boolean showdetail) {

		Dialog dialog = new Dialog(context, R.style.voicemail_playback_dialog);
		dialog.setContentView(R.layout.simpledialog_selectablelistview);

		TextView title = dialog.findViewById(R.id.title);

		View line = dialog.findViewById(R.id.dialog_line);
		if (StringUtils.isBlank(pTitle))

			line.setVisibility(View.GONE);

		else

			line.setVisibility(View.VISIBLE);

		title.setText(pTitle);

		ListView listview = dialog.findViewById(R.id.listview);
		SelectDialogListAdapter ad = new SelectDialogListAdapter(R.layout.simpledialog_listitem, false, showdetail);
		ad.setContent(content);
		listview.setAdapter(ad);
		listview.setOnItemClickListener(clickListener);

		dialog.show();

		return dialog;

	}

	/**
	 * Lets callers supply their own ListAdapter instead of a list of strings; the tag defaults to
	 * null.
	 */
	public static Dialog createSimpleListViewDialog(Context context, String pTitle, OnItemClickListener clickListener,
													ListAdapter ad) {

		return createSimpleListViewDialog(context, pTitle, clickListener, ad, null);

	}

	public static Dialog createSimpleListViewDialog(Context context, String pTitle, OnItemClickListener clickListener,
													ListAdapter ad, String tag) {

		Dialog dialog = new Dialog(context, R.style.voicemail_playback_dialog);
		dialog.setContentView(R.layout.simpledialog_listview);

		TextView title = dialog.findViewById(R.id.title);

		View line = dialog.findViewById(R.id.dialog_line);
		if (StringUtils.isBlank(pTitle))

			line.setVisibility(View.GONE);

		else

			line.setVisibility(View.VISIBLE);

		title.setText(pTitle);

		ListView listview = dialog.findViewById(R.id.listview);
		listview.setAdapter(ad);
		listview.setTag(tag);
		listview.setOnItemClickListener(clickListener);

		dialog.show();

		return dialog;

	}

	/**
	 * Two-button form with no tag; the neutral button is always hidden.
	 */
	public static void setButton(Dialog dialog, String negative, OnClickListener negativeClick, String positive,
								 OnClickListener positiveClick) {

		setButton(null, dialog, negative, negativeClick, positive, positiveClick);

	}

	/**
	 * A blank label hides its button, so at most two buttons can appear. The tag is copied onto
	 * each visible button only when it is not blank. Example: negative null and positive "OK"
	 * gives visibleBtn = 1, so the positive button gets the single-button background and the
	 * vertical padding. With both labels blank, the whole button panel is hidden.
	 */
	public static void setButton(String tag, Dialog dialog, String negative, OnClickListener negativeClick,
								 String positive, OnClickListener positiveClick) {

		// btn set
		View btn_panel = dialog.findViewById(R.id.btn_panel);

		TextView negativeBtn = dialog.findViewById(R.id.negativebtn);
		TextView neutralBtn = dialog.findViewById(R.id.neutralbtn);
		TextView positiveBtn = dialog.findViewById(R.id.positivebtn);

		boolean hasTag = StringUtils.isNotBlank(tag);
		neutralBtn.setVisibility(View.GONE);

		int visibleBtn = 0;
		if (StringUtils.isNotBlank(negative)) {

			visibleBtn++;
			negativeBtn.setText(negative);
			negativeBtn.setOnClickListener(negativeClick);
			negativeBtn.setVisibility(View.VISIBLE);

			if (hasTag)

				negativeBtn.setTag(tag);

		} else

			negativeBtn.setVisibility(View.GONE);

		if (StringUtils.isNotBlank(positive)) {

			visibleBtn++;
			positiveBtn.setText(positive);

			if (hasTag)

				positiveBtn.setTag(tag);

			positiveBtn.setOnClickListener(positiveClick);
			positiveBtn.setVisibility(View.VISIBLE);

		} else

			positiveBtn.setVisibility(View.GONE);

		if (visibleBtn != 0) {

			btn_panel.setVisibility(View.VISIBLE);

			int paddingTopBottom = dialog.getContext().getResources()
					.getDimensionPixelSize(R.dimen.contactcard_btntext_paddingtop);

			// The single-button background and padding are applied only when one button is
			// visible.
			if (visibleBtn < 2) {

				if (negativeBtn.getVisibility() == View.VISIBLE) {

					negativeBtn.setBackgroundResource(R.drawable.popup_btn_single);
					negativeBtn.setPadding(0, paddingTopBottom, 0, paddingTopBottom);

				} else {

					positiveBtn.setBackgroundResource(R.drawable.popup_btn_single);
					positiveBtn.setPadding(0, paddingTopBottom, 0, paddingTopBottom);

				}

			}

		} else

			btn_panel.setVisibility(View.GONE);

	}

	/**
	 * Three-button form with the same rules as the six-argument overload. When only one button is
	 * visible, the negative button is checked first, then positive, then neutral, and the first
	 * one visible gets the single-button background. The padding dimension is read only in that
	 * case.
	 */
	public static void setButton(String tag, Dialog dialog, String negative, OnClickListener negativeClick,
								 String positive, OnClickListener positiveClick, String neutral, OnClickListener neutralClick) {

		// btn set
		View btn_panel = dialog.findViewById(R.id.btn_panel);

		TextView negativeBtn = dialog.findViewById(R.id.negativebtn);
		TextView neutralBtn = dialog.findViewById(R.id.neutralbtn);
		TextView positiveBtn = dialog.findViewById(R.id.positivebtn);

		boolean hasTag = StringUtils.isNotBlank(tag);

		int visibleBtn = 0;
		if (StringUtils.isNotBlank(negative)) {

			visibleBtn++;
			negativeBtn.setText(negative);
			negativeBtn.setOnClickListener(negativeClick);
			negativeBtn.setVisibility(View.VISIBLE);

			if (hasTag)

				negativeBtn.setTag(tag);

		} else

			negativeBtn.setVisibility(View.GONE);

		if (StringUtils.isNotBlank(neutral)) {

			visibleBtn++;
			neutralBtn.setText(neutral);
			neutralBtn.setOnClickListener(neutralClick);
			neutralBtn.setVisibility(View.VISIBLE);

			if (hasTag)

				neutralBtn.setTag(tag);

		} else

			neutralBtn.setVisibility(View.GONE);

		if (StringUtils.isNotBlank(positive)) {

			visibleBtn++;
			positiveBtn.setText(positive);

			if (hasTag)

				positiveBtn.setTag(tag);

			positiveBtn.setOnClickListener(positiveClick);
			positiveBtn.setVisibility(View.VISIBLE);

		} else

			positiveBtn.setVisibility(View.GONE);

		if (visibleBtn != 0) {

			btn_panel.setVisibility(View.VISIBLE);

			if (visibleBtn < 2) {

				int paddingTopBottom = dialog.getContext().getResources()
						.getDimensionPixelSize(R.dimen.contactcard_btntext_paddingtop);

				if (negativeBtn.getVisibility() == View.VISIBLE) {

					negativeBtn.setBackgroundResource(R.drawable.popup_btn_single);
					negativeBtn.setPadding(0, paddingTopBottom, 0, paddingTopBottom);

				} else if (positiveBtn.getVisibility() == View.VISIBLE) {

					positiveBtn.setBackgroundResource(R.drawable.popup_btn_single);
					positiveBtn.setPadding(0, paddingTopBottom, 0, paddingTopBottom);

				} else if (neutralBtn.getVisibility() == View.VISIBLE) {

					neutralBtn.setBackgroundResource(R.drawable.popup_btn_single);
					neutralBtn.setPadding(0, paddingTopBottom, 0, paddingTopBottom);

				}

			}

		} else

			btn_panel.setVisibility(View.GONE);

	}

	/**
	 * Arguments travel in a Bundle so the DialogFragment can rebuild the dialog from the same
	 * values after it is recreated.
	 */
	public static class MessageDialog extends DialogFragment implements OnClickListener {

		public static MessageDialog getInstance(String title, String msg, String negativeLabel, String positiveLabel) {
			final Bundle args = new Bundle();
			args.putString("txtTitle", title);
			args.putString("text", msg);
			// Only positiveLabel is stored, under "name". It becomes the label of the positive button.
			args.putString("name", positiveLabel);

			final MessageDialog mDialog = new MessageDialog();
			mDialog.setArguments(args);
			return mDialog;
		}

		/**
		 * The positive button is wired to this fragment's onClick with no negative button.
		 * setButton only sets the button's text when the stored label is not blank.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle bdl = getArguments();
			String title = bdl.getString("txtTitle");
			String text = bdl.getString("text");
			String name = bdl.getString("name");
			Dialog dialog = DialogUtil.createSimpleMessageDialog(getActivity(), title, text);
			DialogUtil.setButton(dialog, null, null, name, this);

			return dialog;
		}

		/**
		 * Any click on the button closes the fragment.
		 */
		@Override
		public void onClick(View v) {
			dismiss();
		}
	}
}
