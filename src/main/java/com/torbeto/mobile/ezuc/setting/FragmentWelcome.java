/*
 * Shows a full-screen welcome image. onCreateView resets the host's shared bars, loads the
 * starting-page drawable through BitmapUtil as the layout background, then resets the title bar
 * again and hides search. Both bar steps act only when the host is a UCBaseActivity.
 */
package com.torbeto.mobile.ezuc.setting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.util.BitmapUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;

public class FragmentWelcome extends BaseFragment{

    private FrameLayout welcomeViewLayout;

    private void initialTitleBar() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof UCBaseActivity)) {
            return;
        }
        UCBaseActivity mainActivity = (UCBaseActivity) activity;
        TitleBarController titleBar = mainActivity.getTitleBarController();
        titleBar.reset();
        mainActivity.getSearchBarController().showSearch(false);
    }

    private void clearGlobalView() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof UCBaseActivity)) {
            return;
        }
        UCBaseActivity mainActivity = (UCBaseActivity) activity;

        mainActivity.getTitleBarController().reset();
        mainActivity.getSearchBarController().reset();
        mainActivity.getStatusBarController().reset();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Runs before inflation so no title, search or status state from the previous screen
        // remains.
        clearGlobalView();

        Context context = getContext();
        View root = inflater.inflate(R.layout.welcome, container, false);
        welcomeViewLayout = (FrameLayout) root.findViewById(R.id.welcomeViewLayout);
        // The bitmap is wrapped with the fragment's resources so the drawable takes the display
        // density.
        Bitmap bitmap = BitmapUtil.readBitMap(context,R.drawable.starting_page);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
        welcomeViewLayout.setBackground(bitmapDrawable);

        initialTitleBar();

        return root;
    }

    /**
     * Adds nothing beyond the base class cleanup; the bars are not reset here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
