/*
 * Stand-in for AndEngine GLES2 AnchorCenter's Camera (the engine is not rebuilt): the size of the
 * scene area that the screen shows.
 */
package org.andengine.engine.camera;

public class Camera {

    private final float mWidth;
    private final float mHeight;

    public Camera(float x, float y, float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }
}
