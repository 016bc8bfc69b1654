/*
 * Configures the shared tab screen for the manager: which CatalogTab values become pages, how
 * bottom-menu items map to tabs, and which layout, toolbar and pager ids to use. The pager adapter
 * it creates fires mCurrentTabNotifier after each page change, so another component can get
 * currentTabObservable and react to tab switches.
 */
package com.jalnerex.manager;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;

import com.jalnerex.libcommon.fragments.ApplicationTabsFragment;

import java.util.Observable;
import java.util.Observer;

public class CatalogTabsFragment extends ApplicationTabsFragment <CatalogTab> {
  public static class CurrentTabObservable extends Observable {
    private boolean hasObserver = false;
    void send(){
      // setChanged is needed first, since java.util.Observable's notifyObservers does nothing
      // unless the changed flag is set.
      setChanged();
      notifyObservers();
    }

    @Override
    public void addObserver(Observer observer){
      // Only the first observer registered is kept and later calls are ignored, so at most one
      // listener receives page-change notifications.
      if(!hasObserver) {
        super.addObserver(observer);
        hasObserver = true;
      }
    }
  }

  @Override
  protected CatalogTab[] getTabs() {
    final boolean reserveAlwaysVisible = getResources().getBoolean(R.bool.reserve_always_visible);
    final CatalogTab onDemandTab = reserveAlwaysVisible ? CatalogTab.RESERVE : CatalogTab.SETTINGS;
    // One tab is dropped, so the array has one slot fewer than the enum. For example, with
    // reserve_always_visible true, RESERVE is excluded and the pages are CATALOG, FAVORITES,
    // NEW_SONGS, GENRES, SETTINGS.
    CatalogTab[] result = new CatalogTab[CatalogTab.values().length - 1];
    int curPos = 0;
    for(CatalogTab tab : CatalogTab.values()){
      if(tab != onDemandTab)
        result[curPos++] = tab;
    }
    return result;
  }

  @Override
  protected CatalogTab getTabForMenuItem(MenuItem menuItem) {
    final int menuItemId = menuItem.getItemId();
    if(menuItemId == R.id.catalog_item) return CatalogTab.CATALOG;
    if(menuItemId == R.id.favorites_item) return CatalogTab.FAVORITES;
    if(menuItemId == R.id.new_songs_item) return CatalogTab.NEW_SONGS;
    if(menuItemId == R.id.genres_item) return CatalogTab.GENRES;
    if(menuItemId == R.id.settings_item) return CatalogTab.SETTINGS;
    if(menuItemId == R.id.reserve_item) return CatalogTab.RESERVE;
    // Any menu id outside these six ends in an IllegalStateException.
    throw new IllegalStateException();
  }

  @Override
  protected int getFragmentResId(){
    return R.layout.main_tabs_layout;
  }

  @Override
  protected int getToolbarResId(){
    return R.id.toolbar_catalog;
  }

  @Override
  protected int getViewPagerResId(){
    return R.id.viewpager;
  }

  @Override protected View findBottomNavigationView(View containerView) {
    final Activity parentActivity = getActivity();
    if(null == parentActivity) throw new IllegalStateException();
    return parentActivity.findViewById(R.id.bottom_navigation);
  }

  @Override
  protected CatalogTab getDefaultTab() {
    return CatalogTab.CATALOG;
  }

  @Override
  protected CatalogTab getGenresTab() {
    return CatalogTab.GENRES;
  }

  @Override
  protected Adapter createAdapter() {
    return new Adapter(getFragmentManager(), getTabs()){
      @Override
      protected void onCurrentPageChanged(){
        super.onCurrentPageChanged();
        mCurrentTabNotifier.send();
      }
    };
  }

  CurrentTabObservable currentTabObservable(){return mCurrentTabNotifier;}

  private final CurrentTabObservable mCurrentTabNotifier = new CurrentTabObservable();
}
