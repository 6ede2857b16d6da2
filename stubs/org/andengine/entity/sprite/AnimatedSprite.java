/*
 * Stand-in for AndEngine GLES2 AnchorCenter's AnimatedSprite (the engine is not rebuilt). animate
 * steps through the tiled region's frames, frameDurationMs each, once or looping, as the sprite
 * is updated; the listener hears onAnimationStarted and frame 0 on the first update, each frame
 * change (old, new), each finished loop of a looping animation and, when a single run ends,
 * onAnimationFinished.
 */
package org.andengine.entity.sprite;

import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Frame changes reach only the listener. The engine's animated sprite sets its current tile index
 * as frames advance, but nothing here tracks a shown tile.
 */
public class AnimatedSprite extends Sprite {

    public interface IAnimationListener {
        void onAnimationStarted(AnimatedSprite animatedSprite, int initialLoopCount);

        void onAnimationFrameChanged(AnimatedSprite animatedSprite, int oldFrameIndex, int newFrameIndex);

        void onAnimationLoopFinished(AnimatedSprite animatedSprite, int remainingLoopCount, int initialLoopCount);

        void onAnimationFinished(AnimatedSprite animatedSprite);
    }

    private static final int LOOP_CONTINUOUS = -1;

    private final int mFrameCount;
    private IAnimationListener mListener;
    private long mFrameNanos;
    private long mProgress;
    private int mLoopCount;
    private int mRemainingLoops;
    private int mFrame;
    private boolean mRunning;
    private boolean mStartedFired;

    public AnimatedSprite(float x, float y, TiledTextureRegion region, VertexBufferObjectManager vbom) {
        super(x, y, region, vbom);
        mFrameCount = region.getTileCount();
    }

    public AnimatedSprite(float x, float y, float width, float height, TiledTextureRegion region, VertexBufferObjectManager vbom) {
        super(x, y, width, height, region, vbom);
        mFrameCount = region.getTileCount();
    }

    public void animate(long frameDurationMs, boolean loop) {
        animate(frameDurationMs, loop, null);
    }

    /**
     * The engine also offers overloads with per-frame durations and loop counts. This stub plays
     * only once or endlessly, with one duration for every frame.
     */
    public void animate(long frameDurationMs, boolean loop, IAnimationListener listener) {
        mFrameNanos = frameDurationMs * 1000000L;
        mLoopCount = loop ? LOOP_CONTINUOUS : 0;
        mRemainingLoops = mLoopCount;
        mListener = listener;
        mProgress = 0;
        mFrame = 0;
        mStartedFired = false;
        mRunning = true;
    }

    public void stopAnimation() {
        mRunning = false;
    }

    @Override
    protected void onManagedUpdate(float secondsElapsed) {
        super.onManagedUpdate(secondsElapsed);
        if (!mRunning) {
            return;
        }
        IAnimationListener listener = mListener;
        if (!mStartedFired) {
            mStartedFired = true;
            if (listener != null) {
                listener.onAnimationStarted(this, mLoopCount);
                listener.onAnimationFrameChanged(this, -1, 0);
            }
        }
        mProgress += (long) (secondsElapsed * 1e9);
        long duration = mFrameNanos * mFrameCount;
        while (mProgress > duration) {
            mProgress -= duration;
            if (mLoopCount != LOOP_CONTINUOUS && --mRemainingLoops < 0) {
                break;
            }
            if (listener != null) {
                listener.onAnimationLoopFinished(this, mRemainingLoops, mLoopCount);
            }
        }
        if (mLoopCount == LOOP_CONTINUOUS || mRemainingLoops >= 0) {
            int frame = (int) Math.min(mProgress / mFrameNanos, mFrameCount - 1);
            if (frame != mFrame && listener != null) {
                listener.onAnimationFrameChanged(this, mFrame, frame);
            }
            mFrame = frame;
        } else {
            mRunning = false;
            if (listener != null) {
                listener.onAnimationFinished(this);
            }
        }
    }
}
