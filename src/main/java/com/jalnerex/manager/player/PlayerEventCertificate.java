/*
 * Carries a flag for whether CDG is enabled; processing logs it and passes it to the player
 * service.
 */
package com.jalnerex.manager.player;

import android.util.Log;

public class PlayerEventCertificate implements PlayerEvent {
    private boolean cdgEnabled;
    public PlayerEventCertificate(boolean cdgEnabled) {
        this.cdgEnabled = cdgEnabled;
    }

    @Override
    public void process() {
        Log.d("Event", "Set CDG enabled " + cdgEnabled);
        PlayerService.instance().setCdgEnabled(cdgEnabled);
    }
}
