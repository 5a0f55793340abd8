/*
 * Shows the onboarding guide as a swipeable pager of five fragment pages. onCreate reads a boolean
 * "type" flag from the launching intent, or from saved state after recreation, and hands it to the
 * adapter. The adapter passes it to every page as hideSkip. onSaveInstanceState writes the same
 * key back, so the flag survives recreation. The window draws edge to edge behind the system bars.
 */
package com.torbeto.mobile.ezuc.help;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.torbeto.mobile.ezuc.R;

public class GuideActivity extends FragmentActivity
{
	/**
	 * Must agree with the page numbers 0–4 that GuideFragment handles and with the five rows in
	 * GuideBg.
	 */
	private static final int NUM_PAGES = 5;
	
	private FragmentStateAdapter mPagerAdapter;
	private ViewPager2 mPager;

	/**
	 * When true, the pages hide their skip/start button.
	 */
	private boolean mComeFromGuidePage;	

	private void getParameter(Bundle savedInstanceState)
	{
		// An intent without the extra gives false.
		if(savedInstanceState == null)
			mComeFromGuidePage =  getIntent().getBooleanExtra("type", false);
		else	
			mComeFromGuidePage = savedInstanceState.getBoolean("type");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		
		// Must run before the adapter is built below, which copies the flag.
		getParameter(savedInstanceState);
		setContentView(R.layout.activity_screen_slide);
		
		// Instantiate a ViewPager and a PagerAdapter.
		mPager = findViewById(R.id.pager);
		mPagerAdapter = new GuidePagerAdapter(this, mComeFromGuidePage);
		mPager.setAdapter(mPagerAdapter);
	}
	
	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState)
	{
		outState.putBoolean("type", mComeFromGuidePage);
		super.onSaveInstanceState(outState);
	}
	
	private static class GuidePagerAdapter extends FragmentStateAdapter
	{
		private final boolean mHideSkip;
		
		public GuidePagerAdapter(FragmentActivity fragmentActivity, boolean hideSkip)
		{
			super(fragmentActivity);
			mHideSkip = hideSkip;
		}

		@NonNull
		@Override
		public Fragment createFragment(int position)
		{
			// Position 0–4 becomes the fragment's page number.
			return GuideFragment.create(position, mHideSkip);
		}

		@Override
		public int getItemCount()
		{
			return NUM_PAGES;
		}
	}
}
