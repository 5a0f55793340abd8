/*
 * Wraps a cached Bitmap with its key and usage statistics: each getBitmap call counts a hit and
 * stamps the time, which callers read through getHitCount and getLastHitTime to rank entries.
 */
package com.torbeto.mobile.ezuc.util;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicLong;

public class ExBitmap {

	private final Bitmap mBitmap;
	private final String mKey;
	/**
	 * Starts at 1 so creation counts as the first hit; after two getBitmap calls it reads 3.
	 */
	private final AtomicLong mHitCount = new AtomicLong(1);
	private long mLastHitTime = System.currentTimeMillis();

	public ExBitmap(final String key, final Bitmap b) {
		mKey = key;
		mBitmap = b;
	}

	public Bitmap getBitmap() {
		markHit();
		return mBitmap;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Key:").append(mKey).append(" HitCount:").append(mHitCount.get()).append(" lastTime:")
				.append(System.currentTimeMillis() - mLastHitTime);
		return sb.toString();
	}

	public void markHit() {
		mHitCount.incrementAndGet();
		mLastHitTime = System.currentTimeMillis();
	}

	public long getHitCount() {
		return mHitCount.get();
	}

	public long getLastHitTime() {
		return mLastHitTime;
	}

	public String getKey() {
		return mKey;
	}

}
