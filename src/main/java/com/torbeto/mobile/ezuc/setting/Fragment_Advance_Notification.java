/*
 * Shows and edits the app's notification settings: a master switch, sound, vibration, whether
 * message content is shown, and the notification sound, plus a link to the system notification
 * settings on Android O and later. Stored values are read into fields when the view is created.
 * Each toggle writes the inverted value through UserDatabaseManager, then reads it back, so the
 * fields always match storage. The ringtone picker's result callback is registered in onCreate and
 * stores the chosen sound URI. The click handlers also drive a begin/end/all-day time dialog,
 * whose view references onDismiss clears.
 */
package com.torbeto.mobile.ezuc.setting;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.ToastUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.lang3.StringUtils;

public class Fragment_Advance_Notification extends BaseFragment implements View.OnClickListener, DialogInterface.OnDismissListener {

	private TextView mBeginText;
	private TextView mEndText;
	/**
	 * TimeSetListener writes the picked time into these same Date objects in place, so the later
	 * begin/end comparison sees the edited values.
	 */
	private Date mBeginTime;
	private Date mEndTime;
	/**
	 * Set together with the begin/end texts and all-day button while a time dialog is open, and
	 * nulled together in onDismiss, so the click branches null-check them first.
	 */
	private Dialog mTimeDialog;
	private Button mAllDayBtn;
	/**
	 * Cached copies of stored settings; each toggle inverts the cached value to get the one it
	 * writes.
	 */
	private boolean mNotifyOn;
	private boolean mSoundOn;
	private boolean mVibrationOn;
	private boolean mDisplayContent;
	private String mNotifyTime;
	private String mSound;

	private Button mCheckBoxOpenNotify;
	private Button mCheckBoxSound;
	private Button mCheckBoxVibration;
	private Button mCheckBoxShowMessage;
	private TextView mSoundFile;
	private LinearLayout mSoundsetting;
	private TextView mSoundsettingLabel;
	private TextView mOthersettingLabel;
	private TextView mGotoMobileNotificationLabel;

	/**
	 * Registered in onCreate because activity-result launchers must be registered before the
	 * fragment is started; pickerSound launches it.
	 */
	private ActivityResultLauncher<Intent> launcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
			// A cancelled pick, missing data or a null picked URI leaves the stored sound
			// unchanged.
			if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
				Uri uri = result.getData().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (uri != null) {
					FragmentActivity act = getActivity();
					String ringTonePath = uri.toString();

					UserDatabaseManager.updateNotificationSound(act, ringTonePath);
					// Reads the value back from storage rather than keeping ringTonePath, so the
					// label shows what was actually saved.
					mSound = UserDatabaseManager.getNotificationSound(act);

					updateSoundFile();
					Log.i(getClass().getSimpleName(), "ringTonePath :" + ringTonePath);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_notification_settings, container, false);
		setTitle();

		mCheckBoxShowMessage = (Button) v.findViewById(R.id.popupdisplaycontent);
		mCheckBoxOpenNotify = (Button) v.findViewById(R.id.openNotify);
		mCheckBoxSound = (Button) v.findViewById(R.id.soundnotify);
		mCheckBoxVibration = (Button) v.findViewById(R.id.vibrationnotify);
		mSoundsetting = (LinearLayout) v.findViewById(R.id.soundsetting);
		mSoundsettingLabel = (TextView) v.findViewById(R.id.soundsettingLabel);
		mOthersettingLabel = (TextView) v.findViewById(R.id.othersettingLabel);
		// The summary text is looked up inside the sound row, so it is that row's txtSummary.
		mSoundFile = (TextView) mSoundsetting.findViewById(R.id.txtSummary);
		mGotoMobileNotificationLabel = (TextView) v.findViewById(R.id.gotoMobileNotification);
		mSoundsetting.setOnClickListener(this);

		// Must run after every view above is found, since it sets drawables, listeners and
		// visibility on them.
		initialValue();
		return v;
	}

	private void initialValue() {
		UserDatabase db = UserDatabase.getInstance(getActivity());
		mNotifyOn = db.isNotifyMessageOn();
		mSoundOn = db.isSoundOn();
		mVibrationOn = db.isNotificationVibrationOn();
		mDisplayContent = db.isShowContent();
		mSound = db.getNotificationSound();
		mNotifyTime = db.getNotifyTime();
		setDrawable(mCheckBoxOpenNotify, mNotifyOn);
		setDrawable(mCheckBoxSound, mSoundOn);
		setDrawable(mCheckBoxVibration, mVibrationOn);
		setDrawable(mCheckBoxShowMessage, mDisplayContent);

		updateTime();
		updateSoundFile();

		// 初始化事件
		mCheckBoxOpenNotify.setOnClickListener(this);
		mCheckBoxSound.setOnClickListener(this);
		mCheckBoxVibration.setOnClickListener(this);
		mCheckBoxShowMessage.setOnClickListener(this);
		mGotoMobileNotificationLabel.setOnClickListener(this);

		// Chooses the layout from the stored master switch: off hides every dependent row.
		if (!mNotifyOn) {
			displayOpenNotifyOff();
		} else {
			displayOpenNotifyOn();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Shows the on/off state as the right-hand compound drawable; does nothing when the fragment
	 * has no context, such as after detaching.
	 */
	private void setDrawable(Button button, boolean enable) {
		Context context = getContext();
		if (context == null)
			return;
		button.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, (enable ? R.drawable.selecton : R.drawable.selectoff)), null);
	}

	/**
	 * A blank stored sound shows the "system" label; otherwise the stored URI is resolved to a
	 * ringtone and its title is shown.
	 */
	private void updateSoundFile() {
		if (StringUtils.isBlank(mSound)) {
			mSoundFile.setText(R.string.notification_notifysetting_option_popup_system);
		} else {
			Uri my_uri = Uri.parse(mSound);
			Ringtone ringTone = RingtoneManager.getRingtone(getActivity(), my_uri);
			String title = ringTone.getTitle(getActivity());
			mSoundFile.setText(title);

			Log.i(getClass().getSimpleName(), "ringTone :" + title);
		}
	}

	@Override
	public void onClick(View v) {
		FragmentActivity act = getActivity();
		int id = v.getId();
		if (id == R.id.openNotify) {
			UserDatabaseManager.setNotifyMessageOn(act, !mNotifyOn);
			mNotifyOn = UserDatabaseManager.isNotifyMessageOn(getActivity());
			setDrawable(mCheckBoxOpenNotify, mNotifyOn);

			if (mNotifyOn) {
				displayOpenNotifyOn();
			} else {
				displayOpenNotifyOff();
			}
		} else if (id == R.id.soundnotify) {
			// On O and later this row is hidden by displayOpenNotifyOn, and the toggle is ignored
			// here as well.
			if (!isAndroidOLater()) {
				UserDatabaseManager.setSoundOn(act, !mSoundOn);
				mSoundOn = UserDatabaseManager.isSoundOn(act);
				setDrawable(mCheckBoxSound, mSoundOn);
			}
		} else if (id == R.id.vibrationnotify) {
			if (!isAndroidOLater()) {
				UserDatabaseManager.setNotificationVibrationOn(act, !mVibrationOn);
				mVibrationOn = UserDatabaseManager.isNotificationVibrationOn(act);
				setDrawable(mCheckBoxVibration, mVibrationOn);
			}
		} else if (id == R.id.popupdisplaycontent) {
			UserDatabaseManager.setDisplayContent(act, !mDisplayContent);
			mDisplayContent = UserDatabaseManager.isShowContent(act);
			setDrawable(mCheckBoxShowMessage, mDisplayContent);
		} else if (id == R.id.soundsetting) {
			pickerSound();
		} else if (id == R.id.begin) {
			showDatePicker(mBeginTime, new TimeSetListener(mBeginText, mBeginTime));
		} else if (id == R.id.end) {
			showDatePicker(mEndTime, new TimeSetListener(mEndText, mEndTime));
		} else if (id == R.id.allday) {
			// The tag holds the all-day Boolean; with no tag the click is ignored.
			if (mAllDayBtn.getTag() != null) {
				Boolean allDayEnabled = !(Boolean)mAllDayBtn.getTag();
				mAllDayBtn.setTag(allDayEnabled);
				updateAllDayBtn();
			}
		} else if (id == R.id.negativebtn) {
			if (mTimeDialog != null) {
				mTimeDialog.dismiss();
				mTimeDialog = null;
			}
		} else if (id == R.id.positivebtn) {
			// All-day stores true with empty begin/end. Otherwise begin must be strictly before
			// end, both on today's date. For example, 22:00 to 08:00 gives compareTo ≥ 0, so an
			// error toast appears and the dialog stays open.
			if (mAllDayBtn == null || mAllDayBtn.getTag() == null)
				return;

			if((Boolean)mAllDayBtn.getTag()) {
				UserDatabaseManager.updateNotifyTime(act, true, "", "");
				mNotifyTime = UserDatabaseManager.getNotifyTime(act);
				updateTime();
				mTimeDialog.dismiss();
			}
			else if (mBeginTime.compareTo(mEndTime) >= 0) {
				ToastUtil.show(getActivity(), R.string.notification_notifysetting_error, Toast.LENGTH_SHORT);
			} else {
				// The stored strings are the two-digit hour:minute texts that TimeSetListener put
				// in the TextViews.
				UserDatabaseManager.updateNotifyTime(act, false, mBeginText.getText().toString(), mEndText.getText().toString());
				mNotifyTime = UserDatabaseManager.getNotifyTime(act);
				updateTime();
				mTimeDialog.dismiss();
			}
		} else if (id == R.id.gotoMobileNotification) {
			if(isAndroidOLater()) {
				Intent intent = new Intent();
				// Needed when starting the settings screen as a separate task from this fragment.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);//跳轉応用app
				intent.putExtra(Settings.EXTRA_APP_PACKAGE, act.getPackageName());
				startActivity(intent);
			}
		}
	}

	/**
	 * Copies a picked hour and minute into a shared Date and shows it in a TextView; the Date is
	 * the fragment's own object, not a copy.
	 */
	private static class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
		private final TextView mView;
		private final Date mDate;

		public TimeSetListener(TextView v, Date date) {
			mView = v;
			mDate = date;
		}

		@Override
		public void onTimeSet(TimePicker picker, int hour, int minutes) {
			Calendar dnow = Calendar.getInstance();
			Calendar dnew = new GregorianCalendar();
			// Uses today's date with the picked hour and minute; set() leaves seconds and
			// milliseconds as they were when dnew was created.
			dnew.set(dnow.get(Calendar.YEAR), dnow.get(Calendar.MONTH), dnow.get(Calendar.DAY_OF_MONTH), hour, minutes);
			mDate.setTime(dnew.getTimeInMillis());
			CharSequence timeString = DateFormat.format("kk:mm", mDate);
			mView.setText(timeString.toString());
		}

	}

	private void updateTime() {
	}

	/**
	 * Opens a 24-hour TimePickerDialog at the date's hour, with the minute reset to 0.
	 */
	private void showDatePicker(Date date, TimePickerDialog.OnTimeSetListener listener) {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(date);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		TimePickerDialog datePicker = new TimePickerDialog(getActivity(), listener, hour, 0, true);
		datePicker.show();
	}

	/**
	 * Syncs the all-day icon with the tag; when all-day is on, the begin and end views are
	 * disabled so no range can be picked.
	 */
	private void updateAllDayBtn() {
		if(mTimeDialog==null || mAllDayBtn==null || mAllDayBtn.getTag()==null)
			return;

        Boolean enable = (Boolean) mAllDayBtn.getTag();
		setDrawable(mAllDayBtn, enable);

		View beginView = mTimeDialog.findViewById(R.id.begin);
		View endView = mTimeDialog.findViewById(R.id.end);
		if(enable) {
			beginView.setEnabled(false);
			endView.setEnabled(false);
		} else {
			beginView.setEnabled(true);
			endView.setEnabled(true);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		mAllDayBtn = null;
		mTimeDialog = null;
		mEndText = null;
		mBeginText = null;
	}

	/**
	 * Asks the system ringtone picker for notification sounds only, with the current default
	 * offered and "silent" hidden. The choice arrives in the launcher callback registered in
	 * onCreate.
	 */
	private void pickerSound() {
		Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Log.i(getClass().getSimpleName(), "uri :" + ringUri.toString());

		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.notification_notifysetting_option_popup_sound));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, ringUri);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);

		Intent chooser = Intent.createChooser(intent, getString(R.string.notification_notifysetting_picker));
		launcher.launch(chooser);
	}

	private void setTitle() {

		FragmentActivity act = getActivity();
		if (act instanceof UCBaseActivity) {
			TitleBarController titleBarController = ((UCBaseActivity) act).getTitleBarController();
			titleBarController.enableMainTitle(R.string.notification_notifysetting);
			titleBarController.hideRightBtnGroup();
		}
	}

	private void displayOpenNotifyOn() {
		// The switch is the top of a group here; displayOpenNotifyOff gives it a fully rounded
		// background when it stands alone.
		mCheckBoxOpenNotify.setBackgroundResource(R.drawable.selector_rounded_corner_top);
		// Padding is set again after the background change, because setting a background resource
		// can replace the view's padding with the drawable's.
		int padding = dpToPx(8);
		mCheckBoxOpenNotify.setPadding(padding, padding, padding, padding);

		// On O and later, sound and vibration are hidden and the link to system settings is shown,
		// so the content row sits mid-group; before O it is the group's last row.
		if(isAndroidOLater()) {
			mCheckBoxSound.setVisibility(View.GONE);
			mCheckBoxVibration.setVisibility(View.GONE);
			mSoundsetting.setVisibility(View.GONE);
			mSoundsettingLabel.setVisibility(View.GONE);
			mOthersettingLabel.setVisibility(View.GONE);
			mSoundFile.setVisibility(View.GONE);
			mGotoMobileNotificationLabel.setVisibility(View.VISIBLE);

			mCheckBoxShowMessage.setBackgroundResource(R.drawable.selector_rounded_corner_middle);
		} else {
			mCheckBoxSound.setVisibility(View.VISIBLE);
			mCheckBoxVibration.setVisibility(View.VISIBLE);
			mSoundsetting.setVisibility(View.VISIBLE);
			mSoundsettingLabel.setVisibility(View.VISIBLE);
			mOthersettingLabel.setVisibility(View.VISIBLE);
			mSoundFile.setVisibility(View.VISIBLE);
			mGotoMobileNotificationLabel.setVisibility(View.GONE);

			mCheckBoxShowMessage.setBackgroundResource(R.drawable.selector_rounded_corner_bottom);
		}
		mCheckBoxShowMessage.setVisibility(View.VISIBLE);
	}

	private void displayOpenNotifyOff() {
		mCheckBoxOpenNotify.setBackgroundResource(R.drawable.selector_rounded_corner);
		int padding = dpToPx(8);
		mCheckBoxOpenNotify.setPadding(padding, padding, padding, padding);

		mCheckBoxSound.setVisibility(View.GONE);
		mCheckBoxVibration.setVisibility(View.GONE);
		mSoundsetting.setVisibility(View.GONE);
		mSoundsettingLabel.setVisibility(View.GONE);
		mOthersettingLabel.setVisibility(View.GONE);
		mSoundFile.setVisibility(View.GONE);
		mGotoMobileNotificationLabel.setVisibility(View.GONE);
		mCheckBoxShowMessage.setVisibility(View.GONE);
	}

	private boolean isAndroidOLater() {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
			return true;
		return false;
	}

	/**
	 * Uses the system display density and truncates. For example, density 2.75 gives 8 dp → 22 px.
	 */
	public int dpToPx(final int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
