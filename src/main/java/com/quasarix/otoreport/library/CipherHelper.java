package com.quasarix.otoreport.library;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The upload protocol's cipher, shared by the app and its server: AES/CBC with a random IV in
 * front of the ciphertext, the AES key being the SHA-256 of the key text ("" means the default
 * key). Form fields carry the bytes as lowercase hex, which every API level and a plain JVM read.
 */
public class CipherHelper {

    private static final String DEFAULT_KEY = "otoreport-protocol";

    public byte[] encrypt(String text, String key) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] body = cipher(Cipher.ENCRYPT_MODE, key, iv)
                .doFinal((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        // Layout: 16-byte IV, then ciphertext. For example, 5 bytes of text pad to 16, giving 32
        // bytes or 64 hex characters.
        byte[] result = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, result, iv.length, body.length);
        return result;
    }

    public byte[] decrypt(String encodedText, String key) throws Exception {
        // Two hex digits per byte, and a trailing odd digit is ignored. Input shorter than the
        // 16-byte IV makes the length negative and throws.
        byte[] data = new byte[encodedText.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(encodedText.substring(2 * i, 2 * i + 2), 16);
        }
        return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, 16))
                .doFinal(data, 16, data.length - 16);
    }

    public static String encode(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // A negative byte still prints two digits, so -1 gives "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        // SHA-256 always yields 32 bytes, so any key text gives an AES-256 key.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(
                (key.isEmpty() ? DEFAULT_KEY : key).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
