/*
 * Holds a microphone effect name, level, volume and version; each process call wraps them in a new
 * MicState and passes it to the player service.
 */
package com.jalnerex.manager.player;

public class PlayerEventMicEffect implements PlayerEvent {
    private String mEffectName;
    private int mEffectLevel;
    private int mEffectVolume;
    private int mVersion;

    PlayerEventMicEffect(String effectName, int level, int volume, int version) {
        mEffectName = effectName;
        mEffectLevel = level;
        mEffectVolume = volume;
        mVersion = version;
    }

    @Override
    public void process() {
        PlayerService.instance().setMicState(new MicState(mEffectName, mEffectLevel, mEffectVolume, mVersion));
    }
}
