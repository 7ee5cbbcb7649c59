/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using a key and IV
 * recomputed on each call from one digest. Also converts bytes to and from hex text so the results
 * can be stored as strings.
 */
package com.peltenix.challa.neon.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encoding of the values SecurePreferences stores. The key and IV are fixed: both halves of
 * the SHA-256 digest of the package name.
 */
public class AESCryptor {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * mode 0 encrypts, 1 decrypts. time is not used: the same data must decrypt at any later
     * time. Bytes that do not decrypt give an empty array.
     */
    public static byte[] crypt(byte[] data, long time, int mode) {
        // Any failure, including bad padding on decrypt, is logged and returns an empty array, the
        // same result that an encrypted empty input decrypts to.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest("com.peltenix.challa.neon".getBytes(StandardCharsets.UTF_8));
            // The first 16 digest bytes make a 128-bit AES key and the last 16 make the IV, so
            // equal inputs always encrypt to equal output.
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES");
            IvParameterSpec iv = new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Any mode other than 0 decrypts.
            cipher.init(mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, iv);
            return cipher.doFinal(data);
        } catch (Exception e) {
            Logger.logException("AES crypt failed, mode " + mode, e);
            return new byte[0];
        }
    }

    /**
     * "0aff" gives {0x0a, (byte) 0xff}.
     */
    public static byte[] hexStr2Bytes(String hex) {
        // An odd trailing digit is ignored: "0af" gives one byte, 0x0a.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    /**
     * Lower-case hex, two digits per byte.
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask drops the sign bits that the shift copies in: (byte) 0xff >> 4 is -1, and
            // -1 & 0xf is 15, which prints as 'f'.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
