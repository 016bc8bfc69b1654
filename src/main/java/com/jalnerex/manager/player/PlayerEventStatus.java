/*
 * Base status event: processing sets the player service's connection state to the value given at
 * construction, and subclasses build on it.
 */
package com.jalnerex.manager.player;

public class PlayerEventStatus implements PlayerEvent {

    PlayerService.ConnectionState state;

    public PlayerEventStatus(PlayerService.ConnectionState connectionState) {
        state = connectionState;
    }

    @Override
    public void process() {
        PlayerService.instance().setConnectionState(state);
    }
}
