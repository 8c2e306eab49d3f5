/*
 * Reads strings from the private SharedPreferences file valnonor_sdk. getInstance builds a new
 * wrapper on each call, and getString returns an empty string for a key never stored.
 */
package com.valnonor.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK的本地配置
 */
public class PrefsHelper {

    private final SharedPreferences prefs;

    private PrefsHelper(Context context) {
        prefs = context.getSharedPreferences("valnonor_sdk", Context.MODE_PRIVATE);
    }

    public static PrefsHelper getInstance(Context context) {
        return new PrefsHelper(context);
    }

    /** 未保存时返回"" */
    public String getString(String key) {
        return prefs.getString(key, "");
    }
}
