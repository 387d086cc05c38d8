/*
 * Converts strings to and from gzip bytes in memory using UTF-8. Any IOException is wrapped in a
 * RuntimeException, so callers face no checked exceptions. unzip reads in 1 KB chunks and decodes
 * the whole output at once, so multi-byte characters split across chunks stay intact.
 */
package com.jalvalor.zcf.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * gzip 压缩工具类
 */
public class CompressUtils {

    private static final String CHARSET = "UTF-8";

    public static byte[] zip(String str) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(str.getBytes(CHARSET));
            // close must run before toByteArray so the gzip trailer is written; reading the buffer
            // earlier gives incomplete data.
            gzip.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("CompressUtils zip error", e);
        }
    }

    public static String unzip(byte[] bytes) {
        try {
            // Input that is not gzip fails here with an IOException, which is rethrown unchecked.
            GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes));
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = gzip.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString(CHARSET);
            } finally {
                gzip.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("CompressUtils unzip error", e);
        }
    }
}
