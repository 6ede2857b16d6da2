/*
 * Stand-in for AndEngine GLES2 AnchorCenter's IGameInterface (the engine is not rebuilt): the
 * callbacks with which a game reports that each step of its creation is done.
 */
package org.andengine.ui;

import org.andengine.entity.scene.Scene;

public interface IGameInterface {

    interface OnCreateResourcesCallback {
        void onCreateResourcesFinished();
    }

    interface OnCreateSceneCallback {
        void onCreateSceneFinished(Scene scene);
    }

    interface OnPopulateSceneCallback {
        void onPopulateSceneFinished();
    }
}
