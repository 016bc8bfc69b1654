/*
 * Hosts tabs in a lockable ViewPager driven by a bottom navigation bar, and keeps the page, the
 * checked menu item and the action bar title in step. onCreate builds the pager adapter from
 * getTabs(). onCreateView links pager and bar: a swipe checks the matching item and sets the
 * title, and a menu tap moves the pager unless that page is disabled. The adapter tracks the
 * fragment on screen, which receives back presses, and hides the soft keyboard when the page
 * changes. The genres page is the start page whenever the default tab's page is disabled.
 */
package com.jalnerex.libcommon.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalnerex.libcommon.slidingtabs.GenresTabDelegate;
import com.jalnerex.libcommon.slidingtabs.LockableViewPager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public abstract class ApplicationTabsFragment<Tab extends ApplicationTab> extends Fragment implements BackPressedHandler {
    /**
     * Created in onCreate, so onCreateView can attach it to the pager.
     */
    private ApplicationTabsFragment<Tab>.Adapter mAdapter;
    private LockableViewPager mViewPager;
    private BottomNavigationView mBottomNavigationView;


    protected abstract int getFragmentResId();

    protected abstract int getViewPagerResId();

    protected abstract int getToolbarResId();

    protected abstract Tab[] getTabs();

    protected abstract Tab getDefaultTab();

    protected abstract Tab getTabForMenuItem(MenuItem item);

    protected abstract View findBottomNavigationView(View inflatedView);

    protected abstract Tab getGenresTab();

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getFragmentResId(), container, false /* attachToRoot */);
        mBottomNavigationView = (BottomNavigationView) findBottomNavigationView(rootView);
        final Activity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException();
        }

        // Makes the layout's toolbar the activity's action bar, which setActionBarTab later
        // titles.
        activity.setActionBar(rootView.findViewById(getToolbarResId()));
        Tab genreTab = getGenresTab();

        mViewPager = rootView.findViewById(getViewPagerResId());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setTabDelegate(
                new GenresTabDelegate(activity.getApplication(), genreTab.getPageIndex()));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(
                    final int position, final float positionOffset, final int positionOffsetPixels) {}

            @Override
            public void onPageSelected(final int position) {
                // Menu item order must match page order, just as getTabs()[position] relies on
                // index equalling page.
                mBottomNavigationView.getMenu().getItem(position).setChecked(true);
                setActionBarTab(getTabs()[position]);
            }

            @Override
            public void onPageScrollStateChanged(final int state) {}
        });
        mBottomNavigationView.setOnNavigationItemSelectedListener(
                item -> {
                    Tab tab = getTabForMenuItem(item);
                    int pageIndex = tab.getPageIndex();
                    // A disabled page is refused: the pager is told about the failed attempt, and
                    // returning false leaves the selected menu item as it was.
                    if (!mViewPager.isPageEnabled(pageIndex)) {
                        mViewPager.onFailedPageSelectionAttempt();
                        return false;
                    }
                    // Only a different page is set. onPageSelected then checks the item and
                    // updates the title.
                    if (mViewPager.getCurrentItem() != pageIndex) {
                        mViewPager.setCurrentItem(pageIndex);
                    }
                    return true;
                });

        Tab defaultTab = getDefaultTab();
        // When the default page is disabled, the pager moves to the genres page. Otherwise only
        // the title is set from the default tab, and the pager's current item is not changed here.
        if (!mViewPager.isPageEnabled(defaultTab.getPageIndex())) {
            mViewPager.setCurrentItem(genreTab.getPageIndex());
        } else {
            setActionBarTab(defaultTab);
        }

        return rootView;
    }

    /**
     * Does nothing when detached or when there is no action bar. Otherwise it shows the tab's
     * title and hides the up arrow.
     */
    private void setActionBarTab(Tab tab) {
        Activity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(tab.getTitleResId());
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    /**
     * Override point that runs from onCreate, before any view exists.
     */
    protected Adapter createAdapter() {
        return new Adapter(getChildFragmentManager(), getTabs());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = createAdapter();
    }

    @Override
    public boolean onBackPressed() {
        // Passes the back press to the page on screen when that page handles back presses. Returns
        // false otherwise, including before any page has become primary.
        Fragment currentFragment = mAdapter.getCurrentFragment();
        if (currentFragment instanceof BackPressedHandler) {
            return ((BackPressedHandler) currentFragment).onBackPressed();
        }
        return false;
    }

    public class Adapter extends FragmentPagerAdapter {
        private final Tab[] mTabs;
        private int mCurrentPageNum = 0;
        private Fragment mCurrentFragment;

        protected Adapter(FragmentManager fragmentManager, Tab[] tabs) {
            super(fragmentManager);
            for (int i = 0; i < tabs.length; i++) {
                // Requires tabs[i].getPageIndex() == i for every i, since pages and menu positions
                // look tabs up by index. Example: page indexes 0, 2 throw at i = 1.
                if (i != tabs[i].getPageIndex()) {
                    throw new IllegalArgumentException();
                }
            }
            mTabs = tabs;
        }

        @Override
        public Fragment getItem(int position) {
            try {
                // Creates a new fragment through its no-argument constructor and rethrows
                // reflection failures as unchecked exceptions.
                return mTabs[position].getFragmentClass().newInstance();
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (java.lang.InstantiationException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int getCount() {
            return mTabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(mTabs[position].getTitleResId());
        }

        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Records the fragment on every call. onCurrentPageChanged runs only when the position
            // differs from the last one, which starts at 0.
            mCurrentFragment = (Fragment) object;
            if (position != mCurrentPageNum) {
                mCurrentPageNum = position;
                onCurrentPageChanged();
            }
        }

        /**
         * Hides the soft keyboard using the window token of this tabs fragment's root view.
         * Skipped when detached or when there is no view.
         */
        protected void onCurrentPageChanged() {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            View currentRootView = getView();
            if (currentRootView == null) {
                return;
            }
            InputMethodManager imm =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(currentRootView.getWindowToken(), 0);
            }
        }
    }
}
