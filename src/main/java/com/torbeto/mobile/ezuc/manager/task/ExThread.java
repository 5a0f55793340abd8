/*
 * Base class for worker threads. It holds the application context and a termination flag that
 * subclasses poll through isTerminate, and terminate also interrupts the thread. It also gives
 * access to the shared web and phone agents.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;

import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ExThread extends Thread {

	protected final Context mCtx;

	private final AtomicBoolean mTerminated;

	public ExThread(Context ctx, String threadName) {
		super(threadName);
		mCtx = ctx.getApplicationContext();
		mTerminated = new AtomicBoolean(false);
	}

	public void terminate() {
		mTerminated.set(true);
		interrupt();
	}

	protected boolean isTerminate() {
		return mTerminated.get();
	}

	protected WebAgent getWebAgent() {
		return WebAgent.getInstance(mCtx);
	}

	protected PhoneAgent getPhoneAgent() {
		return PhoneAgent.getInstance(mCtx);
	}
}
