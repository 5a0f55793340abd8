/*
 * Turns a QInfo into a Base64 token and back with AES in CBC mode with PKCS5 padding, taking the
 * key and IV from Base64 constants. decode runs Base64 decode, then decrypt, then the QInfo string
 * parse; encode runs toString, then encrypt, then Base64 encode. Neither public wrapper throws:
 * failures are logged, and decode returns null while encode returns "NA", so callers must check
 * for those results.
 */
package com.torbeto.mobile.ezuc.login;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class QUtil {
    private static final String ALGORITHM = "AES";
    private static final String AES_CBC_PKCS5PADDING = "AES/CBC/PKCS5PADDING";
    private static final String AES_KEY_BASE64 = "YOUR_BASE64_AES_KEY";
    private static final String AES_IV_BASE64 = "Ad5IQp6tEuzqhMy8S5gMew==";

    /**
     * Catching Throwable also covers the ArrayIndexOutOfBoundsException that QInfo throws on plain
     * text with fewer than two "@@" separators, as well as bad Base64, key and padding errors.
     */
    public static QInfo decode(String token) {
        try {
            byte[] aesKey = Base64.decode(AES_KEY_BASE64, Base64.DEFAULT);
            byte[] iv = Base64.decode(AES_IV_BASE64, Base64.DEFAULT);
            byte[] encrypt = Base64.decode(token, Base64.DEFAULT);

            // The key's byte length sets the AES variant (16, 24 or 32 bytes); any other length
            // makes cipher.init throw.
            SecretKey secretKey = new SecretKeySpec(aesKey, 0, aesKey.length, ALGORITHM);

            String info = Decrypt(secretKey, encrypt, iv);
            return new QInfo(info);
        } catch (Throwable e) {
            Log.e("QUtil", String.valueOf(e.getLocalizedMessage()));
        }
        return null;
    }

    public static String encode(QInfo info) {
        try {
            byte[] aesKey = Base64.decode(AES_KEY_BASE64, Base64.DEFAULT);
            byte[] iv = Base64.decode(AES_IV_BASE64, Base64.DEFAULT);
            SecretKey secretKey = new SecretKeySpec(aesKey, 0, aesKey.length, ALGORITHM);

            return Encrypt(secretKey, iv, info.toString());
        } catch (Throwable e) {
            Log.e("QUtil", String.valueOf(e.getLocalizedMessage()));
        }

        return "NA";
    }

    private static String Encrypt(SecretKey secretKey, byte[] iv, String plainText) throws Exception {
        Cipher cipher = Cipher.getInstance(AES_CBC_PKCS5PADDING);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
        // Base64.DEFAULT wraps long output and adds a trailing newline; decode, which also uses
        // DEFAULT, accepts that form.
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }

    /**
     * Unlike decode, this is public and lets cipher errors propagate to the caller.
     */
    public static String Decrypt(SecretKey secretKey, byte[] encryptedData, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(AES_CBC_PKCS5PADDING);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
        byte[] plainText = cipher.doFinal(encryptedData);
        // Android's default charset is UTF-8, which matches the UTF-8 bytes that Encrypt uses.
        return new String(plainText);
    }

}
