/*
 * Runs the login flow in one fragment container, choosing between the start, enterprise and
 * account pages from the launch intent and the stored enterprise settings. onCreate and
 * onNewIntent both go through switchView, which reads the LOGOUTREASON and returnInfo extras, and
 * showPage, which swaps the chosen fragment into R.id.fragementcontent. In onNewIntent, a
 * non-blank token extra opens the account page with that token instead. Back presses pop the
 * fragment back stack, or raise a yes/no exit dialog whose buttons are handled in onClick. Touch
 * dispatch hides the soft keyboard when a touch lands outside the focused EditText.
 */
package com.torbeto.mobile.ezuc.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.ServiceHelper;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.DialogUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * The activity is its own click listener, so the exit dialog's buttons arrive in onClick and are
 * told apart by view id.
 */
public class LoginActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Null when no exit dialog is showing; kept so a repeat back press dismisses the old dialog
     * before showing a new one.
     */
    private Dialog mExitDialog;

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(getClass().getSimpleName(), "onNewIntent");
        super.onNewIntent(intent);
        // switchView and the account page read the logout reason from getIntent()
        setIntent(intent);

        // The token is removed once read, so the stored intent no longer carries it on later
        // reads.
        String token = null;
        if (intent.hasExtra("token")) {
            token = intent.getStringExtra("token");
            intent.removeExtra("token");
        }

        // check if the intent has q token
        // if it has token then go to account page with token
        // otherwise, switch view
        if (StringUtils.isNotBlank(token)) {
            gotoAccountPageWithToken(token);
        } else {
            switchView(null);
        }

        // commitAllowingStateLoss runs later, so this lookup sees the fragment that was in the
        // container before the replace above; if that is a FragmentAccount, it is told about the
        // new intent.
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragmentaccount = fragmentManager.findFragmentById(R.id.fragementcontent);
        if (fragmentaccount instanceof FragmentAccount) {
            ((FragmentAccount) fragmentaccount).onNewIntent();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content is drawn behind the system bars; the insets listener below adds their sizes back
        // as padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // title
        this.setTitle(getString(R.string.login_label_activity_login, getString(R.string.app_name)));

        setContentView(R.layout.activity_login);

        // The layout's own padding is captured once, so each insets pass adds to the original
        // values instead of piling onto the previous pass.
        final View view = findViewById(R.id.fragementcontent);
        final int paddingLeft = view.getPaddingLeft();
        final int paddingTop = view.getPaddingTop();
        final int paddingRight = view.getPaddingRight();
        final int paddingBottom = view.getPaddingBottom();

        // Bottom padding uses the larger of the nav bar and the keyboard; e.g. a nav bar of 48 px
        // with the keyboard open at 800 px gives original + 800, and with the keyboard closed (ime
        // bottom 0) gives original + 48.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {

            // 取得系統列的 insets
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            // 取得虛擬鍵盤的值
            Insets imeStatus = windowInsets.getInsets(WindowInsetsCompat.Type.ime());

            // 當 imeStatus.bottom > systemBars.bottom 時，表示虛擬鍵盤出現
            int bottomInset = Math.max(systemBars.bottom, imeStatus.bottom);

            // 依 insets 設定 padding
            v.setPadding(paddingLeft + systemBars.left,
                    paddingTop + systemBars.top,
                    paddingRight + systemBars.right,
                    paddingBottom + bottomInset);

            // The insets are returned unconsumed, so child views still receive them.
            return windowInsets;
        });
        // Requests an insets pass now, so the padding is applied before any later inset change.
        ViewCompat.requestApplyInsets(view);

        // Passing the saved state lets switchView skip the start page on recreation, when the
        // fragment manager restores the previous page itself.
        switchView(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.i(getClass().getSimpleName(), "onResume");
        ServiceHelper.checkServiceStatus(getApplicationContext(), getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Show start page first time if no logoutReason and no returnInfo
    private void switchView(Bundle savedInstanceState) {
        // -1 is the default when the extra is absent, so only values of 0 or more count as a
        // logout reason.
        final int logoutReason = getIntent().getIntExtra("LOGOUTREASON", -1);
        final String returnInfo = getIntent().getStringExtra("returnInfo");

        // show page according logout reason
        if (logoutReason >= 0 || StringUtils.isNotBlank(returnInfo)) {
            // The enterprise page is shown only when the mode needs a value that is not stored
            // yet; e.g. MODE_ENT_IP with a blank IP goes to FragmentEnterprise, while MODE_ENT_IP
            // with an IP set, or any other mode, goes to the account page. Mode strings are
            // compared ignoring case.
            String enterpriseMode = PreferencesUtil.getEnterpriseNoMode(this);
            if ("MODE_ENT_NO"
                    .equalsIgnoreCase(enterpriseMode)
                    && StringUtils.isBlank(PreferencesUtil
                    .getEnterpriseNo(this))) {
                // enterprise no
                gotoEnterprisePage();
            } else if ("MODE_ENT_IP"
                    .equalsIgnoreCase(enterpriseMode)
                    && StringUtils.isBlank(PreferencesUtil
                    .getEnterpriseIp(this))) {
                // ip
                gotoEnterprisePage();
            } else {
                // account
                gotoAccountPage();
            }
        } else if (savedInstanceState == null) {
            // onNewIntent passes null, so a new intent with no logout info always shows the start
            // page; on recreation nothing is replaced.
            gotoStartPage();
        }
    }

    /**
     * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acts on ACTION_UP only, so one press acts once: the fetch-password or service-center
        // page is popped if it is on the back stack, otherwise the exit dialog is shown.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            } else {
                showExitDialog();
            }
        }

        // Back and Home return false on both down and up without calling super, so the activity's
        // default back handling never runs for them.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            return false;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * The start, enterprise and account pages replace the current page with no back-stack entry,
     * so back on them shows the exit dialog.
     */
    private void gotoStartPage() {
        showPage(new FragmentStartPage(), false);
    }

    void gotoEnterprisePage() {
        showPage(new FragmentEnterprise(), false);
    }

    void gotoAccountPage() {
        showPage(new FragmentAccount(null), false);
    }

    void gotoAccountPageWithToken(String token) {
        showPage(new FragmentAccount(token), false);
    }

    /**
     * Only the fetch-password and service-center pages are pushed on the back stack, so back
     * returns to the page they replaced.
     */
    void gotoFetchPasswordPage() {
        showPage(new FragmentFetchPassword(), true);
    }

    public void gotoServiceCenter() {
        // The service center is opened only when the fragment found in R.id.contentpanel is not
        // already a FragmentServiceCenter.
        Fragment contentPanelFragment = getSupportFragmentManager().findFragmentById(R.id.contentpanel);
        if (!(contentPanelFragment instanceof FragmentServiceCenter)) {
            showPage(new FragmentServiceCenter(), true);
        }
    }

    /**
     * commitAllowingStateLoss lets the switch happen even after state was saved, for example when
     * onNewIntent arrives while the activity is stopped; such a change can be lost if the activity
     * is later restored from saved state.
     */
    private void showPage(Fragment page, boolean addToBackStack) {
        // show page
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        fragmentTransaction.replace(R.id.fragementcontent, page);
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }

        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Any earlier dialog is dismissed first, so at most one exit dialog is tracked; the no/yes
     * buttons both use this activity as listener.
     */
    private void showExitDialog() {
        if (mExitDialog != null) {
            mExitDialog.dismiss();
            mExitDialog = null;
        }
        mExitDialog = DialogUtil
                .showSimpleDialog(
                        this,
                        getString(
                                R.string.login_confirm_exit,
                                getString(R.string.app_name)));
        DialogUtil.setButton(mExitDialog,
                getString(R.string.common_btn_no), this,
                getString(R.string.common_btn_yes), this);

    }

    /**
     * No just dismisses the dialog. Yes stops the app through WebAgent before dismissing and
     * finishing. Clicks with other ids are ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.negativebtn) {
            if (mExitDialog != null) {
                mExitDialog.dismiss();
                mExitDialog = null;
            }
        } else if (id == R.id.positivebtn) {
            WebAgent agent = WebAgent.getInstance(this);
            agent.forceStopApp();
            if (mExitDialog != null) {
                mExitDialog.dismiss();
                mExitDialog = null;
            }
            finish();
        }
    }

    /**
     * Forwards outState to whatever fragment fills the container, of any type, so it can add its
     * own entries to the activity's bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragmentaccount = fragmentManager.findFragmentById(R.id.fragementcontent);
        if (fragmentaccount != null) {
            fragmentaccount.onSaveInstanceState(outState);
        }
    }

    /**
     * Only a focused EditText outside android.webkit classes is checked, on up or move events.
     * Every event still goes on to super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        if (v != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE)
                && (v instanceof EditText)
                && (v.getClass().getName().startsWith("android.webkit.") == false)) {
            int[] sLoc = new int[2];
            v.getLocationOnScreen(sLoc);
            // Converts the raw screen position into the coordinates of v's parent, the same space
            // as getLeft/getTop; e.g. view left 20, on-screen x 120, touch at raw x 100 gives 100
            // + 20 - 120 = 0, which is left of 20, so the keyboard is hidden.
            float x = ev.getRawX() + v.getLeft() - sLoc[0];
            float y = ev.getRawY() + v.getTop() - sLoc[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                hideKeyboard(LoginActivity.this);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Static so other screens can call it; a null activity or window does nothing.
     */
    public static void hideKeyboard(Activity activity) {
        // 隱藏鍵盤
        if (activity != null) {
            if (activity.getWindow() != null) {
                activity.getWindow().getDecorView();
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Uses the decor view's window token, so the keyboard closes whichever view in the
                // window has focus.
                inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
            }
        }
    }
}
