/*
 * Gives fragments shortcuts to the shared web and phone agents and to the host activity's title
 * and search bar controllers.
 */
package com.torbeto.mobile.ezuc;

import androidx.fragment.app.Fragment;

import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.util.SearchBarController;
import com.torbeto.mobile.ezuc.util.TitleBarController;

/**
 * The title and search bars belong to the hosting UCBaseActivity.
 */
public class BaseFragment extends Fragment {

    public WebAgent getWebAgent() {
        return WebAgent.getInstance(getContext());
    }

    public PhoneAgent getPhoneAgent() {
        return PhoneAgent.getInstance(getContext());
    }

    /**
     * getActivity() must be a UCBaseActivity. Any other host throws ClassCastException, and a
     * detached fragment gets null and throws NullPointerException.
     */
    public TitleBarController getTitleBarController() {
        return ((UCBaseActivity) getActivity()).getTitleBarController();
    }

    public SearchBarController getSearchBarController() {
        return ((UCBaseActivity) getActivity()).getSearchBarController();
    }
}
