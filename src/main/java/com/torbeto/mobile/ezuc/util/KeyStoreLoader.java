/*
 * Lazily creates a single shared instance that holds an empty key store of the platform's default
 * type. init uses double-checked locking on a private lock with a volatile field, so concurrent
 * callers build the instance at most once; a null context only logs an error.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import java.security.KeyStore;
import java.security.cert.CertificateFactory;

public class KeyStoreLoader {
    private static final String TAG = "UC_KeyStoreLoader";
    private KeyStore keyStore = null;

    @Nullable
    private static volatile KeyStoreLoader instance = null;
    private static final Object lock = new Object();
    public static void init(@Nullable Context context) {
        if (context == null) {
            Log.e(TAG, "context is null, please set context first.");
            return;
        }
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new KeyStoreLoader(context);
                }
            }
        }
    }

    public KeyStoreLoader(Context context) {
        Log.d(TAG, "makeKeyStore......................");
        // load(null, null) initialises an empty store. Any failure is logged and leaves keyStore
        // null, so getKeyStore callers must handle null.
        try{
            CertificateFactory.getInstance("X.509");
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
        }catch (Throwable e) {
            Log.e(TAG, "ERROR:" + e.getLocalizedMessage());
        }
    }

    @Nullable
    public KeyStore getKeyStore(){
        return keyStore;
    }

    public void setKeyStore(@Nullable KeyStore keyStore){
        this.keyStore = keyStore;
    }

}
