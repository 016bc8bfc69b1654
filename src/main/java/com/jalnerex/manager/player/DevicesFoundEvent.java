/*
 * Wraps the device list from a discovery pass and hands it to the player service when processed.
 */
package com.jalnerex.manager.player;

public class DevicesFoundEvent implements PlayerEvent {
    final PlayerService.DeviceInfo[] devices;

    DevicesFoundEvent(final PlayerService.DeviceInfo[] devices) {
        this.devices = devices;
    }

    @Override
    public void process() {
        PlayerService.instance().takeFoundDevices(devices);
    }
}
