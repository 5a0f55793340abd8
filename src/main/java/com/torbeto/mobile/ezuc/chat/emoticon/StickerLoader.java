/*
 * Reads the names of the files in the app's sticker asset folder into a set the caller supplies.
 */
package com.torbeto.mobile.ezuc.chat.emoticon;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

public class StickerLoader {

    private final Context mCtx;
    public StickerLoader(Context ctx){
        mCtx = ctx;
    }

    /**
     * 載入sticker資料夾下，sticker圖片的檔名
     * @param stickerNames	用來儲存檔名的HashSet
     */
    public void loadStickers(HashSet<String> stickerNames){

        try {
            // These are bare file names. On IOException it only logs, and the set is left
            // unchanged.
            String files[] = mCtx.getAssets().list("sticker");
            stickerNames.addAll(Arrays.asList(files));
        } catch (IOException e) {
            Log.e(this.getClass().getSimpleName(), "loadStickers", e);
        }
    }
}
