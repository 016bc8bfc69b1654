/*
 * Carries a sound parameter id and its value from the player.
 */
package com.jalnerex.manager.player;

public class PlayerEventSoundEffect implements PlayerEvent {
    int mEffect;
    int mValue;

    public PlayerEventSoundEffect(int effect, int value) {
        mEffect = effect;
        mValue = value;
    }

    @Override
    public void process() {
        // Only the volume parameter is acted on; an event for any other parameter has no effect.
        if (PlayerService.SoundParameter.VOLUME.getValue() == mEffect) {
            PlayerService.instance().volumeChanged(mValue);
        }
    }
}
