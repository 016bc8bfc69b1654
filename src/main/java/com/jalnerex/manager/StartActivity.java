/*
 * Drives the start screen as a state machine. onCreate picks a first handler from the player's
 * connection state and the saved settings, and every player change notification is passed to
 * whichever handler is current. Handlers move among scanning, IP selection, connecting,
 * downloading, database reading and error display. Each switch records the handler being left in
 * formerStateHandler, deactivates it and activates the new one, which loads the layout on first
 * use. Reading ends by opening the database with the player's blacklist and starting MainActivity
 * once the database reports ready or closed. Shared helpers fade and slide views, and back presses
 * go to the current handler.
 */
package com.jalnerex.manager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.jalnerex.libcommon.db.DBService;
import com.jalnerex.libcommon.db.SearchableSongService;
import com.jalnerex.manager.player.PlayerService;
import com.jalnerex.manager.settings.SettingsModel;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.EnumSet;
import java.util.Observer;

/**
 * Only one handler is current at a time. currentStateHandler stays null only when onCreate
 * returned early for orientation, and then onDestroy and onBackPressed fall back to their null
 * checks.
 */
public class StartActivity extends FragmentActivity {
    /**
     * Handlers are created once per activity and reused, so any field a handler keeps survives a
     * later reactivation; each activate resets the flags it depends on.
     */
    private ScanningStateHandler scanningStateHandler = new ScanningStateHandler();
    private ConnectingStateHandler connectingStateHandler = new ConnectingStateHandler();
    private DownloadingStateHandler downloadingStateHandler = new DownloadingStateHandler();
    private ReadingStateHandler readingStateHandler = new ReadingStateHandler();
    private StateHandler selectIPStateHandler = new SelectIPStateHandler();
    private StateHandler errorStateHandler = new ErrorStateHandler();
    /**
     * The handler that receives player changes and back presses.
     */
    private StateHandler currentStateHandler;
    /**
     * Set by switchTo to the handler being left and cleared by activateState. Activate methods
     * compare against it to choose a fade-in over an instant show, and scanning uses it in its
     * precondition.
     */
    private StateHandler formerStateHandler;
    /**
     * Guards ensureActivityViewsLoaded so setContentView and the view lookups run only once.
     */
    private boolean areOwnViewsSetUp;
    private PlayerService playerService;
    private SettingsModel settingsModel;
    private Observer playerServiceObserver;
    /**
     * Set in onDestroy; onDbStatusChange throws if a database event still arrives after that.
     */
    private boolean isDestroyed;

    private CircularProgressBar progressBar;
    private ImageView stateImageView;
    private TextView stateTextView;
    private TextView progressPercentsValueView;
    private TextView progressPercentsSignView;
    private Button connectButton;
    private TextView ipHintView;
    private IPSelector ipSelector;
    private TextView cantConnectHintView;
    private Button cancelButton;
    private Button understoodButton;
    private TextView errorHeadingView;
    private TextView errorTitleView;
    private TextView errorDescView;

    /**
     * Y translations in pixels passed to shiftAndFade: the positive one pushes a view far below
     * its place, the negative one far above.
     */
    private static final int SHIFT_DOWN = 9999;
    private static final int SHIFT_UP = -9999;

    private static final String TAG = "StartActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the portrait-only resource set, a non-portrait start returns before any observer or
        // state is set up.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                return;
            }
        }

        isDestroyed = false;
        playerService = PlayerService.instance();
        settingsModel = SettingsModel.instance();
        formerStateHandler = null;
        currentStateHandler = null;

        // The arg is cast to the set of player changes. Changes that arrive before a handler is
        // chosen are only logged.
        playerServiceObserver = (o, arg) -> {
            EnumSet<PlayerService.StateChange> changes = (EnumSet<PlayerService.StateChange>) arg;
            if (currentStateHandler != null) {
                currentStateHandler.onPlayerStateChange(changes);
            } else {
                Log.w(TAG, "Unhandled changes " + changes);
            }
        };

        // The observer is registered before any state is activated. activateState sets
        // currentStateHandler before calling activate, so changes caused during activate, such as
        // a scan starting, already reach the new handler.
        playerService.addObserver(playerServiceObserver);

        // A connection already in progress is resumed in the matching state. SCANNING restarts the
        // scan, because the scanning handler disconnects and scans again on activate.
        PlayerService.ConnectionState connectionState = playerService.connectionState();

        if (connectionState == PlayerService.ConnectionState.SCANNING) {
            // start new scanning
            activateState(scanningStateHandler);
            return;
        }

        if (connectionState == PlayerService.ConnectionState.CONNECTED) {
            activateState(readingStateHandler);
            return;
        }

        if (playerService.connectionState() == PlayerService.ConnectionState.DOWNLOADING) {
            activateState(downloadingStateHandler);
            return;
        }

        // A half-finished CONNECTING is dropped, and the choice below is made from the settings as
        // on a fresh start.
        if (connectionState == PlayerService.ConnectionState.CONNECTING) {
            // Disconnect and proceed as the activity starts fresh (see below)
            playerService.disconnect();
        }

        // Priority order: autosearch first, then a saved valid IP, and manual IP selection last.
        if (settingsModel.isAutosearchEnabled()) {
            // start scanning IP on the network

            activateState(scanningStateHandler);
            return;
        }

        if (settingsModel.hasValidIP()) {
            // start connecting
            activateState(connectingStateHandler);
            return;
        }

        activateState(selectIPStateHandler);
    }

    @Override
    protected void onDestroy() {
        // Lets the current handler cancel its timeout or database observer. Removing the player
        // observer keeps changes from reaching a destroyed activity.
        if (currentStateHandler != null) {
            currentStateHandler.deactivate();
        }

        if (playerServiceObserver != null) {
            PlayerService.instance().deleteObserver(playerServiceObserver);
        }

        isDestroyed = true;
        super.onDestroy();
    }

    /**
     * Used only for the first state. It deactivates nothing and clears formerStateHandler, so the
     * new handler shows its views without fading.
     */
    private void activateState(StateHandler stateHandler) {
        formerStateHandler = null;
        currentStateHandler = stateHandler;
        stateHandler.activate();
    }

    /**
     * Base of every screen state. Subclasses override activate and deactivate and call super, so
     * the layout is loaded before they touch view fields.
     */
    private abstract class StateHandler {
        abstract void onPlayerStateChange(EnumSet<PlayerService.StateChange> changes);

        void activate() {
            ensureActivityViewsLoaded();
        }

        void deactivate() {
        }

        /**
         * Both fields are updated before the old handler deactivates and the new one activates.
         * The new activate therefore sees the old handler as formerStateHandler, and a change
         * fired during activate goes to the new handler.
         */
        void switchTo(StateHandler newStateHandler) {
            formerStateHandler = StateHandler.this;
            currentStateHandler = newStateHandler;

            deactivate();
            newStateHandler.activate();
        }

        /**
         * By default a back press leaves the screen through defaultOnBackPressed.
         */
        void onBackPressed() {
            defaultOnBackPressed();
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName();
        }
    }

    private class ScanningStateHandler extends StateHandler {
        /**
         * startedAt is the elapsed-realtime start of scanning, used for the back-press threshold.
         * attemptsCount counts scans that returned no valid address.
         */
        private long startedAt;
        private long attemptsCount;

        @Override
        void activate() {
            super.activate();

            // Scanning requires autosearch to be on, unless the previous state was connecting;
            // otherwise it throws.
            if (!settingsModel.isAutosearchEnabled() && formerStateHandler != connectingStateHandler) {
                throw new IllegalStateException();
            }

            // Coming from IP selection the status views were faded out, so they fade back in; from
            // any other state they are simply made visible.
            if (formerStateHandler == selectIPStateHandler) {
                fadeViewIn(progressBar);
                fadeViewIn(stateImageView);
                fadeViewIn(stateTextView);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                stateImageView.setVisibility(View.VISIBLE);
                stateTextView.setVisibility(View.VISIBLE);
            }

            progressBar.setIndeterminateMode(true);

            stateTextView.setText(R.string.start_activity_scanning);

            // The counter is reset for this run, and any existing connection is dropped before the
            // scan starts.
            startedAt = SystemClock.elapsedRealtime();
            attemptsCount = 0L;
            playerService.disconnect();
            playerService.scan();
        }

        @Override
        void onPlayerStateChange(EnumSet<PlayerService.StateChange> changes) {
            // Only the AUTO_IP change, which signals a scan result, matters here; every other
            // notification is ignored.
            if (!changes.contains(PlayerService.StateChange.AUTO_IP)) {
                return;
            }

            String address = playerService.autoIP();

            // A valid discovered address is saved to settings and becomes the target of the
            // connecting state.
            if (SettingsModel.checkValidIP(address)) {
                settingsModel.setIPAddress(address);
                switchTo(connectingStateHandler);
                return;
            }

            // An invalid result disconnects and counts as one failed attempt. For example,
            // failures 1 and 2 start another scan, and failure 3 goes to the error state if
            // ERROR_STATUS came in the same set, otherwise to IP selection.
            playerService.disconnect();

            attemptsCount++;

            if (attemptsCount == 3L) {
                if (changes.contains(PlayerService.StateChange.ERROR_STATUS)) {
                    switchTo(errorStateHandler);
                } else {
                    switchTo(selectIPStateHandler);
                }
                return;
            }

            Log.d(getClass().getSimpleName(), "Making another scan attempt");

            playerService.scan();
        }

        @Override
        void onBackPressed() {
            // A back press within the first 3000 ms leaves the screen; a later one cancels the
            // scan and opens IP selection. For example, a press at 2500 ms exits, while one at
            // 3500 ms shows the selector.
            if (SystemClock.elapsedRealtime() - startedAt > 3000L) {
                playerService.disconnect();
                switchTo(selectIPStateHandler);
            } else {
                super.onBackPressed();
            }
        }
    }

    private class SelectIPStateHandler extends StateHandler {
        /**
         * Together these make the connect button's lift animation start only once per activation.
         * The finished flag is set when the animation ends and the click listener is installed.
         */
        boolean startedConnectButtonLifting;
        boolean finishedConnectButtonLifting;

        private SelectIPStateHandler() {
        }

        /**
         * Connecting is possible with autosearch on or a valid saved IP. The click handler relies
         * on this: without a valid IP, autosearch must be on, which meets the scanning
         * precondition.
         */
        private boolean canConnect() {
            return settingsModel.isAutosearchEnabled() || settingsModel.hasValidIP();
        }

        /**
         * Determines whether select ip activity is opened because device scanning failed
         */
        private boolean failedLastScan() {
            // Compared by identity with the handler switchTo left; after activateState this is
            // null, so it yields false.
            return scanningStateHandler == formerStateHandler;
        }

        @Override
        void activate() {
            super.activate();

            // IP selection accepts only DISCONNECTED, or ERROR, which is cleared by disconnecting;
            // any other state throws.
            PlayerService.ConnectionState connectionState = playerService.connectionState();
            if (connectionState != PlayerService.ConnectionState.DISCONNECTED) {
                if (connectionState == PlayerService.ConnectionState.ERROR) {
                    playerService.disconnect();
                } else {
                    throw new IllegalStateException("IP selection may only be shown in disconnected state");
                }
            }

            startedConnectButtonLifting = false;
            finishedConnectButtonLifting = false;

            // The status views fade out. The connect button is reset to hidden, disabled,
            // transparent and pushed down, so liftConnectButton can slide it up from there.
            fadeViewOut(stateTextView);
            fadeViewOut(progressBar);
            fadeViewOut(stateImageView);
            connectButton.clearAnimation();
            connectButton.setVisibility(View.INVISIBLE);
            connectButton.setTranslationY(SHIFT_DOWN);
            connectButton.setEnabled(false);
            connectButton.setAlpha(0f);
            ipHintView.setEnabled(true);

            // Hint and selector slide down from above. The selector stays disabled until its
            // animation ends and onReadyToIPInput runs.
            unshiftAndFadeIn(ipHintView, SHIFT_UP, 0, null);

            ipSelector.setEnabled(false);
            unshiftAndFadeIn(ipSelector, SHIFT_UP, 0,
                    this::onReadyToIPInput);

            // If settings already allow connecting, the button starts lifting together with the
            // selector animation.
            if (settingsModel.hasValidIP() || settingsModel.isAutosearchEnabled()) {
                liftConnectButton();
            }
        }

        private void onReadyToIPInput() {
            ipSelector.setEnabled(true);
            // The selector is filled from the saved address and autosearch flag before its
            // listener is attached.
            ipSelector.setValues(settingsModel.ipAddress(), settingsModel.isAutosearchEnabled());

            if (failedLastScan()) {
                ipSelector.setAutoSearchWarning(R.string.select_ip_activity_last_scan_failed);
            }

            // A valid typed address lifts the button the first time; an invalid one only updates
            // its enabled state. Turning autosearch on clears the saved IP.
            ipSelector.setListener(new IPSelector.Listener() {
                @Override
                public void onAddressSelected(String address) {
                    settingsModel.setIPAddress(address);

                    if (settingsModel.hasValidIP()) {
                        liftConnectButton();
                    } else {
                        updateConnectButtonState();
                    }
                }

                @Override
                public void onAutosearchEnabled(boolean autosearchEnabled) {
                    settingsModel.setAutosearchEnabled(autosearchEnabled);

                    if (autosearchEnabled) {
                        settingsModel.setIPAddress(null);
                        liftConnectButton();

                        if (formerStateHandler == scanningStateHandler) {
                            ipSelector.setAutoSearchWarning(R.string.select_ip_activity_last_scan_failed);
                        }
                    } else {
                        updateConnectButtonState();
                    }
                }
            });

            // This may be the second call in one activation; liftConnectButton then only refreshes
            // the enabled state or does nothing while the lift is still running.
            if (canConnect()) {
                liftConnectButton();
            }
        }

        /**
         * There are three cases. Not started: begin the slide-up. Started but not finished: do
         * nothing, since onConnectButtonMounted will refresh the state. Finished: refresh the
         * enabled state now.
         */
        private void liftConnectButton() {
            if (startedConnectButtonLifting) {
                if (finishedConnectButtonLifting) {
                    updateConnectButtonState();
                }
            } else {
                unshiftAndFadeIn(connectButton, SHIFT_DOWN, 0, this::onConnectButtonMounted);
                startedConnectButtonLifting = true;
            }
        }

        private void updateConnectButtonState() {
            connectButton.setEnabled(canConnect());
        }

        /**
         * The click listener is attached only after the button has settled. A click hides the soft
         * keyboard, disconnects, then connects to the saved IP if it is valid, or scans otherwise.
         */
        private void onConnectButtonMounted() {
            connectButton.setOnClickListener(v -> {
                if (!canConnect()) {
                    throw new IllegalStateException();
                }

                View focused = getCurrentFocus();
                if (focused != null) {
                    InputMethodManager manager;
                    manager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (manager != null) {
                        manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                    }
                }
                playerService.disconnect();
                if (settingsModel.hasValidIP()) {
                    switchTo(connectingStateHandler);
                } else {
                    switchTo(scanningStateHandler);
                }
            });

            finishedConnectButtonLifting = true;
            updateConnectButtonState();
        }

        @Override
        void deactivate() {
            // Inputs are disabled before they slide away, so they can't be used while their exit
            // animations run.
            shiftAndFadeOut(ipHintView, SHIFT_UP);
            ipSelector.setEnabled(false);
            shiftAndFadeOut(ipSelector, SHIFT_UP);
            connectButton.setEnabled(false);
            shiftAndFadeOut(connectButton, SHIFT_DOWN);
            super.deactivate();
        }

        @Override
        void onPlayerStateChange(EnumSet<PlayerService.StateChange> changes) {
            // Scan results are not expected here and are dropped.
            if (changes.contains(PlayerService.StateChange.AUTO_IP)) {
                Log.w("SelectIPStateHandler", "Got AUTO_IP change unexpectedly. Ignoring");
                return;
            }

            // A status change to anything other than DISCONNECTED is logged. CONNECTED and
            // DOWNLOADING move to their states; other states stay on the selector.
            if (changes.contains(PlayerService.StateChange.STATUS)) {
                PlayerService.ConnectionState state = playerService.connectionState();

                if (state != PlayerService.ConnectionState.DISCONNECTED) {
                    Log.w("SelectIPStateHandler", "The player has switched to " + state + " unexpectedly");

                    if (state == PlayerService.ConnectionState.CONNECTED) {
                        switchTo(readingStateHandler);
                    } else if (state == PlayerService.ConnectionState.DOWNLOADING) {
                        switchTo(downloadingStateHandler);
                    }
                }
            }
        }
    }

    private class ConnectingStateHandler extends StateHandler {
        /**
         * startedAt is used for the back-press threshold. handler runs on the main looper.
         * timeoutCallback is kept so deactivate can cancel it.
         */
        private long startedAt;
        private Handler handler;
        private Runnable timeoutCallback;

        @Override
        void activate() {
            super.activate();

            String targetIP = settingsModel.ipAddress();

            // Connecting requires a valid saved IP and throws otherwise.
            if (!SettingsModel.checkValidIP(targetIP)) {
                throw new IllegalStateException();
            }

            if (formerStateHandler == selectIPStateHandler) {
                fadeViewIn(progressBar);
                fadeViewIn(stateImageView);
                fadeViewIn(stateTextView);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                stateImageView.setVisibility(View.VISIBLE);
                stateTextView.setVisibility(View.VISIBLE);
            }

            progressBar.setIndeterminateMode(true);
            stateTextView.setText(getResources().getString(R.string.start_activity_connecting, targetIP));
            startedAt = SystemClock.elapsedRealtime();
            // Connection starts first; the 5000 ms timeout below only reveals the hint and cancel
            // button, it does not abort the attempt.
            playerService.connect(targetIP);

            // The Handler is created on first activation and reused afterwards.
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }

            // A new callback is stored on every activation, so deactivate removes exactly the one
            // still pending.
            timeoutCallback = this::onConnectionTimeout;

            // if no connection is established during this time, the can't-connect hint and cancel button are shown
            handler.postDelayed(timeoutCallback, 5000L);
        }

        @Override
        void deactivate() {
            // Cancelling the pending timeout keeps the hint from appearing after the state is
            // left. Both timeout views are hidden at once, without animation.
            if (handler != null && timeoutCallback != null) {
                handler.removeCallbacks(timeoutCallback);
                timeoutCallback = null;
            }

            cancelButton.setVisibility(View.GONE);
            cantConnectHintView.setVisibility(View.GONE);

            super.deactivate();
        }

        void onConnectionTimeout() {
            // The hint slides down from above and the cancel button up from below. The button
            // stays disabled until its slide ends.
            unshiftAndFadeIn(cantConnectHintView, SHIFT_UP, 0, null);

            cancelButton.setEnabled(false);
            unshiftAndFadeIn(cancelButton, SHIFT_DOWN, 0, this::enableCancelButton);
        }

        void enableCancelButton() {
            cancelButton.setEnabled(true);
            // Cancel drops the attempt and returns to IP selection.
            cancelButton.setOnClickListener((v) -> {
                playerService.disconnect();
                switchTo(selectIPStateHandler);
            });
        }

        @Override
        void onPlayerStateChange(EnumSet<PlayerService.StateChange> changes) {
            // An error takes precedence over any status change in the same set.
            if (changes.contains(PlayerService.StateChange.ERROR_STATUS)) {
                switchTo(errorStateHandler);
                return;
            }

            if (!changes.contains(PlayerService.StateChange.STATUS)) {
                return;
            }

            // DOWNLOADING and CONNECTED move forward. Any other reported state, including
            // CONNECTING itself, disconnects and returns to IP selection.
            PlayerService.ConnectionState connectionState = playerService.connectionState();
            if (connectionState == PlayerService.ConnectionState.DOWNLOADING) {
                switchTo(downloadingStateHandler);
                return;
            }

            if (connectionState == PlayerService.ConnectionState.CONNECTED) {
                switchTo(readingStateHandler);
                return;
            }

            playerService.disconnect();
            switchTo(selectIPStateHandler);
        }

        @Override
        public void onBackPressed() {
            // Within 3000 ms a back press leaves the screen. Later, it also forgets the saved IP
            // and turns autosearch off before showing IP selection.
            if (SystemClock.elapsedRealtime() - startedAt < 3000L) {
                defaultOnBackPressed();
                return;
            }

            playerService.disconnect();
            settingsModel.setIPAddress(null);
            settingsModel.setAutosearchEnabled(false);
            switchTo(selectIPStateHandler);
        }
    }

    private class DownloadingStateHandler extends StateHandler {
        /**
         * lastShownProgress is the last progress value pushed to the views, compared against to
         * skip unchanged updates.
         */
        int lastShownProgress;
        /**
         * The first back press only warns; the second forgets the device and terminates.
         */
        boolean shownInterruptionWarning;

        @Override
        void activate() {
            super.activate();

            shownInterruptionWarning = false;

            // Downloading uses a determinate bar with a percent label starting at "0", and the
            // state image is hidden.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminateMode(false);
            stateImageView.setVisibility(View.INVISIBLE);
            progressPercentsValueView.setVisibility(View.VISIBLE);
            progressPercentsValueView.setText("0");
            progressPercentsSignView.setVisibility(View.VISIBLE);
            stateTextView.setVisibility(View.VISIBLE);
            stateTextView.setText(R.string.start_activity_loading_db);
        }

        @Override
        void deactivate() {
            progressPercentsValueView.setVisibility(View.GONE);
            progressPercentsSignView.setVisibility(View.GONE);
            super.deactivate();
        }

        @Override
        protected void onPlayerStateChange(EnumSet<PlayerService.StateChange> changes) {
            // Errors are handled before status changes, as in the other states.
            if (changes.contains(PlayerService.StateChange.ERROR_STATUS)) {
                switchTo(errorStateHandler);
                return;
            }

            if (!changes.contains(PlayerService.StateChange.STATUS)) {
                return;
            }

            PlayerService.ConnectionState connectionState = playerService.connectionState();
            // Leaving DOWNLOADING goes to reading when connected and to IP selection for any other
            // state.
            if (connectionState != PlayerService.ConnectionState.DOWNLOADING) {
                if (connectionState == PlayerService.ConnectionState.CONNECTED) {
                    switchTo(readingStateHandler);
                } else {
                    switchTo(selectIPStateHandler);
                }

                return;
            }

            // The bar always gets the new value, but the label only takes values below 100. For
            // example, 99 shows "99"; at 100 only the bar moves and the label keeps "99".
            int progresValue = playerService.downloadProgress();
            if (progresValue != lastShownProgress) {
                progressBar.setProgress(progresValue);

                if (progresValue < 100) {
                    progressPercentsValueView.setText(String.valueOf(progresValue));
                }

                lastShownProgress = progresValue;
            }
        }

        @Override
        void onBackPressed() {
            // The first press shows a toast and sets the flag; the second forgets the device and
            // ends the app.
            if (shownInterruptionWarning) {
                forgetDeviceAndFinishForcefully();
            } else {
                Toast.makeText(StartActivity.this, R.string.start_activity_load_intr_warn, Toast.LENGTH_SHORT).show();
                shownInterruptionWarning = true;
            }
        }
    }

    private class ReadingStateHandler extends StateHandler {
        /**
         * dbServiceObserver is set when opening starts and removed in deactivate.
         * receivedReadingEvent separates a stale CLOSED from one after this open.
         * formerBlacklistState stays null until the first blacklist state arrives.
         */
        Observer dbServiceObserver;
        boolean receivedReadingEvent;
        Boolean formerBlacklistState;
        boolean shownInterruptionWarning;

        @Override
        void activate() {
            super.activate();

            shownInterruptionWarning = false;
            receivedReadingEvent = false;
            formerBlacklistState = null;

            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminateMode(true);
            stateImageView.setVisibility(View.VISIBLE);
            stateTextView.setVisibility(View.VISIBLE);
            stateTextView.setText(R.string.start_activity_reading_db);

            // Starts a chain. The blacklist request leads to a BLACKLIST change, which asks for
            // the blacklist state. The BLACKLIST_STATE change that follows opens the database.
            requestBlacklistList();
        }

        private boolean startOpeningDatabase(int[] blacklist) {
            DBService dbService = DBService.instance();
            // Any open database is closed before observing. A CLOSED status that arrives before
            // READING is treated as stale by onDbStatusChange.
            dbService.closeDatabase();

            dbServiceObserver = this::onDbStatusChange;

            dbService.dbStatus().addObserver(dbServiceObserver);

            // Returns whether opening started; on false the caller disconnects and returns to IP
            // selection.
            return dbService.startOpeningDatabase(blacklist);
        }

        @Override
        void deactivate() {
            // The database observer is removed so status events stop reaching this handler after
            // it is left.
            if (dbServiceObserver != null) {
                DBService.instance().dbStatus().deleteObserver(dbServiceObserver);

            }
            super.deactivate();
        }

        void onDbStatusChange(Object o, Object arg) {
            // Events must come from the dbStatus observable, and the activity must not be
            // destroyed.
            if (o != DBService.instance().dbStatus()) {
                throw new IllegalStateException("A change came not from dbStatus");
            }

            if (isDestroyed) {
                throw new IllegalStateException("Received an event in activity destroyed state");
            }

            // READING may arrive only once and only marks that opening has begun. CLOSED after
            // READING, or READY, opens MainActivity. Any other non-null value throws, and null is
            // only logged.
            if (arg == SearchableSongService.Status.READING) {
                if (receivedReadingEvent) {
                    throw new IllegalStateException("Received READING event twice");
                }

                receivedReadingEvent = true;
                return;
            }

            if (arg == SearchableSongService.Status.CLOSED) {
                if (receivedReadingEvent) {
                    proceedToMainActivity();
                }

                // Otherwise it's an old event
                return;
            }

            if (arg == SearchableSongService.Status.READY) {
                proceedToMainActivity();
                return;
            }

            if (arg != null) {
                throw new IllegalStateException("Expected an instance of " + SearchableSongService.Status.class + ", got " + arg);
            } else {
                Log.w("ReadingState", "got null arg");
            }
        }

        void requestBlacklistState() {
            // If the player is no longer connected, the request is skipped and IP selection is
            // shown.
            if (playerService.connectionState() != PlayerService.ConnectionState.CONNECTED) {
                switchTo(selectIPStateHandler);
                return;
            }

            Log.d(getClass().getSimpleName(), "Requesting blacklist state");
            playerService.requestBlacklistState();
        }

        void requestBlacklistList() {
            if (playerService.connectionState() != PlayerService.ConnectionState.CONNECTED) {
                switchTo(selectIPStateHandler);
                return;
            }

            Log.d(getClass().getSimpleName(), "Requesting blacklist");
            playerService.requestBlacklistList();
        }

        @Override
        void onPlayerStateChange(EnumSet<PlayerService.StateChange> changes) {
            // Errors go to the error state. Losing the connection with DISCONNECTED or ERROR goes
            // to IP selection; any other state throws.
            if (changes.contains(PlayerService.StateChange.ERROR_STATUS)) {
                switchTo(errorStateHandler);
                return;
            }

            PlayerService.ConnectionState connectionState = playerService.connectionState();
            if (connectionState != PlayerService.ConnectionState.CONNECTED) {
                if (connectionState == PlayerService.ConnectionState.DISCONNECTED ||
                        connectionState == PlayerService.ConnectionState.ERROR) {
                    switchTo(selectIPStateHandler);
                } else {
                    throw new IllegalStateException("The player has switched to " + connectionState + "while reading a database");
                }

                return;
            }

            // The first blacklist state is recorded and the database opens with the effective
            // blacklist. A later, different state closes the database and restarts from IP
            // selection, and the same state is ignored. When one set holds both changes,
            // BLACKLIST_STATE wins.
            if (changes.contains(PlayerService.StateChange.BLACKLIST_STATE)) {
                boolean blacklistState = playerService.isBlacklistEnabled();
                if (formerBlacklistState == null) {
                    formerBlacklistState = blacklistState;

                    boolean started = startOpeningDatabase(playerService.getEffectiveBlacklist());
                    if (!started) {
                        playerService.disconnect();
                        switchTo(selectIPStateHandler);
                    }
                } else if (formerBlacklistState != blacklistState) {
                    // blacklist has changed: close database and go back to IP selection
                    DBService.instance().closeDatabase();
                    playerService.disconnect();
                    switchTo(selectIPStateHandler);
                }
            } else if (changes.contains(PlayerService.StateChange.BLACKLIST)) {
                // A BLACKLIST change on its own asks for the blacklist state, whose reply comes
                // back as BLACKLIST_STATE.
                requestBlacklistState();
            }
        }

        @Override
        void onBackPressed() {
            // Same two-press rule as downloading, with a message about reading.
            if (shownInterruptionWarning) {
                forgetDeviceAndFinishForcefully();
            } else {
                Toast.makeText(StartActivity.this, R.string.start_activity_read_intr_warn, Toast.LENGTH_SHORT).show();
                shownInterruptionWarning = true;
            }
        }
    }

    /**
     * Activate disconnects. The resulting change set holding only STATUS with the player
     * DISCONNECTED is expected and ignored, and any other set is logged.
     */
    private class ErrorStateHandler extends StateHandler {
        @Override
        void onPlayerStateChange(EnumSet<PlayerService.StateChange> changes) {
            if (changes.equals(EnumSet.of(PlayerService.StateChange.STATUS))
                    && playerService.connectionState() == PlayerService.ConnectionState.DISCONNECTED) {
                return;
            }

            Log.d("ErrorStateHandler", "Got an unexpected state changes set " + changes);
        }

        @Override
        public void activate() {
            super.activate();

            playerService.disconnect();

            fadeViewOut(progressBar);
            fadeViewOut(stateImageView);
            fadeViewOut(stateTextView);

            // Heading and title slide down from above; description and button slide up from below.
            unshiftAndFadeIn(errorHeadingView, SHIFT_UP);
            String errorTitle = playerService.getLastErrorTitle();
            unshiftAndFadeIn(errorTitleView, SHIFT_UP);
            errorTitleView.setText(errorTitle);
            String errorDesc = playerService.getLastErrorDesc();
            errorDescView.setText(errorDesc);
            unshiftAndFadeIn(errorDescView, SHIFT_DOWN);

            // The button slides in after a 3000 ms delay and is enabled with its listener only
            // when its animation ends.
            unshiftAndFadeIn(understoodButton, SHIFT_DOWN, 3000, () -> {
                understoodButton.setEnabled(true);
                understoodButton.setOnClickListener(v -> switchTo(selectIPStateHandler));
            });
        }

        @Override
        public void deactivate() {
            // The error views slide back out the way they came in before IP selection takes over.
            shiftAndFadeOut(errorHeadingView, SHIFT_UP);
            shiftAndFadeOut(errorTitleView, SHIFT_UP);
            shiftAndFadeOut(errorDescView, SHIFT_DOWN);
            shiftAndFadeOut(understoodButton, SHIFT_DOWN);

            super.deactivate();
        }

        @Override
        public void onBackPressed() {
            // Back here returns to IP selection instead of leaving the screen.
            switchTo(selectIPStateHandler);
        }
    }

    /**
     * Called from every activate through the base class; the layout is inflated and the view
     * fields found only on the first call.
     */
    private void ensureActivityViewsLoaded() {
        if (areOwnViewsSetUp) {
            return;
        }

        setContentView(R.layout.activity_start);

        progressBar = findViewById(R.id.start_activity_progress_bar);
        stateImageView = findViewById(R.id.start_activity_state_image);
        stateTextView = findViewById(R.id.start_activity_state_text);
        progressPercentsValueView = findViewById(R.id.start_activity_percents_value);
        progressPercentsSignView = findViewById(R.id.start_activity_percents_sign);
        ipHintView = findViewById(R.id.start_activity_ip_hint_view);
        ipSelector = findViewById(R.id.start_activity_ip_selector);
        connectButton = findViewById(R.id.start_activity_connect_button);
        errorHeadingView = findViewById(R.id.start_activity_error_heading_view);
        errorTitleView = findViewById(R.id.start_activity_error_title_view);
        errorDescView = findViewById(R.id.start_activity_error_desc_view);
        understoodButton = findViewById(R.id.start_activity_understood_button);
        cantConnectHintView = findViewById(R.id.start_activity_cant_connect_hint);
        cancelButton = findViewById(R.id.start_activity_cancel_button);

        areOwnViewsSetUp = true;
    }

    private void fadeViewIn(View view) {
        // A running fade-out ends here, so its listener's GONE comes before the checks below and
        // not after this fade-in has started.
        view.animate().cancel();
        // A visible view at full alpha is left alone. A view that is not visible starts from alpha
        // 0, and a visible, partly faded view animates from its current alpha.
        int viewVisibility = view.getVisibility();

        if (viewVisibility == View.VISIBLE) {
            float currentAlpha = view.getAlpha();
            if (currentAlpha == 1f) {
                return;
            }
        } else {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }

        view.clearAnimation();

        // Passing an empty listener replaces any GONE listener left from fadeViewOut, so this 667
        // ms fade-in ends with the view visible.
        view.animate().alpha(1f)
                .setDuration(667L)
                .setListener(new AnimatorListenerAdapter() {
                });
    }

    private void fadeViewOut(View view) {
        // A GONE view needs nothing, and a fully transparent one is hidden at once without
        // animating.
        if (view.getVisibility() == View.GONE) {
            return;
        }

        float currentAlpha = view.getAlpha();

        if (currentAlpha == 0f) {
            view.setVisibility(View.GONE);
            return;
        }

        view.clearAnimation();

        // setListener replaces any listener left on this view's animator; fadeViewIn and
        // shiftAndFade cancel a running fade-out first, so its GONE can't follow their fade-in.
        view.animate().alpha(0f)
                .setDuration(333L)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Fade-in entry point; yShift is where the view starts, and startDelay is in milliseconds.
     */
    private void unshiftAndFadeIn(View view, int yShift, int startDelay, Runnable onComplete) {
        shiftAndFade(view, yShift, startDelay, true, onComplete);
    }

    /**
     * Shorthand with no delay and no completion callback.
     */
    private void unshiftAndFadeIn(View view, int yShift) {
        unshiftAndFadeIn(view, yShift, 0, null);
    }

    /**
     * Fade-out entry point; yShift is where the view ends before it becomes GONE.
     */
    private void shiftAndFadeOut(View view, int yShift) {
        shiftAndFade(view, yShift, 0, false, null);
    }

    private void shiftAndFade(View view, int yShift, int startDelay, boolean fadeIn,
                              Runnable onComplete) {
        // Cancelling first lets an earlier animation's end listener run now, so its GONE can't
        // land after this one sets the view visible.
        view.animate().cancel();
        view.clearAnimation();

        // A fade-in forces the view visible. A fade-out leaves visibility alone until its end
        // listener sets GONE.
        if (fadeIn) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
        }

        float startAlpha, endAlpha;
        int startTranslation, endTranslation;
        BaseInterpolator interpolator;

        // fading in moves the view from the shifted position back into place; fading out moves it away
        if (fadeIn) {
            startAlpha = 0f;
            endAlpha = 1f;
            startTranslation = yShift;
            endTranslation = 0;
            interpolator = new DecelerateInterpolator();
        } else {
            startAlpha = 1f;
            endAlpha = 0f;
            startTranslation = 0;
            endTranslation = yShift;
            interpolator = new AccelerateInterpolator();
        }

        // The start pose is applied at once, even if the view was mid-animation. For example,
        // unshiftAndFadeIn with SHIFT_UP starts at alpha 0 and translationY -9999, then
        // decelerates to 0 and alpha 1 over 850 ms.
        view.setAlpha(startAlpha);
        view.setTranslationY(startTranslation);

        view.animate().alpha(endAlpha).translationY(endTranslation)
                .setStartDelay(startDelay)
                .setDuration(850L)
                .setInterpolator(interpolator)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // onAnimationEnd also fires when a later call cancels this animation, so
                        // the GONE and the completion callback can run before the motion finishes.
                        if (!fadeIn) view.setVisibility(View.GONE);
                        if (onComplete != null) onComplete.run();
                    }
                });
    }

    private void proceedToMainActivity() {
        // The observer is removed first so no player change reaches a handler while the activity
        // finishes.
        playerService.deleteObserver(playerServiceObserver);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void forgetDeviceAndFinishForcefully() {
        // Stops listening, drops the connection, clears the saved IP and turns autosearch off,
        // then hands over to AstManager to end the app.
        playerService.deleteObserver(playerServiceObserver);
        playerService.disconnect();
        settingsModel.setIPAddress(null);
        settingsModel.setAutosearchEnabled(false);
        AstManager.terminateActivityAndApplication(StartActivity.this);
    }


    //
    // Back button actions
    //

    private void defaultOnBackPressed() {
        // playerService is null when onCreate returned early for orientation. Otherwise, any
        // connection other than DISCONNECTED is detached and dropped before the platform's back
        // handling runs.
        if (playerService != null && playerService.connectionState() != PlayerService.ConnectionState.DISCONNECTED) {
            playerService.deleteObserver(playerServiceObserver);
            playerService.disconnect();
        }

        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back presses go to the current handler, which may override the default exit.
        if (currentStateHandler != null) {
            currentStateHandler.onBackPressed();
        } else {
            defaultOnBackPressed();
        }
    }
}
