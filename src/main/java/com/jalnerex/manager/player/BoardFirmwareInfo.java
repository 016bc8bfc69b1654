/*
 * Immutable record of a board's firmware version numbers, board id, serial and model, compared by
 * value so that two reports with equal fields count as the same.
 */
package com.jalnerex.manager.player;

public class BoardFirmwareInfo {
    public final int majorNumber;
    public final int minorNumber;
    public final int buildNumber;
    public final int boardId;
    public final String serial;
    public final String model;

    public BoardFirmwareInfo(int majorNumber, int minorNumber, int buildNumber, int boardId, String serial, String model) {
        this.majorNumber = majorNumber;
        this.minorNumber = minorNumber;
        this.buildNumber = buildNumber;
        this.boardId = boardId;
        this.serial = serial;
        this.model = model;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BoardFirmwareInfo that = (BoardFirmwareInfo) o;

        // All six fields must match; serial and model are dereferenced directly, so a null serial
        // or model on this object throws here.
        return majorNumber == that.majorNumber && minorNumber == that.minorNumber && buildNumber == that.buildNumber && boardId == that.boardId && serial.equals(that.serial) && model.equals(that.model);
    }

    @Override
    public int hashCode() {
        // Folds the fields in the same order as equals with the usual 31 multiplier, so equal
        // objects get equal hashes; overflow simply wraps.
        return ((((majorNumber * 31 + minorNumber) * 31 + buildNumber) * 31 + boardId) * 31 + serial.hashCode()) * 31 + model.hashCode();
    }
}
