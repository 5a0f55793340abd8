/*
 * Holds the shared picker data for the whole process as a lazily built singleton. Building it
 * starts InitialTask in the background, which seeds the database with the sentence array, reads
 * the tables and sticker file names, and passes them to the synchronized initial(...), which fills
 * the lists and moves the state to NORMAL. Listeners added with addReference are then notified.
 * When removeReference leaves no listeners, destroy sets STOP, clears the lists and drops the
 * singleton, so the next getInstance starts a fresh load.
 */
package com.torbeto.mobile.ezuc.chat.emoticon;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

public class EmoticonModel {
    public interface ModelLoadListener {
        void loadCompleted();
    }

    public enum State {
        INIT,
        LOADING,
        NORMAL,
        STOP
    }

    /**
     * Set to null in destroy so the next getInstance builds and loads a new model.
     */
    private static EmoticonModel mInstance;
    private final Context mCtx;
    private State mState;
    private ArrayList<ContentValues> mSentances;
    private ArrayList<ContentValues> mSymbols;
    private ArrayList<ContentValues> mSymbolsWechat;
    private ArrayList<ContentValues> mStickers;
    /**
     * Sticker file names collected by StickerLoader, used only by hasSticker.
     */
    private HashSet<String> mStickerSet;
    private ArrayList<ContentValues> mEmotions;
    private ArrayList<ContentValues> mEmotionsWechat;
    private TaskRunner mTaskRunner;
    /**
     * A Vector, and notification iterates over a copy of it.
     */
    private final List<ModelLoadListener> mReference;

    public static synchronized EmoticonModel getInstance(Context ctx) {
        if (mInstance == null) mInstance = new EmoticonModel(ctx);
        return mInstance;
    }

    public synchronized State getState() {
        return mState;
    }

    public synchronized boolean isReady() {
        // True only in NORMAL: false while loading, and false after STOP.
        return mState.equals(State.NORMAL);
    }

    /**
     * 取得預設表情符號
     */
    private ArrayList<ContentValues> initialEmotions() {
        // One row per emoticon file name under "content", which the controller later wraps in
        // brackets.
        List<String> files = EmoticonUtils.getFiles();
        ArrayList<ContentValues> data = new ArrayList<ContentValues>();
        for (int i = 0; i < files.size(); i++) {
            String f = files.get(i);
            ContentValues values = new ContentValues();
            values.put("content", f);
            data.add(values);
        }
        return data;
    }

    private ArrayList<ContentValues> initialEmotionsWechat() {
        List<String> files = EmoticonUtils.getFiles();
        ArrayList<ContentValues> data = new ArrayList<>();
        for (String f : files) {
            ContentValues values = new ContentValues();
            values.put("content", f);
            data.add(values);
        }
        return data;
    }

    /**
     * Keeps only the application context, because the singleton outlives any screen.
     */
    private EmoticonModel(Context ctx) {
        mReference = new Vector<ModelLoadListener>();
        mState = State.INIT;
        mCtx = ctx.getApplicationContext();
        this.initial();
    }

    private void initial() {
        // Loading starts only from INIT. The state becomes LOADING before the task runs, so
        // isReady stays false until the data is in.
        if (mState.equals(State.INIT)) {
            if (mTaskRunner != null) mTaskRunner.onDestroy();
            mState = State.LOADING;
            mTaskRunner = MyApplication.newTaskRunner();
            mTaskRunner.executeAsync(new InitialTask(mCtx, this), v -> {
                // Iterates over a copy, so a listener that calls addReference or removeReference
                // during the callback does not disturb the loop.
                for (ModelLoadListener callback : new ArrayList<ModelLoadListener>(mReference)) {
                    callback.loadCompleted();
                }
            });
        }
    }

    public synchronized void setState(State state) {
        mState = state;
    }

    public ArrayList<ContentValues> getSymbolsWechat() {
        return mSymbolsWechat;
    }

    public ArrayList<ContentValues> getSymbols() {
        return mSymbols;
    }

    public ArrayList<ContentValues> getSentances() {
        return mSentances;
    }

    public ArrayList<ContentValues> getStickers() {
        // Returns null until loading finishes and again after STOP.
        if (mState.equals(State.NORMAL)) return mStickers;
        return null;
    }

    public ArrayList<ContentValues> getEmotions() {
        if (mState.equals(State.NORMAL)) return mEmotions;
        return null;
    }

    public void setSentances(ArrayList<ContentValues> sentances) {
        mSentances = sentances;
    }

    private synchronized void initial(ArrayList<ContentValues> symbols,
                         ArrayList<ContentValues> sentances,
                         ArrayList<ContentValues> stickers,
                         HashSet<String> stickerfiles) {
        // If the model was stopped before the task finished, the results are discarded and the
        // state stays STOP.
        if (mState.equals(State.STOP)) return;
        mSentances = sentances;

        mSymbols = symbols;
        mSymbolsWechat = new ArrayList<>();

        // The WeChat symbol list copies every symbol except indexes 0, 6 and 17; for example, a
        // list of 20 symbols yields 17.
        for (int i = 0; mSymbols != null && i < mSymbols.size(); i++) {
            if (i == 0 || i == 6 || i == 17) continue;
            ContentValues symbol = mSymbols.get(i);
            mSymbolsWechat.add(symbol);
        }
        mStickers = stickers;
        mEmotions = initialEmotions();
        mEmotionsWechat = initialEmotionsWechat();
        mStickerSet = stickerfiles;
        mState = State.NORMAL;
    }

    /**
     * Sets STOP first so that a task still running has its results ignored by initial(...).
     */
    private synchronized void destroy() {
        Log.i(getClass().getSimpleName(), "destroy emiticon model");
        mState = State.STOP;
        if (mTaskRunner != null) {
            mTaskRunner.onDestroy();
            mTaskRunner = null;
        }
        if (mSentances != null) {
            mSentances.clear();
            mSentances = null;
        }
        if (mSymbols != null) {
            mSymbols.clear();
            mSymbols = null;
        }
        if (mEmotions != null) {
            mEmotions.clear();
            mEmotions = null;
        }
        if (mSymbolsWechat != null) {
            mSymbolsWechat.clear();
            mSymbolsWechat = null;
        }
        if (mEmotionsWechat != null) {
            mEmotionsWechat.clear();
            mEmotionsWechat = null;
        }
        mInstance = null;
    }

    public synchronized void addReference(ModelLoadListener obj) {
        Log.i(getClass().getSimpleName(), "add reference obj:" + obj);
        // A duplicate registration is ignored.
        if (!mReference.contains(obj)) mReference.add(obj);
    }

    public synchronized void removeReference(ModelLoadListener obj) {
        Log.i(getClass().getSimpleName(), "remove reference obj:" + obj);
        if (mReference.contains(obj)) {
            mReference.remove(obj);
        }
        // The model is destroyed as soon as the list is empty, even if obj was never registered.
        if (mReference.isEmpty()) {
            destroy();
        }
    }

    public synchronized boolean hasSticker(String content) {
        // Reports true while no sticker set has been loaded.
        if (mStickerSet == null) return true;
        return mStickerSet.contains(content);
    }

    /**
     * Decodes asset "sticker/<content>" fresh on each call. Returns null when not NORMAL or when
     * the file cannot be opened, and the stream is closed in finally.
     */
    public Bitmap getSticker(String content) {
        if (mState.equals(State.NORMAL)) {
            InputStream is = null;
            try {
                is = mCtx.getAssets().open("sticker/" + content);
                return BitmapFactory.decodeStream(is);
            }
            catch (IOException e) {
                Log.e(getClass().getSimpleName(), "loadStickers", e);
            }
            finally {
                if (is != null) {
                    try {
                        is.close();
                    }
                    catch (IOException e) {
                        Log.e(getClass().getSimpleName(), "loadStickers", e);
                    }
                }
            }
        }
        return null;
    }

    private static class InitialTask implements Callable<Void> {
        private final Context mCtx;
        private final EmoticonModel mModel;

        public InitialTask(Context ctx, EmoticonModel model) {
            mCtx = ctx.getApplicationContext();
            mModel = model;
        }

        @Override
        public Void call() {
            HashSet<String> stickerfiles = new HashSet<String>();
            String[] sentances = mCtx.getResources().getStringArray(R.array.sentance);
            // The database is seeded before queryAll so the sentence table contains the default
            // entries.
            UserDatabaseManager.initialDataJob(mCtx, sentances);
            HashMap<String, ArrayList<ContentValues>> tables = UserDatabaseManager.queryAll(mCtx);

            // load stickers
            StickerLoader loader = new StickerLoader(mCtx);
            loader.loadStickers(stickerfiles);

            // Each list is looked up by table name, and a missing key passes null.
            mModel.initial(tables.get("uc_symbol"),
                           tables.get("uc_sentance"),
                           tables.get("uc_sticker"),
                           stickerfiles);
            return null;
        }
    }
}
