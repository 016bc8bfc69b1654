/*
 * Lists the manager's pages, each tying a position in the tab pager to the fragment class it shows
 * and its title string.
 */
package com.jalnerex.manager;

import androidx.fragment.app.Fragment;

import com.jalnerex.libcommon.fragments.ApplicationTab;
import com.jalnerex.libcommon.fragments.GenresFragment;
import com.jalnerex.manager.settings.SettingsFragment;

enum CatalogTab implements ApplicationTab {
  CATALOG(0, ManagerCatalogFragment.class, R.string.catalog_fragment_title),
  FAVORITES(1, ManagerFavoritesFragment.class,R.string.favorites_fragment_title),
  NEW_SONGS(2, ManagerNewSongsFragment.class, R.string.new_songs_fragment_title),
  GENRES(3, GenresFragment.class, R.string.genres_fragment_title),
  RESERVE(4, ReserveFragment.class, R.string.reserve_fragment_title),
  /**
   * RESERVE and SETTINGS share index 4 because the tab list keeps just one of them, which then
   * occupies the last page.
   */
  SETTINGS(4, SettingsFragment.class, R.string.settings_fragment_title);

  /**
   * Values are set once and exposed both as public final fields and through the ApplicationTab
   * getters.
   */
  CatalogTab(int pageIndex, Class <? extends Fragment> fragmentClass, int titleResId){
    this.pageIndex = pageIndex;
    this.fragmentClass = fragmentClass;
    this.titleResId = titleResId;
  }

  @Override public int getTitleResId(){return titleResId;}
  @Override public int getPageIndex(){return pageIndex;}
  @Override public Class <? extends Fragment> getFragmentClass(){return fragmentClass;}

  public final int pageIndex;
  public final int titleResId;
  public final Class<? extends Fragment> fragmentClass;
}
