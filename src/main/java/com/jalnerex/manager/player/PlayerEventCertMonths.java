/*
 * Collects month intervals through addInterval before processing, then hands the whole range to
 * the player service as the certified months.
 */
package com.jalnerex.manager.player;

public class PlayerEventCertMonths implements PlayerEvent {
    private MonthRange range = new MonthRange();
    public void addInterval(int begin, int end) {
        range.addInteval(begin, end);
    }

    @Override
    public void process() {
        PlayerService.instance().setCertifiedMonths(range);
    }
}
