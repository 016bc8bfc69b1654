/*
 * Holds one on/off flag and, when processed, passes it to the player service to switch the
 * blacklist.
 */
package com.jalnerex.manager.player;

public class BlacklistStateEvent implements PlayerEvent {
    private final boolean enabled;

    BlacklistStateEvent(final boolean state) {
        this.enabled = state;
    }

    @Override
    public void process() {
        PlayerService.instance().setBlacklistEnabled(enabled);
    }

}
