/*
 * Holds decoded bitmaps in one shared instance: fixed icons decoded once from drawable resources
 * and kept, plus per-contact thumbnails kept in a bounded map keyed by jid-style strings. Each
 * thumbnail getter checks the map, then re-checks under the instance lock. Only if the key is
 * absent does it load through a manager class and store the result via putIntoCache, which trims
 * the map first. Trimming, invalidation and the status dump all share that map and lock, and the
 * hit and miss counters feed only the dump.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.CustomerKey;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.manager.MessageChannelManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class PhotoCache {

	private static final String TAG = "PhotoCache";

	/**
	 * Created lazily by getInstance; the constructor is protected, so code outside this package
	 * gets an instance through getInstance or a subclass.
	 */
	private static PhotoCache mInstance;

	public static final boolean DEBUG = false;

	/**
	 * Trim target: checkCache cuts the map back to this many entries once it holds twice as many,
	 * so the map never exceeds 60 entries.
	 */
	private static final int THUMBNAIL_MAX_COUNT = 30;
	/**
	 * A miss is counted only when a key is absent and a load is attempted, and a hit only in
	 * getBitmapFromCache; dispStatus is the only reader of both counters.
	 */
	private final AtomicLong missCount = new AtomicLong(0);
	private final AtomicLong hitCount = new AtomicLong(0);

	protected PhotoCache() {
	}

	public static PhotoCache getInstance() {
		if (mInstance == null) {
			mInstance = new PhotoCache();
		}
		return mInstance;
	}

	private Bitmap mConferenceUsingImg;
	private Bitmap mGreenHeadImg;
	private Bitmap mLargeIncall;
	private Bitmap mPhotoConference;
	private Bitmap mPhotoExternalCall;
	private Bitmap mPhotoRingGroup;
	private Bitmap mPublicPhone;
	private Bitmap mDefaultImg;
	private Bitmap mCompanyLogo;

	/**
	 * Each fixed-image getter decodes its drawable on the first call and returns the same Bitmap
	 * afterwards; the Context is used only for that first decode.
	 */
	public Bitmap getConferenceUsing(Context ctx) {
		if (mConferenceUsingImg == null) {
			mConferenceUsingImg = BitmapFactory.decodeResource(ctx.getResources(),
					R.drawable.conference_using);
		}
		return mConferenceUsingImg;
	}

	public Bitmap getGreenHead(Context ctx) {
		if (mGreenHeadImg == null) {
			mGreenHeadImg = BitmapFactory.decodeResource(ctx.getResources(),
					R.drawable.greenhead);
		}
		return mGreenHeadImg;
	}

	public Bitmap getLargeIncall(Context ctx) {
		if (mLargeIncall == null) {
			mLargeIncall = BitmapFactory.decodeResource(ctx.getResources(),
					R.drawable.notification_large_incall);
		}
		return mLargeIncall;
	}

	public Bitmap getConference(Context ctx) {
		if (mPhotoConference == null) {
			mPhotoConference = BitmapFactory.decodeResource(
					ctx.getResources(), R.drawable.phone_photo_conference);
		}
		return mPhotoConference;
	}

	public Bitmap getExternalCallRoom(Context ctx) {
		if (mPhotoExternalCall == null) {
			mPhotoExternalCall = BitmapFactory.decodeResource(
					ctx.getResources(), R.drawable.external_call_room);
		}
		return mPhotoExternalCall;
	}

	public Bitmap getRingGroup(Context ctx) {
		if (mPhotoRingGroup == null) {
			mPhotoRingGroup = BitmapFactory.decodeResource(ctx.getResources(),
					R.drawable.phone_photo_ringgroup);
		}
		return mPhotoRingGroup;
	}

	public Bitmap getPublicPhone(Context ctx) {
		if (mPublicPhone == null) {
			mPublicPhone = BitmapFactory.decodeResource(ctx.getResources(),
					R.drawable.phone_photo_public_phone);
		}
		return mPublicPhone;
	}

	public synchronized Bitmap getDefaultImage(Context ctx) {
		if (mDefaultImg == null) {
			mDefaultImg = BitmapFactory.decodeResource(ctx.getResources(),
					R.drawable.user_noname);
		}
		return mDefaultImg;
	}

	/**
	 * The logo is read from a file rather than a resource, and markCompanyLogoInvalid or
	 * cleanCache can drop it so the next call reads it again; a null read is retried on every
	 * call.
	 */
	public Bitmap getCompanyLogoCache(Context ct) {
		if (mCompanyLogo == null)
			mCompanyLogo = FileUtil.readLogoBigPhoto(ct);
		return mCompanyLogo;
	}

	public synchronized void markCompanyLogoInvalid() {
		mCompanyLogo = null;
	}

	/**
	 * A hit is counted only when the key maps to a non-null entry; null is returned both for an
	 * absent key and for an entry whose bitmap is null.
	 */
	private synchronized Bitmap getBitmapFromCache(String jid) {
		Bitmap img = null;
		if (mThumbnailMap.containsKey(jid)) {
			ExBitmap exBmp = mThumbnailMap.get(jid);
			if (exBmp != null) {
				hitCount.incrementAndGet();
				img = exBmp.getBitmap();
			}
		}

		return img;
	}

	/**
	 * Contacts without the photo flag return null at once, so no load is made and no miss is
	 * counted for them.
	 */
	public Bitmap getContactThumbnail(Context ct, LiteContact emp) {
		if (emp == null)
			return null;
		if (!emp.isPhotoFlag())
			return null;

		Bitmap img = null;
		String jid = emp.getJid();
		img = getBitmapFromCache(jid);
		if (img != null) {
			return img;
		}

		// The re-check under the lock lets a thread that lost a race use the bitmap another thread
		// just stored instead of loading it again.
		synchronized (this) {
			// A key that is present but yields no bitmap returns null without reloading; only an
			// absent key triggers a load. A failed load stores nothing, so the next call tries
			// again.
			if (mThumbnailMap.containsKey(jid)) {
				img = getBitmapFromCache(jid);
				if (img != null) {
					return img;
				}
			} else {
				missCount.incrementAndGet();
				img = ContactManager.getSmallPhotoPicNoCheck(ct,
						KeyUtil.genEmpKey(emp));
				if (img != null) {
					putIntoCache(jid, img);
					return img;
				}
			}

			return null;
		}
	}

	public Bitmap getCustomerThumbnail(Context ct, LiteCustomer cust) {
		if (cust == null)
			return null;

		Bitmap img = null;
		// The cache key is the jid of the generated CustomerKey, and the same key object drives
		// the load.
		CustomerKey key = KeyUtil.genCustomerKey(cust);
		String jid = key.getJid();

		img = getBitmapFromCache(jid);
		if (img != null) {
			return img;
		}

		synchronized (this) {
			if (mThumbnailMap.containsKey(jid)) {
				img = getBitmapFromCache(jid);
				if (img != null) {
					return img;
				}
			} else {
				missCount.incrementAndGet();

				img = CustomerManager.getSmallPhotoPicNoCheckForCustomer(ct,
						key);

				if (img != null) {
					putIntoCache(jid, img);
					return img;
				}
			}

			return null;
		}
	}

	public Bitmap getMyContactThumbnail(Context ct, LiteMyContact contact) {
		if (contact == null)
			return null;

		Bitmap img = null;
		Long iId = contact.getId();
		// The key is built from the numeric id, e.g. id 42 gives "42@externalcontact"; a null id
		// gives "null@externalcontact".
		String jid = iId + "@externalcontact";

		img = getBitmapFromCache(jid);

		if (img != null) {
			return img;
		}

		synchronized (this) {

			if (mThumbnailMap.containsKey(jid)) {
				img = getBitmapFromCache(jid);
				if (img != null) {
					return img;
				}
			} else {
				missCount.incrementAndGet();

				img = ContactManager.getExternalSmallPhotoPicNoCheck(ct, iId);

				if (img != null) {
					putIntoCache(jid, img);
					return img;
				}
			}

			return null;
		}
	}

	public Bitmap getMsgChannelThumbnail(Context ct, MessageChannel mchl) {

		// The whole lookup runs under the instance lock, so the inner synchronized block re-enters
		// a lock this thread already holds.
		synchronized (this) {
			Bitmap img = null;
			if (mchl == null)
				return null;

			String jid = mchl.getJid();

			img = getBitmapFromCache(jid);

			if (img != null) {
				return img;
			}

			synchronized (this) {
				if (mThumbnailMap.containsKey(jid)) {
					img = getBitmapFromCache(jid);
					if (img != null) {
						return img;
					}
				} else {
					missCount.incrementAndGet();

					img = MessageChannelManager.getPhotoPicNoCheck(ct,
							mchl.getId());

					if (img != null) {
						putIntoCache(jid, img);
						return img;
					}
				}

				return null;
			}
		}
	}

	/**
	 * A LinkedHashMap keeps insertion order, which getSortList reads and the stable sort preserves
	 * among equal entries; every access happens under the instance lock.
	 */
	private final Map<String, ExBitmap> mThumbnailMap = new LinkedHashMap<String, ExBitmap>();

	/**
	 * Callers hold the instance lock. Trimming runs before the put, so the new entry is never
	 * among those removed.
	 */
	private void putIntoCache(String key, Bitmap img) {
		ExBitmap value = new ExBitmap(key, img);

		checkCache();

		mThumbnailMap.put(key, value);
	}

	// Once the cache reaches twice the max count, keep only the most recently/frequently hit entries
	public synchronized void checkCache() {
		// Trimming happens only at 60 entries or more. For example, a put onto 59 entries skips
		// trimming and leaves 60; the next put trims to 30 and then adds one, giving 31.
		if (mThumbnailMap.size() < (THUMBNAIL_MAX_COUNT * 2)) {
			return;
		}

		Log.i(TAG,
				"cache is rearch max count do clear size:"
						+ mThumbnailMap.size());

		List<ExBitmap> sortList = getSortList(mThumbnailMap);

		// Entries from index 30 onward of the sorted list are removed by key. These are the ones
		// with the oldest last hit, or fewest hits on a tie.
		for (int i = THUMBNAIL_MAX_COUNT; i < sortList.size(); i++) {
			ExBitmap exBitmap = sortList.get(i);

			mThumbnailMap.remove(exBitmap.getKey());
		}

	}

	private List<ExBitmap> getSortList(Map<String, ExBitmap> map) {
		List<ExBitmap> sortedList = new ArrayList<ExBitmap>();
		for (Map.Entry<String, ExBitmap> mapping : map.entrySet()) {
			sortedList.add(mapping.getValue());
		}

		// Orders by last hit time, newest first, then by hit count, highest first;
		// Collections.sort is stable, so full ties keep map order.
		Collections.sort(sortedList,
				(lhs, rhs) -> {
						if (lhs.getLastHitTime() > rhs.getLastHitTime()) {
							return -1;
						}
						if (lhs.getLastHitTime() < rhs.getLastHitTime()) {
							return 1;
						}

						if (lhs.getHitCount() > rhs.getHitCount()) {
							return -1;
						}
						if (lhs.getHitCount() < rhs.getHitCount()) {
							return 1;
						}
						return 0;
				});

		return sortedList;
	}

	public synchronized void cleanCache() {
		List<String> keyList = new ArrayList<String>();
		// Keys are copied first because removing from the map while iterating its entry set would
		// throw ConcurrentModificationException.
		for (Map.Entry<String, ExBitmap> mapping : mThumbnailMap.entrySet()) {
			keyList.add(mapping.getKey());
		}

		for (String key : keyList) {
			mThumbnailMap.remove(key);
		}
		// Also drops the logo, so getCompanyLogoCache reads it again.
		mCompanyLogo = null;
	}

	/**
	 * Removing the key lets the next thumbnail getter reload that photo and count a miss.
	 */
	public synchronized void markCacheInvalid(String jid) {
		mThumbnailMap.remove(jid);
	}

	public synchronized void dispStatus() {
		// Lists entries in the same order checkCache uses when trimming, most recently hit first.
		List<ExBitmap> sortList = getSortList(mThumbnailMap);

		StringBuilder sb = new StringBuilder();
		for (ExBitmap bitmap : sortList) {
			sb.append(bitmap.toString()).append("\n");
		}

		String log = "  \n--key map--------------------\n" + sb
				+ "-----------------------------\n" + "cacheSize:"
				+ mThumbnailMap.size() + "\n" + "hitCount:"
				+ hitCount.get() + "\n" + "missCount:" + missCount.get()
				+ "\n";

		Log.i(TAG, log);
	}
}
