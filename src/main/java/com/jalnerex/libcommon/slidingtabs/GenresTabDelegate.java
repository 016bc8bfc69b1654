/*
 * Decides which pager pages may be shown. The page at the index given to the constructor is always
 * allowed, and every other page is allowed only while the genre selection has a non-zero flag set.
 * A refused move shows a short toast through the application context.
 */
package com.jalnerex.libcommon.slidingtabs;

import android.app.Application;
import android.widget.Toast;

import com.jalnerex.libcommon.R;
import com.jalnerex.libcommon.models.GenresModel;

/**
 * The genres page is always enabled; the other pages only while at least one genre is selected.
 */
public class GenresTabDelegate implements LockableViewPager.TabDelegate {
    private final Application mApplication;
    private final int mGenresPageIndex;

    public GenresTabDelegate(Application application, int genresPageIndex) {
        mApplication = application;
        mGenresPageIndex = genresPageIndex;
    }

    @Override
    public boolean isPageEnabled(int pageIndex) {
        // The flags are read on each call, so the answer follows the current selection without any
        // notification. With flags 0 and a genres index of 3, only 3 passes, and so does no index
        // outside the adapter.
        return pageIndex == mGenresPageIndex || GenresModel.instance().flags() != 0;
    }

    @Override
    public void onFailedPageSelectionAttempt() {
        Toast.makeText(mApplication, R.string.empty_genres_notification, Toast.LENGTH_SHORT).show();
    }
}
