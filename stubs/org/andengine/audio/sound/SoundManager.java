/*
 * Stand-in for AndEngine GLES2 AnchorCenter's SoundManager (the engine is not rebuilt): keeps the
 * master volume; no audio is played.
 */
package org.andengine.audio.sound;

public class SoundManager {

    private float mMasterVolume = 1;

    public float getMasterVolume() {
        return mMasterVolume;
    }

    public void setMasterVolume(float masterVolume) {
        mMasterVolume = masterVolume;
    }
}
