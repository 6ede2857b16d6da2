/*
 * Stand-in for AndEngine GLES2 AnchorCenter's TouchEvent (the engine is not rebuilt): a touch in
 * scene coordinates with its MotionEvent action.
 */
package org.andengine.input.touch;

import android.view.MotionEvent;

public class TouchEvent {

    private final float mX;
    private final float mY;
    private final int mAction;

    private TouchEvent(float x, float y, int action) {
        mX = x;
        mY = y;
        mAction = action;
    }

    public static TouchEvent obtain(float x, float y, int action, int pointerId, MotionEvent motionEvent) {
        return new TouchEvent(x, y, action);
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public boolean isActionUp() {
        return mAction == MotionEvent.ACTION_UP;
    }
}
