/*
 * Reports a device error while the player stays connected.
 */
package com.jalnerex.manager.player;

public class PlayerEventRuntimeError extends PlayerEventStatus {

    private int error;

    public PlayerEventRuntimeError(final int error) {
        // runtime error means that Player is connected.
        super(PlayerService.ConnectionState.CONNECTED);
        this.error = error;
    }

    @Override
    public void process() {
        // super.process() is not called, so the CONNECTED state given to the constructor is never
        // applied; only the error code is stored.
        PlayerService.instance().setDeviceError(error);
    }

}
