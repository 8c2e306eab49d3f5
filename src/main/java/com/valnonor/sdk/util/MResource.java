/*
 * Looks up a resource id by type and name in the app's own package; Android returns 0 when none
 * exists.
 */
package com.valnonor.sdk.util;

import android.content.Context;

/**
 * 按类型和名称查找资源id
 */
public class MResource {

    public static int getIdByName(Context context, String className, String name) {
        return context.getResources().getIdentifier(name, className, context.getPackageName());
    }
}
