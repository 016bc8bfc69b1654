package com.jalnerex.libcommon.utilities;

import android.content.Context;

/**
 * The song database, its cache and its alternatives file lie in one writable folder of the app's
 * private files. The player layer writes the database and alternatives files there while
 * downloading.
 */
public class FilePathConfig {
    private FilePathConfig() {
    }

    public static String getWritablePath(Context context) {
        return context.getFilesDir() + "/db";
    }

    public static String getDBPath(Context context) {
        return getWritablePath(context) + "/songs.db";
    }

    public static String getCachePath(Context context) {
        return getWritablePath(context) + "/songs.cache";
    }

    public static String getAlternativesPath(Context context) {
        return getWritablePath(context) + "/alternatives.txt";
    }
}
