/*
 * Builds a firmware info record from the reported numbers, serial and model at construction time,
 * and passes it to the player service when processed.
 */
package com.jalnerex.manager.player;

public class PlayerEventFWInfo implements PlayerEvent {
    private BoardFirmwareInfo boardInfo;

    public PlayerEventFWInfo(int majorNumber, int minorNumber, int buildNumber, int boardId, String serial, String model) {
        boardInfo = new BoardFirmwareInfo(majorNumber, minorNumber, buildNumber, boardId, serial, model);
    }

    @Override
    public void process() {
        PlayerService.instance().setBoardFirmwareInfo(boardInfo);
    }
}
