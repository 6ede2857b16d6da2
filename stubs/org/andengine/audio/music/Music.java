/*
 * Stand-in for AndEngine GLES2 AnchorCenter's Music (the engine is not rebuilt): no audio; it
 * keeps whether it is playing or released, and as in the engine it can't be used once
 * released.
 */
package org.andengine.audio.music;

public class Music {

    private boolean mPlaying;
    private boolean mReleased;

    public void setLooping(boolean looping) {
        assertNotReleased();
    }

    public void play() {
        assertNotReleased();
        mPlaying = true;
    }

    public void pause() {
        assertNotReleased();
        mPlaying = false;
    }

    public void stop() {
        assertNotReleased();
        mPlaying = false;
    }

    public void release() {
        assertNotReleased();
        mPlaying = false;
        mReleased = true;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public boolean isReleased() {
        return mReleased;
    }

    private void assertNotReleased() {
        if (mReleased) {
            throw new IllegalStateException("Music already released");
        }
    }
}
