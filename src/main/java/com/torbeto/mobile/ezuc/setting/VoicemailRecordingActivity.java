/*
 * Hosts the voicemail list fragment in one container and plays a chosen item through
 * PlayVoicemailRecordAction, which opens a VoiceDialog. The activity keeps two pieces of state:
 * the item last chosen for playback and the dialog currently open. The dialog listener's callbacks
 * set or clear the item's played flag, then ask the fragment to redraw. When the current item
 * finishes, the activity asks the fragment to play the next one. setVoiceDialog closes any earlier
 * dialog, so at most one is held at a time.
 */
package com.torbeto.mobile.ezuc.setting;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.manager.action.PlayVoicemailRecordAction;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.ezuc.voicemail.DeleteConfirm;
import com.torbeto.mobile.ezuc.voicemail.FragmentVoiceMail;
import com.torbeto.mobile.ezuc.voicemail.VoiceDialog;
import com.torbeto.mobile.view.ToastUtil;

public class VoicemailRecordingActivity extends UCBaseActivity implements View.OnClickListener,
        DeleteConfirm.DeleteConfirmListener,
        PlayVoicemailRecordAction.VoicemailDialogHolder {

    /**
     * Set by playAudio before the action runs; the listener callbacks dereference it without a
     * null check, so they rely on playAudio having been called first.
     */
    private VoiceItem mCurrentItem;
    /**
     * Registered through setVoiceDialog; null when no dialog is open, and cleared both by
     * closeVoiceDialog and by the listener's onDismiss.
     */
    private VoiceDialog mVoiceDialog;
    private final VoiceDialog.VoiceDialogListener mVoiceDialogListener = new VoiceDialog.VoiceDialogListener() {
        @Override
        public void startPlay(long mediaId) {
            mCurrentItem.setCurrentPlayed(true);
            reloadData();
        }

        @Override
        public void completePlay(long mediaId) {
            // Callbacks carry a media id, and only the current item's id is acted on, so a late
            // completion from an earlier item neither resets the new item nor triggers playNext.
            if (mediaId == mCurrentItem.getId()) {
                mCurrentItem.setCurrentPlayed(false);
                reloadData();
                playNext();
            }
        }

        @Override
        public void onDismiss(long mediaId) {
            // Cleared whatever the id, because the dialog is gone no matter which item it was
            // playing.
            mVoiceDialog = null;
            if (mediaId == mCurrentItem.getId()) {
                mCurrentItem.setCurrentPlayed(false);
                reloadData();
            }
        }
    };

    @Override
    public int getViewLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    public void initialView(Bundle savedInstanceState) {
        initialGlobalView();
        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment, and adding another would put a second one in the container.
        if (savedInstanceState == null) {
            showVoicemailFragment();
        }
    }

    @Override
    public void onClick(View view) {

    }

    private void initialGlobalView() {

        TitleBarController titleBarController = getTitleBarController();

        titleBarController.reset();
        titleBarController.enableNaviBackGroup(v -> onBackClicked());

        getSearchBarController().showSearch(false);

    }

    private void onBackClicked() {
        // Back first pops any fragments pushed with addToBackStack, and finishes the activity only
        // when none remain.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    public void showVoicemailFragment() {
        showPage(new FragmentVoiceMail(), false);
    }

    private void showPage(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // Adds when the container is empty and replaces otherwise, so the container holds one
        // fragment.
        if (getSupportFragmentManager().findFragmentById(R.id.fragementcontent) == null) {
            fragmentTransaction.add(R.id.fragementcontent, fragment);
        } else {
            fragmentTransaction.replace(R.id.fragementcontent, fragment);
        }

        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }

        // Commits even if state has already been saved, accepting that the change may not survive
        // a restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void reloadData() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragementcontent);
        // Does nothing when the container holds no fragment or some other fragment; playNext
        // follows the same rule.
        if (fragment instanceof FragmentVoiceMail) {
            FragmentVoiceMail fragmentVoiceMail = (FragmentVoiceMail) fragment;
            fragmentVoiceMail.reloadData();
        }
    }

    private void playNext() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragementcontent);
        if (fragment instanceof FragmentVoiceMail) {
            FragmentVoiceMail fragmentVoiceMail = (FragmentVoiceMail) fragment;
            fragmentVoiceMail.playNext();
        }
    }

    public void playAudio(VoiceItem targetItem) {
        if (targetItem == null) {
            Log.i("ChatRoomActivity", "VoiceItem null");
            ToastUtil.show(this, getString(R.string.media_filepath_is_corrupted), Toast.LENGTH_LONG);
            return;
        }

        // Clears the previous item's flag so that, after the reload, only the new item can show as
        // playing.
        if (mCurrentItem != null) {
            mCurrentItem.setCurrentPlayed(false);
        }

        mCurrentItem = targetItem;

        new PlayVoicemailRecordAction(this, targetItem,
                mVoiceDialogListener).execute();

        // Redraws now so the cleared flag on the previous item shows at once; the new item's flag
        // is set later by startPlay.
        reloadData();
    }

    @Override
    public void setVoiceDialog(VoiceDialog dialog) {
        // Dismisses any earlier dialog before storing the new one.
        closeVoiceDialog();
        mVoiceDialog = dialog;
    }

    @Override
    public void closeVoiceDialog() {
        if (mVoiceDialog != null) {
            mVoiceDialog.dismiss();
            mVoiceDialog = null;
        }
    }

    @Override
    public int getPrevBtnState() {
        // Returns 0 when no dialog is open.
        return mVoiceDialog != null ? mVoiceDialog.getCurrentBtnState() : 0;
    }

    @Override
    public void onVoiceItemDeleted() {
        closeVoiceDialog();
    }
}
