/*
 * Describes one tab: its page index, title resource and fragment class.
 */
package com.jalnerex.libcommon.fragments;

import androidx.fragment.app.Fragment;

public interface ApplicationTab {
    int getPageIndex();

    int getTitleResId();

    Class<? extends Fragment> getFragmentClass();
}
