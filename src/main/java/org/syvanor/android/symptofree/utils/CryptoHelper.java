/*
 * Static text helpers: an MD5 digest as lowercase hex, password-based AES encryption whose
 * ciphertext travels as uppercase hex, and conversions between bytes and hex. The public encrypt
 * and decrypt derive a 128-bit key from the password with getRawKey and run the byte-level cipher.
 * They use toHex and toByte to move between ciphertext bytes and the hex string, so what encrypt
 * returns is what decrypt expects.
 */
package org.syvanor.android.symptofree.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {

    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.update(s.getBytes("UTF-8"));
            byte[] messageDigest = digest.digest();

            StringBuilder hexString = new StringBuilder(2 * messageDigest.length);
            for (byte aMessageDigest : messageDigest) {
                // Masking turns the signed byte into 0 to 255, and single-digit values get a
                // leading zero so every byte gives two characters; for example byte 0x0A gives
                // value 10, written as "0a".
                int value = aMessageDigest & 0xff;
                if (value < 0x10) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(value));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }

    public static String encrypt(final String pass, final String cleartext) throws Exception
    {
        // Password and cleartext become bytes in the platform default charset, so decrypt must run
        // where that charset matches.
        return toHex(encrypt(getRawKey(pass.getBytes()), cleartext.getBytes()));
    }

    public static String decrypt(final String pass, final String encrypted) throws Exception
    {
        return new String(decrypt(getRawKey(pass.getBytes()), toByte(encrypted)));
    }

    /**
     * Seeds a SHA1PRNG instance with the password bytes and lets it drive a 128-bit AES key
     * generator; decrypt gets the text back only if this yields the same key for the same password
     * as it did in encrypt.
     */
    private static byte[] getRawKey(final byte[] input) throws Exception
    {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        sr.setSeed(input);
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();
        return skey.getEncoded();
    }


    private static byte[] encrypt(final byte[] raw, final byte[] clear) throws Exception
    {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(clear);
    }



    private static byte[] decrypt(final byte[] raw, final byte[] encrypted) throws Exception
    {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(encrypted);
    }

    /** @return hex representation */
    public static String toHex(final String txt) {
        return toHex(txt.getBytes());
    }

    /** @return byte-representation */
    public static String fromHex(final String hex) {
        return new String(toByte(hex));
    }

    /** @return byte-representation */
    public static byte[] toByte(final String hexString) {
        // Two hex digits make one byte, so an odd trailing digit is ignored, and either letter
        // case parses; for example "0aFF" gives {10, -1}, because 255 narrows to -1 in byteValue.
        final int len = hexString.length()/2;
        final byte[] rst = new byte[len];
        for (int i = 0; i < len; i++)
            rst[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
        return rst;
    }

    /** @return hex representation */
    public static String toHex(final byte[] bytes) {
        if (bytes == null) {
            return "";
        } else {
            final StringBuffer buff = new StringBuffer(bytes.length * 2);
            for (int i = 0; i < bytes.length; i++) {
                appendHex(buff, bytes[i]);
            }
            return buff.toString();
        }
    }

    private static final String HEX = "0123456789ABCDEF";

    private static void appendHex(final StringBuffer sb, final byte b) {
        // High nibble first: for b = -1 (0xFF), b >> 4 stays -1 and masking gives 15, so both
        // digits are 'F'.
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
}
