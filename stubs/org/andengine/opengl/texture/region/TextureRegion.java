/*
 * Stand-in for AndEngine GLES2 AnchorCenter's TextureRegion (the engine is not rebuilt): an area
 * of a texture, of a known size.
 */
package org.andengine.opengl.texture.region;

public class TextureRegion implements ITextureRegion {

    private final float mWidth;
    private final float mHeight;

    public TextureRegion(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public float getWidth() {
        return mWidth;
    }

    @Override
    public float getHeight() {
        return mHeight;
    }
}
