/*
 * The main screen, entered only when the player connection and the song database are ready;
 * otherwise it opens StartActivity and finishes. It hosts the catalog tabs, a player panel and,
 * where a resource allows, a reserve panel, and it resizes the player frame whenever the player
 * fragment's view state changes. The SharedViewModel's aggregated status drives recovery: it
 * dismisses dialogs when ready, opens the database after reconnecting, shows a mode error, or
 * makes a timed reconnect attempt, with a second attempt inside 30 seconds sending the user back
 * to StartActivity. Disconnect, quit and the settings result remove the view-model observers
 * before leaving.
 */
package com.jalnerex.manager;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.jalnerex.libcommon.GoogleActivity;
import com.jalnerex.libcommon.db.DBService;
import com.jalnerex.libcommon.db.SearchableSongService;
import com.jalnerex.libcommon.fragments.DialogUtils;
import com.jalnerex.manager.player.PlayerFragment;
import com.jalnerex.manager.player.PlayerService;
import com.jalnerex.manager.settings.SettingsModel;

import java.util.Observable;

public class MainActivity extends GoogleActivity {

    /**
     * Identifies the settings activity's result in onActivityResult.
     */
    private final static int REQUEST_CODE_SETTINGS_ACTIVITY = 558;

    /**
     * The host used for reconnect attempts. It is seeded from PlayerService in onCreate and
     * refreshed after a reconnect succeeds.
     */
    private String lastConnectionIP;
    /**
     * SystemClock.elapsedRealtime of the last reconnect attempt, starting at zero.
     */
    private long lastConnectionAttemptAt;
    /**
     * Set while reactAggregatedStatus runs, so a status arriving during handling is ignored.
     */
    private boolean isReactingToAggregatedStatus;
    private Handler handler;
    /**
     * The pending timeout check posted by tryReconnecting, removed in onDestroy.
     */
    private Runnable connectionTimeoutGuard;

    private Dialog mProgressDialog = null;
    private Dialog mAlertDialog = null;

    private SharedViewModel viewModel;
    private PlayerFragment playerFragment;
    private CatalogTabsFragment tabsFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both readiness checks run before setContentView and return early, leaving viewModel
        // null, which removeViewModelObservers checks for.
        if (PlayerService.instance().connectionState() != PlayerService.ConnectionState.CONNECTED) {
            switchToStartActivity();
            return;
        }
        SearchableSongService.DBStatus dbStatus = DBService.instance().dbStatus();
        if (dbStatus.status() != SearchableSongService.Status.READY) {
            switchToStartActivity();
            return;
        }
        lastConnectionIP = PlayerService.instance().hostname();

        setContentView(R.layout.activity_main);

        viewModel = new ViewModelProvider(this).get(SharedViewModel.class);
        // Applies the current value once, and the observer below then follows later changes.
        keepScreenOn(viewModel.screenIsAlwaysOn.getValue());
        viewModel.screenIsAlwaysOn.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean value) {
                keepScreenOn(value);
            }
        });

        viewModel.status.observe(this, new Observer<SharedViewModel.AggregatedStatus>() {
            @Override
            public void onChanged(SharedViewModel.AggregatedStatus aggregatedStatus) {
                reactAggregatedStatus(aggregatedStatus);
            }
        });

        if (getResources().getBoolean(R.bool.portrait_only)) {
            //Set orientaion to portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Sizes the status-bar placeholder to the top status-bar inset and returns the insets
        // unconsumed, so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.statusbar_placeholder), (view, windowInsets) -> {
            int topInset = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            view.getLayoutParams().height = topInset;
            view.setLayoutParams(view.getLayoutParams());
            return windowInsets;
        });

        // При первом запуске (когда сохсраненное состояние не существует) инициализируем вкладки
        if (getSupportFragmentManager().findFragmentByTag("content_fragment") == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            Fragment newFragment = new CatalogTabsFragment();
            fragmentTransaction.replace(R.id.content_fragment, newFragment, "content_fragment");

            Fragment playerFragment = new PlayerFragment();
            fragmentTransaction.replace(R.id.player_frame, playerFragment);

            // The reserve fragment is added only when the reserve_always_visible resource is true.
            if (getResources().getBoolean(R.bool.reserve_always_visible)) {
                Fragment reserveFragment = new ReserveFragment();
                fragmentTransaction.replace(R.id.reserve_fragment_stub, reserveFragment);
            }

            fragmentTransaction.commit();
        }
        // The second argument is true for the initial application and false for changes delivered
        // by the observer.
        reflectUseGdriveSetting(viewModel.useGDriveOn.getValue(), true);
        viewModel.useGDriveOn.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean value) {
                reflectUseGdriveSetting(value, false);
            }
        });
    }

    @Override
    protected void onDestroy() {
        hideAnyDialogs();
        // Cancels a pending reconnect check so it cannot switch activities after this one is
        // destroyed.
        if (handler != null && connectionTimeoutGuard != null) {
            handler.removeCallbacks(connectionTimeoutGuard);
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        viewModel.reflectActivityStart();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Fragments are looked up after resume, once the transaction committed in onCreate has
        // run.
        playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.player_frame);
        if (playerFragment == null) {
            Log.d("Player observer", "something goes wrong");
            return;
        }

        // Every view-state notification from the player fragment resizes the player frame.
        playerFragment.viewState().addObserver(new java.util.Observer() {
            @Override
            public void update(Observable observable, Object o) {
                Log.d("Player observer", "observe!");
                updatePlayerFragmentSize();
            }
        });

        tabsFragment = (CatalogTabsFragment)getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        // A tab change brings a hidden player back as minimized.
        tabsFragment.currentTabObservable().addObserver(new java.util.Observer() {
            @Override
            public void update(Observable observable, Object o) {
                Log.d("Main Activity", "Process current tab changed");
                if (playerFragment.viewState().size() == PlayerFragment.Size.HIDDEN) {
                    playerFragment.viewState().setSize(PlayerFragment.Size.MINIMIZED);
                }
            }
        });

        //Устанавливаем отображение виджета как надо
        updatePlayerFragmentSize();
    }

    /**
     * The menu itself comes from the superclass; returning true keeps it shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Заведем сокращ.перем.
        int id = item.getItemId();

        //В случае меню настроек...
        if (id == R.id.menu_action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);   //Запускаем SettingsActivity
            startActivityForResult(intent, REQUEST_CODE_SETTINGS_ACTIVITY);
            return true;  //Сигнализируем, что мы отработали сами
        }

        //В случае меню отключения...
        if (id == R.id.menu_action_disconnect) {
            performActionDisconnect();
            return true;  //Сигнализируем, что мы отработали сами
        }

        //В случае меню выхода...
        if (id == R.id.menu_action_quit) {
            performActionQuit();
            return true;  //Сигнализируем, что мы отработали сами
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Settings can request a disconnect or a quit through the "action" extra, and a missing
        // extra reads as 0.
        if ((requestCode == REQUEST_CODE_SETTINGS_ACTIVITY) && (resultCode == RESULT_OK) && (data != null)) {
            int action = data.getIntExtra("action", 0);
            if (action == SettingsActivity.ACTION_DISCONNECT) {
                performActionDisconnect();
            } else if (action == SettingsActivity.ACTION_QUIT) {
                performActionQuit();
            }
        }
    }

    private void performActionDisconnect() {
        // Clears the saved address and turns auto-search off before closing the connection and the
        // database, then returns to StartActivity.
        SettingsModel settingsModel = SettingsModel.instance();
        settingsModel.setIPAddress(null);
        settingsModel.setAutosearchEnabled(false);
        removeViewModelObservers();
        PlayerService.instance().disconnect();
        DBService.instance().closeDatabase();
        switchToStartActivity();
    }

    private void performActionQuit() {
        // Observers are removed before the activity and application are terminated.
        removeViewModelObservers();
        AstManager.terminateActivityAndApplication(this);
    }

    @Override
    public void onBackPressed() {
        playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.player_frame);
        if (playerFragment.viewState().size() == PlayerFragment.Size.MAXIMIZED) {
            //Если состояние плеера равно maximized, при нажатии BACK обрабатываем так же,
            //как если бы либо был нажат " ^ " (то есть в minimize),
            //либо перевели сдвигом наклейку из положения maximize в minimize
            playerFragment.viewState().setSize(PlayerFragment.Size.MINIMIZED);
        } else {
            //Если максимизировано не было, - обрабатываем по умолчанию
            super.onBackPressed();
        }
    }

    private void reactAggregatedStatus(SharedViewModel.AggregatedStatus aggregatedStatus) {
        // The flag is cleared after the switch, so only statuses arriving during handling are
        // dropped.
        if (isReactingToAggregatedStatus) {
            return;
        }
        isReactingToAggregatedStatus = true;
        // If we reached ready state - dismiss any messages
        // If we are downloading databases or finished scanning - go back to the start activity
        // If we are finished connecting - start db opening
        // If there is NonKaraokeError, it should be shown immediately
        // If we didn't connect - try forcefully reconnecting

        switch (aggregatedStatus) {
            case OK:
                hideAnyDialogs();
                break;
            case Downloading:
            case ScanningFinished:
                switchToStartActivity();
                break;
            case Connected:
                tryOpeningDatabase();
                break;
            case ErrorNonKaraokeMode:
                onNonKaraokeModeError();
                break;
            case DisconnectedOrError:
                tryReconnecting();
                break;
            default:
                break;
        }
        isReactingToAggregatedStatus = false;
    }

    private void hideAnyDialogs() {
        AstManager.dismissFavoritesRemovalDialog();
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void removeViewModelObservers() {
        if (viewModel == null) {
            return;
        }
        viewModel.status.removeObservers(this);
        viewModel.useGDriveOn.removeObservers(this);
        viewModel.screenIsAlwaysOn.removeObservers(this);
    }

    private void switchToStartActivity() {
        removeViewModelObservers();
        Intent startIntent = new Intent(this, StartActivity.class);  //Запускаем StartActivity
        startActivity(startIntent);
        finish();
    }

    /**
     * Requires a connected player and throws IllegalStateException otherwise. If the database
     * cannot start opening, it closes the database, disconnects and returns to StartActivity.
     * Otherwise it shows a progress dialog that the OK status later dismisses through
     * hideAnyDialogs.
     */
    private void tryOpeningDatabase() {
        PlayerService playerService = PlayerService.instance();
        if (playerService.connectionState() != PlayerService.ConnectionState.CONNECTED) {
            throw new IllegalStateException();  //Кидаем исключение
        }
        DBService dbService = DBService.instance();
        if (!dbService.startOpeningDatabase (playerService.getEffectiveBlacklist())) {
            dbService.closeDatabase();
            playerService.disconnect();
            switchToStartActivity();
            //Если безуспешно - обрываем соединение и запускаем StartActivity
            return;
        }
        hideAnyDialogs();
        //Устанавливаем диалог прогресса
        mProgressDialog = DialogUtils.showProgressDialog(this, R.string.start_activity_reading_db);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    private void tryReconnecting() {
        PlayerService playerService = PlayerService.instance();
        // A player already in ERROR is left as it is; any other state is disconnected before
        // reconnecting.
        if (playerService.connectionState() != PlayerService.ConnectionState.ERROR) {
            playerService.disconnect();
        }
        // The timestamp is updated even when falling back. For example, attempts at 100000 and
        // 120000 ms give a delta of 20000, below 30000, so the second attempt goes to
        // StartActivity. On the first attempt the delta is the whole uptime, because
        // lastConnectionAttemptAt starts at 0.
        long now = SystemClock.elapsedRealtime();
        long delta = now - lastConnectionAttemptAt;
        lastConnectionAttemptAt = now;
        //If it was less than 30 seconds since last try, or something strange with ip-address - drop to startActivity
        if (delta < 30000 || !SettingsModel.checkValidIP(lastConnectionIP)) {
            switchToStartActivity();
            return;
        }

        hideAnyDialogs();
        //Устанавливаем диалог прогресса
        mProgressDialog = DialogUtils.showProgressDialog(this, R.string.reestablishing_connection);
        mProgressDialog.setCanceledOnTouchOutside(false);

        // A main-looper handler is created on first use and then reused.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // The check runs 5000 ms after the connect call. If the player is not connected by then,
        // it returns to StartActivity; otherwise it records the host actually connected to.
        connectionTimeoutGuard = () ->{
            if (playerService.connectionState() != PlayerService.ConnectionState.CONNECTED) {
                switchToStartActivity();  //Если безуспешно - StartActivity
                return;
            }
            lastConnectionIP = playerService.hostname();
        };
        handler.postDelayed(connectionTimeoutGuard, 5000);
        playerService.connect(lastConnectionIP);
    }

    private void onNonKaraokeModeError() {
        hideAnyDialogs();

        // A modal error whose positive button only closes the dialog, and touches outside do not
        // cancel it.
        mAlertDialog = DialogUtils.newAlertDialogBuilder(this)
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.switch_mode))
                .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
                })
                .show();
        mAlertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Позволяет в активити устанавливать флаг, предотвращающий гашение экрана
     *
     * @param isOn Нужно ли не гасить экран (true), или не нужно.
     */
    private void keepScreenOn(boolean isOn) {
        Log.d(MainActivity.class.getSimpleName(), "keepScreenOn "+String.valueOf(isOn));
        if (isOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // Если не надо (false), то мы снимает признак
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void updatePlayerFragmentSize() {
        Log.d("Main Activity", "updatePlayerFragmentSize");
        // The fragment gives a dp height for the current size, and applyDimension scales it by
        // display density. For example, 60 dp becomes 120 px at density 2.0.
        PlayerFragment.Size size = playerFragment.viewState().size();
        int height = playerFragment.sizeHeight(size);
        height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());

        FrameLayout playerFrame = findViewById(R.id.player_frame);
        int origHeight = playerFrame.getHeight();
        //Если FrameLayout = 0 (например, при запуске),
        // либо новый размер задан hidden (т е собираемся прятать), то просто ставим
        // новый размер сразу без анимации
        if (size == PlayerFragment.Size.HIDDEN || origHeight == 0) {
            ViewGroup.LayoutParams playerParams = playerFrame.getLayoutParams();
            playerParams.height = height;
            playerFrame.setLayoutParams(playerParams);
        } else {
            //Иначе - анимируем переход
            ValueAnimator heightAnimator = ValueAnimator.ofInt(origHeight, height);
            // Animates from the frame's current pixel height to the target over 333 ms.
            heightAnimator.setDuration(333);
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // Each animation frame writes the interpolated height into the layout params
                    // and reassigns them so the frame is laid out again.
                    Integer animatedHeight = (Integer) animator.getAnimatedValue();
                    ViewGroup.LayoutParams playerParams = playerFrame.getLayoutParams();
                    playerParams.height = animatedHeight;
                    playerFrame.setLayoutParams(playerParams);
                }
            });
            heightAnimator.start();
        }
    }

    @Override
    protected void setUseGDrive(boolean switchOn) {
        // Forwards the Google Drive switch to the shared view model.
        viewModel.setUseGdrive(switchOn);
    }

    @Override
    public boolean shouldShowYoutubeSearchList() {
        return SettingsModel.instance().showYoutubeSearchList();
    }

    @Override
    protected String getFileProviderAuthority() {
        // A fixed FileProvider authority. It must match the authority the FileProvider is declared
        // with.
        return "com.jalnerex.manager.sharing";
    }

    @Override
    protected SearchableSongService.DBStatus getDatabaseStatusObservable() {
        // The database status is read from DBService.
        return DBService.instance().dbStatus();
    }
}
