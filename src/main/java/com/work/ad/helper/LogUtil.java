/*
 * Sends info logs under one tag only while the volatile isDebug flag is on, and any thread may
 * flip it.
 */
package com.work.ad.helper;

import android.util.Log;

/**
 * 调试日志：仅在 AdConfigUtil.setDebug(true) 之后输出
 */
public class LogUtil {
    private static final String TAG = "AdConfigUtil";

    public static volatile boolean isDebug = false;

    public static void i(String msg) {
        if (isDebug) {
            Log.i(TAG, msg);
        }
    }
}
