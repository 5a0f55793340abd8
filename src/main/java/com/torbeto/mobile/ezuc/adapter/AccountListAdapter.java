/*
 * Binds the account screen list: row 0 is a personal card for the signed-in user inflated from its
 * own layout, and the other rows come from SimpleAdapter, where only row 2 may show its notice
 * view. The card reads the user's contact, department display name and a preferred extension, then
 * calls updateContactPhoto to set a default icon and load the full photo asynchronously. The photo
 * view and the running task are fields shared by getView, updateContactPhoto and onDestroy, which
 * stops the task and clears the image.
 */
package com.torbeto.mobile.ezuc.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteGenderType;
import com.torbeto.ezuc.bean.web.LiteDepartment;
import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.db.UCDBDept;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.SiteManager;
import com.torbeto.mobile.ezuc.util.PhotoTask;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AccountListAdapter extends SimpleAdapter {

    private final Context mCtx;
    /**
     * Computed once at construction: true when more than one site is stored, which makes the
     * extension text carry the site name.
     */
    private final boolean mShowSite;
    /**
     * Photo view of the most recently bound personal row; the async photo callback writes into
     * whatever this points to when it completes.
     */
    private ImageView mPhotoImage;
    private TextView mName;
    private TextView mDept;
    private TextView mExt;

    private TaskRunner taskRunner;

    public AccountListAdapter(Context context,
                              List<? extends Map<String, ?>> data, int resource, String[] from,
                              int[] to) {
        super(context, data, resource, from, to);
        mCtx        = context;
        mShowSite   = UCDBSite.getAllSites(mCtx).size() > 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(position == 0) {
            // The tag keyed by the layout id marks a view inflated for the personal card, so a
            // recycled SimpleAdapter row without it is replaced instead of reused.
            if(convertView == null || convertView.getTag(R.layout.adapter_item_personal) == null) {
                convertView = View.inflate(mCtx, R.layout.adapter_item_personal, null);
                convertView.setTag(R.layout.adapter_item_personal, Boolean.TRUE);
            }
            String userJid  = PreferencesUtil.getUserJid(mCtx);
            LiteContact ct  = ContactManager.getContact(mCtx, userJid);
            // With no stored contact the card is returned without its fields filled.
            if(ct == null) {
                return convertView;
            }
            long sipUsePbxSiteId    = PreferencesUtil.getSipUsePbxSite(mCtx);

            // additional info
            String cName    = ContactManager.getTwoLineName(ct);
            // Falls back to the raw department name path when no department with that path is
            // found.
            String endWith  = ct.getDepartmentNamePath();
            LiteDepartment ucDBDept = UCDBDept.getDeptByNamePath(mCtx, ct.getDepartmentNamePath());
            if (ucDBDept != null) {
                endWith = ucDBDept.getDispName();
            }
            String ext      = "";
            ArrayList<String> extList   = ct.getExtList();
            // Each entry is split at its first underscore into a site prefix and a short
            // extension, so "A_100" gives prefix A and "100". The last entry that parses wins
            // unless an entry's site is the one stored for SIP use, which stops the loop: for
            // ["A_100", "B_200"] the result is "100" when A's site is stored and "200" otherwise.
            // An entry without an underscore throws on index 1 and the catch skips it.
            if(extList != null) {
                for(String tmpExt : extList) {
                    try {
                        String sipSpaceExt[]    = tmpExt.split("_", 2);
                        String tmpShortExt   = sipSpaceExt[1];
                        String tmpSipSite       = sipSpaceExt[0];
                        LiteSite liteSite = SiteManager.getSiteByPrefix(mCtx, tmpSipSite);
                        if (mShowSite && liteSite != null) {
                            ext = liteSite.getName() + ' ' + tmpShortExt;
                        } else {
                            ext = tmpShortExt;
                        }
                        if(liteSite != null && liteSite.getId().longValue() == sipUsePbxSiteId) {
                            break;
                        }
                    } catch(Throwable ex) {
                    }
                }
            }

            mName  = convertView.findViewById(R.id.name);
            mName.setText(cName);

            int tmpRes  = (ct.getGender() == LiteGenderType.FEMALE) ? R.drawable.user_female : R.drawable.user_male;
            mName.setCompoundDrawablesWithIntrinsicBounds(tmpRes, 0 ,0 ,0);

            mDept  = convertView.findViewById(R.id.dept);
            mDept.setText(mCtx.getString(R.string.common_prefix_item, endWith));

            mExt   = convertView.findViewById(R.id.ext);
            mExt.setText(mCtx.getString(R.string.common_prefix_item, ext));

            // photo
            mPhotoImage   = convertView.findViewById(R.id.imgPhoto);
            updateContactPhoto();
        } else if(position == 2) {
            // Row 2 shows the notice only while the multi-login alert flag is set.
            View v = super.getView(position, convertView, parent);
            TextView txtNotice  = v.findViewById(R.id.txtSummary_notice);
            if(txtNotice != null) {
                if(PreferencesUtil.isMultiLoginAlertFlagOn(mCtx)) {
                    txtNotice.setVisibility(View.VISIBLE);
                } else {
                    txtNotice.setVisibility(View.GONE);
                }
            }
            return v;
        } else {
            // Every other row hides the notice, which clears a visible notice left on a recycled
            // view from row 2.
            View v = super.getView(position, convertView, parent);
            TextView txtNotice  = v.findViewById(R.id.txtSummary_notice);
            if(txtNotice != null) {
                txtNotice.setVisibility(View.GONE);
            }
            return v;
        }
        return convertView;
    }

    /**
     * Stops any earlier photo task before starting a new one, then sets the contact's default icon
     * and, only when the contact has its photo flag set, starts an async PhotoTask for the full
     * photo.
     */
    public void updateContactPhoto() {
        if(taskRunner != null) {
            taskRunner.onDestroy();
            taskRunner = null;
        }

        String userJid  = PreferencesUtil.getUserJid(mCtx);
        LiteContact ct  = ContactManager.getContact(mCtx, userJid);
        if(ct != null) {
            ViewUtils.setContactIcon(mCtx,ct, mPhotoImage);

            if(ct.isPhotoFlag()) {
                taskRunner  = MyApplication.newTaskRunner();
                taskRunner.executeAsync(new PhotoTask(mCtx
                    , "/ucrm/employee/showBigPhoto?employeeId="
                    , ct.getId()
                    , ct.getJid())
                    , new TaskRunner.Callback<Bitmap>() {
                    @Override
                    public void onComplete(Bitmap photo) {
                        // On success the view is cleared first (background, bitmap, drawable and
                        // tag) before the new bitmap is set; a null photo leaves the default icon
                        // in place and only logs.
                        if (photo != null && mPhotoImage != null) {
                            photoCleanup();
                            mPhotoImage.setImageBitmap(photo);
                        } else {
                            Log.i(getClass().getSimpleName(), "load image fail");
                        }
                    }
                });
            }
        }
    }

    private void photoCleanup() {
        if(mPhotoImage != null) {
            mPhotoImage.setBackgroundResource(0);
            mPhotoImage.setImageBitmap(null);
            mPhotoImage.setImageDrawable(null);
            mPhotoImage.setTag(null);
        }
    }

    /**
     * Stops any photo load and releases the image shown in the photo view.
     */
    public void onDestroy() {
        if(taskRunner != null) {
            taskRunner.onDestroy();
            taskRunner = null;
        }
        photoCleanup();
    }
}
