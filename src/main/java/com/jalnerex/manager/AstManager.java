/*
 * Application subclass that, on process start, creates the app-wide singletons in order: settings
 * and player service first, since the reserve model takes the database and player instances, then
 * the favorites database service and the song enablement rule. It also supplies the manager's
 * favorites import dialog. It also provides a static shutdown path that disconnects the player,
 * closes the database, removes the task and exits the process.
 */
package com.jalnerex.manager;

import android.app.Activity;

import com.jalnerex.libcommon.AstApplication;
import com.jalnerex.libcommon.adapters.EnabilityDelegate;
import com.jalnerex.libcommon.db.CachedSearchSongService;
import com.jalnerex.libcommon.db.DBService;
import com.jalnerex.libcommon.db.FavoritesDBService;
import com.jalnerex.libcommon.db.SongInfo;
import com.jalnerex.libcommon.fragments.FavoritesImportDialogFragment;
import com.jalnerex.libcommon.models.FavoritesModel;
import com.jalnerex.manager.player.MonthRange;
import com.jalnerex.manager.player.PlayerReserveModel;
import com.jalnerex.manager.player.PlayerService;
import com.jalnerex.manager.settings.SettingsModel;

public class AstManager extends AstApplication {
  @Override
  public void onCreate(){
    super.onCreate();
    SettingsModel.initInstance(this);
    PlayerService.initInstance(this);
    PlayerReserveModel.initInstance(DBService.instance(),PlayerService.instance());
    FavoritesDBService.initInstance(CachedSearchSongService.instance(), FavoritesModel.instance());
    EnabilityDelegate.initInstance(new EnabilityDelegate() {
      @Override
      public boolean isSongEnable(SongInfo songInfo) {
        final MonthRange certifiedMonths = PlayerService.instance().certifiedMonths();
        // A song is enabled only when its release falls inside the certified month range; with no
        // range (null) every song is enabled.
        return null == certifiedMonths ? true : certifiedMonths.checkDate(songInfo.mRelease);
      }
    });
  }

  static void terminateActivityAndApplication(Activity activity){
    PlayerService.instance().disconnect();
    DBService.instance().closeDatabase();
    finishAndRemoveTaskV21(activity);
    application().onLowMemory();
    // Ends the whole process, so nothing after this call in the caller runs.
    System.exit(0);
  }

  private static void finishAndRemoveTaskV21(Activity activity) {
    activity.finishAndRemoveTask();
  }

  private static void removeTasksV16(Activity activity) {
    activity.finishAffinity();
  }

  @Override
  protected FavoritesImportDialogFragment newFavoritesImportDialog(){
    return new ManagerImportFragment();
  }

  public static class ManagerImportFragment extends FavoritesImportDialogFragment {
    @Override
    protected String getArtistByNum(int artist) {
      return DBService.instance().artist(artist);
    }
  }
}
