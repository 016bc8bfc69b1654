/*
 * Creates one event object per kind of player report, so callers build events without naming the
 * concrete classes. Each method only constructs; nothing reaches the player service until the
 * returned event's process runs. Error codes are split here into runtime errors, which leave the
 * connection state alone, and other errors, which move it to ERROR.
 */
package com.jalnerex.manager.player;

public class PlayerEventFactory {

    public PlayerEvent createConnectedStatusEvent() {
        return new PlayerEventStatus(PlayerService.ConnectionState.CONNECTED);
    }

    public PlayerEvent createDisconnectedStatusEvent() {
        return new PlayerEventStatus(PlayerService.ConnectionState.DISCONNECTED);
    }

    public PlayerEvent createDevicesFoundEvent(PlayerService.DeviceInfo[] devices) {
        return new DevicesFoundEvent(devices);
    }

    public PlayerEvent createBlacklistListEvent(final int[] songs) {
        return new BlacklistListEvent(songs);
    }

    public PlayerEvent createBlacklistStateEvent(final boolean value) {
        return new BlacklistStateEvent(value);
    }

    public PlayerEvent createErrorStatusEvent(int code) {
        PlayerEvent evt;
        // PlayerService.Error.isARuntimeError decides the split: a runtime error records the code
        // but keeps the connection as it is, any other code also sets the ERROR state.
        if (PlayerService.Error.isARuntimeError(code)) {
            evt = new PlayerEventRuntimeError(code);
        }
        else {
            evt = new PlayerEventError(code);
        }

        return evt;
    }

    /**
     * Returns an empty range; intervals are added through PlayerEventCertMonths.addInterval, which
     * needs a cast because the return type is PlayerEvent.
     */
    public PlayerEvent createCertMonthsEvent() {
        return new PlayerEventCertMonths();
    }

    /**
     * Any positive value enables CDG; zero or negative disables it, so 2 gives true while 0 or -1
     * gives false.
     */
    public PlayerEvent createCertificateEvent(int value) {
        return new PlayerEventCertificate(value > 0);
    }

    public PlayerEvent createDownloadingStatusEvent(int progress) {
        return new PlayerEventDownloading(progress);
    }

    public PlayerEvent createSoundEffectEvent(int effect, int value) {
        return new PlayerEventSoundEffect(effect, value);
    }

    /**
     * played equal to 1 means playing and any other value means stopped; the time left is worked
     * out from length and position inside the event.
     */
    public PlayerEvent createPlayerStateEvent(int played, int position, int length, int songId, int key, int tempo, int melody) {
        return new PlayerEventState(played, position, length, songId, key, tempo, melody);
    }

    public PlayerEvent createPlayerStateLongEvent(final String title, final String artist, int songId) {
        return new PlayerEventStateLong(title, artist, songId);
    }

    public PlayerEvent createMicEffectEvent(String effect, int level, int volume, int version) {
        return new PlayerEventMicEffect(effect, level, volume, version);
    }

    public PlayerEvent createReserveListEvent(int[] reserve) {
        return new PlayerEventReserve(reserve);
    }

    public PlayerEvent createFWInfoEvent(int majorNumber, int minorNumber, int buildNumber, int boardId, String serial, String model) {
        return new PlayerEventFWInfo(majorNumber, minorNumber, buildNumber, boardId, serial, model);
    }
}
