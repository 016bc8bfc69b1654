/*
 * Lets a fragment consume a back press, returning true if it did.
 */
package com.jalnerex.libcommon.fragments;

public interface BackPressedHandler {
    boolean onBackPressed();
}
