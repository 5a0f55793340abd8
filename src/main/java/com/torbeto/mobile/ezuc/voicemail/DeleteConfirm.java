/*
 * Confirmation dialog for deleting one voicemail item. newInstance packs the id, packet id and
 * type into the fragment arguments, and onCreateDialog reads them back, so the values survive
 * fragment recreation. Both buttons route to onClick, which tells them apart by view id. OK
 * deletes through VoicemailManager, removes the local record by packet id, notifies the host
 * activity if it implements DeleteConfirmListener, then dismisses.
 */
package com.torbeto.mobile.ezuc.voicemail;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.view.DialogUtil;

public class DeleteConfirm extends DialogFragment implements View.OnClickListener {

    private long mId;
    private String mPacketId;
    private int mType;

    public static DeleteConfirm newInstance( long id, String packetId, int type) {
        DeleteConfirm el = new DeleteConfirm();
        Bundle data = new Bundle();
        data.putLong("id", id);
        data.putInt("type", type);
        // The key "chatPocketId" must match the one read in onCreateDialog, or the packet id comes
        // back null.
        data.putString("chatPocketId",packetId);
        el.setArguments(data);
        return el;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle data = getArguments();
        mId = data.getLong("id");
        mType = data.getInt("type");
        mPacketId = data.getString("chatPocketId");

        Dialog dialog = DialogUtil.showSimpleDialog( getContext(), getString(R.string.voicemail_comfirm_delete) ) ;

        DialogUtil.setButton(dialog,
                getString(R.string.common_btn_cancel), this,
                getString(R.string.common_btn_ok), this);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if ( id == R.id.negativebtn ) {
            dismiss();
        }else if (id == R.id.positivebtn) {

            FragmentActivity act = getActivity();

            // The remote delete by id and type runs before the local removal by packet id; the
            // listener is told only after both calls return.
            VoicemailManager.delete(act, mId, mType, true);

            VoicemailManager.deleteLocal(act,mPacketId,true);

            if (act instanceof DeleteConfirmListener) {
                ((DeleteConfirmListener) act).onVoiceItemDeleted();
            }

            dismiss();
        }
    }

    /**
     * Lets the host activity refresh its list once an item has been deleted.
     */
    public interface DeleteConfirmListener {
        void onVoiceItemDeleted();
    }
}
