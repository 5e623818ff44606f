package com.ralsatec.http;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signing and decoding used by the SDK server protocol.
 */
public class HttpCrypto {

    private HttpCrypto() {
    }

    /**
     * Lower-case hex SHA-256 of key + "&" + field + "=" + data. A null part counts as empty, so
     * an empty key also signs.
     */
    public static String sign(String key, String field, String data) {
        String plain = (key == null ? "" : key) + "&" + (field == null ? "" : field) + "=" + (data == null ? "" : data);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(plain.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime ships SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Base64-decodes the data (line breaks tolerated) and reads it as UTF-8.
     */
    public static String decrypt(String data) {
        if (data == null) {
            return "";
        }
        return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
