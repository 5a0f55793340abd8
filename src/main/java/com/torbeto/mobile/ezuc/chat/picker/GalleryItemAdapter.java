/*
 * Backs a grid of gallery thumbnails for picking images or videos, where mMediaType, "image" or
 * "video", decides how thumbnails load, which limits apply and whether a duration shows. Each tap
 * toggles a picture. Selecting gives it the next order number from count. Deselecting clears its
 * number and lowers every higher number by one, so the numbers stay 1 to n with no gaps. The
 * selected list and these numbers are shared state. getAllPictureSelected returns them sorted,
 * while cleanUnselected and mergePicked apply changes made elsewhere, matched by picture id. The
 * listener gets the new selection size after each tap.
 */
package com.torbeto.mobile.ezuc.chat.picker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GalleryItemAdapter extends RecyclerView.Adapter<GalleryItemAdapter.GalleryItemViewHolder> {
    private final Context mContext;
    private final List<Picture> mPictures;
    private final String mMediaType;
    private final ItemSelectedChangeListener listener;
    /**
     * Selected pictures, kept in tap order until getAllPictureSelected sorts them by select count.
     */
    private final List<Picture> picturesSelected;
    /**
     * When true, image taps also check the file size limit; video taps always check it.
     */
    private boolean fullSize = false;
    /**
     * Goes up on each selection and down on each deselection, so it equals the number of selected
     * pictures and the last order number handed out.
     */
    int count = 0;

    public GalleryItemAdapter(Context context, String mediaType, List<Picture> pictures, ItemSelectedChangeListener listener) {
        this.mContext = context;
        this.mPictures = pictures;
        this.mMediaType = mediaType;
        this.listener = listener;
        this.picturesSelected = new ArrayList<>();
    }

    @NonNull
    @Override
    public GalleryItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_gallery_picture, parent, false);
        return new GalleryItemViewHolder(view);
    }

    @Override
    @SuppressLint("RecyclerView")
    public void onBindViewHolder(@NonNull GalleryItemViewHolder holder, int position) {
        // bind also stores the position on the picture, which the click handlers later use for
        // notifyItemChanged.
        holder.bind(mPictures.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mPictures.size();
    }

    public class GalleryItemViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageViewPictureItem;
        final TextView textViewSelectCount;
        final ConstraintLayout constraintLayoutItemGallery;
        final TextView textDuration;

        public GalleryItemViewHolder(@NonNull View itemView) {
            super(itemView);
            imageViewPictureItem = itemView.findViewById(R.id.imageViewPictureItem);
            textViewSelectCount = itemView.findViewById(R.id.item_gallery_slect_count);
            constraintLayoutItemGallery = itemView.findViewById(R.id.item_gallery);
            textDuration = itemView.findViewById(R.id.item_duration);
        }

        public void bind(Picture picture, int position) {
            // Storing the position lets a tap refresh other rows through their pictures, without
            // needing their holders.
            picture.setPosition(position);
            // From Android Q, thumbnails for both media types come from
            // ContentResolver.loadThumbnail at 200x200. Older versions query MediaStore by id, and
            // image thumbnails pass through FileUtil.convertExif with the remote path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    Bitmap bitmap =
                            mContext.getContentResolver().loadThumbnail(
                                    picture.getUri(), new Size(200, 200), null);
                    imageViewPictureItem.setImageBitmap(bitmap);
                } catch (IOException e) {
                    // On failure the view keeps whatever bitmap it last showed, since a recycled
                    // holder is not cleared first.
                    Log.e("GalleryItemAdapter", e.getLocalizedMessage(), e);
                }
            } else {
                if (mMediaType.equals("video")) {
                    Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(), picture.getId(), MediaStore.Video.Thumbnails.MINI_KIND, null);
                    imageViewPictureItem.setImageBitmap(bitmap);
                } else if (mMediaType.equals("image")) {
                    Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), picture.getId(), MediaStore.Images.Thumbnails.MINI_KIND, null);
                    imageViewPictureItem.setImageBitmap(FileUtil.convertExif(picture.getRemotePath(), bitmap));
                }
            }

            // A positive select count shows the order number on the selected badge, while zero
            // shows an empty unselected badge.
            if (picture.getSelectCount() > 0) {
                textViewSelectCount.setText(String.valueOf(picture.getSelectCount()));
                textViewSelectCount.setBackground(ContextCompat.getDrawable(mContext, R.drawable.background_count_selected));
            } else {
                textViewSelectCount.setText("");
                textViewSelectCount.setBackground(ContextCompat.getDrawable(mContext, R.drawable.background_count_not_selected));
            }

            if (mMediaType.equals("video")) {
                textDuration.setText(CommonUtil.getDurationMilliSeconds(picture.getDuration()));
                textDuration.setVisibility(View.VISIBLE);
            } else {
                textDuration.setVisibility(View.GONE);
            }

            /*
             * 選檔限制
             *
             * 圖片：
             * - 壓縮原圖時，上限跟隨 server 設定值
             * - 每則圖片傳送上限為 20 張
             * 影片：
             * - 上限跟隨 server 設定值
             * - 每則影片傳送上限為 5 部
             * */
            constraintLayoutItemGallery.setOnClickListener(v -> {
                // Read on every tap, and a value of -1 turns the size check off.
                long fileUploadUpperLimit = PreferencesUtil.getFileUploadUpperLimit(mContext);

                if (mMediaType.equals("video")) {
                    // The size check applies only when selecting, so an already selected item can
                    // always be deselected. For example, with a 10 MB limit, tapping an unselected
                    // 12 MB video shows both sizes in a toast and returns before the listener is
                    // called.
                    if (picture.getSelectCount() == 0 && fileUploadUpperLimit != -1 && picture.getSize() > fileUploadUpperLimit) {
                        String source = FileUtil.convertFileSizeDisplay(picture.getSize());
                        String limit = FileUtil.convertFileSizeDisplay(fileUploadUpperLimit);
                        String limitDisplay = mContext.getString(R.string.chat_validation_doc_maxsize_org, source, limit);
                        ToastUtil.show(mContext, limitDisplay, 0);
                        return;
                    }
                } else if (mMediaType.equals("image") && fullSize) {
                    if (picture.getSelectCount() == 0 && fileUploadUpperLimit != -1 && picture.getSize() > fileUploadUpperLimit) {
                        String source = FileUtil.convertFileSizeDisplay(picture.getSize());
                        String limit = FileUtil.convertFileSizeDisplay(fileUploadUpperLimit);
                        String limitDisplay = mContext.getString(R.string.chat_validation_doc_maxsize_org, source, limit);
                        ToastUtil.show(mContext, limitDisplay, 0);
                        return;
                    }
                }

                // Deselect example: with A=1, B=2 and C=3, removing B sets C to 2 and B to 0, and
                // each changed row is refreshed.
                if (picture.getSelectCount() > 0) {
                    count -- ;
                    picturesSelected.remove(picture);
                    for (Picture picture1 : mPictures) {
                        if (picture1.getSelectCount() > picture.getSelectCount()) {
                            picture1.setSelectCount(picture1.getSelectCount() - 1);
                            notifyItemChanged(picture1.getPosition());
                        }
                    }
                    picture.setSelectCount(0);
                    // The cached local copy is deleted only on a tap deselection; cleanUnselected
                    // does not delete it.
                    cleanLocalCacheFile(picture);
                    notifyItemChanged(picture.getPosition());
                } else {
                    if (mMediaType.equals("image")) {
                        // Images cap at 20 selections and videos at 5. Because count equals the
                        // selection size, count < 20 still allows the twentieth pick, and a
                        // blocked pick only shows a toast.
                        if (count < 20) {
                            count ++ ;
                            picture.setSelectCount(count);
                            picturesSelected.add(picture);
                            notifyItemChanged(picture.getPosition());
                        } else {
                            String pictureCount = mContext.getResources()
                                    .getQuantityString(R.plurals.pictureCount, 20, 20);
                            ToastUtil.show(mContext, mContext.getString(R.string.picker_image_max, pictureCount), Toast.LENGTH_SHORT);
                        }
                    } else if (mMediaType.equals("video")) {
                        if (count < 5) {
                            count ++ ;
                            picture.setSelectCount(count);
                            picturesSelected.add(picture);
                            notifyItemChanged(picture.getPosition());
                        } else {
                            String videoCount = mContext.getResources()
                                    .getQuantityString(R.plurals.videoCount, 5, 5);
                            ToastUtil.show(mContext, mContext.getString(R.string.picker_video_max, videoCount), Toast.LENGTH_SHORT);
                        }
                    }
                }
                // Called after every tap that passes the size check, including a tap whose
                // selection was blocked by the cap.
                listener.onItemSelectedChange(picturesSelected.size());
            });
        }
    }

    public ArrayList<Picture> getAllPictureSelected() {
        // Sorts the live list by order number and returns that same list object, so changes made
        // by the caller also change the adapter's selection.
        Collections.sort(picturesSelected, (p1, p2) -> Integer.compare(p1.getSelectCount(), p2.getSelectCount()));
        return (ArrayList<Picture>) picturesSelected;
    }

    /**
     * Removes the pictures the caller reports as unselected, matching them by id, and renumbers
     * the rest the same way a tap does. Pictures that are not selected are skipped, no cache file
     * is deleted and the listener is not called.
     */
    public void cleanUnselected(ArrayList<Picture> unselectedPictures) {
        for (Picture unselectedPicture : unselectedPictures) {
            Picture target = getTargetPic(unselectedPicture);
            if (target != null) {
                count -- ;
                picturesSelected.remove(target);
                for (Picture picture : mPictures) {
                    if (picture.getSelectCount() > target.getSelectCount()) {
                        picture.setSelectCount(picture.getSelectCount() - 1);
                        notifyItemChanged(picture.getPosition());
                    }
                }
                target.setSelectCount(0);
                notifyItemChanged(target.getPosition());
            }
        }
    }

    /**
     * Deletes the local file only when its parent directory is exactly the import media directory,
     * and leaves files anywhere else alone.
     */
    private void cleanLocalCacheFile(Picture cleanPicture) {
        if (cleanPicture.getLocalPath() != null) {
            File file = new File(cleanPicture.getLocalPath());
            String dirPath = MediaFileUtil.getImportMediaFileDir(mContext).getAbsolutePath();
            if (file.getParentFile() != null && file.getParentFile().getAbsolutePath().equals(dirPath)) {
                Log.i("PreviewImageActivity", file.getAbsolutePath() + " clean now ...");
                boolean result = file.delete();
                Log.i("GalleryItemAdapter", "delete " + file.getAbsolutePath() + " result is " + result);
            }
        }
    }

    /**
     * Copies each given picture's local path onto the selected picture with the same id, and
     * ignores pictures that are not selected.
     */
    public void mergePicked(ArrayList<Picture> data) {
        for (Picture changePic : data) {
            Picture target = getTargetPic(changePic);
            if (target != null) {
                target.setLocalPath(changePic.getLocalPath());
            }
        }
    }

    /**
     * Searches by id among the selected pictures only, returning null for any picture that is not
     * selected.
     */
    private Picture getTargetPic(Picture pic) {
        for (Picture selectedPicture : picturesSelected) {
            if (selectedPicture.getId() == pic.getId()) {
                return selectedPicture;
            }
        }
        return null;
    }

    public int getSelectedSize() {
        return picturesSelected.size();
    }

    /**
     * Receives the selection size after each handled tap.
     */
    public interface ItemSelectedChangeListener {
        void onItemSelectedChange(int size);
    }

    public boolean isFullSize() {
        return fullSize;
    }

    /**
     * Affects only later taps; images that are already selected are not checked again.
     */
    public void setFullSize(boolean fullSize) {
        this.fullSize = fullSize;
    }
}
