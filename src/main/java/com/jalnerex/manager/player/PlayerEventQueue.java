/*
 * First-in first-out store of pending player events, backed by a LinkedBlockingQueue so producers
 * and a consumer can use it from different threads.
 */
package com.jalnerex.manager.player;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class PlayerEventQueue {
    private Queue<PlayerEvent> mQueue = new LinkedBlockingQueue<>();

    public void put(PlayerEvent evt) {
        mQueue.add(evt);
    }

    public PlayerEvent poll() {
        // Returns null instead of waiting when the queue is empty.
        return mQueue.poll();
    }

    public int size() {
        return mQueue.size();
    }
}
