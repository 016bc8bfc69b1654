/*
 * Sets up the app's process-wide models and services when the process starts, and keeps at most
 * one favorites-removal dialog and one favorites-import dialog open at a time in static fields.
 * Each show method first dismisses any earlier dialog of its kind before storing the new one, so
 * repeated calls replace a dialog rather than stack a second one. Subclasses decide which import
 * dialog is built through newFavoritesImportDialog.
 */
package com.jalnerex.libcommon;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;

import androidx.fragment.app.DialogFragment;

import com.jalnerex.libcommon.db.CachedSearchSongService;
import com.jalnerex.libcommon.db.DBService;
import com.jalnerex.libcommon.fragments.DialogUtils;
import com.jalnerex.libcommon.models.FavoritesModel;
import com.jalnerex.libcommon.models.GenresModel;

public abstract class AstApplication extends Application {

  private static AstApplication instance;

  private static DialogFragment favoritesImportDialog;
  private static Dialog favoritesRemovalDialog;

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    // Initialisation order matters: DBService takes GenresModel.instance(),
    // CachedSearchSongService takes DBService.instance(), and SongPreferencesService takes
    // FavoritesModel.instance(), so each must already be initialised when the next line runs.
    GenresModel.initInstance(instance);
    DBService.initInstance(instance, GenresModel.instance());
    CachedSearchSongService.initInstance(DBService.instance());
    FavoritesModel.initInstance(instance);
    SongPreferencesService.initInstance(FavoritesModel.instance());
  }

  public static AstApplication application() {
    return instance;
  }

  public static void dismissFavoritesRemovalDialog() {
    if (favoritesRemovalDialog != null) {
      favoritesRemovalDialog.dismiss();
      // Clearing the reference makes a second dismiss call a no-op and lets the next show call
      // skip an already-dismissed dialog.
      favoritesRemovalDialog = null;
    }
  }

  public static void showFavoritesRemovalDialog(Activity activity, final int songPosition, final String songName) {
    dismissFavoritesRemovalDialog();
    favoritesRemovalDialog = DialogUtils.newAlertDialogBuilder(activity)
            .setTitle(instance.getString(R.string.favorites_removal_title))
            .setMessage(instance.getString(R.string.favorites_removal_message, songName))
            .setPositiveButton("OK", (dialog, id) -> {
              FavoritesModel favoritesModel = FavoritesModel.instance();
              // The favorite status is checked again when OK is pressed, so nothing is removed if
              // the song stopped being a favorite after the dialog opened.
              if (favoritesModel.isSongFavorite(songPosition)) {
                favoritesModel.removeSong(songPosition);
              }
            })
            .setNegativeButton(instance.getString(R.string.cancel), (dialog, id) -> {})
            .show();
  }

  public static void dismissFavoritesImportDialog() {
    if (favoritesImportDialog != null) {
      favoritesImportDialog.dismiss();
      favoritesImportDialog = null;
    }
  }

  public static void showFavoritesImportDialog(GoogleActivity activity) {
    dismissFavoritesImportDialog();
    // The show method is static, so it goes through instance to reach the subclass's factory
    // method.
    favoritesImportDialog = instance.newFavoritesImportDialog();
    favoritesImportDialog.show(activity.getSupportFragmentManager(), "FAVORITES_IMPORT_DIALOG");
  }

  protected abstract DialogFragment newFavoritesImportDialog();
}
