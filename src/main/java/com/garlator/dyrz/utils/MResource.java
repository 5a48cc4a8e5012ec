package com.garlator.dyrz.utils;

import android.content.Context;

/**
 * Looks up a resource id by its type and name in the embedding app's package, so that the library
 * needs no R class of its own.
 */
public class MResource {
    public static int getIdByName(Context context, String className, String name) {
        return context.getResources().getIdentifier(name, className, context.getPackageName());
    }
}
