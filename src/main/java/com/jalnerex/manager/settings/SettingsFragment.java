/*
 * Shows a settings screen whose yes/no selectors read and write the SettingsModel singleton, plus
 * details of the connected player device. The model is observed from onCreate to onDestroy.
 * onCreateView inflates the layout, wires the screen-on and Google Drive selectors, and fills in
 * address, model, serial and firmware only while PlayerService reports CONNECTED. The observer
 * keeps the Google Drive selector in step when that setting changes elsewhere.
 */
package com.jalnerex.manager.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalnerex.libcommon.R;
import com.jalnerex.manager.SettingsActivity;
import com.jalnerex.manager.player.BoardFirmwareInfo;
import com.jalnerex.manager.player.PlayerService;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Observer;

/** Allows the user to change settings. */
public class SettingsFragment extends Fragment {
    private SegmentedGroup mScreenAlwaysOnSelector;
    private SegmentedGroup mGdriveOnSelector; // whether to use Google Drive
    private SegmentedGroup mShowYoutubeListSelector;
    private SettingsModel mModel;

    /**
     * Only the Google Drive change is mirrored here. Checking the selector fires its listener,
     * which calls setUseGDrive with the value already stored, so it returns early without a second
     * notification.
     */
    private Observer mSettingsObserver = (observable, data) -> {
        if (SettingsModel.USE_GDRIVE_CHANGED.equals(data)) {
            mGdriveOnSelector.check(mModel.useGDrive() ? R.id.selector_yes : R.id.selector_no);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mModel = SettingsModel.instance();
        mModel.addObserver(mSettingsObserver);
        // Needed for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // The Observable keeps a reference to each observer, so this removal stops the singleton
        // from holding on to the fragment.
        mModel.deleteObserver(mSettingsObserver);
        super.onDestroy();
    }

    private boolean getSelectedBooleanValue(int selectorId) {
        // Any id other than the yes button reads as false, including -1 when nothing is checked.
        return (selectorId == R.id.selector_yes);
    }

    private void setSelectorBooleanValue(SegmentedGroup selector, boolean value) {
        selector.check(value ? R.id.selector_yes : R.id.selector_no);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout, view and string ids for this screen come from the app's own R, written out in
        // full. The yes/no button ids and version_noun come from the library R imported at the
        // top.
        View view = inflater.inflate(com.jalnerex.manager.R.layout.settings_fragment, container, false);

        mScreenAlwaysOnSelector = view.findViewById(com.jalnerex.manager.R.id.settings_screen_on);
        // The stored value is applied before the listener is attached, so setting up the screen
        // does not write back to the model.
        setSelectorBooleanValue(mScreenAlwaysOnSelector, mModel.isScreenAlwaysOn());
        mScreenAlwaysOnSelector.setOnCheckedChangeListener((group, checkedId) ->
                mModel.setScreenAlwaysOn(getSelectedBooleanValue(checkedId)));

        mGdriveOnSelector = view.findViewById(com.jalnerex.manager.R.id.settings_use_gdrive);
        setSelectorBooleanValue(mGdriveOnSelector, mModel.useGDrive());
        mGdriveOnSelector.setOnCheckedChangeListener((group, checkedId) ->
                mModel.setUseGDrive(getSelectedBooleanValue(checkedId)));

        {
            PlayerService service = PlayerService.instance();
            if (service.connectionState() == PlayerService.ConnectionState.CONNECTED) {
                String ip = service.hostname();
                if (ip != null) {
                    getTextView(view, com.jalnerex.manager.R.id.settings_device_ip).setText(ip);
                }
                BoardFirmwareInfo brdinfo = service.boardFirmwareInfo();
                if (brdinfo != null) {
                    getTextView(view, com.jalnerex.manager.R.id.settings_device_model).setText(brdinfo.model);
                    getTextView(view, com.jalnerex.manager.R.id.settings_device_serial).setText(brdinfo.serial);
                    // The minor number is zero-padded to two digits. For example, 1, 5 and 12 give
                    // "1.05.12" after the localized label.
                    getTextView(view, com.jalnerex.manager.R.id.settings_device_fwinfo).setText(String.format("%s: %d.%02d.%d",
                            getString(com.jalnerex.manager.R.string.settings_fwversion),
                            brdinfo.majorNumber, brdinfo.minorNumber, brdinfo.buildNumber));
                }
            }
        }

        // get the version
        String versionText = getResources().getString(R.string.version_noun)+" 2.5.31";
        TextView tv = view.findViewById(com.jalnerex.manager.R.id.version_text_view);
        tv.setText(versionText);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu depends on the host: the settings menu inside SettingsActivity, and the main
        // menu anywhere else.
        if (getActivity() instanceof SettingsActivity)
            inflater.inflate(com.jalnerex.manager.R.menu.menu_settings, menu);
        else
            inflater.inflate(com.jalnerex.manager.R.menu.menu_main, menu);
    }

    private static TextView getTextView(View root, int viewId) {
        return root.findViewById(viewId);
    }
}
