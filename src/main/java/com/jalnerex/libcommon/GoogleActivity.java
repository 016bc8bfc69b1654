/*
 * Base activity that ties favorites sharing, import and backup, and Google Drive sign-in, to the
 * activity lifecycle. Incoming favorites come from a launch or new intent or from a file the user
 * picked, and are stored as a pending import on FavoritesModel. checkFavoritesImportDataProcessed
 * shows the import dialog only once the activity is resumed and the song database reports READY,
 * and it runs again on every resume and every database status change. A backup keeps its exported
 * bytes in fields between the request and its activity result. Drive sign-in ends either with a
 * DriveServiceHelper handed to FavoritesModel or with setUseGDrive(false).
 */
package com.jalnerex.libcommon;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.jalnerex.libcommon.db.SearchableSongService;
import com.jalnerex.libcommon.fragments.BackPressedHandler;
import com.jalnerex.libcommon.fragments.DialogUtils;
import com.jalnerex.libcommon.models.FavoritesModel;
import com.jalnerex.libcommon.models.SongPreferences;
import com.jalnerex.libcommon.utilities.DriveServiceHelper;
import com.carrotsearch.hppc.IntObjectMap;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.common.base.Optional;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Observer;
import java.util.Set;

public abstract class GoogleActivity extends FragmentActivity implements YoutubeActivityInterface, LifecycleObserver {

  protected static final int REQUEST_CODE_GOOGLE_DRIVE_SIGNIN = 555;
  protected static final int REQUEST_CODE_OPEN_FAVORITES_FILE = 556;
  protected static final int REQUEST_CODE_CREATE_BACKUP_PATH = 557;
  /**
   * Equals the highest request code used here (557), so subclasses can choose their own codes
   * above it and stay clear of 555 to 557.
   */
  protected static final int REQUEST_CODE_GOOGLE_ACTIVITY_MAX = REQUEST_CODE_CREATE_BACKUP_PATH;
  protected static final String CONTENT_FRAGMENT_TAG = "content_fragment";
  /**
   * Locale.ROOT keeps digits and separators the same on every device locale; the file pattern
   * avoids dots and colons, which makes it usable inside file names.
   */
  private static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("dd_MM_yyyy_HH_mm", Locale.ROOT);
  private static final SimpleDateFormat DISPLAY_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT);

  private String mLogTag;
  private SearchableSongService.DBStatus mDbStatusObservable;
  private String mPendingBackupFileName;
  private byte[] mPendingBackupContent;
  private final YoutubeHelper mYoutubeHelper;
  /**
   * Accepts notifications only from the observable registered in onCreate; once the database
   * becomes READY, any pending import that was waiting on it is retried.
   */
  private final Observer mDbStatusObserver = (observable, data) -> {
    final boolean isExportedDbObservable = observable == mDbStatusObservable;
    if (!isExportedDbObservable) {
      throw new AssertionError();
    }
    final SearchableSongService.DBStatus dbStatus = (SearchableSongService.DBStatus) observable;
    if (dbStatus.status() == SearchableSongService.Status.READY) {
      checkFavoritesImportDataProcessed();
    }
  };

  protected String getLogTag() {
    if (mLogTag == null) {
      mLogTag = getClass().getSimpleName();
      // Android Log tags over 23 characters are rejected on older releases, so a 30-character
      // class name keeps only its first 23 characters; the result is cached after the first call.
      if (mLogTag.length() > 23) {
        mLogTag = mLogTag.substring(0, 23);
      }
    }

    return mLogTag;
  }

  protected GoogleActivity() {
    mYoutubeHelper = new YoutubeHelper(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // This runs before mDbStatusObservable is set, but the import check it triggers stops at the
    // lifecycle test (the activity is not yet RESUMED) before it reads that field; the dialog is
    // shown later from onResume or the database observer.
    checkForImportIntent(getIntent());

    mDbStatusObservable = getDatabaseStatusObservable();
    mDbStatusObservable.addObserver(mDbStatusObserver);

    // Registers this activity so that onResumeLifecycleEvent receives ON_RESUME.
    getLifecycle().addObserver(this);
  }

  @Override
  protected void onDestroy() {
    getLifecycle().removeObserver(this);

    // Removes the registration so that later database status changes no longer reach this
    // destroyed activity.
    mDbStatusObservable.deleteObserver(mDbStatusObserver);
    mDbStatusObservable = null;

    super.onDestroy();
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
  public void onResumeLifecycleEvent() {

    checkFavoritesImportDataProcessed();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {

    // The pending import stays on FavoritesModel, so the next resume check shows a fresh import
    // dialog.
    AstApplication.dismissFavoritesImportDialog();

    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // An activity that is already running can receive shared favorites through a new intent, which
    // goes through the same import path as the launch intent.
    checkForImportIntent(intent);
  }

  @Override
  public void watchVideo(String phrase) {
    if (shouldShowYoutubeSearchList()) {
      mYoutubeHelper.openSearchList(phrase);
    } else {
      mYoutubeHelper.openFirstSearchResult(phrase);
    }
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    Log.d(getLogTag(), "onActivityResult(requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data + ")");

    // Only the three codes started by this class are handled; any other code falls through
    // untouched.
    switch (requestCode) {
      case REQUEST_CODE_GOOGLE_DRIVE_SIGNIN:
        handleGoogleDriveResult(resultCode, data);
        break;

      case REQUEST_CODE_OPEN_FAVORITES_FILE:
        handleOpenFileResult(resultCode, data);
        break;

      case REQUEST_CODE_CREATE_BACKUP_PATH:
        handleCreateBackupPathResult(resultCode, data);
        break;

      default:
        // don't need to handle: it did not come from one of the activities we might have started
    }
  }

  private void handleGoogleDriveResult(final int resultCode, final Intent data) {
    // A cancelled result, missing data, and a failed account lookup all end the same way: Drive is
    // switched off and the user gets a toast.
    if (resultCode == RESULT_OK && data != null) {
      GoogleSignIn.getSignedInAccountFromIntent(data)
              .addOnSuccessListener(googleAccount -> {
                Log.d(getLogTag(), "Signed in as " + googleAccount.getEmail());
                setupDriveServiceHelper(googleAccount);
              })
              .addOnFailureListener(exception -> {
                Log.e(getLogTag(), "Unable to sign in.", exception);
                setUseGDrive(false);
                Toast.makeText(GoogleActivity.this, getString(R.string.could_not_connect_to_google), Toast.LENGTH_LONG).show();
              });
    } else {
      setUseGDrive(false);
      Toast.makeText(GoogleActivity.this, getString(R.string.could_not_connect_to_google), Toast.LENGTH_LONG).show();
    }
  }

  private void setupDriveServiceHelper(GoogleSignInAccount googleAccount) {
    // The same two scopes are requested in startSignInActivity and checked in
    // reflectUseGdriveSetting; the three sets have to match, or silent sign-in never succeeds.
    final Set<String> scopes = new HashSet<>();
    scopes.add(DriveScopes.DRIVE);
    scopes.add(DriveScopes.DRIVE_APPDATA);
    final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, scopes);
    credential.setSelectedAccount(googleAccount.getAccount());
    final String appDisplayName = getResources().getString(R.string.app_name);
    Drive googleDriveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
            .setApplicationName(appDisplayName)
            .build();
    DriveServiceHelper driveServiceHelper = new DriveServiceHelper(googleDriveService);
    // Drive is considered active while FavoritesModel holds a helper; reflectUseGdriveSetting
    // clears it by passing null.
    getFavoritesModel().setDriveHelper(driveServiceHelper);
  }

  protected FavoritesModel getFavoritesModel() {
    return FavoritesModel.instance();
  }

  /**
   * If useGDrive is false, the helper is cleared. If it is true and a helper already exists,
   * nothing happens. Otherwise, when silentSignIn is set, the last signed-in account is reused if
   * it was granted both scopes; in every other case an explanation dialog offers to sign in.
   */
  protected void reflectUseGdriveSetting(boolean useGDrive, boolean silentSignIn) {
    if (!useGDrive) {
      getFavoritesModel().setDriveHelper(null);
    } else {
      if (!getFavoritesModel().hasDriveHelper()) {
        if (silentSignIn) {
          final GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
          if (googleSignInAccount != null) {
            final Set<Scope> requestedScopes = new HashSet<>();
            requestedScopes.add(new Scope(DriveScopes.DRIVE));
            requestedScopes.add(new Scope(DriveScopes.DRIVE_APPDATA));
            // An account that was granted only DRIVE fails this test and falls through to the
            // sign-in dialog.
            if (googleSignInAccount.getGrantedScopes().containsAll(requestedScopes)) {
              setupDriveServiceHelper(googleSignInAccount);
              return;
            }
          }
        }
        DialogUtils.newAlertDialogBuilder(GoogleActivity.this)
                .setTitle(R.string.signin_title)
                .setView(R.layout.signin_notes)
                .setPositiveButton(R.string.common_signin_button_text, (dialog, which) -> startSignInActivity())
                .setNegativeButton(R.string.cancel, (dialog, which) -> setUseGDrive(false))
                .setOnCancelListener(dialog -> setUseGDrive(false))
                .show();
      }
    }
  }

  private void startSignInActivity() {
    final GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(GoogleActivity.this,
            new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope(DriveScopes.DRIVE), new Scope(DriveScopes.DRIVE_APPDATA))
                    .build());
    // Signing out first clears the account chosen earlier so the sign-in intent starts fresh; the
    // intent is launched when signOut completes, whether it succeeded or failed.
    googleSignInClient.signOut()
            .addOnCompleteListener(task -> startActivityForResult(googleSignInClient.getSignInIntent(), REQUEST_CODE_GOOGLE_DRIVE_SIGNIN));
  }

  protected abstract String getFileProviderAuthority();

  protected abstract void setUseGDrive(boolean useGDrive);

  protected abstract SearchableSongService.DBStatus getDatabaseStatusObservable();

  private String makeExportOrBackupFileName(final String backupOrExport) {
    // Gives names shaped like AST_Backup.dd_MM_yyyy_HH_mm.csv, or AST_Export.… for a share.
    return "AST_" + backupOrExport + "." + FILE_DATE_FORMAT.format(new Date(System.currentTimeMillis())) + ".csv";
  }

  private void checkForImportIntent(final Intent intent) {
    try {
      setPendingImportContent(SharingHelper.getSharedContent(this, intent));
    } catch (Exception ex) {
      Log.w(getLogTag(), "Failed to import shared favorites");
    }
  }

  private void setPendingImportContent(final byte[] content) throws Exception {
    // Null means the intent or the picked file carried no favorites content, so there is nothing
    // to store and no dialog to try.
    if (content == null) {
      return;
    }

    FavoritesModel.instance().setPendingImport(content);

    checkFavoritesImportDataProcessed();
  }

  public void requestFavoritesSharing() {
    try {
      final byte[] favoritesAsBytes = FavoritesModel.instance().exportToBytes();
      SharingHelper.requestFavoritesExport(this, getFileProviderAuthority(), favoritesAsBytes, makeExportOrBackupFileName("Export"));
    } catch (Exception ex) {
      Log.w(getLogTag(), "Failed to request a favorites export", ex);
    }
  }

  public void requestFavoritesImport() {
    try {
      SharingHelper.requestFavoritesImport(this, REQUEST_CODE_OPEN_FAVORITES_FILE);
    } catch (Exception ex) {
      Log.w(getLogTag(), "Failed to request a favorites import", ex);
    }
  }

  public void requestFavoritesBackup() {
    try {
      // The bytes are captured when the backup is requested, because the target path arrives only
      // later in onActivityResult, after the user picks it.
      mPendingBackupContent = FavoritesModel.instance().exportToBytes();
      mPendingBackupFileName = makeExportOrBackupFileName("Backup");
      SharingHelper.requestFavoritesBackup(this, REQUEST_CODE_CREATE_BACKUP_PATH, mPendingBackupFileName);
    } catch (Exception ex) {
      Log.w(getLogTag(), "Failed to request a favorites backup");
    }
  }

  private void handleOpenFileResult(final int resultCode, final Intent data) {
    if (resultCode == RESULT_OK) {
      try {
        setPendingImportContent(SharingHelper.getOpenedContent(this, data));
      } catch (Exception ex) {
        Log.w(getLogTag(), "Failed to import opened favorites", ex);
      }
    } else {
      Log.d(getLogTag(), "An open file request returned with " + resultCode);
    }
  }

  private void handleCreateBackupPathResult(final int resultCode, final Intent data) {
    try {
      if (resultCode == RESULT_OK) {
        SharingHelper.writeBackupToSelectedPath(this, data, mPendingBackupContent);
      } else {
        Log.d(getLogTag(), "A create backup path request returned with " + resultCode);
      }
    } catch (Exception ex) {
      Log.w(getLogTag(), "Failed to write favorites backup", ex);
    } finally {
      // Cleared on success, on cancel and on failure alike, so every backup attempt needs a new
      // requestFavoritesBackup call.
      mPendingBackupFileName = null;
      mPendingBackupContent = null;
    }
  }

  private void checkFavoritesImportDataProcessed() {
    if (!FavoritesModel.instance().hasPendingImport()) {
      Log.d(getLogTag(), "Nothing to import and process");
      return;
    }

    // The gates are ordered so that the lifecycle test runs before mDbStatusObservable is read;
    // that field is null during onCreate and after onDestroy.
    final boolean notResumed = getLifecycle().getCurrentState() != Lifecycle.State.RESUMED;
    if (notResumed) {
      Log.d(getLogTag(), "Can't start processing an import in a non-RESUMED state");
      return;
    }

    if (mDbStatusObservable.status() != SearchableSongService.Status.READY) {
      Log.d(getLogTag(), "Can't start processing an import w/o a loaded database");
      return;
    }

    Log.d(getLogTag(), "Launching the import dialog");
    // The dialog is shown while the import is still pending; the pending data is cleared only
    // through acceptFavoritesImport or rejectFavoritesImport.
    AstApplication.showFavoritesImportDialog(this);
  }

  public Optional<String> getPendingImportTimestamp() {
    // An absent timestamp stays absent; a present one is formatted as dd.MM.yyyy HH:mm for
    // display.
    return FavoritesModel.instance().getPendingImportTimestamp().transform(time -> {
      return DISPLAY_DATE_FORMAT.format(time);
    });
  }

  public IntObjectMap<SongPreferences> getPendingImportFavorites() {
    return FavoritesModel.instance().getPendingImportFavorites();
  }

  public void acceptFavoritesImport(final IntObjectMap<SongPreferences> parsedFavorites) {
    final FavoritesModel favoritesModel = FavoritesModel.instance();
    // The parsed favorites are applied before the pending import is cleared, so an exception in
    // setFavorites leaves the import pending for the next check.
    favoritesModel.setFavorites(parsedFavorites);
    favoritesModel.clearPendingImport();
  }

  public void rejectFavoritesImport() {
    FavoritesModel.instance().clearPendingImport();
  }

  @Override
  public void onBackPressed() {
    Fragment contentFragment = getSupportFragmentManager().findFragmentByTag(CONTENT_FRAGMENT_TAG);
    // The content fragment gets the back press first if it implements BackPressedHandler; the
    // default behaviour runs only when there is no such fragment or its handler returns false.
    if (!(contentFragment instanceof BackPressedHandler) || !((BackPressedHandler) contentFragment).onBackPressed()) {
      super.onBackPressed();
    }
  }
}
