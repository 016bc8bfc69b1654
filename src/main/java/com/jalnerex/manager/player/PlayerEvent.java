package com.jalnerex.manager.player;

/**
 * Defines an operation requested by player
 */
public interface PlayerEvent {

    /**
     * Implementations apply their stored data to PlayerService.instance().
     */
    void process();
}
