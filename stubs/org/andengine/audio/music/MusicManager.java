/*
 * Stand-in for AndEngine GLES2 AnchorCenter's MusicManager (the engine is not rebuilt): keeps the
 * master volume; no audio is played.
 */
package org.andengine.audio.music;

public class MusicManager {

    private float mMasterVolume = 1;

    public float getMasterVolume() {
        return mMasterVolume;
    }

    public void setMasterVolume(float masterVolume) {
        mMasterVolume = masterVolume;
    }
}
