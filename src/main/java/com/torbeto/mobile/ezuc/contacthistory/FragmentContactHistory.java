/*
 * Shows the conversation list (chat rooms plus search hits) and takes over the hosting activity's
 * shared title bar and search bar while it is visible. Data is built by ContactHistoryTask on a
 * TaskRunner, saved to ContactHistoryCache and handed to ChatHistoryAdapter, so onResume can show
 * the cached list at once and replace it when the new load ends. EventBus messages, search input
 * and activity results all funnel into refreshContactHistoryList, changeStatusImage or
 * updateDNDView. Long-pressing a room builds a list of ContactHistoryMenuItem objects shown in a
 * list dialog, and the add button shows a drop-down of DropDownAction objects. The EventBus
 * registration made in onCreateView must be paired with the unregister in onDestroyView.
 */
package com.torbeto.mobile.ezuc.contacthistory;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.adapter.ChatHistoryAdapter;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ChatMsgSearch;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.ChatRoomSearch;
import com.torbeto.mobile.ezuc.bean.ContactHistoryFooter;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.contacthistory.menu.CancelOnTopMenuItem;
import com.torbeto.mobile.ezuc.contacthistory.menu.ContactHistoryMenuItem;
import com.torbeto.mobile.ezuc.contacthistory.menu.CopyNumberMenuItem;
import com.torbeto.mobile.ezuc.contacthistory.menu.DeleteOnMenuItem;
import com.torbeto.mobile.ezuc.contacthistory.menu.OnTopMenuItem;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.event.ChatRemoveFromChatRoomEvent;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.ContactPhotoChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.fax.FaxDocActivity;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryActivity;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.DropDownAction;
import com.torbeto.mobile.ezuc.util.DropDownUtils;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.SearchBarController;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ExEditText;
import com.torbeto.mobile.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click listener for the add button it enables in the title bar and as the search
 * bar's listener, so the shared controllers call back into this fragment.
 */
public class FragmentContactHistory extends BaseFragment implements View.OnClickListener, SearchBarController.ISearchAction {

	private View mAddView;
	private ImageView mConnectionStatus;
	private TextView mTitle;
	private DropDownUtils mDropDownMenu;
	/**
	 * Set only when this fragment asked the web agent for a multi-member room, so the creation
	 * success or failure events in onMessage are acted on only for its own request; the first such
	 * event resets it.
	 */
	private boolean isCreateMultiChat = false;
	/**
	 * Rebuilt on every add button click; its order matches the drop-down rows, and
	 * DropDownListItemClickListener indexes it by row position.
	 */
	private List<DropDownAction> dropDownActionList = null;
	private Dialog mMultiItemDialog;
	private final DropDownListItemClickListener ddli = new DropDownListItemClickListener();
	/**
	 * Rebuilt by openMenu; showMutiItemDialog shows names in this order, so a dialog row position
	 * maps straight back to the item to execute.
	 */
	private List<ContactHistoryMenuItem> menuList = null;
	private RecyclerView mRecyclerView;
	private ExEditText mInputSearch;
	/**
	 * Null or blank means no filter; it is passed to each ContactHistoryTask and also decides the
	 * empty-list text and whether a message hit opens the in-chat search screen.
	 */
	private String mSearchKey;
	private TextView mNoDataView;
	private RelativeLayout mNoDataViewLayout;
	private ChatHistoryAdapter mAdapter;
	/**
	 * Holds the runner of the latest load only; each refresh destroys and replaces it.
	 */
	private TaskRunner mUpdateTaskRunner;
	private ActivityResultLauncher<Intent> launcher;
	private ActivityResultLauncher<Intent> speechLauncher;
	private View mAddBtnUnreadAmountView;
	private ActivityResultLauncher<Intent> retruLauncher;

	/**
	 * Change global view. Initial add button, connection status, title, search bar
	 */
	private void initialGlobalView() {
		// Only a UCBaseActivity host supplies the shared bars; with any other host these view
		// fields stay unset.
		FragmentActivity fgActivity = getActivity();
		if (fgActivity instanceof UCBaseActivity) {
			UCBaseActivity ucActivity = (UCBaseActivity) fgActivity;
			TitleBarController titleController = ucActivity.getTitleBarController();
			titleController.reset();
			// The returned views are kept so changeStatusImage and updateDNDView can change them
			// whenever events arrive.
			mConnectionStatus = titleController.enableStatusBtn(v -> statusBtnClicked());
			mAddView = titleController.enableAddBtn(this, true);
			mAddBtnUnreadAmountView = titleController.getAddBtnUnreadAmountView();

			mTitle = titleController.enableMainTitle(R.string.tab_uclist);

			// Registering this fragment as the search listener routes typed, spoken and cleared
			// searches to searchAction, speakSearchAction and deleteSearchAction.
			ucActivity.getSearchBarController().showSearch(true);
			ucActivity.getSearchBarController().setSearchListener(this);
			mInputSearch = ucActivity.getSearchBarController().getInputSearch();
		}
	}

	private void statusBtnClicked() {
		Intent intent = new Intent(getActivity(), ConnectionRetryActivity.class);
		// Opens the retry screen; the result callback registered for this launcher in onCreate
		// takes no action.
		retruLauncher.launch(intent);
	}

	/**
	 * Change global view back to original format. Original add button, connection status, title, search bar
	 */
	private void clearGlobalView() {
		FragmentActivity fgActivity = getActivity();
		if (fgActivity instanceof UCBaseActivity) {
			UCBaseActivity ucActivity = (UCBaseActivity) fgActivity;
			ucActivity.getTitleBarController().reset();
			ucActivity.getSearchBarController().reset();
			ucActivity.getStatusBarController().reset();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All three launchers are registered here, in onCreate, because the Activity Result API
		// requires registration before the fragment is started; launching later from clicks relies
		// on them existing.
		retruLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
				}
		);

		speechLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					if (result.getResultCode() == Activity.RESULT_OK) {
						Intent searchResult = result.getData();
						if (null != searchResult) {
							ArrayList<String> matches = searchResult.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
							// Only the first, most likely recognition match is copied into the
							// search field; an empty or missing list leaves the field as cleared
							// by speakSearchAction.
							if ((null != matches) && !matches.isEmpty()) {
								mInputSearch.setText(matches.get(0));
							}
						}
					}
				}
		);
		// Use for the contact panel to select the existing members to create multi chat room
		launcher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					if (result.getResultCode() == Activity.RESULT_OK) {
						Intent data = result.getData();
						if (null != data) {
							Log.i(getClass().getSimpleName(), "onActivityResult");
							Bundle bundle = data.getExtras();
							ArrayList<String> selectJidList = null;
							if (bundle != null) {
								selectJidList = bundle.getStringArrayList("jidList");
							}

							if (null != selectJidList && !selectJidList.isEmpty()) {
								Log.i(getClass().getSimpleName(), "selectedJids:" + selectJidList);
								// One selected jid opens a one-on-one chat directly; two or more,
								// e.g. ["a","b"], ask the web agent for a new room with a
								// placeholder subject, and the outcome arrives later as an
								// EventBusMessage handled in onMessage.
								if (selectJidList.size() == 1) {
									// one person -> one on one chat
									AppUtils.startChat(getActivity(), selectJidList.get(0), null);
								} else if (selectJidList.size() > 1) {
									isCreateMultiChat = true;
									getWebAgent().createChatRoom("-subject-", selectJidList);
								}
							} else {
								Log.w(getClass().getSimpleName(), "selectedJids is empty");
							}
						}
					}
				}
		);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contact_history, container, false);
		// Resetting first removes whatever the previous screen put in the shared bars before this
		// fragment configures them.
		clearGlobalView();
		initialGlobalView();
		FragmentActivity activity = getActivity();
		// The adapter reports its own item position; each handler looks the item up again with
		// getItem and acts on its type.
		mAdapter = new ChatHistoryAdapter(activity,
				(position) -> {
					Log.i("FragmentContactHistory", "Item clicked at adjusted position: " + position);

					Object object = mAdapter.getItem(position);
					if (object instanceof ChatRoomSearch) {
						openChatroom(((ChatRoomSearch) object).getChatRoomInfo(), false);
					} else if (object instanceof ChatMsgSearch) {
						openChatroom(((ChatMsgSearch) object).getChatRoomInfo(), true);
					} else if (object instanceof ContactHistoryFooter) {
						ContactHistoryFooter footer = (ContactHistoryFooter) object;
						// Footer types 0 and 1 raise two separate adapter flags; searchAction
						// clears them again through cleanFlag.
						if (footer.getType() == 0) {
							mAdapter.setMoreFlag1(true);
						} else if (footer.getType() == 1) {
							mAdapter.setMoreFlag2(true);
						}
					}

				},
				(position) -> {
					Log.i("FragmentContactHistory", "Item long clicked at adjusted position: " + position);
					Object object = mAdapter.getItem(position);
					// Only room results get a menu; message hits and footers ignore a long press
					// but still report it as handled.
					if (object instanceof ChatRoomSearch) {
						openMenu(((ChatRoomSearch) object).getChatRoomInfo());
					}
					return true;
				}
		);
		mNoDataView = view.findViewById(R.id.no_data_view);
		mNoDataViewLayout = view.findViewById(R.id.no_data_view_layout);

		mRecyclerView = view.findViewById(R.id.recycleView);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
		mRecyclerView.setAdapter(mAdapter);

		changeStatusImage();

		// Registered after the adapter and views exist because the subscriber methods use
		// mAdapter, mTitle and the status views.
		EventBus.getDefault().register(this);
		return view;
	}

	/**
	 * Check order matters: the two placeholder room ids open their own screens even for message
	 * hits; a message hit with a non-blank key opens the in-chat search with the trimmed key;
	 * everything else opens the normal chat.
	 */
	private void openChatroom(ChatRoomInfo chatRoomInfo, boolean searchMsg) {
		if (null == chatRoomInfo) {
			return;
		}
		Activity activity = getActivity();
		if (JidUtil.isFakeExternalCallJid(chatRoomInfo.getChatRoomId())) {
			Intent intent = new Intent(activity, PhoneHistoryActivity.class);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			return;
		}

		if (JidUtil.isFakeFaxDocJid(chatRoomInfo.getChatRoomId())) {
			Intent intent = new Intent(activity, FaxDocActivity.class);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			return;
		}

		if (searchMsg && StringUtils.isNotBlank(mSearchKey)) {
			Intent intent = new Intent(activity, ChatMsgSearchActivity.class);
			intent.putExtra("searchKey", mSearchKey.trim());
			intent.putExtra("chatId", chatRoomInfo.getChatRoomId());
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			return;
		}

		AppUtils.startChat(activity, chatRoomInfo.getChatRoomId(), null);
	}

	/**
	 * open menu
	 */
	private void openMenu(ChatRoomInfo chatRoomInfo) {
		// The placeholder fax and call rooms get only the on-top toggle, and its state comes from
		// preferences instead of chatRoomInfo; other rooms get the toggle from isOnTop, an
		// optional copy-number item and always a delete item last.
		if (null == chatRoomInfo) {
			return;
		}
		FragmentActivity activity = getActivity();
		menuList = new ArrayList<>();
		if (JidUtil.isFakeFaxDocJid(chatRoomInfo.getChatRoomId())) {
			// fake fax document chat
			// on top
			if (PreferencesUtil.isFaxOnTop(activity)) {
				menuList.add(new CancelOnTopMenuItem(this, chatRoomInfo));
			} else {
				menuList.add(new OnTopMenuItem(this, chatRoomInfo));
			}
		} else if (JidUtil.isFakeExternalCallJid(chatRoomInfo.getChatRoomId())) {
			// fake phone history chat
			// on top
			if (PreferencesUtil.isExternalPhoneOnTop(activity)) {
				menuList.add(new CancelOnTopMenuItem(this, chatRoomInfo));
			} else {
				menuList.add(new OnTopMenuItem(this, chatRoomInfo));
			}
		} else {
			// other type of chat room
			boolean canCopyConfCode = chatRoomInfo.getType() == 3
					|| ((chatRoomInfo.getType() == 1 || chatRoomInfo.getType() == 2)
					&& UCDBConf.getConfRoomByChatRoomId(getActivity(), chatRoomInfo.getChatRoomId()) != null);

			// on top
			if (chatRoomInfo.isOnTop()) {
				menuList.add(new CancelOnTopMenuItem(this, chatRoomInfo));
			} else {
				menuList.add(new OnTopMenuItem(this, chatRoomInfo));
			}
			// copy conf code
			if (canCopyConfCode) {
				menuList.add(new CopyNumberMenuItem(this, chatRoomInfo));
			}
			// delete conversation
			menuList.add(new DeleteOnMenuItem(this, chatRoomInfo));

		}
		showMutiItemDialog();
	}

	public void scrollToTop() {
		if (null != mRecyclerView) {
			mRecyclerView.scrollToPosition(0);
		}
	}

	/**
	 * Any open dialog is dismissed first so only one is ever tracked; in the row handler the
	 * chosen item runs before the dialog is closed.
	 */
	public void showMutiItemDialog() {
		if (mMultiItemDialog != null) {
			mMultiItemDialog.dismiss();
			mMultiItemDialog = null;
		}
		List<String> list = new ArrayList<>();
		for (ContactHistoryMenuItem item : menuList) {
			list.add(item.getName());
		}

		mMultiItemDialog = DialogUtil.createSimpleListViewDialog(getActivity(), getString(R.string.common_title_selection), list, (parent, view, position, id) -> {
			ContactHistoryMenuItem cmi = menuList.get(position);
			cmi.execute();

			if (mMultiItemDialog != null) {
				mMultiItemDialog.dismiss();
				mMultiItemDialog = null;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// The cached result from the last load is shown immediately, then a fresh asynchronous
		// load replaces it through onLoadFinished.
		reloadData(ContactHistoryCache.get());
		refreshContactHistoryList();
		updateDNDView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void updateDNDView() {
		FragmentActivity activity = getActivity();
		if (PreferencesUtil.isDndOn(activity)) {
			// The decoded icon is scaled to a square of three fifths of the title bar height, e.g.
			// a 120 px bar gives 72 x 72 px, whatever the source aspect ratio.
			int h = getResources().getDimensionPixelSize(R.dimen.titlebar_height);
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inScaled = true;
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.dnd, o);
			bmp.getWidth();
			bmp.getHeight();
			int size;
			// icon size is 3/5 of the title bar height
			size = (int) (h * 3.0 / 5.0);
			bmp = Bitmap.createScaledBitmap(bmp, size, size, true);

			BitmapDrawable dndflagDrawable = new BitmapDrawable(getResources(), bmp);

			mTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, dndflagDrawable, null);
		} else {
			// Zero resource ids remove all compound drawables, taking away the icon set in the
			// other branch.
			mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(ChatRemoveFromChatRoomEvent event) {
		refreshContactHistoryList();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(ContactPhotoChangedEvent event) {
		mAdapter.onPhotoChanged(event.getJid());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(ContactHistoryChangedEvent event) {
		refreshContactHistoryList();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(EventBusMessage event) {
		int tag = event.getTag();
		// Most tags only trigger a list reload; 1013 updates the DND icon, 2016 updates both
		// status and list, and 3002, 9054 and 9055 update only the status views.
		switch (tag) {
			case 900:
			case 2001:
			case 2021:
			case 4201:
			case 4203:
				refreshContactHistoryList();
				break;
			case 1013:
				updateDNDView();
				break;
			case 2016:
				changeStatusImage();
				refreshContactHistoryList();
				break;

			case 3002:
			case 9054:
			case 9055:
				changeStatusImage();
				break;

			case 8000:
			case 8001:
			case 8503:
				refreshContactHistoryList();
				break;
			case 6000:
				// message channel photo changed
				if (!event.noLongData()) {
					long channelId = event.getLongData();
					MessageChannel channel = UCDBMessageChannel.getMessageChannelById(getContext(), channelId);
					if (null != channel) {
						mAdapter.onPhotoChanged(channel.getJid());
					}
				}
				break;

			case 8009:
				// external contact photo changed
				String externalJid = event.getLongData() + "@externalcontact";
				mAdapter.onPhotoChanged(externalJid);
				break;
			case 2011:
				// Tags 2011 and 2012 switch the title text; 2012 restores the same tab title set
				// in initialGlobalView.
				mTitle.setText(R.string.common_download_data);
				break;
			case 2012:
				mTitle.setText(R.string.tab_uclist);
				break;

			case 4017: {
				List<String> unknowList = event.getListString();
				// Reloads only when the adapter currently shows one of the listed contacts,
				// matched by employee id here and by jid for 4018, so unrelated updates cost
				// nothing.
				if (mAdapter.hasContactByEmpId(unknowList)) {
					refreshContactHistoryList();
				}
			}
			break;
			case 4018: {
				List<String> unknowList = event.getListString();
				if (mAdapter.hasContactByEmpJid(unknowList)) {
					refreshContactHistoryList();
				}
			}
			break;

			case 8504:
				// chat room created
				if (isCreateMultiChat) {
					isCreateMultiChat = false;
					if (!event.noStringData()) {
						String chatRoomId = event.getStringData();
						AppUtils.startChat(getActivity(), chatRoomId, null);
					}
				}
				break;
			case 8505:
				// chat room creation failed
				if (isCreateMultiChat) {
					isCreateMultiChat = false;
					ToastUtil.show(getContext(), R.string.chatroom_notice_create_failed, Toast.LENGTH_LONG);
				}
				break;

			default:
				break;
		}

	}

	private void refreshContactHistoryList() {
		// The old runner is destroyed and dropped before a new one is made, so only the latest
		// load is referenced; the search key is read at call time.
		if (null != mUpdateTaskRunner) {
			mUpdateTaskRunner.onDestroy();
			mUpdateTaskRunner = null;
		}

		FragmentActivity activity = getActivity();
		mUpdateTaskRunner = MyApplication.newTaskRunner();
		mUpdateTaskRunner.executeAsync(new ContactHistoryTask(activity, mSearchKey), this::onLoadFinished);
	}

	private void refreshContactHistoryListNoDelay() {
		FragmentActivity activity = getActivity();
		// Runs the same task on the calling thread and applies its result right away, including
		// the cache save in onLoadFinished.
		ContactHistoryData data = new ContactHistoryTask(activity, mSearchKey).call();
		onLoadFinished(data);
	}

	/**
	 * update connection status
	 */
	private void changeStatusImage() {
		FragmentActivity activity = getActivity();
		if (null != mAddView) {
			// Without a web login the add button turns INVISIBLE, keeping its layout space, and
			// the badge is hidden; when logged in the badge appears only while the stored reminder
			// flag is true.
			if (!WebAgent.isLogin) {
				mAddView.setVisibility(View.INVISIBLE);
				mAddBtnUnreadAmountView.setVisibility(View.GONE);
			} else {
				mAddView.setVisibility(View.VISIBLE);
				if (PreferencesUtil.getBoolean(activity, "PUNCH_REMINDER_FLAG", false)) {
					mAddBtnUnreadAmountView.setVisibility(View.VISIBLE);
				} else {
					mAddBtnUnreadAmountView.setVisibility(View.GONE);
				}
			}
		}
		// The phone counts as registered only when PhoneAgent.isRegistered equals 2.
		int imgId = getImageResValue(WebAgent.isLogin, PhoneAgent.isRegistered == 2);
		mConnectionStatus.setImageResource(imgId);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The adapter, dialog and runner are released and the EventBus registration is removed, so
		// no event handler runs against the destroyed view.
		mAdapter.destroy();
		if (mMultiItemDialog != null) {
			mMultiItemDialog.dismiss();
			mMultiItemDialog = null;
		}
		if (null != mUpdateTaskRunner) {
			mUpdateTaskRunner.onDestroy();
			mUpdateTaskRunner = null;
		}
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.addBtn) {
			// The drop-down is rebuilt on every click: the chat action is always first, the DND
			// action appears only after DND state was fetched and its label shows the action
			// opposite to the current state, and the punch action needs both a license and the API
			// check.
			dropDownActionList = new ArrayList<>();
			dropDownActionList.add(new DropDownActionChatGroup(this, getResources().getString(R.string.fun_title_init_chat), R.drawable.chat, launcher));
			if (WebAgent.isDNDFetched) {
				if (PreferencesUtil.isDndOn(getActivity())) {
					dropDownActionList.add(new DropDownActionDnd(this, getResources().getString(R.string.fun_title_switch_dnd_off), R.drawable.dnd));
				} else {
					dropDownActionList.add(new DropDownActionDnd(this, getResources().getString(R.string.fun_title_switch_dnd_on), R.drawable.dnd));
				}
			}
			if (PreferencesUtil.hasPunchServiceLicense(getActivity())) {
				if (ApiVersion.isApi22Later(getActivity())) {
					dropDownActionList.add(new DropDownActionPunchService(this, getResources().getString(R.string.fun_title_punch_service), R.drawable.fun_punch));
				}
			}
			if (!dropDownActionList.isEmpty()) {
				mDropDownMenu = new DropDownUtils(getActivity(), mAddView, dropDownActionList, ddli);
				mDropDownMenu.show();
			}
		}
	}

	@Override
	public void searchAction(String key) {
		// A new key resets the adapter's footer flags so expanded sections start collapsed, then
		// reloads with the key.
		mSearchKey = key;
		mAdapter.cleanFlag();
		refreshContactHistoryList();
	}

	@Override
	public void speakSearchAction() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");

		try {
			// The field is cleared before launching, so a cancelled or empty recognition leaves an
			// empty search; a missing recognizer throws ActivityNotFoundException and only a toast
			// is shown.
			mInputSearch.setText("");
			speechLauncher.launch(intent);
		} catch (ActivityNotFoundException a) {
			Toast.makeText(getContext(), "Opps! Your device doesn't support Speech to Text", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void deleteSearchAction() {
	}

	private int getImageResValue(boolean isLogin, boolean isPhoneRegistered) {
		// With a phone license, the phone icon appears only when both logged in and registered,
		// login alone gives online, and no login gives offline; without the license the phone
		// state is ignored.
		if (PreferencesUtil.hasPhoneCallLicense(getContext())) {
			if (isLogin && isPhoneRegistered) {
				return R.drawable.status_online_phone;
			} else if (isLogin) {
				return R.drawable.status_online;
			} else if (isPhoneRegistered) {
				return R.drawable.status_offline;
			} else {
				return R.drawable.status_offline;
			}
		} else {
			if (isLogin) {
				return R.drawable.status_online;
			} else {
				return R.drawable.status_offline;
			}
		}
	}


	public void onLoadFinished(ContactHistoryData data) {
		// Saving before display makes the next onResume show this result until its own reload
		// ends.
		ContactHistoryCache.save(data);
		reloadData(data);
	}

	private void reloadData(ContactHistoryData data) {
		// Null data or a null adapter, as before onCreateView, is ignored; the empty view shows
		// when both result lists are null or empty, with text chosen by whether a search key is
		// set.
		if (null != data && null != mAdapter) {
			boolean chatListEmpty = (null == data.getRoomSeacrhResultList()) || data.getRoomSeacrhResultList().isEmpty();
			boolean msgListEmpty = (null == data.getMsgSearchResultList()) || data.getMsgSearchResultList().isEmpty();

			if (chatListEmpty && msgListEmpty) {
				mNoDataViewLayout.setVisibility(View.VISIBLE);
				mNoDataView.setVisibility(View.VISIBLE);
				if (StringUtils.isBlank(mSearchKey)) {
					mNoDataView.setText(R.string.common_no_history_all);
				} else {
					mNoDataView.setText(R.string.common_no_history_search);
				}
			} else {
				mNoDataViewLayout.setVisibility(View.GONE);
				mNoDataView.setVisibility(View.GONE);
			}

			// for keeping scroll position
			boolean userScrolled = mRecyclerView.canScrollVertically(-1);

			mAdapter.setData(data);

			// for keeping scroll position
			if (!userScrolled) {
				scrollToTop();
			}

		}
	}

	// Drop down list item click listener
	class DropDownListItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The menu is dismissed before the action runs, and the row position indexes
			// dropDownActionList built in onClick.
			if (null != mDropDownMenu) {
				mDropDownMenu.dismiss();
			}
			DropDownAction action = dropDownActionList.get(position);
			action.execute();
		}
	}

}
