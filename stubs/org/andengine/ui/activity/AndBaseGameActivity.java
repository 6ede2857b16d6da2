/*
 * Stand-in for the AndEngine GLES2 AnchorCenter game activity (the engine is not rebuilt). It
 * draws nothing. onCreate makes the Engine from onCreateEngineOptions() and a plain content view
 * whose taps go to the engine; the first onResume runs onCreateResources, onCreateScene and
 * onPopulateScene in turn, each started by the previous one's callback, and the last callback
 * resumes the game (onResumeGame starts the engine's ticks on the main looper). onPause stops the
 * ticks, a later onResume restarts them. An IOException from a step is rethrown unchecked.
 */
package org.andengine.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import org.andengine.engine.Engine;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.ui.IGameInterface;

import java.io.IOException;

public abstract class AndBaseGameActivity extends Activity {

    protected Engine mEngine;
    private boolean mGameCreated;

    private final IGameInterface.OnPopulateSceneCallback mPopulated = new IGameInterface.OnPopulateSceneCallback() {
        @Override
        public void onPopulateSceneFinished() {
            onResumeGame();
        }
    };

    private final IGameInterface.OnCreateSceneCallback mSceneCreated = new IGameInterface.OnCreateSceneCallback() {
        @Override
        public void onCreateSceneFinished(Scene scene) {
            mEngine.setScene(scene);
            try {
                onPopulateScene(scene, mPopulated);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    private final IGameInterface.OnCreateResourcesCallback mResourcesCreated = new IGameInterface.OnCreateResourcesCallback() {
        @Override
        public void onCreateResourcesFinished() {
            try {
                onCreateScene(mSceneCreated);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    public abstract EngineOptions onCreateEngineOptions();

    public abstract void onCreateResources(IGameInterface.OnCreateResourcesCallback callback) throws IOException;

    public abstract void onCreateScene(IGameInterface.OnCreateSceneCallback callback) throws IOException;

    public abstract void onPopulateScene(Scene scene, IGameInterface.OnPopulateSceneCallback callback) throws IOException;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEngine = new Engine(onCreateEngineOptions());
        View view = new View(this);
        view.setOnTouchListener(mEngine);
        setContentView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mGameCreated) {
            onResumeGame();
            return;
        }
        mGameCreated = true;
        try {
            onCreateResources(mResourcesCreated);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mEngine.stop();
    }

    public void onResumeGame() {
        mEngine.start();
    }

    public Engine getEngine() {
        return mEngine;
    }

    public VertexBufferObjectManager getVertexBufferObjectManager() {
        return mEngine.getVertexBufferObjectManager();
    }

    public TextureManager getTextureManager() {
        return mEngine.getTextureManager();
    }

    public FontManager getFontManager() {
        return mEngine.getFontManager();
    }

    public void runOnUpdateThread(Runnable runnable) {
        mEngine.runOnUpdateThread(runnable);
    }
}
