/*
 * Gives a ViewPager one inflated image page per Picture, building pages on demand and releasing
 * them when the pager discards them. Each page resolves a local file path for its picture. It
 * stores that path back on the Picture, so later builds and the activity reuse it, and hands the
 * path to the image view.
 */
package com.torbeto.mobile.ezuc.chat.preview;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.chat.NormalImageView;
import com.torbeto.mobile.ezuc.chat.picker.Picture;
import com.torbeto.mobile.ezuc.util.FetchUriResult;
import com.torbeto.mobile.ezuc.util.UriUtil;

import java.util.ArrayList;

public class PreviewPagerAdapter extends PagerAdapter {
	
	private final Activity mAct;
	private final ArrayList<Picture> mPicList;

	public PreviewPagerAdapter(Activity activity, final ArrayList<Picture> uriList) {
		mAct = activity;
		mPicList = uriList;
	}
	
	@Override
	public int getCount() {
		if(mPicList != null) {
			return mPicList.size();
		}
		return 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are matched by their root view, since instantiateItem returns that view as the
		// key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final Picture attr = mPicList.get(position);
		View view = LayoutInflater.from(mAct).inflate(R.layout.activity_preview_image_item, container, false);
		view.setTag("ITEM_"+position);
		NormalImageView imageView = (NormalImageView)view.findViewById(R.id.imageView);
		showImage(imageView, attr);
		container.addView(view);
		return view;
	}
	
	/**
	 * A file URI gives its path directly, and a content URI is read through UriUtil into a file
	 * whose absolute path is used. Any other scheme, or a failed read, gives null. The result is
	 * stored even when null, so a null path is resolved again the next time the page is built.
	 */
	private void showImage(NormalImageView imageView, final Picture mPict) {
		final String path;
		if(mPict.getLocalPath()==null) {
			final Uri uri = mPict.getUri();
			final String scheme = uri.getScheme();
			if ("file".equalsIgnoreCase(scheme)) {
				path = uri.getPath();
			} else if ("content".equalsIgnoreCase(scheme)) {
				FetchUriResult result = UriUtil.readFileFromUri(mAct, uri,-1L);
				if (result!= null &&result.getFile() != null) {
					path = result.getFile().getAbsolutePath();
				}else{
					path = null;
				}
			} else {
				path = null;
			}
			mPict.setLocalPath(path);
		}else{
			path = mPict.getLocalPath();
		}
		
		if (path == null) {
			Log.w("PreviewPagerAdapter", "targetFilePath is null");
		} else {
			imageView.setLocalImageData(null, path);
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The cast relies on the item layout's root being a RelativeLayout; the image view
		// releases its data before the page leaves the container.
		RelativeLayout view = (RelativeLayout)object;
		final NormalImageView imageView = (NormalImageView)view.findViewById(R.id.imageView);
		if(imageView != null) {
			imageView.onDestroy();
		}
		container.removeView(view);
	}
	
	public void destroy() {
		
	}

}
