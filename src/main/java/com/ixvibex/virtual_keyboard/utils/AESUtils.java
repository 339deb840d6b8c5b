package com.ixvibex.virtual_keyboard.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encoding of the validation files: the file text is the Base64 of the AES-128-CBC (PKCS5
 * padding) encryption of the validation JSON, with the key and IV below.
 */
public class AESUtils {

    private static final byte[] KEY = "vk7ValidFileKey!".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "vk7ValidFileIV0!".getBytes(StandardCharsets.US_ASCII);

    /**
     * Returns the decoded text, or null when the input is not Base64 or does not decrypt with the
     * key (wrong or damaged file).
     */
    public static String decrypt(String encrypted) {
        try {
            byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
