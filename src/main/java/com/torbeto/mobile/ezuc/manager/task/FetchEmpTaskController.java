/*
 * Collects employee jids that need fetching and sends them to the web agent in batches from one
 * background thread. The add methods filter jids, skip ones already queued (ignoring case) and
 * enqueue under this object's monitor, then wake run. run drains the queue while holding the same
 * monitor, so callers adding tasks block until a drain finishes. stopInstance, or the end of run,
 * clears the singleton.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.manager.DeletedContactManager;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class FetchEmpTaskController extends ExThread {

	private static FetchEmpTaskController mInstance;

	public static synchronized FetchEmpTaskController getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new FetchEmpTaskController(context);
		}
		return mInstance;
	}

	public static synchronized void stopInstance() {
		if (mInstance != null) {
			mInstance.terminate();
			mInstance = null;
		}
	}

	private List<String> mQueue;

	private FetchEmpTaskController(Context ctx) {
		super(ctx, "PhotoTaskController");
		mQueue = Collections.synchronizedList(new ArrayList<String>());
		start();
	}

	/**
	 * Accepts a jid only if it is non-blank, an employee jid, not already queued and not recorded
	 * as deleted; the address book scope is not checked.
	 */
	public synchronized void addTaskNoScopeCheck(String jid) {
		if (StringUtils.isBlank(jid)) {
			return;
		}
		if (!JidUtil.isEmployeeJid(jid)) {
			return;
		}
		if (existTask(jid)) {
			return;
		}
		if (DeletedContactManager.existDeletedContact(mCtx, jid)) {
			return;
		}
		mQueue.add(jid);
		notifyAll();
	}

	public synchronized void addTask(LiteContact contact) {
		if (contact == null) {
			return;
		}
		if (existTask(contact.getJid())) {
			return;
		}
		// Scope settings are read from preferences on every call, so changes apply to the next
		// call.
		boolean wholeCompany = PreferencesUtil.isAddressBookScopeWholeCompany(mCtx);
		Set<Long> scopeEmpIdSet = PreferencesUtil.getAddressBookScopeEmpList(mCtx);
		Set<Long> extraEmpIdSet = PreferencesUtil.getAddressBookExtraEmpList(mCtx);
		// Only contacts outside the address book scope are queued for fetching
		if (!wholeCompany && !scopeEmpIdSet.contains(contact.getId()) && !extraEmpIdSet.contains(contact.getId())) {
			if (DeletedContactManager.existDeletedContact(mCtx, contact.getJid())) {
				return;
			}
			mQueue.add(contact.getJid());
			notifyAll();
		}
	}

	/**
	 * Compares ignoring case, so jids that differ only in letter case count as the same task.
	 */
	private boolean existTask(String jid) {
		boolean result = false;
		for (String uri : mQueue) {
			if (uri.equalsIgnoreCase(jid)) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public void run() {
		try {
			while (!isTerminate()) {
				synchronized (this) {
					// The interrupt from terminate is swallowed here; the outer loop then sees the
					// terminated flag and exits.
					if (mQueue.isEmpty()) {
						try {
							wait();
						} catch (InterruptedException e) {
						}
					}
				}
				synchronized (this) {
					while (!mQueue.isEmpty()) {
						Set<String> jids = new HashSet<>();
						// Example: 250 queued jids are sent as calls of 100, 100 and 50; the
						// HashSet also drops exact duplicates within a batch.
						for (int i = 0; i < 100; i++) {
							if (!mQueue.isEmpty()) {
								String jid = mQueue.remove(0);
								jids.add(jid);
							} else {
								break;
							}
						}

						if (!jids.isEmpty()) {
							getWebAgent().queryEmployeeListByJids(jids);
						}
					}
				}
			}
		} finally {
			Log.i(getClass().getSimpleName(), "Clear instance");
			synchronized (this) {
				mQueue.clear();
			}
			// Locks the class, as getInstance and stopInstance do, and clears the reference only
			// if it is still this thread.
			synchronized (FetchEmpTaskController.class) {
				if (mInstance == this) {
					mInstance = null;
				}
			}
		}
	}
}
