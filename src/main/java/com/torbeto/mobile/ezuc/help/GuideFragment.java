/*
 * Builds one page of the guide. create stores the page number and hide flag as arguments.
 * onCreateView picks a background size variant, measures the screen in dp, and loads that page's
 * background bitmap. It sets up the skip/start button on pages 0 and 4 and, on pages 1–4, fills
 * and positions the title and summary, scaling their margins to the screen. Clicking the button
 * finishes the host activity.
 */
package com.torbeto.mobile.ezuc.help;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.util.BitmapUtil;

public class GuideFragment extends BaseFragment implements View.OnClickListener
{
	private int mPageNumber;
	private boolean mHideSkip;

    /**
     * Arguments, unlike fields, are restored when the system recreates the fragment; the keys
     * match what onCreateView reads.
     */
    public static GuideFragment create(int pageNumber, boolean hideSkip)
    {   
        GuideFragment fragment = new GuideFragment();
        
        Bundle args = new Bundle();

        args.putInt("number", pageNumber);
        args.putBoolean("type", hideSkip);
        
        fragment.setArguments(args);

        return fragment;
    }   
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Computed per page, but equal across pages for the same window.
		final int bgIdx = BgPicker.pickBgIndex(requireActivity());

		// true measures the full screen including system bars and cutout.
		int[] actSize = GuideFragment.getScreenSizeDp(requireActivity(), true);
		int wDp = actSize[0];
		int hDp = actSize[1];
		Log.d("DP", "wDp=" + wDp + ", hDp=" + hDp);

		Bundle args = getArguments();
		mHideSkip = args.getBoolean("type");
		mPageNumber = args.getInt("number");
		
		ViewGroup rootView = null;
		Context context = getContext();
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_guide_page, container, false);

		RelativeLayout layout = rootView.findViewById(R.id.content);
		TextView txtSummary = rootView.findViewById(R.id.txtSummary);
		TextView txtTitle = rootView.findViewById(R.id.txtTitle);
		ImageView ibStart = rootView.findViewById(R.id.btn);

		int posX = 0;
		String[] mTitles = null;
		Bitmap bitmap = null;
		// Page 0 gets a background and optional skip button with no text; pages 1–3 get text and
		// no button; page 4 gets text and an optional start button.
		switch (mPageNumber)
		{
		    case 0:
		        // +1 because GuideBg rows are 1-based.
		        bitmap = BitmapUtil.readBitMap(context, GuideBg.resId(mPageNumber + 1, bgIdx));
		        layout.setBackground(new BitmapDrawable(getResources(), bitmap));
		        if (mHideSkip) {
		            ibStart.setVisibility(View.GONE);
		        } else {
		            RelativeLayout.LayoutParams guideParams = (RelativeLayout.LayoutParams) ibStart.getLayoutParams();
		            // Bottom margin lifts the skip button off the screen edge.
		            guideParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.guide_btn_paddingbottom_1));
		            ibStart.setVisibility(View.VISIBLE);
		            ibStart.setOnClickListener(this);
		            ibStart.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_skip));
		        }
		        break;

		    case 1:
		        ibStart.setVisibility(View.GONE);
			    mTitles = getResources().getStringArray(R.array.guide_1);
			    bitmap = BitmapUtil.readBitMap(context, GuideBg.resId(mPageNumber + 1, bgIdx));
			    layout.setBackground(new BitmapDrawable(getResources(), bitmap));
			    posX = getResources().getDimensionPixelSize(R.dimen.guide_padding_left_1);
			    break;

		    case 2:
		        ibStart.setVisibility(View.GONE);
				mTitles = getResources().getStringArray(R.array.guide_2);
				bitmap = BitmapUtil.readBitMap(context, GuideBg.resId(mPageNumber + 1, bgIdx));
				layout.setBackground(new BitmapDrawable(getResources(), bitmap));
				posX = getResources().getDimensionPixelSize(R.dimen.guide_padding_left_2);
		        break;

		        case 3:
		            ibStart.setVisibility(View.GONE);
				    mTitles = getResources().getStringArray(R.array.guide_3);
				    bitmap = BitmapUtil.readBitMap(context, GuideBg.resId(mPageNumber + 1, bgIdx));
				    layout.setBackground(new BitmapDrawable(getResources(), bitmap));
				    posX = getResources().getDimensionPixelSize(R.dimen.guide_padding_left_2);
				    break;

			    case 4:
			        if (mHideSkip) {
			            ibStart.setVisibility(View.GONE);
			        } else {
			            RelativeLayout.LayoutParams guideParams4 = (RelativeLayout.LayoutParams) ibStart.getLayoutParams();
			            guideParams4.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.guide_btn_paddingbottom_2));
			            ibStart.setVisibility(View.VISIBLE);
			            ibStart.setOnClickListener(this);
			            ibStart.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.btn_start));
			        }
                    mTitles = getResources().getStringArray(R.array.guide_4);
                    bitmap = BitmapUtil.readBitMap(context, GuideBg.resId(mPageNumber + 1, bgIdx));
                    layout.setBackground(new BitmapDrawable(getResources(), bitmap));
                    posX = getResources().getDimensionPixelSize(R.dimen.guide_padding_left_1);
			        break;
		}

        // Only pages 1–4 set mTitles; each array needs at least two entries.
        if(mTitles != null)
        {
        	GuideActivity guideAct = (GuideActivity) getActivity();
            int guideHeightDp;
            // Bottom margin under the summary is a share of the screen height that depends on the
            // background variant. Example: hDp 800 with bgIdx 2 gives round(800*66/290) = 182 dp.
            if(bgIdx==0)
                guideHeightDp = Math.round(hDp * 50f / 290);
            else if(bgIdx==1)
                guideHeightDp = Math.round(hDp * 45f / 290);
            else if(bgIdx==2)
                guideHeightDp = Math.round(hDp * 66f / 290);
            else if (bgIdx==3)
                guideHeightDp = Math.round(hDp * 45f / 290);
            else
                guideHeightDp = Math.round(hDp * 70f / 290);
            // At density 2.75, 182 dp becomes round(500.5) = 501 px.
            int guideHeightPx = Math.round(guideHeightDp * context.getResources().getDisplayMetrics().density);

			// The dimen is taken as designed for a 360 dp wide screen: 40 px at wDp 411 becomes
			// (int) 45.67 = 45.
			posX = (int) (posX * (wDp / 360f));

			// Title and summary strings are format patterns filled with the list tab name and the
			// app name.
			txtTitle.setText(String.format(mTitles[0], getString(R.string.tab_uclist)));
			txtSummary.setText(String.format(mTitles[1], getString(R.string.app_name)));

			RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) txtTitle.getLayoutParams();			
			params3.setMargins(posX, 0, 0, 0);
			params3 = (RelativeLayout.LayoutParams) txtSummary.getLayoutParams();			
			// Summary sits a fixed gap below the title and keeps guideHeightPx clear at the
			// bottom.
			params3.setMargins(posX, getResources().getDimensionPixelSize(R.dimen.guide_textpaddingtop), 0, guideHeightPx);
		}
		else
		{
			txtTitle.setVisibility(View.GONE);
			txtSummary.setVisibility(View.GONE);
		}
		return rootView;
	}

	@Override
	public void onClick(View v)
	{
		// Only the skip/start button closes the guide.
		if(v.getId() != R.id.btn)
			return;
		
		getActivity().finish();
	}

	/**
	 * Returns {width, height} in dp, rounded. With containCutout the full screen is measured:
	 * maximum window bounds on API 30+, real metrics below. Without it, API 30+ uses the current
	 * window minus the vertical system bar and cutout insets, and older versions use getMetrics.
	 * Example: 1080x2400 px at density 2.625 gives {411, 914}.
	 */
	public static int[] getScreenSizeDp(Activity activity, boolean containCutout) {
		float density = activity.getResources().getDisplayMetrics().density;
		int wPx, hPx;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Android 11 (API 30) +
			WindowManager windowManager = activity.getWindowManager();
			if (containCutout) {
				Rect bounds = windowManager.getMaximumWindowMetrics().getBounds();
				wPx = bounds.width();
				hPx = bounds.height();
			} else {
				WindowMetrics wm = windowManager.getCurrentWindowMetrics();
				Rect bounds = wm.getBounds();
				wPx = bounds.width();
				hPx = bounds.height();
				int mask = WindowInsets.Type.systemBars()
						| WindowInsets.Type.displayCutout();
				Insets insets = wm.getWindowInsets().getInsets(mask);
				// Only the height is reduced; side insets are left in the width.
				hPx -= (insets.top + insets.bottom);
			}
		} else {
			DisplayMetrics dm = new DisplayMetrics();
			if (containCutout)
				activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
			else
				activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			wPx = dm.widthPixels;
			hPx = dm.heightPixels;
		}

		int wDp = Math.round(wPx / density);
		int hDp = Math.round(hPx / density);
		return new int[] {wDp, hDp};
	}
}
