/*
 * Stand-in for AndEngine GLES2 AnchorCenter's TimerHandler (the engine is not rebuilt): calls back
 * once the given seconds have passed in its updates; with autoReset, again every such period.
 */
package org.andengine.engine.handler.timer;

import org.andengine.engine.handler.IUpdateHandler;

public class TimerHandler implements IUpdateHandler {

    private final float mSeconds;
    private final boolean mAutoReset;
    private final ITimerCallback mCallback;
    private float mElapsed;
    private boolean mTriggered;

    public TimerHandler(float seconds, boolean autoReset, ITimerCallback callback) {
        mSeconds = seconds;
        mAutoReset = autoReset;
        mCallback = callback;
    }

    @Override
    public void onUpdate(float secondsElapsed) {
        if (mAutoReset) {
            mElapsed += secondsElapsed;
            while (mElapsed >= mSeconds) {
                mElapsed -= mSeconds;
                mCallback.onTimePassed(this);
            }
        } else if (!mTriggered) {
            mElapsed += secondsElapsed;
            if (mElapsed >= mSeconds) {
                mTriggered = true;
                mCallback.onTimePassed(this);
            }
        }
    }

    @Override
    public void reset() {
        mTriggered = false;
        mElapsed = 0;
    }
}
