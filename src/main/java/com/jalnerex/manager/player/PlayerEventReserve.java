/*
 * Carries an array of reserved song numbers and passes it to the player service when processed.
 */
package com.jalnerex.manager.player;

public class PlayerEventReserve implements PlayerEvent {

    private int[] mReserve;

    PlayerEventReserve(int[] reserve) {
        mReserve = reserve;
    }

    @Override
    public void process() {
        PlayerService.instance().setReserve(mReserve);
    }
}
