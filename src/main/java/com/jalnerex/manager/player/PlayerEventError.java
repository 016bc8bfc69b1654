/*
 * A status event that records a device error code and then moves the connection state to ERROR.
 */
package com.jalnerex.manager.player;

public class PlayerEventError extends PlayerEventStatus {

    private int mErrorCode;

    public PlayerEventError(int code) {
        super(PlayerService.ConnectionState.ERROR);
        mErrorCode = code;
    }

    @Override
    public void process() {
        // The error code is stored before the state change is applied.
        PlayerService.instance().setDeviceError(mErrorCode);
        super.process();
    }

}
