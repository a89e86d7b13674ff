/*
 * Encrypts and decrypts strings with AES in CBC mode and PKCS5 padding, using a fixed 16-byte key
 * built the same way in both methods. Encrypt returns the ciphertext as Base64 text, and Decrypt
 * takes that text back to the original. Both methods swallow every exception and return an empty
 * string. A caller cannot tell a failed decrypt from a ciphertext of empty text.
 */
package com.solteno.model;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RijndaelHelper {

    public static String Encrypt(String plainText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // AES-128 needs exactly 16 key bytes. At most 16 bytes of the UTF-8 source are copied;
            // a longer source is cut and a shorter one leaves zeros at the end.
            byte[] keyBytes = new byte[16];
            byte[] keySourceRaw = "ENCRYPTION_KEY_PLACEHOLDER".getBytes("UTF-8");

            int length = keySourceRaw.length;
            if (length > keyBytes.length) {
                length = keyBytes.length;
            }

            System.arraycopy(keySourceRaw, 0, keyBytes, 0, length);

            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");

            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(keyBytes));

            byte[] result = cipher.doFinal(plainText.getBytes("UTF-8"));

            // Base64.DEFAULT wraps long output with line breaks and adds a trailing newline.
            // Base64.decode in Decrypt skips these.
            return Base64.encodeToString(result, Base64.DEFAULT);
        } catch (Exception e) {
            return "";
        }
    }

    public static String Decrypt(String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            byte[] keyBytes = new byte[16];
            byte[] keySourceRaw = "ENCRYPTION_KEY_PLACEHOLDER".getBytes("UTF-8");

            int length = keySourceRaw.length;
            if (length > keyBytes.length) {
                length = keyBytes.length;
            }

            System.arraycopy(keySourceRaw, 0, keyBytes, 0, length);

            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");

            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(keyBytes));

            byte[] encrypted = Base64.decode(cipherText, Base64.DEFAULT);

            byte[] result = cipher.doFinal(encrypted);

            // The bytes are decoded with the platform's default charset rather than naming UTF-8.
            return new String(result);

        } catch (Exception e) {
            return "";
        }
    }
}
