/*
 * Holds one process-wide EnabilityDelegate that decides, song by song, whether a song is enabled.
 * initInstance must be called once with a non-null delegate before instance(); a null argument, a
 * second call, or an early instance() call throws.
 */
package com.jalnerex.libcommon.adapters;

import com.jalnerex.libcommon.db.SongInfo;

public abstract class EnabilityDelegate {
    public abstract boolean isSongEnable(SongInfo song);

    public static void initInstance(EnabilityDelegate instance) {
        if (null == instance) {
            throw new IllegalArgumentException();
        }
        if (EnabilityDelegate.sInstance != null) {
            throw new IllegalStateException();
        }
        EnabilityDelegate.sInstance = instance;
    }

    public static EnabilityDelegate instance() {
        if (sInstance == null)
            throw new IllegalStateException();

        return sInstance;
    }

    private static EnabilityDelegate sInstance = null;
}
