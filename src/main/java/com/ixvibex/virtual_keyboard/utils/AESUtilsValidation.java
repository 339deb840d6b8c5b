package com.ixvibex.virtual_keyboard.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signature of the online validation: the Base64 (no line breaks) of the AES-128-CBC (PKCS5
 * padding) encryption of serial + part number + firmware version, with the key and IV below. The
 * server signs its reply the same way.
 */
public class AESUtilsValidation {

    private static final byte[] KEY = "vk7OtaSignKey16!".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "vk7OtaSignIV016!".getBytes(StandardCharsets.US_ASCII);

    public static String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Returns "" when the signature does not decode or decrypt: the caller compares the result
     * with the expected text, so a bad signature then fails that comparison.
     */
    public static String decrypt(String signature) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return new String(cipher.doFinal(Base64.decode(signature, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
