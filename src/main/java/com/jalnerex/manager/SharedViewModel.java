/*
 * Combines database status, player connection state and two settings flags into LiveData that
 * screens can observe. The constructor registers observers on the settings, database-status and
 * player singletons, and onCleared removes each one. status holds a single AggregatedStatus, so
 * whichever source wrote last wins. The player's certificate changes also keep the database's CDG
 * flag in step with the player.
 */
package com.jalnerex.manager;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.jalnerex.libcommon.db.DBService;
import com.jalnerex.libcommon.db.SearchableSongService;
import com.jalnerex.libcommon.models.FavoritesModel;
import com.jalnerex.manager.player.PlayerService;
import com.jalnerex.manager.settings.SettingsModel;

import java.util.EnumSet;
import java.util.Observable;
import java.util.Observer;

public class SharedViewModel extends AndroidViewModel {

    public enum AggregatedStatus {
        OK,
        ErrorNonKaraokeMode,
        Reading,
        ScanningFinished,
        Connected,
        Downloading,
        DisconnectedOrError
    }

    private final PlayerListener playerListener = new PlayerListener();

    private PlayerService playerService;
    private DBService dbService;
    private SettingsModel settings;
    private FavoritesModel favoritesModel;

    /**
     * Has no value until the database or player observer first fires.
     */
    public MutableLiveData<AggregatedStatus> status = new MutableLiveData<>();
    public MutableLiveData<Boolean> screenIsAlwaysOn = new MutableLiveData<>();
    public MutableLiveData<Boolean> useGDriveOn = new MutableLiveData<>();

    /**
     * Any database status notification maps to Reading or OK. LiveData.setValue must be called on
     * the main thread, so these notifications have to arrive there.
     */
    private final Observer dbStatusObserver = ((observable, o) -> {
        if (dbService.dbStatus().status() == SearchableSongService.Status.READING) {
            status.setValue(AggregatedStatus.Reading);
        } else {
            status.setValue(AggregatedStatus.OK);
        }
    });

    /**
     * Only the two named change strings are handled. Any other argument leaves both values
     * unchanged.
     */
    private final Observer settingsObserver = ((observable, o) -> {
        if ("SCREEN_ALWAYS_ON_CHANGED".equals(o)) {
            screenIsAlwaysOn.setValue(settings.isScreenAlwaysOn());
        } else if ("USE_GDRIVE_CHANGED".equals(o)) {
            useGDriveOn.setValue(settings.useGDrive());
        }
    });

    public SharedViewModel(Application application) {
        super(application);
        // Order matters: setupPlayer runs after dbService is assigned because it calls
        // dbService.setCdgEnabled.
        setupSettings();
        favoritesModel = FavoritesModel.instance();
        dbService = DBService.instance();
        dbService.dbStatus().addObserver(dbStatusObserver);
        setupPlayer();
    }

    @Override
    protected void onCleared() {
        dbService.dbStatus().deleteObserver(dbStatusObserver);
        settings.deleteObserver(settingsObserver);
        playerService.deleteObserver(playerListener);
        super.onCleared();
    }

    public FavoritesModel favoritesModel() {
        return favoritesModel;
    }

    public void setUseGdrive(boolean newValue) {
        // Skips the write when the setting already holds the requested value.
        if (settings.useGDrive() != newValue) {
            settings.setUseGDrive(newValue);
        }
    }

    private void setupPlayer() {
        playerService = PlayerService.instance();
        playerService.addObserver(playerListener);
        dbService.setCdgEnabled(playerService.isCdgEnabled());
    }

    private void setupSettings() {
        settings = SettingsModel.instance();
        // Seeded before the observer is added, so screens see the current values before any change
        // notification arrives.
        screenIsAlwaysOn.setValue(settings.isScreenAlwaysOn());
        useGDriveOn.setValue(settings.useGDrive());
        settings.addObserver(settingsObserver);
    }

    public void reflectActivityStart() {
        // Asks the favorites model to sync each time an activity reports that it has started.
        favoritesModel.sync();
    }


    private class PlayerListener implements Observer {

        public PlayerListener() {

        }

        @Override
        public void update(Observable observable, Object arg) {
            // The player passes an EnumSet of StateChange values. Any other argument is logged and
            // ignored.
            if (!(arg instanceof EnumSet)) {
                Log.d("SharedViewModel", "Can't cast changeset as expected");
                return;
            }
            EnumSet<PlayerService.StateChange> changeSet = (EnumSet) arg;
            // A non-karaoke-mode error takes priority. The return skips the status, auto-IP and
            // certificate handling for the same change set.
            if (changeSet.contains(PlayerService.StateChange.ERROR_STATUS) &&
                    playerService.error() == PlayerService.Error.NON_KARAOKE_MODE) {
                status.setValue(AggregatedStatus.ErrorNonKaraokeMode);
                return;
            }
            if (changeSet.contains(PlayerService.StateChange.STATUS)) {
                // Connection states not listed in this switch leave status unchanged.
                switch (playerService.connectionState()) {
                    case ERROR:
                    case DISCONNECTED:
                        status.setValue(AggregatedStatus.DisconnectedOrError);
                        break;
                    case CONNECTED:
                        status.setValue(AggregatedStatus.Connected);
                        break;
                    case DOWNLOADING:
                        status.setValue(AggregatedStatus.Downloading);
                        break;
                }
            }
            // Checked after STATUS, so a change set containing both ends with ScanningFinished.
            if (changeSet.contains(PlayerService.StateChange.AUTO_IP)) {
                status.setValue(AggregatedStatus.ScanningFinished);
            }
            if (changeSet.contains(PlayerService.StateChange.CERTIFICATE)) {
                // Whenever the certificate changes, the player's CDG flag is reapplied to the
                // database.
                dbService.setCdgEnabled(playerService.isCdgEnabled());
            }

        }
    }
}
