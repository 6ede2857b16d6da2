/*
 * Stand-in for AndEngine GLES2 AnchorCenter's Sound (the engine is not rebuilt): no audio; it
 * counts its plays.
 */
package org.andengine.audio.sound;

public class Sound {

    private int mPlayCount;

    public void play() {
        mPlayCount++;
    }

    public int getPlayCount() {
        return mPlayCount;
    }
}
