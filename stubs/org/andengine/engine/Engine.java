/*
 * Stand-in for AndEngine GLES2 AnchorCenter's Engine (the engine is not rebuilt). It draws
 * nothing. While started it ticks on the main looper about 60 times a second of
 * SystemClock.uptimeMillis() time (so idling Robolectric's paused main looper plays the game
 * forward); each tick runs the runOnUpdateThread runnables, then the engine's update handlers,
 * then the current scene (its update handlers, then its entity tree). A touch on the view goes,
 * scaled to the camera with y upwards, to the current scene's touch areas.
 */
package org.andengine.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.andengine.audio.music.MusicManager;
import org.andengine.audio.sound.SoundManager;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Updates run as a Handler callback on the main looper, while the engine starts its own update
 * thread. In this stub, runnables, update handlers, scene updates and touches therefore all run on
 * the main thread, one after another.
 */
public class Engine implements View.OnTouchListener {

    private static final long TICK_MS = 1000 / 60;

    private final Camera mCamera;
    private final List<IUpdateHandler> mUpdateHandlers = new ArrayList<>();
    private final List<Runnable> mRunnables = new ArrayList<>();
    private final SoundManager mSoundManager = new SoundManager();
    private final MusicManager mMusicManager = new MusicManager();
    private final TextureManager mTextureManager = new TextureManager();
    private final FontManager mFontManager = new FontManager();
    private final VertexBufferObjectManager mVertexBufferObjectManager = new VertexBufferObjectManager();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Scene mScene;
    private boolean mRunning;
    private long mLastTick;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            float seconds = (now - mLastTick) / 1000f;
            mLastTick = now;
            onUpdate(seconds);
            if (mRunning) {
                mHandler.postDelayed(this, TICK_MS);
            }
        }
    };

    /**
     * Only the camera is taken from the options. In this stub the engine's other options have no
     * effect.
     */
    public Engine(EngineOptions options) {
        mCamera = options.getCamera();
    }

    public void start() {
        if (!mRunning) {
            mRunning = true;
            mLastTick = SystemClock.uptimeMillis();
            mHandler.postDelayed(mTick, TICK_MS);
        }
    }

    public void stop() {
        mRunning = false;
        mHandler.removeCallbacks(mTick);
    }

    public void onUpdate(float secondsElapsed) {
        List<Runnable> runnables = new ArrayList<>(mRunnables);
        mRunnables.clear();
        for (Runnable runnable : runnables) {
            runnable.run();
        }
        for (int i = mUpdateHandlers.size() - 1; i >= 0; i--) {
            if (i < mUpdateHandlers.size()) {
                mUpdateHandlers.get(i).onUpdate(secondsElapsed);
            }
        }
        if (mScene != null) {
            mScene.onUpdate(secondsElapsed);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!mRunning || mScene == null) {
            return false;
        }
        float x = event.getX() * mCamera.getWidth() / view.getWidth();
        float y = mCamera.getHeight() - event.getY() * mCamera.getHeight() / view.getHeight();
        // The touch reaches the scene inside this call and carries only the first pointer's id.
        mScene.onSceneTouchEvent(TouchEvent.obtain(x, y, event.getActionMasked(), event.getPointerId(0), event));
        return true;
    }

    public void registerUpdateHandler(IUpdateHandler handler) {
        mUpdateHandlers.add(handler);
    }

    public void unregisterUpdateHandler(IUpdateHandler handler) {
        mUpdateHandlers.remove(handler);
    }

    public void runOnUpdateThread(Runnable runnable) {
        mRunnables.add(runnable);
    }

    public void setScene(Scene scene) {
        mScene = scene;
    }

    public Scene getScene() {
        return mScene;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public SoundManager getSoundManager() {
        return mSoundManager;
    }

    public MusicManager getMusicManager() {
        return mMusicManager;
    }

    public TextureManager getTextureManager() {
        return mTextureManager;
    }

    public FontManager getFontManager() {
        return mFontManager;
    }

    public VertexBufferObjectManager getVertexBufferObjectManager() {
        return mVertexBufferObjectManager;
    }
}
