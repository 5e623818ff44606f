/*
 * Reads a whole InputStream into a UTF-8 string and closes it, returning an empty string for a
 * null stream.
 */
package com.ralsatec.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 流工具
 */
public class StreamUtils {

    /**
     * 读完整个流（UTF-8）并关闭它
     */
    public static String readString(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Bytes are decoded once at the end, so a multi-byte character split between two
            // 4096-byte reads stays intact.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
