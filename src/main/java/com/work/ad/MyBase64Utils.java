/*
 * Converts bytes to Base64 text and back, with NO_WRAP keeping each encoding on a single line.
 */
package com.work.ad;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 请求与返回内容的 Base64 编解码（标准字母表，无换行）
 */
public class MyBase64Utils {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * The decoded bytes are read as UTF-8.
     */
    public static String decode(String data) {
        return new String(Base64.decode(data, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
