package com.torbeto.mobile.ezuc.callback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.web.LiteBulletinAttachment;
import com.torbeto.ezuc.bean.web.LiteBulletinDetail;
import com.torbeto.ezuc.bean.web.LiteBulletinHeader;
import com.torbeto.ezuc.bean.web.LiteDepartment;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.AuthOption;
import com.torbeto.mobile.ezuc.bean.CustomerKey;
import com.torbeto.mobile.ezuc.bean.CustomerPhotoTask;
import com.torbeto.mobile.ezuc.bean.EmpPhotoTask;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.bean.MessageChannelPhotoTask;
import com.torbeto.mobile.ezuc.bean.MsgReaderTime;
import com.torbeto.mobile.ezuc.bean.PhotoLoadTask;
import com.torbeto.mobile.ezuc.bean.PunchRecord;
import com.torbeto.mobile.ezuc.bean.ReaderCountBean;
import com.torbeto.mobile.ezuc.db.UCDBBulletin;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.db.UCDBCustomer;
import com.torbeto.mobile.ezuc.db.UCDBDept;
import com.torbeto.mobile.ezuc.db.UCDBFaxDoc;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.db.UCDBPunchRecord;
import com.torbeto.mobile.ezuc.db.UCDBReaderLog;
import com.torbeto.mobile.ezuc.db.UCDBRecording;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.event.CallBlockedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgChangedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgRecallEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgStatusChangedEvent;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.event.FindConfMemberResultEvent;
import com.torbeto.mobile.ezuc.event.JoinConfDoneEvent;
import com.torbeto.mobile.ezuc.event.VerifyPinCodeResultEvent;
import com.torbeto.mobile.ezuc.fax.FaxDoc;
import com.torbeto.mobile.ezuc.fax.FaxUtil;
import com.torbeto.mobile.ezuc.manager.AddressBookScopeManager;
import com.torbeto.mobile.ezuc.manager.BulletinManager;
import com.torbeto.mobile.ezuc.manager.ChatEventManager;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.manager.DataChangeEventManager;
import com.torbeto.mobile.ezuc.manager.DeviceManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.MessageChannelManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.manager.SiteManager;
import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;
import com.torbeto.mobile.ezuc.manager.task.ChatEventController;
import com.torbeto.mobile.ezuc.manager.task.ChatEventDownloadController;
import com.torbeto.mobile.ezuc.manager.task.ChatMsgQueueController;
import com.torbeto.mobile.ezuc.manager.task.CleanAllTask;
import com.torbeto.mobile.ezuc.manager.task.EventController;
import com.torbeto.mobile.ezuc.manager.task.GetBulletinSubjectPhotoTask;
import com.torbeto.mobile.ezuc.manager.task.GetDataTask;
import com.torbeto.mobile.ezuc.manager.task.GetLogoTask;
import com.torbeto.mobile.ezuc.manager.task.GetOldChatHistoryPageEventIdTask;
import com.torbeto.mobile.ezuc.manager.task.LoadDeletedJidDataTask;
import com.torbeto.mobile.ezuc.manager.task.MeetmeJoinTask;
import com.torbeto.mobile.ezuc.manager.task.MeetmeLeaveTask;
import com.torbeto.mobile.ezuc.manager.task.MeetmeMuteTask;
import com.torbeto.mobile.ezuc.manager.task.PhotoContactCheckController;
import com.torbeto.mobile.ezuc.manager.task.PhotoEmpCheckController;
import com.torbeto.mobile.ezuc.manager.task.PhotoTaskController;
import com.torbeto.mobile.ezuc.manager.task.SyncBulletinDetailsTask;
import com.torbeto.mobile.ezuc.manager.task.SyncChatRoomInfoTask;
import com.torbeto.mobile.ezuc.manager.task.SyncRemoteMarkTask;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.manager.task.UpdateSingleChatRoomInfoTask;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.KeyUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.UCPackageInfo;
import com.torbeto.mobile.ezuc.util.VersionCheckUtils;
import com.torbeto.mobile.view.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WebCallBack, so WebAgent can call these methods from its own thread. Work that must
 * reach the UI goes through EventBus posts or ToastUtil, and heavier jobs go to tasks registered
 * with TaskController.
 */
public class WebConnectionListener implements WebCallBack {

	/**
	 * Context used for every preference read and write, every local database helper call and every
	 * string resource lookup in this class.
	 */
	private final Context context;

	/**
	 * Handler bound to the main looper, so a runnable posted to it runs on the UI thread whichever
	 * thread delivered the callback; in this class only parkCall posts to it.
	 */
	private final Handler handler;

	private final boolean useSSL = true;

	/**
	 * Builds the handler from Looper.getMainLooper() rather than the current thread's looper, so
	 * the listener can be constructed from a background thread without needing a looper there.
	 */
	public WebConnectionListener(Context context) {
		this.handler = new Handler(Looper.getMainLooper());
		this.context = context;
	}

	/**
	 * Thread-safe map keyed by string, handed to ChatEventManager.processChatEventLocal for both
	 * live events and history pages so they share one set of download entries;
	 * oldEventFetchAfterWork clears it once a history sync finishes.
	 */
	private final ConcurrentHashMap<String, ReaderCountBean> downloadFileTaskMap = new ConcurrentHashMap<>();

	/**
	 * Nothing is released here; the handler, the context reference and the map stay in place until
	 * the object itself is dropped.
	 */
	@Override
	public void onDestroy() {
	}

	/**
	 * Posts event code 1004 first, then resumes the photo, contact check, employee check and chat
	 * event download controllers. The outgoing ChatMsgQueueController is not resumed here;
	 * handleLoginResult resumes it once login succeeds, so queued messages wait for an
	 * authenticated session rather than just an open socket.
	 */
	@Override
	public void notifyOnOpen() {
		Log.d("WebConnectionListener", "WebAgent onOpen() 連線建立");
		EventBus.getDefault().post(new EventBusMessage(1004));
		// 開啟上傳下載Task
		PhotoTaskController.suspendInstance(false);
		PhotoContactCheckController.suspendInstance(false);
		PhotoEmpCheckController.suspendInstance(false);
		ChatEventDownloadController.suspendInstance(false);
	}

	/**
	 * A timeout only posts event code 1005; controllers stay in whatever state the last open or
	 * close left them.
	 */
	@Override
	public void notifyTimeout() {
		EventBus.getDefault().post(new EventBusMessage(1005));
	}

	/**
	 * Posts event code 1006 with the reason string as its payload so listeners can show or log it.
	 */
	@Override
	public void notifyException(String reason) {
		EventBus.getDefault().post(new EventBusMessage(1006, reason));
	}

	/**
	 * WebAgent is told first so it can update its own connection state, then every controller
	 * resumed in notifyOnOpen is suspended again, plus the chat message queue, so no uploads or
	 * downloads run against a closed socket.
	 */
	@Override
	public void notifyOnClose(int code, String reason, boolean tryConnectFail) {
		Log.d("WebConnectionListener", "WebAgent onClose() 連線關閉: " + reason + ", code: " + code + ", tryConnectFail:" + tryConnectFail);
		getWebAgent().notifyOnClose(code, reason, tryConnectFail);
		// 關閉上傳下載TASK
		PhotoTaskController.suspendInstance(true);
		PhotoContactCheckController.suspendInstance(true);
		PhotoEmpCheckController.suspendInstance(true);
		ChatEventDownloadController.suspendInstance(true);
		// 關閉佇列工作
		ChatMsgQueueController.suspendInstance(true);
	}

	@Override
	public String getURI() {
		if ((PreferencesUtil.getHost(context) == null) || "".equals(PreferencesUtil.getHost(context))) {
			return null;
		}
		if (PreferencesUtil.isInOffice(context)) {
			return "wss://" + PreferencesUtil.getHost(context) + ":8443/ucrm/cmd.ws";
		} else {
			return "wss://" + PreferencesUtil.getExternalHost(context) + ":" + PreferencesUtil.getExternalPort(context) + "/ucrm/cmd.ws";
		}
	}

	@Override
	public String getLoginID() {
		return PreferencesUtil.getLoginID(context);
	}

	/**
	 * Blank or null values become null. Non-blank values are lower-cased with Locale.US so the
	 * result does not depend on the device language; "ABC01" becomes "abc01".
	 */
	@Override
	public String getEnterpriseNo() {
		String enterpriseNo = PreferencesUtil.getEnterpriseNo(context);
		if (StringUtils.isNotBlank(enterpriseNo)) {
			return enterpriseNo.toLowerCase(Locale.US);
		}
		return null;
	}

	@Override
	public String getLoginSip() {
		return PreferencesUtil.getSipUserName(context);
	}

	@Override
	public String getLoginPWD() {
		return PreferencesUtil.getLoginPWD(context);
	}

	@Override
	public int getAppType() {
		return PreferencesUtil.getAppType(context);
	}

	@Override
	public UCPackageInfo getVersionInfo() {
		return VersionCheckUtils.getVersionInfo(context);
	}

	@Override
	public String getDeviceName() {
		return PreferencesUtil.getDeviceName(context);
	}

	/**
	 * Empty string when nothing was stored; handleLoginResult writes this key from the loginLogId
	 * field of a successful login reply.
	 */
	@Override
	public String getLoginSessionId() {
		return PreferencesUtil.getString(context, "LOGIN_SESSION_ID", "");
	}

	@Override
	public int getDeviceType() {
		return PreferencesUtil.getDeviceType(context);
	}

	@Override
	public int getProductType() {
		return PreferencesUtil.getProductType(context);
	}

	@Override
	public String getFirebaseRegKey() {
		return PreferencesUtil.getFirebaseRegKey(context);
	}

	@Override
	public String getDeviceOS() {
		return PreferencesUtil.getDeviceOS(context);
	}

	@Override
	public String getDeviceId() {
		return PreferencesUtil.getDeviceId(context);
	}

	@Override
	public String getMacAddress() {
		return PreferencesUtil.getMacAddress(context);
	}

	/**
	 * Deactivates ChatEventController before anything else, so live chat events that arrive during
	 * login go to its queue (see receiveChatEvent) until receiveOldChatEventByEventId reactivates
	 * it. Return code 0 means success and parses userProfile into a LiteContact; any other code
	 * reports failure to WebAgent. Every Throwable is caught and logged, so a malformed reply
	 * never propagates back into the agent.
	 */
	@Override
	public void loginResult(int returnCode, String returnInfo, String loginId, String sessionId, JSONObject data) {

		try {
			Log.d("WebConnectionListener", "returnCode " + returnCode);

			// 停止chatEvent工作
			ChatEventController.getInstance(this).deactive();

			// Cleared on every reply so a failure message from an earlier attempt does not survive
			// a later success.
			WebAgent.logingFailMsg = "";
			if (returnCode == 0) {

				JSONObject userProfile = data.getJSONObject("userProfile");
				LiteContact contact = new Gson().fromJson(userProfile.toString(), new TypeToken<LiteContact>() {
				}.getType());

				// A stored id of 0 means no user has logged in on this device, and a missing id in
				// the reply also skips the check. Example: stored 42, reply 57 triggers the
				// cleanup path; stored 0, reply 57 goes straight to handleLoginResult.
				Long uid = contact.getId();
				long currentUid = PreferencesUtil.getUserId(context);
				if (currentUid != 0 && uid != null && uid != currentUid) {
					// 不同用戶登入，先清空資料再進行登入
					String loginID = PreferencesUtil.getLoginID(context);
					String loginPWD = PreferencesUtil.getLoginPWD(context);
					// Login ID and password are read before CleanAllTask runs and written back in
					// its completion callback, so the credentials used for this login are still
					// stored once the cleanup finishes and handleLoginResult runs.
					MyApplication.newTaskRunner().executeAsync(new CleanAllTask(context), result -> {
						PreferencesUtil.setLoginInfo(context, loginID, loginPWD);
						try {
							handleLoginResult(loginId, sessionId, data, contact);
						} catch (JSONException e) {
							Log.e("WebConnectionListener", e.getLocalizedMessage(), e);
						}
					});
					// Returning here makes handleLoginResult run only once for this reply, from
					// the async completion callback instead of inline.
					return;
				}
				handleLoginResult(loginId, sessionId, data, contact);
			} else {
				Log.e("WebConnectionListener", "WebAgent 登入失敗:" + returnInfo);
				// The fixed key FAIL_LOGIN_IN_GENERAL and the raw server return code are passed
				// along so WebAgent can decide how to report or retry.
				getWebAgent().loginFailed(returnInfo, "FAIL_LOGIN_IN_GENERAL", returnCode);
			}
		} catch (Throwable e) {
			Log.e("WebConnectionListener", e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Steps run in a fixed order because later ones read what earlier ones stored. Any
	 * JSONException escapes to the caller's catch and skips every remaining step, including
	 * setting WebAgent.isLogin. A missing key in the "has" checks leaves the previously stored
	 * value untouched.
	 */
	private void handleLoginResult(String loginId, String sessionId, JSONObject data, LiteContact contact) throws JSONException {

		Log.d("WebConnectionListener", "WebAgent 登入成功:" + loginId + " sessionId:" + sessionId);

		PhoneAgent.isUpdateLoginSip = false;
		// Checked before serverVersion is stored below: an empty stored version means no earlier
		// successful login, so a full database resync is flagged. Moving this after
		// setServerVersion would stop the flag from ever being set.
		if (StringUtils.isBlank(PreferencesUtil.getServerVersion(context))) {
			// 需要重新同步DB
			WebAgent.isSyncData = true;
		}
		if (data.has("serverVersion")) {
			PreferencesUtil.setServerVersion(context, data.getString("serverVersion"));
		}
		// Optional server fields: each one is written only when present, so a server that omits a
		// field keeps the value from the last login that did send it.
		if (data.has("tenantId")) {
			PreferencesUtil.setTenantId(context, data.getLong("tenantId"));
		}
		if(data.has("accessKey")){
			String ak = data.getString("accessKey");
			PreferencesUtil.setAccessKey(context, ak);
		}
		if(data.has("mobileSrtpUsed")){
			PreferencesUtil.setMobileSrtpUsed(context, data.getBoolean("mobileSrtpUsed"));
		}
		if(data.has("autoHangupEnabled")){
			PreferencesUtil.setAutoHangupEnabled(context, data.getBoolean("autoHangupEnabled"));
		}
		if(data.has("autoHangupTimeoutSec")){
			PreferencesUtil.setAutoHangupTimeoutSec(context, data.getInt("autoHangupTimeoutSec"));
		}
		if (data.has("api")) {
			PreferencesUtil.setApi(context, data.getString("api"));
		}
		if (data.has("meetmePrefix")) {
			PreferencesUtil.setMeetmePrefixOld(context, data.getString("meetmePrefix"));
		}
		if (data.has("outboundFilterEnabled")) {
			PreferencesUtil.setOutboundFilterEnabled(context, data.getBoolean("outboundFilterEnabled"));
		}
		// Writes all permission flags at once, using defaults for any the server omits. It also
		// writes PUNCH_REMINDER_FLAG from the permission object, but the top-level
		// punchReminderNotifyFlag handling just below runs afterwards and overwrites that key.
		savePermissionInfo(data);
		if (data.has("punchWorkStations")) {
			PreferencesUtil.putString(context, "PUNCH_WORK_STATIONS", data.getString("punchWorkStations"));
		}
		// Stores server time minus device time in milliseconds. Example: server reports 10,500
		// while the device clock reads 10,000, so 500 is stored; adding it to the device clock
		// later approximates server time.
		if (data.has("punchSystemTime")) {
			// 伺服器時間與裝置時間差值
			long diffValue = data.getLong("punchSystemTime") - System.currentTimeMillis();
			PreferencesUtil.putLong(context, "PUNCH_SYSTEM_TIMES", diffValue);
		}
		// Unlike the optional fields above, a missing flag here is stored as false rather than
		// left unchanged.
		if (data.has("punchReminderNotifyFlag")) {
			PreferencesUtil.putBoolean(context, "PUNCH_REMINDER_FLAG", data.getBoolean("punchReminderNotifyFlag"));
		} else {
			PreferencesUtil.putBoolean(context, "PUNCH_REMINDER_FLAG", false);
		}

		// The video licence state is read before saveLicenceInfo overwrites it, so the comparison
		// after licence processing can detect a change and post code 4006.
		boolean oldHasVideo = PreferencesUtil.hasVideoCallLicense(context);
		PreferencesUtil.saveLicenceInfo(context, data);
		if (data.has("fileUploadUpperLimit")) {
			PreferencesUtil.setFileUploadUpperLimit(context, data.getInt("fileUploadUpperLimit"));
		}
		if (data.has("textUploadUpperLimit")) {
			PreferencesUtil.setTextUploadUpperLimit(context, data.getInt("textUploadUpperLimit"));
		}
		// Site selection only matters with a phone call licence. An inline mySiteList is processed
		// immediately; otherwise it is requested and the reply arrives in mySiteListResult, which
		// runs the same processing.
		if (PreferencesUtil.hasPhoneCallLicense(context)) {
			if (data.has("mySiteList")) {
				mySiteListResult(data.getJSONArray("mySiteList"));
			} else {
				getWebAgent().getMySiteList();
			}
		}
		if (oldHasVideo != PreferencesUtil.hasVideoCallLicense(context)) {
			EventBus.getDefault().post(new EventBusMessage(4006, "WebAgent-doLicenseChange"));
		}

		// companyName is read without a has check: a reply lacking it throws here, and everything
		// after this line, including marking the session as logged in, is skipped.
		PreferencesUtil.setCompanyName(context, data.getString("companyName"));

		if (data.has("loginLogId")) {
			PreferencesUtil.putString(context, "LOGIN_SESSION_ID", data.getString("loginLogId"));
		}

		// Turns server event requests back on and clears the status-off flag so the agent resumes
		// receiving events for this session.
		getWebAgent().switchEventRequestStatus(true);
		WebAgent.isStatusOff = false;

		// A missing config is stored as an empty string, clearing any config left from an earlier
		// login.
		if (data.has("empExtendedSysPhoneConfig")) {
			JSONObject empExtendedSysPhoneConfig = data.getJSONObject("empExtendedSysPhoneConfig");
			PreferencesUtil.setEmpExtendedSysPhoneConfig(context, empExtendedSysPhoneConfig.toString());
		} else {
			PreferencesUtil.setEmpExtendedSysPhoneConfig(context, "");
		}

		// Each functionInfo key is optional on its own; absent keys keep their stored values.
		if (data.has("functionInfo")) {
			JSONObject functionInfo = data.getJSONObject("functionInfo");
			if (functionInfo.has("enableBulletinApi")) {
				PreferencesUtil.setBulletinApiEnabled(context, functionInfo.getBoolean("enableBulletinApi"));
			}
			if (functionInfo.has("enableLiteEventLog")) {
				PreferencesUtil.setLiteEventLogEnabled(context, functionInfo.getBoolean("enableLiteEventLog"));
			}
			if (functionInfo.has("recallDeadline")) {
				PreferencesUtil.setMsgRecallDeadline(context, functionInfo.getInt("recallDeadline"));
			}
			if (functionInfo.has("clientAppDeptMode")) {
				PreferencesUtil.setClientAppDeptMode(context, functionInfo.getInt("clientAppDeptMode"));
			}
		}

		// An inline scope is applied directly; otherwise it is requested and the reply is handled
		// by changeAddressBookScope.
		if (data.has("addressbookScope")) {
			AddressBookScopeManager.changeScope(context, data.getJSONObject("addressbookScope"));
		} else {
			getWebAgent().getAddressBookScope();
		}

		// Cleared first so types from an earlier session never mix with this one. Server types are
		// lower-cased with the default locale, so "PDF" becomes "pdf". Without a server list, 13
		// fixed extensions are used.
		FaxUtil.FAX_TYPES.clear();
		if (data.has("faxAllowedFileTypes")) {
			JSONArray allowed = data.getJSONArray("faxAllowedFileTypes");
			for (int i = 0; i < allowed.length(); i++) {
				FaxUtil.FAX_TYPES.add(allowed.getString(i).toLowerCase());
			}
		} else {
			FaxUtil.FAX_TYPES.addAll(Arrays.asList(new String[]{"gif", "jpg", "jpeg", "png", "tiff", "txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx"}));
		}

		// Each background task here is registered with TaskController before start(), the same
		// pattern used throughout this class for tasks it launches.
		SyncRemoteMarkTask syncRemoteMarkTask = new SyncRemoteMarkTask(context);
		TaskController.getInstance().addTask(syncRemoteMarkTask);
		syncRemoteMarkTask.start();

		// Replies arrive in allSiteListResult and allOutboundPrefixListResult, which hand the
		// arrays to SiteManager and OutboundPrefixManager.
		getWebAgent().getAllSiteList();
		getWebAgent().getAllOutboundPrefixList();

		// The chat resource is fetched before the user info is stored and saved as the user's
		// resource alongside the jid.
		String cjid = ChatRoomManager.getResource();
		PreferencesUtil.setUserInfo(context, contact);
		ContactManager.setWSContact(context, contact, 0, 1);
		PreferencesUtil.setUserJid(context, contact.getJid());
		PreferencesUtil.setUserResource(context, cjid);
		// The popup is marked done by default and re-armed only when reminderExpiredType is
		// present and non-zero. Days reset to 0 and are set only for type 2. Example: type 2 with
		// 5 remaining days stores 5 and re-arms the popup; type 1 stores 0 days and also re-arms
		// it.
		PreferencesUtil.setPasswordExpiredPopupDone(context, true);
		if (data.has("reminderExpiredType")) {
			int expiredType = data.getInt("reminderExpiredType");
			PreferencesUtil.setPasswordExpiredType(context, expiredType);
			PreferencesUtil.setPasswordExpiredDays(context, 0);
			if (expiredType == 2) { // password should change in N days
				if (data.has("passwordRemainingDays")) {
					int remainingDays = data.getInt("passwordRemainingDays");
					PreferencesUtil.setPasswordExpiredDays(context, remainingDays);
				}
			}
			if (expiredType != 0) {
				PreferencesUtil.setPasswordExpiredPopupDone(context, false);
			}
		}
		if (data.has("authOption")) {
			// When AuthOption.getValue yields null for an unrecognised number, UC_ONLY is stored
			// instead, so the stored option is never null; code 5004 follows so listeners reread
			// it.
			AuthOption authOption = AuthOption.getValue(data.getInt("authOption"));
			PreferencesUtil.setAuthOption(context, Objects.requireNonNullElse(authOption, AuthOption.UC_ONLY));
			EventBus.getDefault().post(new EventBusMessage(5004));
		}
		if (data.has("numMaskOptions")) {
			// Options are stored first and then read back through PreferencesUtil into the
			// WebAgent cache, so the cache holds exactly the stored form; code 2021 follows.
			JSONObject numMaskOptions = data.getJSONObject("numMaskOptions");
			PreferencesUtil.setNumMaskOption(context, numMaskOptions);
			WebAgent.getInstance(context).setCacheMaskOptions(PreferencesUtil.getNumMaskOption(context));
			EventBus.getDefault().post(new EventBusMessage(2021));
		}

		// Set before the outgoing queue resumes and before GetDataTask starts;
		// receiveOldChatEventByEventId stops processing history as soon as this flag is false.
		WebAgent.isLogin = true;
		ChatMsgQueueController.suspendInstance(false);
		PreferencesUtil.setRemainLoggedIn(context);

		// The whole login reply is serialised once and sent as the payload of event code 2001
		// below.
		String result = data.toString();

		// Decides whether to download the tenant logo; see handleCompanyLogo.
		handleCompanyLogo(data);

		GetDataTask getDataTask = new GetDataTask(context);
		TaskController.getInstance().addTask(getDataTask);
		getDataTask.start();

		EventBus.getDefault().post(new EventBusMessage(2016));
		EventBus.getDefault().post(new EventBusMessage(2001, result));
		EventBus.getDefault().post(new EventBusMessage(1019));

		EventBus.getDefault().post(new EventBusMessage(2020));
	}

	/**
	 * The download is skipped only when both the stored and received photo times are non-zero and
	 * the received one is not newer. Example: stored 100, received 100 skips; stored 100, received
	 * 150 downloads; stored 0 always downloads; a missing tenantPhotoTime gives 0 and also
	 * downloads.
	 */
	private void handleCompanyLogo(JSONObject data) throws JSONException {
		long oldPhotoTime = PreferencesUtil.getTenantPhotoTime(context);
		long newPhotoTime = 0;
		if (data.has("tenantPhotoTime")) {
			newPhotoTime = data.getLong("tenantPhotoTime");
		}
		if (oldPhotoTime != 0 && newPhotoTime != 0) {
			if (newPhotoTime <= oldPhotoTime) {
				return;
			}
		}
		GetLogoTask getLogoTask = new GetLogoTask(context, newPhotoTime);
		TaskController.getInstance().addTask(getLogoTask);
		getLogoTask.start();

	}

	/**
	 * Defaults: call transfer config, chat, chat photo, chat video, chat file and personal photo
	 * editing start true; blacklist, outbound prefix, fuzzy number, fax, recording check, punch
	 * and punch reminder start false. Without a permission object every default is written,
	 * replacing values from an earlier login.
	 */
	private void savePermissionInfo(JSONObject data) throws JSONException {
		boolean addToInboundBlacklist = false;
		boolean modifyOutboundPrefix = false;
		boolean fuzzyOutboundNumber = false;
		boolean callTransferConfig = true;
		boolean chatAction = true;
		boolean chatPhotoAction = true;
		boolean chatVideoAction = true;
		boolean chatFileAction = true;
		boolean modifyPersonalPhoto = true;
		boolean faxEnabled = false;
		boolean checkRecording = false;
		boolean punchEnabled = false;
		boolean punchReminderNotifyFlag = false;
		if (data.has("permission")) {
			JSONObject permissionObj = data.getJSONObject("permission");
			if (permissionObj.has("callTransferConfig")) {
				callTransferConfig = permissionObj.getBoolean("callTransferConfig");
			}
			if (permissionObj.has("chatAction")) {
				chatAction = permissionObj.getBoolean("chatAction");
			}
			if (permissionObj.has("chatPhotoAction")) {
				chatPhotoAction = permissionObj.getBoolean("chatPhotoAction");
			}
			if (permissionObj.has("chatVideoAction")) {
				chatVideoAction = permissionObj.getBoolean("chatVideoAction");
			}
			if (permissionObj.has("chatFileAction")) {
				chatFileAction = permissionObj.getBoolean("chatFileAction");
			}
			if (permissionObj.has("modifyPersonalPhoto")) {
				modifyPersonalPhoto = permissionObj.getBoolean("modifyPersonalPhoto");
			}
			if (permissionObj.has("addToInboundBlacklist")) {
				addToInboundBlacklist = permissionObj.getBoolean("addToInboundBlacklist");
			}
			if (permissionObj.has("modifyOutboundPrefix")) {
				modifyOutboundPrefix = permissionObj.getBoolean("modifyOutboundPrefix");
			}
			if (permissionObj.has("fuzzyOutboundNumber")) {
				fuzzyOutboundNumber = permissionObj.getBoolean("fuzzyOutboundNumber");
			}
			if (permissionObj.has("faxEnabled")) {
				faxEnabled = permissionObj.getBoolean("faxEnabled");
			}
			if (permissionObj.has("checkRecording")) {
				checkRecording = permissionObj.getBoolean("checkRecording");
			}
			if (permissionObj.has("punchEnabled")) {
				punchEnabled = permissionObj.getBoolean("punchEnabled");
			}
			if (permissionObj.has("punchReminderNotifyFlag")) {
				punchReminderNotifyFlag = permissionObj.getBoolean("punchReminderNotifyFlag");
			}
		}

		// Every key is written on each login, not only those the server sent, so the stored set
		// always matches this reply plus defaults.
		PreferencesUtil.putBoolean(context, "PERMISSION_CALL_TRANASFER_CONFIG", callTransferConfig);
		PreferencesUtil.putBoolean(context, "PERMISSION_CHAT", chatAction);
		PreferencesUtil.putBoolean(context, "PERMISSION_CHAT_PHOTO_ACTION", chatPhotoAction);
		PreferencesUtil.putBoolean(context, "PERMISSION_CHAT_VIDEO_ACTION", chatVideoAction);
		PreferencesUtil.putBoolean(context, "PERMISSION_CHAT_FILE_ACTION", chatFileAction);
		PreferencesUtil.putBoolean(context, "PERMISSION_PHOTO_EDIT", modifyPersonalPhoto);
		PreferencesUtil.putBoolean(context, "PERMISSION_ADD_TO_INBOUND_BLACKLIST", addToInboundBlacklist);
		PreferencesUtil.putBoolean(context, "PERMISSION_OUTBOUND_PREFIX_EDIT", modifyOutboundPrefix);
		PreferencesUtil.putBoolean(context, "PERMISSION_FUZZY_OUTBOUND_NUMBER", fuzzyOutboundNumber);
		PreferencesUtil.putBoolean(context, "PERMISSION_FAX_ENABLED", faxEnabled);
		PreferencesUtil.putBoolean(context, "PERMISSION_CHECK_RECORDING", checkRecording);
		PreferencesUtil.putBoolean(context, "PERMISSION_PUNCH_ENABLED", punchEnabled);
		PreferencesUtil.putBoolean(context, "PUNCH_REMINDER_FLAG", punchReminderNotifyFlag);
	}

	/**
	 * Forwards the result unchanged; WebAgent handles the logout state.
	 */
	@Override
	public void logoutResult(String returnInfo) {
		getWebAgent().logoutResultOK(returnInfo);
	}

	@Override
	public void changeAddressBookScope(JSONObject data) {
		AddressBookScopeManager.changeScope(context, data);
	}

	/**
	 * The caller's token must be present in params and the result must be non-empty, otherwise
	 * nothing is done. The contact is stored only if absent, and only then is its photo queued.
	 * PhoneAgent receives the contact with the token whether or not it was new, so the original
	 * lookup can match the reply.
	 */
	@Override
	public void matchEmplyeeByPhoneNumber(JSONObject result, JSONObject params) {

		try {
			if (!params.has("token") || result == null || result.length() == 0) {
				return;
			}
			String token = params.getString("token");
			LiteContact contact = new Gson().fromJson(result.toString(), new TypeToken<LiteContact>() {
			}.getType());
			if (contact != null && contact.getJid() != null) {
				ArrayList<PhotoLoadTask> photoTaskList = new ArrayList<>();
				// Returns true only when the contact was newly stored, which is what decides
				// whether an employee photo task is queued.
				if (ContactManager.setWSContactWithPhotoCheckIfNotExist(context, contact, 0)) {
					EmpPhotoTask emt = new EmpPhotoTask();
					emt.setEmpKey(KeyUtil.genEmpKey(contact));
					photoTaskList.add(emt);
				}
				if (!photoTaskList.isEmpty()) {
					ContactManager.refreshPhotoList(context, photoTaskList);
				}
				getPhoneAgent().onContactLoaded(token, contact);
			}
		} catch (JSONException e) {
			Log.e("WebConnectionListener", "ERROR: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * The token is optional and passed as null when missing. The room member timestamp is updated
	 * only when the request carried a chatRoomJid.
	 */
	@Override
	public void changeEmployeeListByIds(JSONArray empKeyList, JSONObject params, long timestamp) {
		try {
			String token = null;
			if (params.has("token")) {
				token = params.getString("token");
			}
			ContactManager.updateEmployeeListIds(context, empKeyList, token);
			if (params.has("chatRoomJid")) {
				String roomJid = params.getString("chatRoomJid");
				UCDBChatRoom.setMemberTimestamp(context, roomJid, timestamp);
			}
		} catch (JSONException e) {
			Log.e("WebConnectionListener", "ERROR: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Both lists are optional; a reply may carry updated contacts, unknown jids, both or neither.
	 */
	@Override
	public void changeEmployeeListByJids(JSONObject data) {
		try {
			if (data.has("contactList")) {
				JSONArray contactList = data.getJSONArray("contactList");
				ContactManager.updateEmployeeListJids(context, contactList);
			}
			if (data.has("badJidList")) {
				JSONArray badJidList = data.getJSONArray("badJidList");
				ContactManager.handleBadJidList(context, badJidList);
			}
		} catch (JSONException e) {
			Log.e("WebConnectionListener", "ERROR: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Only the badJidList part of the reply is used; valid additions need no local action here.
	 */
	@Override
	public void getAddExtraAddressBookByJidsReuslt(JSONObject data) {
		try {
			if (data.has("badJidList")) {
				JSONArray badJidList = data.getJSONArray("badJidList");
				ContactManager.handleBadJidList(context, badJidList);
			}
		} catch (JSONException e) {
			Log.e("WebConnectionListener", "ERROR: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Mirrors the add case: only jids the server rejected are handled.
	 */
	@Override
	public void getRemoveExtraAddressBookByJidsReuslt(JSONObject data) {
		try {
			if (data.has("badJidList")) {
				JSONArray badJidList = data.getJSONArray("badJidList");
				ContactManager.handleBadJidList(context, badJidList);
			}
		} catch (JSONException e) {
			Log.e("WebConnectionListener", "ERROR: " + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void changeEmployeeList(JSONArray empList, JSONObject groupMap, long timestamp) {
		ContactManager.updateEmployeeList(context, empList, groupMap, timestamp);
	}

	/**
	 * Deletion work runs in a background task instead of on the callback thread.
	 */
	@Override
	public void deleteJidList(JSONArray jidList, long timestamp) {
		LoadDeletedJidDataTask getDeletedJidDataTask = new LoadDeletedJidDataTask(context, jidList, timestamp);
		TaskController.getInstance().addTask(getDeletedJidDataTask);
		getDeletedJidDataTask.start();
	}

	@Override
	public void changeLocationList(JSONArray locList, long timestamp) {
		ContactManager.updateLocationList(context, locList, timestamp);
	}

	@Override
	public void changeMeetMeList(JSONObject data) {
		MeetmeManager.updateMeetMeList(context, data);

	}

	@Override
	public void changeOneMeetMe(JSONObject data) {
		MeetmeManager.updateOneMeetMe(context, data);
	}

	@Override
	public void changeMeetMeListUser(JSONObject data) {
		MeetmeManager.updateMeetMeUserList(context, data);
	}

	/**
	 * Join, leave and mute events each hand the room JSON to their own task so database and UI
	 * updates run off the callback thread.
	 */
	@Override
	public void meetMeJoinEvent(JSONObject confRoom) {
		MeetmeJoinTask meetmeJoinTask = new MeetmeJoinTask(context, confRoom);
		TaskController.getInstance().addTask(meetmeJoinTask);
		meetmeJoinTask.start();
	}

	@Override
	public void meetMeLeaveEvent(JSONObject confRoom) {
		MeetmeLeaveTask meetmeLeaveTask = new MeetmeLeaveTask(context, confRoom);
		TaskController.getInstance().addTask(meetmeLeaveTask);
		meetmeLeaveTask.start();
	}

	/**
	 * End and talking events are only logged; no local state changes.
	 */
	@Override
	public void meetMeEndEvent(JSONObject confRoomId) {
		Log.d(getClass().getSimpleName(), "meetMeEndEvent:" + confRoomId);
	}

	@Override
	public void meetMeTalkingEvent(JSONObject employee) {
		Log.d(getClass().getSimpleName(), "meetMeEndEvent:" + employee);
	}

	@Override
	public void meetMeMuteEvent(JSONObject confRoom) {
		MeetmeMuteTask meetmeMuteTask = new MeetmeMuteTask(context, confRoom);
		TaskController.getInstance().addTask(meetmeMuteTask);
		meetmeMuteTask.start();
	}

	/**
	 * meetMe arrives as a string and is parsed to a long room id. A true status stores the locked
	 * state and posts 4206; false stores unlocked and posts 4207, each with the room id as
	 * payload.
	 */
	@Override
	public void meetMeLockEvent(JSONObject data) {
		if (data == null) {
			return;
		}
		try {
			long roomId = Long.parseLong(data.getString("meetMe"));
			boolean isLock = data.getBoolean("status");
			if (isLock) {
				UCDBConf.updateConfRoomLockState(context, roomId, true);
				EventBus.getDefault().post(new EventBusMessage(4206, roomId));
			} else {
				UCDBConf.updateConfRoomLockState(context, roomId, false);
				EventBus.getDefault().post(new EventBusMessage(4207, roomId));
			}
		} catch (JSONException e) {
			Log.e("WebConnectionListener", "ERROR: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Lock, unlock, mute-all, unmute-all and kick-all results only log; the stored lock state
	 * changes only through meetMeLockEvent.
	 */
	@Override
	public void meetMeLockResult(int returnCode, long meetMeId) {
		if (returnCode == 0) {
			Log.d("WebConnectionListener", "Conf Room ID:" + meetMeId + " lock OK");
		} else {
			Log.e("WebConnectionListener", "Conf Room ID:" + meetMeId + " lock failed");
		}
	}

	@Override
	public void meetMeUnLockResult(int returnCode, long meetMeId) {
		if (returnCode == 0) {
			Log.d("WebConnectionListener", "Conf Room ID:" + meetMeId + " unlock OK");
		} else {
			Log.e("WebConnectionListener", "Conf Room ID:" + meetMeId + " unlock failed");
		}
	}

	@Override
	public void meetMeMuteAllResult(int returnCode, long meetMeId) {
		if (returnCode == 0) {
			Log.d("WebConnectionListener", "Conf Room ID:" + meetMeId + " mute OK");
		} else {
			Log.e("WebConnectionListener", "Conf Room ID:" + meetMeId + " mute failed");
		}
	}

	@Override
	public void meetMeUnMuteAllResult(int returnCode, long meetMeId) {
		if (returnCode == 0) {
			Log.d("WebConnectionListener", "Conf Room ID:" + meetMeId + " unmute OK");
		} else {
			Log.e("WebConnectionListener", "Conf Room ID:" + meetMeId + " unmute failed");
		}
	}

	@Override
	public void meetMeKickAllResult(int returnCode, long meetMeId) {
		if (returnCode == 0) {
			Log.d("WebConnectionListener", "Conf Room ID:" + meetMeId + " kickall OK");
		} else {
			Log.e("WebConnectionListener", "Conf Room ID:" + meetMeId + " kickall failed");
		}
	}

	@Override
	public void allSiteListResult(JSONArray siteList) {
		SiteManager.parseSiteListResult(context, siteList);
	}

	@Override
	public void allOutboundPrefixListResult(JSONArray prefixList) {
		OutboundPrefixManager.parseOutboundPrefixListResult(context, prefixList);
	}

	/**
	 * The raw array is stored first and processSiteListResult reads it back from preferences, so
	 * processing uses the same data later reads will see.
	 */
	@Override
	public void mySiteListResult(JSONArray siteList) {
		PreferencesUtil.setSipMyPbxSiteList(context, siteList.toString());
		processSiteListResult();
	}

	/**
	 * Site ids come from the stored JSON; a null result leaves everything untouched, including the
	 * selection flag. With several sites the stored choice is kept only if still listed; otherwise
	 * the user must choose. With one site it is used directly. An empty array matches neither
	 * branch and stores -1.
	 */
	private void processSiteListResult() {
		String[] sitelist = CommonUtil.getJsonDataArray(PreferencesUtil.getSipMyPbxSiteList(context), "id");
		if (sitelist == null) {
			return;
		}
		WebAgent.siteSelectionListRequired = false;
		long siteId = -1;
		// Example: ids ["3","7"] with stored 7 keeps 7; stored 5 is not listed, so
		// siteSelectionListRequired is set and nothing else runs; stored -1 means no choice yet
		// and also requires selection.
		if (sitelist.length > 1) {
			// Multi Site
			long old = PreferencesUtil.getSipUsePbxSite(context);
			if (old == -1) {
				Log.i("WebConnectionListener", "multiSite siteSelectionListRequired site empty");
				WebAgent.siteSelectionListRequired = true;
				return;
			}
			for (String aSitelist : sitelist) {
				long siteIdInList = Long.parseLong(aSitelist);
				if (siteIdInList == old) {
					siteId = old;
				}
			}
			if (siteId == -1) {
				WebAgent.siteSelectionListRequired = true;
				return;
			}
		} else if (sitelist.length == 1) {
			Log.i("WebConnectionListener", "oneSite");
			//Single  Site
			siteId = Long.parseLong(sitelist[0]);
			// Only a listed id of "-1" stops here; any other single id is accepted.
			if (siteId == -1) {
				Log.e("WebConnectionListener", "Not Set SIP PBX Site!!!!");
				return;
			}
		}
		PreferencesUtil.setSipUsePbxSite(context, String.valueOf(siteId));

		// The chosen site is reported to the server before any SIP setup so the account fetched or
		// re-registered matches it.
		getWebAgent().updateLoginSite();
		// If any SIP credential is blank, a SIP account is requested and the reply arrives in
		// sipAccountResult. Otherwise an unregistered phone (isRegistered 0) gets code 4001 to
		// start the engine, while a registered one updates its login SIP and re-registers.
		if (StringUtils.isBlank(PreferencesUtil.getSipUserName(context))
			|| StringUtils.isBlank(PreferencesUtil.getSipIpAddress(context))
			|| StringUtils.isBlank(PreferencesUtil.getSipPassword(context))
		) {
			Log.i("WebConnectionListener", "mySiteListResult getSipAccount");
			getWebAgent().startSipRequestProcess("processSiteListResult single");
		} else {
			Log.d("WebConnectionListener", "mySiteListResult PhoneAgent initSipEngineProfile isRegistered:" + PhoneAgent.isRegistered);
			if (PhoneAgent.isRegistered == 0) {
				EventBus.getDefault().post(new EventBusMessage(4001, "processSiteListResult single"));
			} else {
				getWebAgent().updateLoginSip();
				getPhoneAgent().manualRegistSip();
			}
		}

	}

	/**
	 * haveSipAccountReady makes the first reply win: it is set before parsing, so later replies
	 * are ignored even if this one fails to parse. userName, password, server and externalIp are
	 * required; a missing one throws, is logged, and leaves nothing stored.
	 */
	@Override
	public void sipAccountResult(JSONObject sipAccountData) {
		Log.d("WebConnectionListener", "sipAccountResult data received");
		Log.d("WebConnectionListener", "sipAccountResult isGetSipAccount " + WebAgent.haveSipAccountReady);

		if (!WebAgent.haveSipAccountReady) {
			WebAgent.haveSipAccountReady = true;
			getWebAgent().stopSipRequestProcess();
			try {
				String userName = sipAccountData.getString("userName");
				String password = sipAccountData.getString("password");
				String server = sipAccountData.getString("server");
				String externalIp = sipAccountData.getString("externalIp");
				// Defaults are the standard SIP port 5060 and TLS port 5061; the external port
				// stays null unless the server sends one.
				String port = "5060";
				String tlsPort = "5061";
				String externalPort = null;

				// Each optional port is parsed in its own try, so one bad value keeps its default
				// without aborting the others. Values are stored as decimal strings, e.g. 5070
				// becomes "5070".
				try {
					if (sipAccountData.has("port")) {
						port = "" + sipAccountData.getLong("port");
					}
				} catch (Exception ex) {
					Log.e("WebConnectionListener", "ERROR:" + ex.getLocalizedMessage(), ex);
				}

				try {
					if (sipAccountData.has("tlsPort")) {
						tlsPort = "" + sipAccountData.getLong("tlsPort");
					}
				} catch (Exception ex) {
					Log.e("WebConnectionListener", "ERROR:" + ex.getLocalizedMessage(), ex);
				}

				try {
					if (sipAccountData.has("externalPort")) {
						externalPort = "" + sipAccountData.getLong("externalPort");
					}
				} catch (Exception ex) {
					Log.e("WebConnectionListener", "ERROR:" + ex.getLocalizedMessage(), ex);
				}

				PreferencesUtil.setSipPhoneInfo(context, userName, password, server, externalIp, port, tlsPort, externalPort);

				Log.e("WebConnectionListener", "handlePhoneEngineConnect .............................................");
				// Code 4001 is posted only after the credentials are stored, so whatever handles
				// it reads complete SIP settings.
				EventBus.getDefault().post(new EventBusMessage(4001, "sipAccountResult==> getSipAccount"));
			} catch (JSONException e) {
				Log.e("WebConnectionListener", "sipAccountResult error: " + e.getLocalizedMessage(), e);
			}
		}

	}

	/**
	 * Read, played and reader-count changes go through ChatEventController, which keeps them in
	 * arrival order; every other type is handled immediately. A null object is ignored and a
	 * missing type is logged.
	 */
	@Override
	public void dataChange(JSONObject data) {
		if (data == null)
			return;
		try {
			String type = data.getString("type");
			if ("CHAT_EVENT_READ".equals(type) || "CHAT_EVENT_PLAYED".equals(type) || "CHAT_READER_COUNT".equals(type)) {
				// 未讀已讀需要順序處理
				ChatEventController.getInstance(this).addDataChangedEvent(data);
			} else {
				DataChangeEventManager.receiveDataChangeEvent(context, data);
			}
		} catch (JSONException e) {
			Log.e("WebConnectionListener", "ERROR:" + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void listVoiceAndRecordMessageResult(JSONObject message, long timestamp) {
		ContactManager.updateVoiceList(context, message, timestamp);
	}

	@Override
	public void listDeletedVoiceAndRecordMessageResult(JSONObject message, long timestamp) {
		ContactManager.updateDeletedVoiceList(context, message, timestamp);
	}

	/**
	 * companyName is required; without it nothing is stored and code 2018 is not posted.
	 */
	@Override
	public void changeCompanyName(JSONObject data) {
		try {
			String companyName = data.getString("companyName");
			PreferencesUtil.setCompanyName(context, companyName);
			EventBus.getDefault().post(new EventBusMessage(2018));
		} catch (JSONException e) {
			Log.e("WebConnectionListener", "ERROR:" + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Incoming messages are not parsed here; the raw JSON is posted with code 8200 for
	 * subscribers.
	 */
	@Override
	public void gotMessage(JSONObject data) {
		EventBus.getDefault().post(new EventBusMessage(8200, data));
	}

	/**
	 * Only success sets the flag; handleLoginResult resets it to false on every login, so a failed
	 * update leaves it false.
	 */
	@Override
	public void updateLoginSipResult(int returnCode) {
		if (returnCode == 0) {
			PhoneAgent.isUpdateLoginSip = true;
		}
	}

	/**
	 * Live events are processed with false as the third argument, where the history path passes
	 * true, and share downloadFileTaskMap with that path.
	 */
	@Override
	public void processChatEvent(JSONObject event) {
		ChatEventManager.processChatEventLocal(context, event, false, downloadFileTaskMap);
	}

	@Override
	public void processDataChangedEvent(JSONObject event) {
		DataChangeEventManager.receiveDataChangeEvent(context, event);
	}

	/**
	 * Room info replies are applied in a background task so database writes stay off the callback
	 * thread.
	 */
	@Override
	public void receiveOneRoomInfo(JSONObject result, JSONObject params) {
		Log.d("WebConnectionListener", "receiveOneRoomInfo");
		UpdateSingleChatRoomInfoTask updateSingleChatRoomInfoTask = new UpdateSingleChatRoomInfoTask(context, result, params);
		TaskController.getInstance().addTask(updateSingleChatRoomInfoTask);
		updateSingleChatRoomInfoTask.start();
	}

	/**
	 * For each room jid a sync remote mark is recorded before the room is requested, so a pending
	 * sync remains on record if no reply arrives. An unreadable entry is logged and skipped. The
	 * stored timestamp is updated even when the array is null.
	 */
	@Override
	public void receiveRoomsUpdate(JSONArray uuidArray, Long timestamp) {
		// 需要更新的群組JID
		for (int i = 0; uuidArray != null && i < uuidArray.length(); i++) {
			try {
				String roomJid = uuidArray.getString(i);
				UCDBRemoteMark.addSyncChatRoomRemoteMark(context, roomJid);
				getWebAgent().getOneRoomNew(roomJid, true);
			} catch (JSONException e) {
				Log.e(getClass().getSimpleName(), "receiveRoomsUpdate failed: " + e.getLocalizedMessage(), e);
			}
		}
		PreferencesUtil.setTimeStamp(context, "contact.getChatRoomInfo.TimeStamp", timestamp);
	}

	/**
	 * Successful status arrays go to EventController with type 4 for employees and 7 for
	 * locations; failures are only logged.
	 */
	@Override
	public void getPhoneEmpStatusResult(int returnCode, String returnMsg, JSONArray empStatusArray) {
		if (returnCode == 0) {
			EventController.getInstance(context).addEvent(empStatusArray, 4);
		} else {
			Log.e(getClass().getSimpleName(), "getPhoneStatusResult fail!:" + returnMsg);
		}
	}

	@Override
	public void getPhoneLocStatusResult(int returnCode, String returnMsg, JSONArray locStatusArray) {
		if (returnCode == 0) {
			EventController.getInstance(context).addEvent(locStatusArray, 7);
		} else {
			Log.e(getClass().getSimpleName(), "getPhoneStatusResult fail!:" + returnMsg);
		}
	}

	/**
	 * Success shows a confirmation toast; failure is only logged, with no toast.
	 */
	@Override
	public void changeRoomSubjectResult(int returnCode, String roomSubject) {
		if (returnCode == 0) {
			Log.d(getClass().getSimpleName(), "changeRoomSubjectResult:" + roomSubject + " success!");
			ToastUtil.show(context, R.string.chatroom_notice_name_update_success, 0);
		} else {
			Log.e(getClass().getSimpleName(), "changeRoomSubjectResult:" + roomSubject + " failed!");
		}
	}

	@Override
	public void disableChatRoomNoticeResult(int returnCode, String roomJid) {
		if (returnCode == 0) {
			Log.d(getClass().getSimpleName(), "disableChatRoomNoticeResult:" + roomJid + " success!");
			ToastUtil.show(context, context.getString(R.string.common_notice_update_success), 0);
		} else {
			Log.e(getClass().getSimpleName(), "disableChatRoomNoticeResult:" + roomJid + " failed!");
		}
	}

	/**
	 * showToast lets a caller enable notices silently; failures are only logged.
	 */
	@Override
	public void enableChatRoomNoticeResult(int returnCode, String roomJid, boolean showToast) {
		if (returnCode == 0) {
			Log.d(getClass().getSimpleName(), "enableChatRoomNoticeResult:" + roomJid + " success!");
			if (showToast) {
				ToastUtil.show(context, R.string.common_notice_update_success, 0);
			}
		} else {
			Log.e(getClass().getSimpleName(), "enableChatRoomNoticeResult:" + roomJid + " failed!");
		}
	}

	/**
	 * Every disabled-notification record is cleared first and then rebuilt from the list, so the
	 * server list replaces the local set; a null list clears everything. The try wraps the whole
	 * loop, so one bad entry stops the remaining entries from being re-added.
	 */
	@Override
	public void getDisableChatRoomNoticeListResult(int returnCode, JSONArray disableNotificationList) {

		if (returnCode == 0) {
			try {
				UserDatabaseManager.clearDisableNotificationData(context);
				for (int i = 0; disableNotificationList != null && i < disableNotificationList.length(); i++) {
					String roomJid = disableNotificationList.getString(i);
					UserDatabaseManager.disableNotification(context, roomJid);
				}
			} catch (JSONException e) {
				Log.e("WebConnectionListener", "[ERROR] getDisableChatRoomNoticeListResult: " + disableNotificationList, e);
			}
		}
	}

	/**
	 * While history sync is running the controller is inactive and events wait in its queue; once
	 * active they are processed directly.
	 */
	@Override
	public void receiveChatEvent(JSONObject event) {
		Log.i("WebConnectionListener", "receive Chat Event  " + event);
		if (ChatEventController.getInstance(this).isActive()) {
			ChatEventController.getInstance(this).addChatEvent(event);
		} else {
			ChatEventController.getInstance(this).queueChatEvent(event);
		}
	}

	/**
	 * Handles one page of history. A page holds 500 events in lite mode or 20 otherwise, so a full
	 * page means more remain and the next page is requested through
	 * GetOldChatHistoryPageEventIdTask. A short page finishes the sync: oldEventFetchAfterWork
	 * runs and live chat event processing is reactivated.
	 */
	@Override
	public void receiveOldChatEventByEventId(JSONArray chatEvents, long timestamp) {

		boolean liteChatEvent = PreferencesUtil.isLiteEventLogEnabled(context);

		/**
		 * 每頁取500筆(精簡模式)或20筆, 伺服器回傳筆數滿額代表還有更多聊天歷史訊息
		 */
		boolean hasMorePages = false;
		// Example: lite mode with 500 events requests another page; 499 events end the sync.
		if (chatEvents != null) {
			int size = chatEvents.length();
			for (int i = 0; i < size; i++) {
				try {
					// Logging out mid-page returns immediately, skipping after-work and leaving
					// the chat event controller inactive.
					if (!WebAgent.isLogin) {
						return;
					}
					JSONObject chatEventObject = chatEvents.getJSONObject(i);
					handleTimestamp(chatEventObject);
					EventBus.getDefault().post(new EventBusMessage(8101));
					// The third argument true marks history processing; each processed event is
					// then removed from the controller's queue so it is not handled again when
					// live processing resumes.
					ChatEventManager.processChatEventLocal(context, chatEventObject, true, downloadFileTaskMap);
					// 從列表中移除已處理事件
					ChatEventController.getInstance(this).unqueueChatEvent(chatEventObject);
				} catch (Exception ex) {
					// A failing event is logged and skipped, and the continue also skips the
					// periodic refresh below for that index.
					Log.e("PhoneAddressBookFragment", "ERROR:" + ex.getMessage(), ex);
					continue;
				}
				// Refresh events are posted at indexes 0, 100, 200 and so on, so a 500-event page
				// refreshes the UI five times during the loop plus once after it.
				if (i % 100 == 0) {
					EventBus.getDefault().post(new EventBusMessage(8101));
					EventBus.getDefault().post(new ChatMsgChangedEvent());
					EventBus.getDefault().post(new ContactHistoryChangedEvent());
					EventBus.getDefault().post(new EventBusMessage(8202));
				}
			}

			if (liteChatEvent && chatEvents.length() == 500) {
				hasMorePages = true;
			} else if (!liteChatEvent && chatEvents.length() == 20) {
				hasMorePages = true;
			}
		}

		// These posts run for every page, including empty and null ones, so the UI reflects the
		// final state.
		EventBus.getDefault().post(new EventBusMessage(8101));
		EventBus.getDefault().post(new ChatMsgChangedEvent());
		EventBus.getDefault().post(new ContactHistoryChangedEvent());
		EventBus.getDefault().post(new EventBusMessage(8202));
		if (hasMorePages) {
			GetOldChatHistoryPageEventIdTask syncChatHistoryTask = new GetOldChatHistoryPageEventIdTask(context);
			TaskController.getInstance().addTask(syncChatHistoryTask);
			syncChatHistoryTask.start();
			return;
		}

		// After-work runs first, then the controller is activated so queued live events are
		// processed after history is in place.
		oldEventFetchAfterWork(timestamp);

		// start chat event job
		ChatEventController.getInstance(this).active();
	}

	/**
	 * Each detail is processed on its own; a bad entry is logged and the rest continue.
	 */
	@Override
	public void receiveChatEventDetailsByEventId(JSONArray chatEvents) {
		if (chatEvents != null) {
			int size = chatEvents.length();
			for (int i = 0; i < size; i++) {
				try {
					JSONObject chatEventObject = chatEvents.getJSONObject(i);
					ChatEventManager.processChatEventDetails(context, chatEventObject);
				} catch (Exception ex) {
					Log.e("PhoneAddressBookFragment", "ERROR:" + ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * Records the event's data.timestamp as the sync progress time; events without a timestamp
	 * leave it unchanged, and a missing data object is logged. oldEventFetchAfterWork later
	 * overwrites this with the device's current time.
	 */
	private void handleTimestamp(JSONObject chatEventObject) {
		if (chatEventObject != null) {
			try {
				JSONObject data = chatEventObject.getJSONObject("data");
				if (data.has("timestamp")) {
					long eventTime = data.getLong("timestamp");
					PreferencesUtil.setSyncDataCurrentTime(context, eventTime);
				}
			} catch (JSONException e) {
				Log.e(getClass().getSimpleName(), "chatevent:" + e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Runs once a history sync finishes: it refreshes room info, reader info, the oldest event id,
	 * unread, played and recall lists and recordings, then clears downloadFileTaskMap and posts
	 * refresh events.
	 */
	private void oldEventFetchAfterWork(long timestamp) {

		Log.i("WebConnectionListener", "oldEventFetchAfterWork ........................................................ ");
		// The current device time replaces the per-event timestamps recorded during the page loop.
		PreferencesUtil.setSyncDataCurrentTime(context, System.currentTimeMillis());

		// Incremental room updates need both the room update API and a completed old-event sync;
		// otherwise a full SyncChatRoomInfoTask runs.
		boolean roomUpdateApiReady = PreferencesUtil.isRoomUpdateApiReady(context);
		boolean syncOldChatEventDone = PreferencesUtil.isSyncOldChatEventDone(context);

		// 群組更新API可用且聊天紀錄已同步完成時，改以增量方式更新群組
		if (roomUpdateApiReady && syncOldChatEventDone) {
			// 尚無時間戳記時先記錄時間戳記，並完整同步群組資訊
			if (PreferencesUtil.getTimeStamp(context, "contact.getChatRoomInfo.TimeStamp") == -1L) {
				// -1 means no room timestamp was ever stored: the given timestamp is recorded and
				// a full sync runs, so the next finish takes the incremental path through
				// getRoomsForUpdate and receiveRoomsUpdate.
				PreferencesUtil.setTimeStamp(context, "contact.getChatRoomInfo.TimeStamp", timestamp);
				SyncChatRoomInfoTask syncChatRoomInfoTask = new SyncChatRoomInfoTask(context);
				TaskController.getInstance().addTask(syncChatRoomInfoTask);
				syncChatRoomInfoTask.start();
			} else {
				getWebAgent().getRoomsForUpdate();
			}
		} else {
			SyncChatRoomInfoTask syncChatRoomInfoTask = new SyncChatRoomInfoTask(context);
			TaskController.getInstance().addTask(syncChatRoomInfoTask);
			syncChatRoomInfoTask.start();
		}

		// The first time only records the timestamp without fetching; later runs request reader
		// info, whose reply arrives in getChatMessageReaderInfoByTimestamp.
		if (PreferencesUtil.getTimeStamp(context, "contact.getChatMessageReaderInfo.TimeStamp") == -1L) {
			PreferencesUtil.setTimeStamp(context, "contact.getChatMessageReaderInfo.TimeStamp", timestamp);
		} else {
			getWebAgent().getChatMessageReaderInfo();
		}

		// A null or 0 oldest id means no stored messages, so the server is told to use the current
		// event instead.
		Long oldestEventId = UCDBMessage.getOldestEventId(context);
		if (oldestEventId == null || oldestEventId == 0) {
			getWebAgent().updateOldestChatEventIdToCurrent();
		} else {
			getWebAgent().updateOldestChatEventId(oldestEventId);
		}

		// Unread and played lists are always requested; recall info only on API 11 and later.
		getWebAgent().getUnreadChatEventIdList();
		getWebAgent().getPlayedChatEventIdList();
		if (ApiVersion.isApi11Later(context)) {
			getWebAgent().getRecallInfo();
		}

		// The recording flag is set to 1 before the first page request; getEmpContactRecordsResult
		// keeps paging and resets it to 0 when a page comes back empty.
		if (PreferencesUtil.isCheckRecording(context)) {
			WebAgent.loadRecordsSyncFlag.set(1);
			getWebAgent().getEmpContactRecordsByPage();
		}

		// Cleared only after all history pages are done, so entries persist across pages of one
		// sync.
		downloadFileTaskMap.clear();
		EventBus.getDefault().post(new ChatMsgChangedEvent());
		EventBus.getDefault().post(new ContactHistoryChangedEvent());
		EventBus.getDefault().post(new EventBusMessage(8202));

		// 資料同步完成通知
		if (syncOldChatEventDone) {
			// syncOldChatEventDone was read at the start of this method, so the completion code
			// 8506 reflects the state before any request here.
			EventBus.getDefault().post(new EventBusMessage(8506));
		}
	}

	/**
	 * One-to-one sends update both the chat event id and the sync event id of the message; room
	 * sends update only the sync event id.
	 */
	@Override
	public void getSendMessageSucceed(String packetId, long chatEventId) {
		Log.i("WebConnectionListener", "Receive send message succeed event: packetId:" + packetId + ", chatEventId:" + chatEventId);
		UCDBMessage.updateChatMsgChatEventId(context, packetId, chatEventId);
		UCDBMessage.updateChatMsgSyncEventId(context, packetId, chatEventId);
	}

	@Override
	public void getSendRoomMessageSucceed(String packetId, long chatEventId) {
		Log.i("WebConnectionListener", "Receive send message succeed event: packetId:" + packetId + ", chatEventId:" + chatEventId);
		UCDBMessage.updateChatMsgSyncEventId(context, packetId, chatEventId);
	}

	@Override
	public void getSendMessageFailed(String packetId, String to, String errorMsg) {
		Log.i("WebConnectionListener", "Receive send message failed event: packetId:" + packetId);
		// The message is marked "E" in the database first, then the same status, room and error
		// text are posted so the UI matches the stored state.
		ChatRoomManager.updateMsgStatus(context, packetId, "E");
		ChatMsgStatusChangedEvent messageEvent = new ChatMsgStatusChangedEvent();
		messageEvent.setChatRoomJid(to);
		messageEvent.setPacketId(packetId);
		messageEvent.setMsgStatus("E");
		messageEvent.setErrorMsg(errorMsg);
		// UI作狀態更新
		EventBus.getDefault().post(messageEvent);
	}

	/**
	 * Success shows a toast and returns; failure shows a different toast and posts 4019. The
	 * three-way calling and conference invite results follow the same pattern.
	 */
	@Override
	public void makeTwoStepTransferResult(int returnCode, String returnInfo) {
		Log.i("WebConnectionListener", "returnCode:" + returnCode + " returnInfo:" + returnInfo);
		if (returnCode == 0) {
			ToastUtil.show(context, R.string.call_notice_two_step_transfer_success, 0);
			return;
		}
		ToastUtil.show(context, R.string.call_notice_two_step_transfer_failed, 1);
		EventBus.getDefault().post(new EventBusMessage(4019));
	}

	@Override
	public void makeThreeWayCallingResult(int returnCode, String returnInfo) {
		Log.i("WebConnectionListener", "returnCode:" + returnCode + " returnInfo:" + returnInfo);
		if (returnCode == 0) {
			ToastUtil.show(context, R.string.call_notice_make_three_way_calling_success, 0);
			return;
		}
		ToastUtil.show(context, R.string.call_notice_make_three_way_calling_failed, 1);
		EventBus.getDefault().post(new EventBusMessage(4019));
	}

	@Override
	public void makeInviteConferenceResult(int returnCode, String returnInfo) {
		Log.i("WebConnectionListener", "returnCode:" + returnCode + " returnInfo:" + returnInfo);
		if (returnCode == 0) {
			ToastUtil.show(context, R.string.call_notice_invite_join_conference_success, 0);
		} else {
			ToastUtil.show(context, R.string.call_notice_invite_join_conference_failed, 1);
			EventBus.getDefault().post(new EventBusMessage(4019));
		}
	}

	/**
	 * Codes 0, -1 to -5 and -500 each select their own message, most formatted with the number; -1
	 * reuses the agent not-logged-in text; any other code falls to the general error message.
	 */
	@Override
	public void addPhoneNumToOutboundBlackList(int returnCode, String returnInfo, String phoneNum) {
		Log.i("WebConnectionListener", "returnCode:" + returnCode + " returnInfo:" + returnInfo);
		String showText;
		if (returnCode == 0) {
			showText = context.getString(R.string.phone_history_add_to_outbound_black_list_success, phoneNum);
		} else if (returnCode == -1) {
			showText = context.getString(R.string.agent_state_change_failed_not_login);
		} else if (returnCode == -2) {
			showText = context.getString(R.string.phone_history_add_to_outbound_black_list_failed_number_empty, phoneNum);
		} else if (returnCode == -3) {
			showText = context.getString(R.string.phone_history_add_to_outbound_black_list_failed_reason_empty, phoneNum);
		} else if (returnCode == -4) {
			showText = context.getString(R.string.phone_history_add_to_outbound_black_list_failed_reason_too_long, phoneNum);
		} else if (returnCode == -5) {
			showText = context.getString(R.string.phone_history_add_to_outbound_black_list_failed_number_exist, phoneNum);
		} else if (returnCode == -500) {
			showText = context.getString(R.string.phone_history_add_to_outbound_black_list_failed_no_permission, phoneNum);
		} else {
			showText = context.getString(R.string.phone_history_add_to_outbound_black_list_failed_general_error, phoneNum);
		}
		ToastUtil.show(context, showText, 1);
	}

	/**
	 * Same code-to-message mapping as the outbound blacklist, using the inbound strings.
	 */
	@Override
	public void addPhoneNumToInboundBlackList(int returnCode, String returnInfo, String phoneNum) {
		Log.i("WebConnectionListener", "returnCode:" + returnCode + " returnInfo:" + returnInfo);
		String showText;
		if (returnCode == 0) {
			showText = context.getString(R.string.phone_history_add_to_inbound_black_list_success, phoneNum);
		} else if (returnCode == -1) {
			showText = context.getString(R.string.agent_state_change_failed_not_login);
		} else if (returnCode == -2) {
			showText = context.getString(R.string.phone_history_add_to_inbound_black_list_failed_number_empty, phoneNum);
		} else if (returnCode == -3) {
			showText = context.getString(R.string.phone_history_add_to_inbound_black_list_failed_reason_empty, phoneNum);
		} else if (returnCode == -4) {
			showText = context.getString(R.string.phone_history_add_to_inbound_black_list_failed_reason_too_long, phoneNum);
		} else if (returnCode == -5) {
			showText = context.getString(R.string.phone_history_add_to_inbound_black_list_failed_number_exist, phoneNum);
		} else if (returnCode == -500) {
			showText = context.getString(R.string.phone_history_add_to_inbound_black_list_failed_no_permission, phoneNum);
		} else {
			showText = context.getString(R.string.phone_history_add_to_inbound_black_list_failed_general_error, phoneNum);
		}
		ToastUtil.show(context, showText, 1);
	}

	@Override
	public void checkRecentCallRecords(int returnCode, String returnInfo, JSONObject blockPhoneData, JSONObject phoneParams) {
		Log.i("WebConnectionListener", "returnCode:" + returnCode + " returnInfo:" + returnInfo);
		// On success both JSON objects are posted in a CallBlockedEvent for the dialing screen to
		// decide; on failure a toast explains why.
		if (returnCode == 0) {
			// 撥打電話前判定是否為黑名單
			try {
				CallBlockedEvent callBlockedEvent = new CallBlockedEvent();
				callBlockedEvent.setDataObj(blockPhoneData);
				callBlockedEvent.setParaObj(phoneParams);
				EventBus.getDefault().post(callBlockedEvent);
			} catch (Exception ex) {
				Log.e("PhoneAddressBookFragment", "ERROR:" + ex.getMessage(), ex);
			}
		} else {
			String phoneNum;
			try {
				// A missing phoneNum is shown as "NA" so the message can still be formatted.
				phoneNum = phoneParams.getString("phoneNum");
			} catch (JSONException e) {
				phoneNum = "NA";
				Log.e("PhoneAddressBookFragment", "ERROR:" + e.getMessage(), e);
			}
			String showText;
			if (returnCode == -1) {
				showText = context.getString(R.string.agent_state_change_failed_not_login);
			} else if (returnCode == -2) {
				showText = context.getString(R.string.outbound_check_contact_records_failed_number_empty, phoneNum);
			} else if (returnCode == -500) {
				showText = context.getString(R.string.outbound_check_contact_records_failed_no_permission, phoneNum);
			} else {
				showText = context.getString(R.string.outbound_check_contact_records_failed_general_error, phoneNum);
			}
			ToastUtil.show(context, showText, 1);
		}
	}

	/**
	 * Ids are joined with commas, e.g. ["12","15"] becomes "12,15", and deleted in one call. The
	 * timestamp is saved when the list is present, even if empty; a null list saves nothing.
	 */
	@Override
	public void getDeletedGroupListResult(int returnCode, JSONArray groupIdList, long timestamp) {
		if (returnCode == 0) {
			if (groupIdList != null) {
				StringBuilder groupIds = new StringBuilder();
				int size = groupIdList.length();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						try {
							String groupId = groupIdList.getString(i);
							if (i > 0) {
								groupIds.append(",");
							}
							groupIds.append(groupId);
						} catch (JSONException e) {
							Log.e("PhoneAddressBookFragment", "ERROR:" + e.getMessage(), e);
						}
					}
					ContactManager.deleteGroup(context, groupIds.toString());
				}
				PreferencesUtil.setTimeStamp(context, "contact.getDeletedGroupList.TimeStamp", timestamp);
			}
		}
	}

	/**
	 * Each non-blank packetId is recalled locally and posted as a ChatMsgRecallEvent. On success
	 * the timestamp is saved even when the list is null.
	 */
	@Override
	public void getRecallInfoByTimestamp(int returnCode, JSONArray recallInfoList, long timestamp) {
		if (returnCode == 0) {
			if (recallInfoList != null) {
				int size = recallInfoList.length();
				for (int i = 0; size > 0 && i < size; i++) {
					try {
						JSONObject recallInfo = recallInfoList.getJSONObject(i);
						String packetId = recallInfo.getString("packetId");
						if (StringUtils.isNotBlank(packetId)) {
							ChatRoomManager.recallMsg(context, packetId);
							ChatMsgRecallEvent messageEvent = new ChatMsgRecallEvent();
							messageEvent.setPacketId(packetId);
							EventBus.getDefault().post(messageEvent);
						}
					} catch (JSONException e) {
						Log.e("PhoneAddressBookFragment", "ERROR:" + e.getMessage(), e);
					}
				}
			}
			PreferencesUtil.setTimeStamp(context, "contact.getRecallInfo.TimeStamp", timestamp);
		}

	}

	/**
	 * Each entry updates the reader count and list; a status event is posted only when the message
	 * exists locally, since the event needs its room jid. The timestamp is saved only when the
	 * list is present.
	 */
	@Override
	public void getChatMessageReaderInfoByTimestamp(int returnCode, JSONArray infoList, long timestamp) {
		if (returnCode == 0) {
			if (infoList != null) {
				int size = infoList.length();
				for (int i = 0; size > 0 && i < size; i++) {
					try {
						JSONObject readSet = infoList.getJSONObject(i);
						String packetId = readSet.getString("packetId");
						int readerCount = readSet.getInt("readerCount");
						String readerList = readSet.getString("readerList");
						UCDBMessage.updateChatMsgReadCountInfo(context, packetId, readerCount, readerList);
						Message message = UCDBMessage.findMsgByPacketId(context, packetId);
						if (message != null) {
							ChatMsgStatusChangedEvent messageEvent = new ChatMsgStatusChangedEvent();
							messageEvent.setPacketId(packetId);
							messageEvent.setChatRoomJid(message.getChatRoomJid());
							EventBus.getDefault().post(messageEvent);
						}
					} catch (JSONException e) {
						Log.e("PhoneAddressBookFragment", "ERROR:" + e.getMessage(), e);
					}
				}
				PreferencesUtil.setTimeStamp(context, "contact.getChatMessageReaderInfo.TimeStamp", timestamp);
			}
		}
	}

	/**
	 * Each deleted contact id is also removed from favorites (type 2) if present, before all ids
	 * are removed together as one comma-joined string. The timestamp is saved only when the list
	 * is present.
	 */
	@Override
	public void getDeletedContactListResult(int returnCode, JSONArray contactIdList, long timestamp) {
		if (returnCode == 0) {
			StringBuilder contactIds = new StringBuilder();
			if (contactIdList != null) {
				int size = contactIdList.length();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						try {
							String contactId = contactIdList.getString(i);
							if (i > 0) {
								contactIds.append(",");
							}
							contactIds.append(contactId);
							if (ContactManager.isInMyFavorite(context, contactId, 2)) {
								getWebAgent().removeFavorite(contactId, 2);
							}
						} catch (JSONException e) {
							Log.e("PhoneAddressBookFragment", "ERROR:" + e.getMessage(), e);
						}
					}
					ContactManager.removeExternalContacts(context, contactIds.toString());
				}
				PreferencesUtil.setTimeStamp(context, "contact.getDeletedContactList.TimeStamp", timestamp);
			}
		}
	}

	/**
	 * Group add, modify and delete results show a success toast or a failure toast with the server
	 * text appended.
	 */
	@Override
	public void addGroupInfoResult(int returnCode, String rerurnMsg) {
		Log.w(getClass().getSimpleName(), "addGroupInfoResult returnCode: " + returnCode + ", returnInfo: " + rerurnMsg);
		if (returnCode == 0) {
			ToastUtil.show(context, R.string.common_notice_update_success, 0);
		} else {
			ToastUtil.show(context, context.getString(R.string.common_notice_update_failed) + " err:" + rerurnMsg, 1);
		}
	}

	@Override
	public void modifyGroupResult(int returnCode, String rerurnMsg) {
		Log.w(getClass().getSimpleName(), "modifyGroupResult returnCode: " + returnCode + ", returnInfo: " + rerurnMsg);
		if (returnCode == 0) {
			ToastUtil.show(context, R.string.common_notice_update_success, 0);
		} else {
			ToastUtil.show(context, context.getString(R.string.common_notice_update_failed) + " err:" + rerurnMsg, 1);
		}
	}

	@Override
	public void deleteGroupResult(int returnCode, String rerurnMsg) {
		Log.w(getClass().getSimpleName(), "modifyGroupResult returnCode: " + returnCode + ", returnInfo: " + rerurnMsg);
		if (returnCode == 0) {
			ToastUtil.show(context, R.string.common_notice_update_success, 0);
		} else {
			ToastUtil.show(context, context.getString(R.string.common_notice_update_failed) + " err:" + rerurnMsg, 1);
		}
	}

	@Override
	public void changeGroupList(JSONArray results, long timestamp) {
		ContactManager.updateGroupList(context, results, timestamp);
	}

	/**
	 * Success posts 1016 so the device list can refresh; failure shows the server text, or a
	 * generic message when it is blank.
	 */
	@Override
	public void deleteDeviceResult(int returnCode, String returnInfo) {
		Log.w(getClass().getSimpleName(), "deleteDeviceResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
		if (returnCode == 0) {
			ToastUtil.show(context, context.getString(R.string.common_delete_success), 0);
			EventBus.getDefault().post(new EventBusMessage(1016));
		} else {
			if (StringUtils.isBlank(returnInfo)) {
				ToastUtil.show(context, context.getString(R.string.common_delete_failed), 1);
			} else {
				ToastUtil.show(context, returnInfo, 1);
			}
		}
	}

	/**
	 * Success stores the list and posts 1018; failure shows the server text as is.
	 */
	@Override
	public void getLoginDeviceListResult(int returnCode, String returnInfo, JSONArray jSONArray) {
		Log.w(getClass().getSimpleName(), "getLoginDeviceListResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
		if (returnCode == 0) {
			DeviceManager.updateLoginDeviceList(context, jSONArray);
			EventBus.getDefault().post(new EventBusMessage(1018));
		} else {
			ToastUtil.show(context, returnInfo, 1);
		}
	}

	@Override
	public void updateRemoveLoginDeviceResult(int returnCode, String returnInfo) {
		Log.w(getClass().getSimpleName(), "updateRemoveLoginDeviceResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
		if (returnCode == 0) {
			ToastUtil.show(context, R.string.logindevice_notice_remove_success, 1);
			// After a removal succeeds the device list is fetched again, and the reply arrives in
			// getLoginDeviceListResult.
			getWebAgent().queryLoginDeviceList();
		} else {
			ToastUtil.show(context, R.string.logindevice_notice_remove_failed, 1);
		}
	}

	@Override
	public void getDeviceInfoResult(int returnCode, String returnInfo, JSONArray jSONArray) {
		Log.w(getClass().getSimpleName(), "getDeviceInfoResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
		if (returnCode == 0) {
			DeviceManager.updateDeviceInfoList(context, jSONArray);
			EventBus.getDefault().post(new EventBusMessage(1017));
		} else {
			ToastUtil.show(context, returnInfo, 1);
		}
	}

	@Override
	public void updateDeviceInfoResult(int returnCode, String returnInfo) {
		Log.w(getClass().getSimpleName(), "updateDeviceInfoResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
		if (returnCode == 0) {
			// Device info is fetched again whether the update succeeded or failed, so the screen
			// shows the server's real state either way.
			getWebAgent().getDeviceInfo();
			EventBus.getDefault().post(new EventBusMessage(1015));
		} else {
			getWebAgent().getDeviceInfo();
			if (StringUtils.isBlank(returnInfo)) {
				ToastUtil.show(context, context.getString(R.string.common_notice_update_failed), 1);
			} else {
				ToastUtil.show(context, returnInfo, 1);
			}
		}
	}

	@Override
	public void changePasswordResult(int returnCode, String returnInfo) {
		Log.w(getClass().getSimpleName(), "changePasswordResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
		if (returnCode == 0) {
			ToastUtil.show(context, R.string.pw_notice_changepassword_success, 0);
			EventBus.getDefault().post(new EventBusMessage(5002));
		} else {
			// On failure the server text is appended to the generic message when present; codes
			// 5002 and 5003 tell the screen which outcome occurred.
			String msg = context.getString(R.string.pw_notice_changepassword_fail);
			if (StringUtils.isNotBlank(returnInfo)) {
				msg = msg + returnInfo;
			}
			ToastUtil.show(context, msg, 1);
			EventBus.getDefault().post(new EventBusMessage(5003));
		}
	}

	@Override
	public void changePersonalPhotoResult(JSONObject data) {
		Log.i("WebConnectionListener", "OO==============changePersonalPhotoResult data " + data.toString());
	}

	@Override
	public void updatePersonalPhonesResult(int returnCode, String returnInfo) {
		Log.w(getClass().getSimpleName(), "updatePersonalPhonesResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
		if (returnCode == 0) {
			ToastUtil.show(context, R.string.common_notice_update_success, 0);
			EventBus.getDefault().post(new EventBusMessage(5001));
		} else {
			ToastUtil.show(context, context.getString(R.string.common_notice_update_failed) + " err:" + returnInfo, 1);
		}
	}

	@Override
	public void updatePersonalBirthdayResult(int returnCode, String returnInfo) {
		Log.w(getClass().getSimpleName(), "updatePersonalBirthdayResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
		if (returnCode == 0) {
			ToastUtil.show(context, R.string.common_notice_update_success, 0);
		} else {
			ToastUtil.show(context, context.getString(R.string.common_notice_update_failed) + " err:" + returnInfo, 1);
		}
	}

	@Override
	public void updatePersonalBirthdayHideTypeResult(int returnCode, String returnInfo) {
		Log.w(getClass().getSimpleName(), "updatePersonalBirthdayHideTypeResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
		if (returnCode == 0) {
			ToastUtil.show(context, R.string.common_notice_update_success, 0);
		} else {
			ToastUtil.show(context, context.getString(R.string.common_notice_update_failed) + " err:" + returnInfo, 1);
		}
	}

	@Override
	public void updatePersonalGenderResult(int returnCode, String returnInfo) {
		Log.w(getClass().getSimpleName(), "updatePersonalGenderResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
		if (returnCode == 0) {
			ToastUtil.show(context, R.string.common_notice_update_success, 0);
		} else {
			ToastUtil.show(context, context.getString(R.string.common_notice_update_failed) + " err:" + returnInfo, 1);
		}
	}

	/**
	 * Success shows an on or off toast depending on the requested flag; failure shows the server
	 * text.
	 */
	@Override
	public void setDNDFlagResult(int returnCode, String returnInfo, boolean dndFlag) {
		Log.w(getClass().getSimpleName(), "setDNDFlagResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
		if (returnCode == 0) {
			if (dndFlag) {
				ToastUtil.show(context, R.string.att_dnd_is_on, 0);
			} else {
				ToastUtil.show(context, R.string.att_dnd_is_off, 0);
			}
		} else {
			ToastUtil.show(context, returnInfo, 1);
		}
	}

	/**
	 * The language list is stored as its raw JSON text; a failure or null list shows the server
	 * text instead.
	 */
	@Override
	public void getLanguageListResult(int returnCode, String returnInfo, JSONArray languageList) {
		Log.w(getClass().getSimpleName(), "getLanguageListResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
		if (returnCode == 0 && languageList != null) {
			PreferencesUtil.putString(context, "LANGUAGE_SETTING", languageList.toString());
			EventBus.getDefault().post(new EventBusMessage(1014));
		} else {
			ToastUtil.show(context, returnInfo, 1);
		}
	}

	/**
	 * isDNDFetched is set only after a successful fetch has stored the settings and posted 1013.
	 */
	@Override
	public void getVoiceConfigResult(int returnCode, String returnInfo, JSONObject settingData) {
		Log.w(getClass().getSimpleName(), "getVoiceConfigResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
		if (returnCode == 0 && settingData != null) {
			PreferencesUtil.saveVoiceSetting(context, settingData.toString());
			EventBus.getDefault().post(new EventBusMessage(1013));
			WebAgent.isDNDFetched = true;
		} else {
			ToastUtil.show(context, returnInfo, 1);
		}
	}

	@Override
	public void updateVoiceConfigResult(int returnCode, String returnInfo, JSONObject data) {
		Log.w(getClass().getSimpleName(), "returnCode: " + returnCode + ", returnInfo: " + returnInfo);
		if (returnCode == 0) {
			ToastUtil.show(context, R.string.common_notice_update_success, 0);
			EventBus.getDefault().post(new EventBusMessage(1012));
		} else {
			// Failure refetches the voice config so the screen reverts to the server state. A data
			// value dialogOpen of "1" suppresses the toast, and 1021 is posted with the server
			// text in every failure case.
			getWebAgent().getVoiceConfig();
			if (data.has("dialogOpen") && "1".equals(data.optString("dialogOpen", "0"))) {
				Log.i("WebConnectionListener", "dialog open ok.");
			} else if (StringUtils.isBlank(returnInfo)) {
				ToastUtil.show(context, R.string.common_notice_update_failed, 0);
			} else {
				ToastUtil.show(context, returnInfo, 1);
			}
			EventBus.getDefault().post(new EventBusMessage(1021, returnInfo));
		}
	}

	@Override
	public void makeCallResult(int returnCode, String returnInfo) {
		Log.i("WebConnectionListener", "makeCallResult returnCode:" + returnCode + " result:" + returnInfo);
		if (returnCode == 0) {
			EventBus.getDefault().post(new EventBusMessage(4100));
		} else {
			ToastUtil.show(context, returnInfo, 1);
			EventBus.getDefault().post(new EventBusMessage(4101));
		}
	}

	@Override
	public void joinConference(int returnCode, String returnInfo) {
		Log.i("WebConnectionListener", "joinConference returnCode:" + returnCode + " result:" + returnInfo);
		JoinConfDoneEvent te = new JoinConfDoneEvent();
		te.setReturnCode(returnCode);
		te.setFailReason(returnInfo);
		EventBus.getDefault().post(te);
	}

	/**
	 * Only the conferenceRoom object is stored; failures and parse errors post nothing.
	 */
	@Override
	public void findDynamicConfRoom(int returnCode, String returnInfo, JSONObject data) {
		if (returnCode == 0) {
			try {
				JSONObject room = data.getJSONObject("conferenceRoom");
				MeetmeManager.updateOneMeetMe(context, room);
				EventBus.getDefault().post(new EventBusMessage(4104));
			} catch (JSONException e) {
				Log.e(getClass().getSimpleName(), "getBulletinReadCountListResult fail!:" + returnInfo);
			}
		}
	}

	@Override
	public void joinChatRoomResult(int returnCode, String returnInfo, String chatRoomJid) {
		Log.i("WebConnectionListener", "joinChatRoomResult returnCode:" + returnCode + " result:" + returnInfo);
		// The return code is only logged; the room is created locally whatever the result.
		ChatRoomManager.createRoomForSelfJoin(context, chatRoomJid);
	}

	/**
	 * PIN verification and conference member results are wrapped in typed events carrying code,
	 * text and data, and contain no logic here.
	 */
	@Override
	public void verifyPinCodeResult(int returnCode, String returnInfo, JSONObject info) {
		Log.i("WebConnectionListener", "verifyPinCodeResult returnCode:" + returnCode + " result:" + returnInfo);
		VerifyPinCodeResultEvent te = new VerifyPinCodeResultEvent();
		te.setReturnCode(returnCode);
		te.setReturnInfo(returnInfo);
		te.setData(info);
		EventBus.getDefault().post(te);
	}

	@Override
	public void getConferenceRoomMemberListResult(int returnCode, String returnInfo, JSONArray members) {
		Log.i("WebConnectionListener", "getConferenceRoomMemberListResult returnCode:" + returnCode + " result:" + returnInfo);
		FindConfMemberResultEvent te = new FindConfMemberResultEvent();
		te.setReturnCode(returnCode);
		te.setReturnInfo(returnInfo);
		te.setData(members);
		EventBus.getDefault().post(te);
	}

	@Override
	public void leaveConferenceResult(int returnCode, String returnInfo) {
		Log.i("WebConnectionListener", "leaveConferenceResult returnCode:" + returnCode + " result:" + returnInfo);
	}

	@Override
	public void deleteVoiceMessageResult(int returnCode, String returnInfo, long id) {
		Log.i("WebConnectionListener", "deleteVoiceMessageResult returnCode:" + returnCode + " result:" + returnInfo);
		if (returnCode == 0) {
			// Success deletes the pending remote mark of type 11 for this id, so the deletion is
			// not sent again; failure keeps the mark.
			UCDBRemoteMark.deleteRemoteMark(context, 11, id);
			ToastUtil.show(context, R.string.common_delete_success, 0);
		} else {
			ToastUtil.show(context, R.string.common_delete_failed, 1);
		}

	}

	@Override
	public void deletePersonalRecordResult(int returnCode, String returnInfo, long id) {
		Log.i("WebConnectionListener", "deletePersonalRecordResult returnCode:" + returnCode + " result:" + returnInfo);
		if (returnCode == 0) {
			// Same as voice message deletion but with remote mark type 10.
			UCDBRemoteMark.deleteRemoteMark(context, 10, id);
			ToastUtil.show(context, R.string.common_delete_success, 0);
		} else {
			ToastUtil.show(context, R.string.common_delete_failed, 1);
		}
	}

	@Override
	public void addExternalContactResult(int returnCode, String returnInfo, JSONObject contactData) {
		Log.i("WebConnectionListener", "addExternalContactResult returnCode:" + returnCode + " result:" + returnInfo);
		if (returnCode == 0) {
			ToastUtil.show(context, R.string.common_notice_update_success, 0);
			// The new contact data travels with code 8006 so listeners can use it without a
			// database read.
			EventBus.getDefault().post(new EventBusMessage(8006, contactData));
		} else {
			ToastUtil.show(context, context.getString(R.string.common_notice_update_failed) + " err:" + returnInfo, 1);
		}
	}

	@Override
	public void modifyExternalContactResult(int returnCode, String returnInfo) {
		Log.i("WebConnectionListener", "modifyExternalContactResult returnCode:" + returnCode + " result:" + returnInfo);
		if (returnCode == 0) {
			ToastUtil.show(context, R.string.common_notice_update_success, 0);
		} else {
			ToastUtil.show(context, context.getString(R.string.common_notice_update_failed) + " err:" + returnInfo, 1);
		}
	}

	@Override
	public void changeExternalContactList(int returnCode, String returnInfo, JSONArray results, long timestamp) {
		Log.i("WebConnectionListener", "changeExternalContactList returnCode:" + returnCode + " result:" + returnInfo);
		if (returnCode == 0) {
			ContactManager.updateExternalContactList(context, results, timestamp);
		}
	}

	@Override
	public void changeExternalContactPhotoResult(int returnCode, String returnInfo, JSONObject result) {
		Log.i("WebConnectionListener", "changeExternalContactPhotoResult returnCode:" + returnCode + " result:" + returnInfo);
	}

	@Override
	public void deleteExternalContactResult(int returnCode, String returnInfo) {
		Log.i("WebConnectionListener", "deleteExternalContactResult returnCode:" + returnCode + " result:" + returnInfo);
		if (returnCode == 0) {
			ToastUtil.show(context, R.string.common_notice_update_success, 0);
		} else {
			ToastUtil.show(context, context.getString(R.string.common_notice_update_failed) + " err:" + returnInfo, 1);
		}
	}

	/**
	 * A new account is inserted and always gets a photo task. For an existing one a photo task is
	 * queued only when the new photo time is not -1 and differs from the stored one; the record is
	 * updated either way. Example: stored 100, received 200 refreshes; received -1 does not.
	 */
	@Override
	public void getCustomerInfoResult(int returnCode, JSONObject data) {
		Log.d("WebConnectionListener", "getCustomerInfoResult:" + data);
		if (returnCode == 0 && data != null) {
			LiteCustomer customer = new Gson().fromJson(data.toString(), new TypeToken<LiteCustomer>() {
			}.getType());
			LiteCustomer current = UCDBCustomer.getCustomer(context, customer.getAccount());
			boolean isPhotoChanged = true;
			CustomerKey customerKey;
			if (current == null) {
				UCDBCustomer.addCustomer(context, customer);
				customerKey = KeyUtil.genCustomerKey(customer);
			} else {
				if (customer.getPersonalPhotoTime().longValue() != -1L
					&& customer.getPersonalPhotoTime().longValue() != current.getPersonalPhotoTime().longValue()) {
					customerKey = KeyUtil.genCustomerKey(customer.getId(), customer.getAccount());
				} else {
					customerKey = null;
					isPhotoChanged = false;
				}
				UCDBCustomer.updateCustomer(context, customer);
			}
			if (isPhotoChanged) {
				ArrayList<PhotoLoadTask> photoTaskList = new ArrayList<>();
				CustomerPhotoTask cpt = new CustomerPhotoTask();
				cpt.setCustomerKey(customerKey);
				photoTaskList.add(cpt);
				ContactManager.refreshPhotoList(context, photoTaskList);
			}
			EventBus.getDefault().post(new EventBusMessage(8000));
		}
	}

	/**
	 * Only customers already stored are updated; unknown accounts are skipped, not inserted. Photo
	 * refresh follows the same rule as getCustomerInfoResult. The timestamp is saved when the list
	 * is present, and 8000 is posted only if something was updated.
	 */
	@Override
	public void getCustomerInfoListResult(int returnCode, String returnInfo, JSONArray customerList, Long timestamp) {
		if (returnCode == 0) {
			if (customerList != null) {
				List<LiteCustomer> customers = new Gson().fromJson(customerList.toString(), new TypeToken<List<LiteCustomer>>() {
				}.getType());
				boolean isChange = false;
				ArrayList<PhotoLoadTask> photoTaskList = new ArrayList<>();
				for (int i = 0; customers != null && i < customers.size(); i++) {
					LiteCustomer customer = customers.get(i);
					LiteCustomer current = UCDBCustomer.getCustomer(context, customer.getAccount());
					if (current != null) {
						if (customer.getPersonalPhotoTime().longValue() != -1L) {
							if (customer.getPersonalPhotoTime().longValue() != current.getPersonalPhotoTime().longValue()) {
								CustomerKey customerKey = KeyUtil.genCustomerKey(customer.getId(), customer.getAccount());
								CustomerPhotoTask cpt = new CustomerPhotoTask();
								cpt.setCustomerKey(customerKey);
								photoTaskList.add(cpt);
							}
						}
						UCDBCustomer.updateCustomer(context, customer);
						isChange = true;
					}
				}
				if (!photoTaskList.isEmpty()) {
					ContactManager.refreshPhotoList(context, photoTaskList);
				}
				PreferencesUtil.setTimeStamp(context, "customer.getCustomerList.TimeStamp", timestamp);
				if (isChange) {
					EventBus.getDefault().post(new EventBusMessage(8000));
				}
			}
		} else {
			Log.e(getClass().getSimpleName(), "getDeletedApiUserListResult fail!:" + returnInfo);
		}
	}

	@Override
	public void updateCustomerLevelResult(int returnCode, String returnInfo, JSONObject data) {
		Log.i("WebConnectionListener", "updateCustomerLevelResult:" + returnCode + " result:" + returnInfo);
		if (returnCode == 0) {
			ToastUtil.show(context, R.string.common_notice_update_success, 0);
			// Only for servers before API 7 is the new level written locally from the reply; on
			// API 7 and later only the toast is shown.
			if (!ApiVersion.isApi7Later(context)) {
				if (data != null) {
					LiteCustomer customer = new Gson().fromJson(data.toString(), new TypeToken<LiteCustomer>() {
					}.getType());
					Log.d("WebConnectionListener", "updateCustomerLevelResult:" + customer.getLevel());
					UCDBCustomer.updateCustomerLevel(context, customer.getAccount(), customer.getLevel());
					EventBus.getDefault().post(new EventBusMessage(8000));
				}
			}
		} else {
			ToastUtil.show(context, R.string.common_notice_update_failed, 0);
			EventBus.getDefault().post(new EventBusMessage(8005));
		}
	}

	@Override
	public void getCustomerHistoryLogResult(int returnCode, String returnInfo, JSONArray historyLogTempData) {
		Log.i("WebConnectionListener", "getCustomerHistoryLogResult:" + returnCode + " result:" + returnInfo);
		if (returnCode == 0 && historyLogTempData != null) {
			// The raw history array is kept in a static field on CustomerManager, and code 8004
			// tells the screen to read it from there.
			CustomerManager.historyLogTempData = historyLogTempData;
			EventBus.getDefault().post(new EventBusMessage(8004));
		} else {
			ToastUtil.show(context, returnInfo, 1);
		}
	}

	@Override
	public void getCustomerServiceCategoryResult(int returnCode, String returnInfo, JSONObject data) {
		Log.i("WebConnectionListener", "getCustomerServiceCategoryResult:" + returnCode + " result:" + returnInfo);
		if (returnCode == 0 && data != null) {
			if (data.has("categoryList")) {
				try {
					JSONArray categoryList = data.getJSONArray("categoryList");
					// Categories are cached as raw JSON with the device time of receipt, so a
					// reader can judge how old the cache is.
					PreferencesUtil.putString(context, "customer.service.cotegory", categoryList.toString());
					PreferencesUtil.putLong(context, "customer.service.cotegory.timestamp", System.currentTimeMillis());
				} catch (JSONException ex) {
					Log.e("WebConnectionListener", "getCustomerServiceCategoryResult", ex);
				}

			}
		}
	}

	@Override
	public void setCustomerServiceDoneResult(int returnCode, String returnInfo, JSONObject data) {
		Log.i("WebConnectionListener", "setCustomerServiceDoneResult:" + returnCode + " result:" + returnInfo);
		if (returnCode == 0) {
			// For servers before API 7 the session is closed locally with value 1 when the reply
			// names the customer, and 8000 is posted even without an account. Manual transfer
			// below does the same.
			if (!ApiVersion.isApi7Later(context)) {
				if (data != null) {
					try {
						String customerAccount = null;
						if (data.has("customerAccount")) {
							customerAccount = data.getString("customerAccount");
						}
						if (customerAccount != null) {
							UCDBCustomer.updateCustomerSessionClose(context, customerAccount, 1);
						}
						EventBus.getDefault().post(new EventBusMessage(8000));
					} catch (JSONException ex) {
						Log.e("WebConnectionListener", "setCustomerServiceDoneResult", ex);
					}
				}
			}
		} else {
			ToastUtil.show(context, R.string.common_notice_update_failed, 0);
			EventBus.getDefault().post(new EventBusMessage(8005));
		}
	}

	@Override
	public void setCustomerManualTransferResult(int returnCode, String returnInfo, JSONObject data) {
		Log.i("WebConnectionListener", "setCustomerManualTransferResult:" + returnCode + " result:" + returnInfo);
		if (returnCode == 0) {
			if (!ApiVersion.isApi7Later(context)) {
				if (data != null) {
					try {
						String customerAccount = null;
						if (data.has("customerAccount")) {
							customerAccount = data.getString("customerAccount");
						}
						if (customerAccount != null) {
							UCDBCustomer.updateCustomerSessionClose(context, customerAccount, 1);
						}
						EventBus.getDefault().post(new EventBusMessage(8000));
					} catch (JSONException ex) {
						Log.e("WebConnectionListener", "setCustomerServiceDoneResult", ex);
					}
				}
			}
		} else {
			ToastUtil.show(context, R.string.common_notice_update_failed, 0);
			EventBus.getDefault().post(new EventBusMessage(8005));
		}
	}

	@Override
	public void updateOutboundPrefixResult(int returnCode, String returnInfo) {
		if (returnCode == 0) {
			ToastUtil.show(context, R.string.common_notice_update_success, 0);
		} else {
			ToastUtil.show(context, context.getString(R.string.common_notice_update_failed) + " err:" + returnInfo, 1);
		}
	}

	@Override
	public void getUnreadChatEventIdList(int returnCode, String returnInfo, JSONArray unreadGroupChat) {
		if (returnCode == 0) {
			// Successful unread lists go to EventController with type 6, so unread handling shares
			// that controller's processing.
			EventController.getInstance(context).addEvent(unreadGroupChat, 6);
		} else {
			Log.e(getClass().getSimpleName(), "getUnreadChatEventIdList fail!:" + returnInfo);
		}
	}

	/**
	 * Each played id marks its message as played. On success the timestamp is saved even when the
	 * list is null; an unreadable id is logged and skipped.
	 */
	@Override
	public void getPlayedChatEventIdList(int returnCode, String returnInfo, JSONArray playedIdList, Long timestamp) {
		if (returnCode == 0) {
			if (playedIdList != null) {
				int size = playedIdList.length();
				for (int i = 0; i < size; i++) {
					try {
						long id = playedIdList.getLong(i);
						UCDBMessage.updateChatRoomMsgPlayedStatusByChatEventId(context, id);
					} catch (JSONException e) {
						Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
					}
				}
			}
			PreferencesUtil.setTimeStamp(context, "chat.getPlayedChatEventList.TimeStamp", timestamp);
		} else {
			Log.e(getClass().getSimpleName(), "getUnreadChatEventIdList fail!:" + returnInfo);
		}
	}


	@Override
	public void getPublishBulletinListResult(int returnCode, String returnInfo, JSONArray bulletinList, Long timestamp) {
		// New bulletins are inserted and counted when unread; known ones are updated. 6101 is
		// posted if any bulletin arrived and 6100 with the new unread count if above 0. The
		// suppressed list and read counts are then requested, and that order matters because the
		// suppress reply starts the detail sync.
		if (returnCode == 0) {
			// 佈告欄
			List<LiteBulletinHeader> headers = BulletinManager.parseLiteBulletinJson(bulletinList);
			boolean isChange = false;
			int newCount = 0;
			for (int i = 0; headers != null && i < headers.size(); i++) {
				LiteBulletinHeader header = headers.get(i);
				if (!UCDBBulletin.existBulletinById(context, header.getId())) {
					if (!header.isRead()) {
						newCount++;
					}
					UCDBBulletin.addBulletinHeader(context, header);
				} else {
					UCDBBulletin.updateBulletinHeader(context, header);
				}
				isChange = true;
			}
			if (isChange) {
				EventBus.getDefault().post(new EventBusMessage(6101));
			}
			if (newCount > 0) {
				EventBus.getDefault().post(new EventBusMessage(6100, newCount));
			}
			PreferencesUtil.setTimeStamp(context, "bulletin.getPublishBulletinList.TimeStamp", timestamp);
			getWebAgent().getSuppressBulletinList();
			getWebAgent().getBulletinReadCountList();
		} else {
			Log.e(getClass().getSimpleName(), "getPublishBulletinListResult fail!:" + returnInfo);
		}

	}

	@Override
	public void getSuppressBulletinListResult(int returnCode, String returnInfo, JSONArray bulletinList, Long timestamp) {
		if (returnCode == 0) {
			// Each suppressed bulletin that has a stored detail loses its attachments, database
			// row and subject photo, and 6102 is posted with its id. Bulletins without a detail
			// are skipped.
			List<Long> bulletinIssues = BulletinManager.parseSupressJson(bulletinList);
			boolean isDelete = false;
			for (int i = 0; bulletinIssues != null && i < bulletinIssues.size(); i++) {
				Long id = bulletinIssues.get(i);
				LiteBulletinDetail detail = UCDBBulletin.getBulletinDetail(context, id);
				if (detail == null) {
					continue;
				}
				// delete bulletinId affect files
				for (int j = 0; detail.getFiles() != null && j < detail.getFiles().size(); j++) {
					LiteBulletinAttachment attachment = detail.getFiles().get(j);
					FileUtil.deleteBulletinAttachment(context, id, attachment.getIndex());
				}
				// delete data from db
				UCDBBulletin.deleteBulletin(context, id);
				// delete photo if exist
				FileUtil.deleteBulletinSubjectPhoto(context, id);
				EventBus.getDefault().post(new EventBusMessage(6102, id));
				isDelete = true;
			}
			if (isDelete) {
				EventBus.getDefault().post(new EventBusMessage(6101));
			}
			PreferencesUtil.setTimeStamp(context, "bulletin.getSuppressBulletinList.TimeStamp", timestamp);
		} else {
			Log.e(getClass().getSimpleName(), "getSuppressBulletinListResult fail!:" + returnInfo);
		}

		// sync bulletin detail
		SyncBulletinDetailsTask syncBulletinDetailsTask = new SyncBulletinDetailsTask(context);
		// Detail sync starts whether or not the suppress request succeeded, so details still sync
		// after a failure.
		TaskController.getInstance().addTask(syncBulletinDetailsTask);
		syncBulletinDetailsTask.start();

	}

	@Override
	public void getBulletinInfoResult(int returnCode, String returnInfo, JSONObject bulletinObj) {
		// Details are saved only if the bulletin header already exists, but 6103 is posted in
		// either case. The subject photo is downloaded only when one is named and not already on
		// disk.
		if (returnCode == 0) {
			// 更新佈告內容
			LiteBulletinDetail detail = BulletinManager.parseBulletinDetilJson(bulletinObj);

			if (detail != null) {
				if (UCDBBulletin.existBulletinById(context, detail.getId())) {
					UCDBBulletin.saveBulletinDetails(context, detail);
				}
				EventBus.getDefault().post(new EventBusMessage(6103, detail.getId()));

				if (StringUtils.isNotBlank(detail.getSubjectPhoto())) {
					if (!FileUtil.existBulletinSubjectPhoto(context, detail.getId())) {
						GetBulletinSubjectPhotoTask getBulletinSubjectPhotoTask = new GetBulletinSubjectPhotoTask(context, detail.getId(), detail.getSubjectPhoto());
						TaskController.getInstance().addTask(getBulletinSubjectPhotoTask);
						getBulletinSubjectPhotoTask.start();
					}
				}
			}
		} else {
			Log.e(getClass().getSimpleName(), "getBulletinInfoResult fail!:" + returnInfo);
		}
	}

	@Override
	public void markBulletinAsRead(int returnCode, String returnInfo, long id) {
		if (returnCode == 0) {
			// Success deletes the pending read mark (type 0) for this bulletin; failure keeps it
			// for a later retry.
			UCDBRemoteMark.deleteRemoteMark(context, 0, id);
		} else {
			Log.e(getClass().getSimpleName(), "markBulletinAsRead fail!:" + returnInfo);
		}

	}

	@Override
	public void markBulletinAsMark(int returnCode, String returnInfo, long id, boolean flag) {
		if (returnCode == 0) {
			// Marking uses remote mark type 4 and unmarking type 5, so the confirmed direction
			// clears the matching pending mark.
			if (flag) {
				UCDBRemoteMark.deleteRemoteMark(context, 4, id);
			} else {
				UCDBRemoteMark.deleteRemoteMark(context, 5, id);
			}
			ToastUtil.show(context, R.string.common_notice_update_success, 0);
		} else {
			Log.e(getClass().getSimpleName(), "markBulletinAsMark fail!:" + returnInfo);
			ToastUtil.show(context, context.getString(R.string.common_notice_update_failed) + " err:" + returnInfo, 1);
		}

	}

	@Override
	public void getBulletinReadCountListResult(int returnCode, String returnInfo, JSONArray readCountList, Long timestamp) {
		if (returnCode == 0) {
			// Each count is saved and 6104 posted with its bulletin id; an unreadable entry is
			// logged and skipped. The timestamp is saved on success.
			for (int i = 0; readCountList != null && i < readCountList.length(); i++) {
				try {
					JSONObject obj = readCountList.getJSONObject(i);
					long id = obj.getLong("id");
					int count = obj.getInt("count");
					UCDBBulletin.saveBulletinReadcount(context, id, count);
					EventBus.getDefault().post(new EventBusMessage(6104, id));
				} catch (JSONException e) {
					Log.e(getClass().getSimpleName(), "getBulletinReadCountListResult fail!:" + returnInfo);
				}
			}
			PreferencesUtil.setTimeStamp(context, "bulletin.getBulletinReadCountList.TimeStamp", timestamp);
		} else {
			Log.e(getClass().getSimpleName(), "getPublishBulletinListResult fail!:" + returnInfo);
		}

	}

	@Override
	public void recordUpdateReadStatusForPersonalRecord(int returnCode, String returnInfo) {
		if (returnCode == 0) {
			if (StringUtils.isNotBlank(returnInfo)) {
				// returnInfo holds comma-separated ids, e.g. "5,9" deletes the type 1 marks for
				// ids 5 and 9. The voice message handler below does the same with type 2.
				String[] idList = returnInfo.split(",");
				for (String s : idList) {
					long id = Long.parseLong(s);
					UCDBRemoteMark.deleteRemoteMark(context, 1, id);
				}
			}
		}
	}

	@Override
	public void recordUpdateReadStatusForVoiceMessage(int returnCode, String returnInfo) {
		if (returnCode == 0) {
			if (StringUtils.isNotBlank(returnInfo)) {
				String[] idList = returnInfo.split(",");
				for (String s : idList) {
					long id = Long.parseLong(s);
					UCDBRemoteMark.deleteRemoteMark(context, 2, id);
				}
			}
		}
	}

	@Override
	public void markChatEventRead(int returnCode, String returnInfo, Long chatEventId) {
		if (returnCode == 0) {
			if (chatEventId != null) {
				// The single chat event id and any comma-separated ids in returnInfo are all
				// cleared (type 3), so single and batch confirmations share one handler. The
				// played handler below uses type 9 the same way.
				UCDBRemoteMark.deleteRemoteMark(context, 3, chatEventId.longValue());
			}
			if (StringUtils.isNotBlank(returnInfo)) {
				String[] idList = returnInfo.split(",");
				for (String s : idList) {
					long id = Long.parseLong(s);
					UCDBRemoteMark.deleteRemoteMark(context, 3, id);
				}
			}
		}
	}

	@Override
	public void markChatEventPlayed(int returnCode, String returnInfo, Long chatEventId) {
		if (returnCode == 0) {
			if (chatEventId != null) {
				UCDBRemoteMark.deleteRemoteMark(context, 9, chatEventId.longValue());
			}
			if (StringUtils.isNotBlank(returnInfo)) {
				String[] idList = returnInfo.split(",");
				for (String s : idList) {
					long id = Long.parseLong(s);
					UCDBRemoteMark.deleteRemoteMark(context, 9, id);
				}
			}
		}
	}

	@Override
	public void markChatMsgRecalled(int returnCode, String packetId) {
		if (returnCode == 0) {
			Log.d(getClass().getSimpleName(), "markChatMsgRecalled packetId:" + packetId + " success!");
			ToastUtil.show(context, R.string.recall_msg_success, 0);
		} else {
			Log.e(getClass().getSimpleName(), "markChatMsgRecalled packetId:" + packetId + " failed!");
			ToastUtil.show(context, R.string.recall_msg_failed, 0);
		}
	}

	/**
	 * New channels need a photo when their photo flag is set; existing ones when the received icon
	 * time differs from the stored one. Channels whose jid JidUtil.isAPI000001UserJid accepts
	 * never get a photo task. The deleted list is requested afterwards.
	 */
	@Override
	public void getApiUserListResult(int returnCode, String returnInfo, JSONArray apiUserList, Long timestamp) {
		if (returnCode == 0) {
			ArrayList<PhotoLoadTask> photoTaskList = new ArrayList<>();
			List<MessageChannel> channels = MessageChannelManager.parseApiUserJson(apiUserList);
			boolean isChange = false;
			for (int i = 0; channels != null && i < channels.size(); i++) {
				MessageChannel channel = channels.get(i);
				boolean isPhotoChanged;
				if (!UCDBMessageChannel.existChannelById(context, channel.getId())) {
					isPhotoChanged = channel.isPhotoFlag();
					UCDBMessageChannel.addMessageChannel(context, channel);
				} else {
					long lastUpdateIcon = UCDBMessageChannel.getPhotoTimestamp(context, channel.getId());
					isPhotoChanged = channel.getLastUpdateIcon() != lastUpdateIcon;
					UCDBMessageChannel.updateMessageChannel(context, channel);
				}
				if (!JidUtil.isAPI000001UserJid(channel.getJid())) {
					if (isPhotoChanged) {
						MessageChannelPhotoTask cPhotoTask = new MessageChannelPhotoTask();
						cPhotoTask.setId(channel.getId());
						photoTaskList.add(cPhotoTask);
					}
				}
				isChange = true;
			}
			if (!photoTaskList.isEmpty()) {
				MessageChannelManager.refreshPhotoList(context, photoTaskList);
			}
			if (isChange) {
				EventBus.getDefault().post(new EventBusMessage(6001));
			}
			PreferencesUtil.setTimeStamp(context, "apiUser.getApiUserList.TimeStamp", timestamp);
			getWebAgent().getDeletedApiUserList();
		} else {
			Log.e(getClass().getSimpleName(), "getApiUserListResult fail!:" + returnInfo);
		}
	}

	@Override
	public void getDeletedApiUserListResult(int returnCode, String returnInfo, JSONArray deletedApiUserIdList, Long timestamp) {
		if (returnCode == 0) {
			// Each deleted channel loses its database row and photo file; 6101 is posted if any
			// were removed, and the timestamp is saved on success.
			List<Long> channelIds = MessageChannelManager.parseDeletedApiUserJson(deletedApiUserIdList);
			boolean isChange = false;
			for (int i = 0; channelIds != null && i < channelIds.size(); i++) {
				Long channelId = channelIds.get(i);
				UCDBMessageChannel.deleteMessageChannel(context, channelId);
				FileUtil.deleteMessageChannelPhoto(context, channelId);
				isChange = true;
			}
			if (isChange) {
				EventBus.getDefault().post(new EventBusMessage(6101));
			}
			PreferencesUtil.setTimeStamp(context, "apiUser.getDeletedApiUserList.TimeStamp", timestamp);
		} else {
			Log.e(getClass().getSimpleName(), "getDeletedApiUserListResult fail!:" + returnInfo);
		}
	}

	/**
	 * Days to sync are (now − beginTime) / 86,400,000 + 1 in integer arithmetic; a begin time of 0
	 * or less gives 0. Example: a begin time 36 hours ago gives 129,600,000 / 86,400,000 = 1, plus
	 * 1 = 2 days. Zero days skips the import choice and goes straight to calculating the oldest
	 * event id.
	 */
	@Override
	public void getChatEventBeginTime(int returnCode, long beginTime) {
		if (returnCode == 0) {
			try {
				long daysCount = 0;
				if (beginTime > 0) {
					daysCount = (System.currentTimeMillis() - beginTime) / (24 * 60 * 60 * 1000) + 1L;
				}
				Log.i(getClass().getSimpleName(), "getChatEventBeginTime daysAgo ==>" + daysCount);
				PreferencesUtil.setSyncDaysCount(context, daysCount);
				WebAgent.chatDataImportOptionRequired = false;
				if (daysCount == 0) {
					WebAgent.isSyncData = false;
					getWebAgent().calculateOldestChatEventId(0L);
				} else {
					// A non-zero day count marks data as syncing and requires an import choice;
					// 8103 is posted for the screen that asks the user.
					WebAgent.isSyncData = true;
					WebAgent.chatDataImportOptionRequired = true;
					EventBus.getDefault().post(new EventBusMessage(8103));
				}
			} catch (Throwable t) {
				Log.e(getClass().getSimpleName(), t.getLocalizedMessage(), t);
				// Any failure here, or a non-zero return code, ends the old-event sync through
				// initChatEventDone so the app does not wait on a sync that will never finish.
				initChatEventDone();
			}

		} else {
			initChatEventDone();
		}
	}

	@Override
	public void getCalculateOldestChatEventId(int returnCode, long eventId) {
		if (returnCode == 0) {

			try {
				Log.i(getClass().getSimpleName(), "getCalculateOldestChatEventId eventId ==>" + eventId);
				// The oldest event id starts the paging chain: getOldChatEventByEventId replies
				// arrive in receiveOldChatEventByEventId.
				getWebAgent().getOldChatEventByEventId(eventId);
			} catch (Throwable t) {
				Log.e(getClass().getSimpleName(), t.getLocalizedMessage(), t);
				initChatEventDone();
			}
		} else {
			initChatEventDone();
		}
	}

	@Override
	public void getCalculateCurrentChatEventId(int returnCode, long eventId) {
		if (returnCode == 0) {

			try {
				// The current id is stored as the last event id. On the first run the old-event
				// sync is marked done and 8102 posted; paging then starts from the stored id, read
				// back right after being written.
				PreferencesUtil.setLastChatEventId(context, eventId);
				if (!PreferencesUtil.isSyncOldChatEventDone(context)) {
					PreferencesUtil.setSyncOldChatEventDone(context, true);
					WebAgent.isSyncData = false;
					EventBus.getDefault().post(new EventBusMessage(8102));
				}
				long lastChatEventId = PreferencesUtil.getLastChatEventId(context);
				getWebAgent().getOldChatEventByEventId(lastChatEventId);
			} catch (Throwable t) {
				Log.e(getClass().getSimpleName(), t.getLocalizedMessage(), t);
				initChatEventDone();
			}
		} else {
			initChatEventDone();
		}
	}

	@Override
	public void deleteChatEventByEventIdsResult(int returnCode, ArrayList<Long> eventIds) {
		// Each confirmed deletion clears its pending mark of type 8; the room and user handlers
		// below use types 6 and 7 keyed by jid.
		if (returnCode == 0) {
			// 刪除成功清除紀錄
			for (int i = 0; eventIds != null && i < eventIds.size(); i++) {
				long id = eventIds.get(i);
				UCDBRemoteMark.deleteRemoteMark(context, 8, id);
			}
		}
	}

	@Override
	public void deleteChatEventByRoomJidResult(int returnCode, String roomJid) {
		if (returnCode == 0) {
			// 刪除成功清除紀錄
			UCDBRemoteMark.deleteRemoteMark(context, 6, roomJid);
		}
	}

	@Override
	public void deleteChatEventByUserJidResult(int returnCode, String userJid) {
		if (returnCode == 0) {
			// 刪除成功清除紀錄
			UCDBRemoteMark.deleteRemoteMark(context, 7, userJid);
		}
	}

	/**
	 * Starts from the generic login or logout failure text; codes -1 to -7 replace it with a
	 * specific message whether isLogin is true or false.
	 */
	private String getAgentStateMsg(int returnCode, boolean isLogin) {
		String stateMsg = context.getString(isLogin ? R.string.agent_login_failed_general : R.string.agent_logout_failed_general);
		if (returnCode == -1) {
			stateMsg = context.getString(R.string.agent_login_failed_missing_id);
		} else if (returnCode == -2) {
			stateMsg = context.getString(R.string.agent_login_failed_missing_media_types);
		} else if (returnCode == -3) {
			stateMsg = context.getString(R.string.agent_login_failed_no_agent_role);
		} else if (returnCode == -4) {
			stateMsg = context.getString(R.string.agent_logout_failed_not_login);
		} else if (returnCode == -5) {
			stateMsg = context.getString(R.string.agent_logout_failed_not_allowed);
		} else if (returnCode == -6) {
			stateMsg = context.getString(R.string.agent_login_failed_emp_not_found);
		} else if (returnCode == -7) {
			stateMsg = context.getString(R.string.agent_login_failed_emp_off_duty);
		}
		return stateMsg;
	}


	/**
	 * Needs data.packetId. Each log is upserted by its id with chatEventId -1, then 8508 is posted
	 * with the packet id. An empty or null list returns without posting.
	 */
	@Override
	public void getReaderTimeListResult(int returnCode, JSONArray list, JSONObject data) {

		if (returnCode == 0) {
			try {
				if (list == null || list.length() == 0) {
					return;
				}
				String packetId = data.getString("packetId");

				for (int i = 0; i < list.length(); i++) {
					JSONObject logData = list.getJSONObject(i);

					MsgReaderTime msgReaderTime = new MsgReaderTime();
					long id = logData.getLong("id");
					msgReaderTime.setId(id);
					msgReaderTime.setPacketId(packetId);
					msgReaderTime.setChatEventId(-1L);
					msgReaderTime.setReaderEmpId(logData.getLong("readerEmployeeId"));
					msgReaderTime.setReaderTimestamp(logData.getLong("readerTime"));

					if (UCDBReaderLog.isLogExist(context, id)) {
						UCDBReaderLog.updateReaderLog(context, msgReaderTime);
					} else {
						long dbId = UCDBReaderLog.addReaderLog(context, msgReaderTime);
						Log.d(getClass().getSimpleName(), "addReaderLog dbId:" + dbId);
					}
				}
				// A page of exactly 300 on API 14 or later requests the next page for the same
				// packet; fewer than 300 means all were fetched. Example: 300 requests again, 120
				// stops.
				EventBus.getDefault().post(new EventBusMessage(8508, packetId));
				// 一次查詢300筆，未達300筆代表都查詢完成
				if (list.length() == 300 && ApiVersion.isApi14Later(context)) {
					getWebAgent().getReaderTime(packetId);
				}
			} catch (JSONException e) {
				Log.e("WebConnectionListener", "ERROR: " + e.getLocalizedMessage(), e);
			}
		} else {
			ToastUtil.show(context, context.getString(R.string.readertime_fetch_failed), 1);
		}
	}

	/**
	 * Ends the old-event sync even after a failure: marks it done, clears isSyncData and posts
	 * 8102, the same code a successful first sync posts in getCalculateCurrentChatEventId.
	 */
	private void initChatEventDone() {
		if (!PreferencesUtil.isSyncOldChatEventDone(context)) {
			PreferencesUtil.setSyncOldChatEventDone(context, true);
		}
		WebAgent.isSyncData = false;
		EventBus.getDefault().post(new EventBusMessage(8102));
	}

	/**
	 * Each record is stored and the last contact log id advances to that record's id, so the last
	 * record processed decides where the next page starts. Paging continues while pages are
	 * non-empty and recording checks stay enabled.
	 */
	@Override
	public void getEmpContactRecordsResult(int returnCode, String returnInfo, JSONArray recordsArray) {

		if (returnCode == 0) {
			if (recordsArray != null) {
				int size = recordsArray.length();
				for (int i = 0; i < size; i++) {
					try {
						JSONObject contactRecord = recordsArray.getJSONObject(i);
						long contactLogId = contactRecord.getLong("contactLogId");
						UCDBRecording.addRecording(context, contactRecord);
						PreferencesUtil.setLastContactLogId(context, contactLogId);
					} catch (Throwable t) {
						Log.e(getClass().getSimpleName(), t.getLocalizedMessage(), t);
					}
				}
				EventBus.getDefault().post(new ContactHistoryChangedEvent());
				EventBus.getDefault().post(new ChatMsgChangedEvent());
			}
			// An empty or null page, or recording checks turned off, ends paging: the flag set in
			// oldEventFetchAfterWork is reset to 0 and 2017 posted.
			if (recordsArray == null || recordsArray.length() == 0 || !PreferencesUtil.isCheckRecording(context)) {
				WebAgent.loadRecordsSyncFlag.set(0);
				EventBus.getDefault().post(new EventBusMessage(2017));
			} else {
				getWebAgent().getEmpContactRecordsByPage();
			}
		} else {
			Log.e(getClass().getSimpleName(), "getEmpContactRecordsResult fail!:" + returnInfo);
		}
	}

	@Override
	public void getFaxDocList(int returnCode, String returnInfo, JSONArray faxDocs, Long timestamp) {

		if (returnCode == 0) {
			boolean isDataChanged = false;
			List<Long> updateId = new ArrayList<>();
			int newCount = 0;
			if (faxDocs != null) {
				int size = faxDocs.length();
				for (int i = 0; i < size; i++) {
					try {
						JSONObject faxObj = faxDocs.getJSONObject(i);
						// New faxes are inserted and counted when getDirection() is 0 and not
						// read; existing ones are updated and their ids collected for code 8302.
						long faxId = faxObj.getLong("id");
						if (!UCDBFaxDoc.isFaxDocExist(context, faxId)) {
							UCDBFaxDoc.addFaxDoc(context, faxObj);
							isDataChanged = true;

							FaxDoc doc = UCDBFaxDoc.getFaxDoc(context, faxId);
							if (doc != null && doc.getDirection() == 0 && !doc.isReadFlag()) {
								newCount++;
							}

						} else {
							UCDBFaxDoc.updateFaxDoc(context, faxId, faxObj);
							updateId.add(faxId);
						}
					} catch (JSONException e) {
						Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
					}
				}
			}
			// The timestamp and the history refresh happen on every success; 8300, 8302 and 8303
			// are posted only when their data is non-empty.
			PreferencesUtil.setTimeStamp(context, "fax.getFaxDocList.TimeStamp", timestamp);
			EventBus.getDefault().post(new ContactHistoryChangedEvent());
			if (isDataChanged) {
				EventBus.getDefault().post(new EventBusMessage(8300));
			}
			if (!updateId.isEmpty()) {
				EventBus.getDefault().post(new EventBusMessage(8302, updateId));
			}
			if (newCount > 0) {
				EventBus.getDefault().post(new EventBusMessage(8303, newCount));
			}
		} else {
			Log.e(getClass().getSimpleName(), "getFaxDocList fail!:" + returnInfo);
		}
	}

	@Override
	public void getFaxDocDeletedList(int returnCode, String returnInfo, JSONArray faxDocDeletedIds, Long timestamp) {

		if (returnCode == 0) {
			List<Long> deleteId = new ArrayList<>();

			if (faxDocDeletedIds != null) {
				int size = faxDocDeletedIds.length();
				for (int i = 0; i < size; i++) {
					try {
						// Each deleted id is removed and collected; an unreadable entry is logged
						// and skipped, and 8301 carries the collected ids.
						long faxId = faxDocDeletedIds.getLong(i);
						UCDBFaxDoc.deleteFaxDoc(context, faxId);
						deleteId.add(faxId);
					} catch (JSONException e) {
						Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
					}
				}
			}
			PreferencesUtil.setTimeStamp(context, "fax.getFaxDocDeletedList.TimeStamp", timestamp);
			if (!deleteId.isEmpty()) {
				EventBus.getDefault().post(new EventBusMessage(8301, deleteId));
			}
			EventBus.getDefault().post(new ContactHistoryChangedEvent());
		} else {
			Log.e(getClass().getSimpleName(), "getFaxDocList fail!:" + returnInfo);
		}
	}

	@Override
	public void faxUpdateReadStatus(int returnCode, String returnInfo) {
		if (returnCode == 0) {
			if (StringUtils.isNotBlank(returnInfo)) {
				String[] idList = returnInfo.split(",");
				for (String s : idList) {
					long id = Long.parseLong(s);
					// Comma-separated ids from returnInfo clear type 13 marks here and type 14
					// marks in the delete handler below.
					UCDBRemoteMark.deleteRemoteMark(context, 13, id);
				}
			}
		}
	}

	@Override
	public void faxDeleteFaxDoc(int returnCode, String returnInfo) {
		if (returnCode == 0) {
			if (StringUtils.isNotBlank(returnInfo)) {
				String[] idList = returnInfo.split(",");
				for (String s : idList) {
					long id = Long.parseLong(s);
					UCDBRemoteMark.deleteRemoteMark(context, 14, id);
				}
			}
		}
	}

	@Override
	public void faxResendFaxDoc(int returnCode) {
		if (returnCode == 0) {
			String msg = context.getString(R.string.fax_doc_label_resend_done);
			ToastUtil.show(context, msg, 0);
		}
	}

	@Override
	public void faxCancelFaxDoc(int returnCode) {
		if (returnCode == 0) {
			String msg = context.getString(R.string.fax_doc_label_cancel_done);
			ToastUtil.show(context, msg, 0);
		}
	}

	@Override
	public void getPunchServerTime(int returnCode, String returnInfo, JSONObject result) {
		try {
			if (returnCode != 0) {
				Log.e(getClass().getSimpleName(), "fetchPunchInfoResult fail!:" + returnInfo);
				return;
			}

			// Same server-minus-device offset as at login, refreshed without a full login; a
			// result without punchSystemTime leaves the stored offset unchanged.
			if (result != null && result.has("punchSystemTime")) {
				// 伺服器時間與裝置時間差值
				long diffValue = result.getLong("punchSystemTime") - System.currentTimeMillis();
				PreferencesUtil.putLong(context, "PUNCH_SYSTEM_TIMES", diffValue);
			}

		} catch (JSONException e) {
			Log.e("WebConnectionListener", "ERROR: " + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void getPunchInOutReuslt(int returnCode, String returnInfo, JSONObject result, JSONObject params) {
		try {
			if (returnCode == -1) {
				// Code -1 shows a message for punch type 0 or 1 only, and 9051 is posted for any
				// type. Code 0 inserts the record if its id is new and posts 9052; other codes do
				// nothing.
				int punchType = params.getInt("punchType");
				String msg = null;
				if (punchType == 0) {
					msg = context.getString(R.string.punch_result_already_punch_in);
				} else if (punchType == 1) {
					msg = context.getString(R.string.punch_result_already_punch_out);
				}
				if (msg != null) {
					ToastUtil.show(context, msg, 1);
				}
				EventBus.getDefault().post(new EventBusMessage(9051));
			} else if (returnCode == 0) {

				PunchRecord punchData = new Gson().fromJson(result.toString(), new TypeToken<PunchRecord>() {
				}.getType());
				PunchRecord current = UCDBPunchRecord.fetchOne(context, punchData.getId());
				if (current == null) {
					UCDBPunchRecord.addPunchRecord(context, punchData);
				}
				EventBus.getDefault().post(new EventBusMessage(9052));
			}
		} catch (JSONException e) {
			Log.e("WebConnectionListener", "ERROR: " + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void fetchPunchInfoResult(int returnCode, String returnInfo, JSONObject result, Long timestamp, boolean hasMore) {
		try {
			if (returnCode != 0) {
				Log.e(getClass().getSimpleName(), "fetchPunchInfoResult fail!:" + returnInfo);
				return;
			}
			List<PunchRecord> punchList = null;
			// The stored fetch time becomes the largest of its old value and every received punch
			// time. Example: stored 1000 with punches at 900 and 1500 gives 1500. An empty or
			// missing list stores the server's timestamp instead.
			if (result != null && result.has("punchList")) {
				JSONArray array = result.getJSONArray("punchList");
				punchList = new Gson().fromJson(array.toString(), new TypeToken<List<PunchRecord>>() {
				}.getType());
			}
			if (punchList != null && !punchList.isEmpty()) {
				long lastUpdateTime = PreferencesUtil.getTimeStamp(context, "punch.fetchPunchInfoTimeStamp");
				for (PunchRecord punchData : punchList) {
					PunchRecord current = UCDBPunchRecord.fetchOne(context, punchData.getId());
					if (current == null) {
						UCDBPunchRecord.addPunchRecord(context, punchData);
					}
					lastUpdateTime = Math.max(lastUpdateTime, punchData.getPunchTime());
				}
				PreferencesUtil.setTimeStamp(context, "punch.fetchPunchInfoTimeStamp", lastUpdateTime);

				WebAgent.isPunchFetched = true;
				EventBus.getDefault().post(new EventBusMessage(9050));
			} else {
				WebAgent.isPunchFetched = true;
				PreferencesUtil.setTimeStamp(context, "punch.fetchPunchInfoTimeStamp", timestamp);
			}
			// When the server reports more data, the deleted punch record list is requested next.
			if (hasMore) {
				WebAgent.getInstance(context).getDeletedPunchRecordsList();
			}
		} catch (JSONException e) {
			Log.e("WebConnectionListener", "ERROR: " + e.getLocalizedMessage(), e);
		}

	}

	@Override
	public void fetchDisaleMyVideoCall(int returnCode, String returnInfo, Long param) {
		try {
			// Only failures are logged; success needs no local work.
			if (returnCode != 0) {
				Log.e(getClass().getSimpleName(), "fetchDisaleMyVideoCall fail!:" + returnInfo);
				return;
			}

		} catch (Exception e) {
			Log.e("WebConnectionListener", "ERROR: " + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void fetchPunchDeletedListResult(int returnCode, String returnInfo, JSONArray result, Long timestamp) {
		try {
			if (returnCode != 0) {
				Log.e(getClass().getSimpleName(), "fetchPunchDeletedListResult fail!:" + returnInfo);
				return;
			}
			if (result != null && result.length() > 0) {
				// Each listed record is deleted locally and the stored time advances to the
				// largest lastUpdateTime seen; an empty result stores the server timestamp
				// instead.
				long lastUpdateTime = PreferencesUtil.getTimeStamp(context, "punch.fetchPunchDeletedListTimeStamp");
				for (int i = 0; i < result.length(); i++) {
					JSONObject object = result.getJSONObject(i);
					long id = object.getLong("punchRecordId");
					long update = object.getLong("lastUpdateTime");
					UCDBPunchRecord.deletePunchRecord(context, id);
					lastUpdateTime = Math.max(lastUpdateTime, update);
				}
				PreferencesUtil.setTimeStamp(context, "punch.fetchPunchDeletedListTimeStamp", lastUpdateTime);
				EventBus.getDefault().post(new EventBusMessage(9053));
			} else {
				PreferencesUtil.setTimeStamp(context, "punch.fetchPunchDeletedListTimeStamp", timestamp);
			}
		} catch (JSONException e) {
			Log.e("WebConnectionListener", "ERROR: " + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void getAllDepartmentList(int returnCode, String returnInfo, JSONArray depts) {

		if (returnCode == 0) {
			// Departments are synced by difference: every local id is collected, each received id
			// is removed from that list, and the ids left over are deleted. Example: local
			// [1,2,3], server [2,3,4] adds 4, updates 2 and 3 and deletes 1. A null array deletes
			// every local department.
			List<LiteDepartment> list = new ArrayList<>();
			if (depts != null) {
				list = new Gson().fromJson(depts.toString(), new TypeToken<List<LiteDepartment>>() {
				}.getType());
			}

			List<Long> delArray = UCDBDept.getAllDeptList(context);
			for (LiteDepartment dept : list) {
				Log.i(getClass().getSimpleName(), "handle dept:" + dept);
				long deptId = dept.getId();
				// Long.valueOf makes this List.remove(Object); passing a plain long would call
				// remove(int) and delete by position instead of by value.
				delArray.remove(Long.valueOf(deptId));
				if (!UCDBDept.isDeptExist(context, deptId)) {
					UCDBDept.addDept(context, dept);
				} else {
					UCDBDept.updateDept(context, deptId, dept);
					UCDBDept.getDept(context, deptId);

				}
			}
			for (Long id : delArray) {
				Log.i(getClass().getSimpleName(), "delete dept:" + id);
				UCDBDept.deleteDept(context, id);
			}

			EventBus.getDefault().post(new EventBusMessage(8001, 0));
			EventBus.getDefault().post(new EventBusMessage(2016));
		} else {
			Log.e(getClass().getSimpleName(), "getFaxDocList fail!:" + returnInfo);
		}

	}

	@Override
	public void parkCall(int returnCode, String returnInfo) {
		if (returnCode != 0) {
			Log.e(getClass().getSimpleName(), "parkCall fail, returnCode:" + returnCode + " returnInfo:" + returnInfo);
			// Success is silent; a failure toast is posted to the main handler one second later
			// instead of shown at once.
			handler.postDelayed(() -> ToastUtil.show(context, R.string.cmd_phone_parkCall_failed, 1), 1000);
		}
	}

	/**
	 * Both accessors fetch the singleton on each call instead of caching it in a field.
	 */
	protected WebAgent getWebAgent() {
		return WebAgent.getInstance(context);
	}

	protected PhoneAgent getPhoneAgent() {
		return PhoneAgent.getInstance(context);
	}
}
