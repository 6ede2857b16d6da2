/*
 * Stand-in for AndEngine GLES2 AnchorCenter's TiledTextureRegion (the engine is not rebuilt): an
 * area cut into columns x rows equal tiles; its size is a tile's.
 */
package org.andengine.opengl.texture.region;

public class TiledTextureRegion implements ITextureRegion {

    private final float mTileWidth;
    private final float mTileHeight;
    private final int mTileCount;

    public TiledTextureRegion(float width, float height, int tileColumns, int tileRows) {
        mTileWidth = width / tileColumns;
        mTileHeight = height / tileRows;
        mTileCount = tileColumns * tileRows;
    }

    @Override
    public float getWidth() {
        return mTileWidth;
    }

    @Override
    public float getHeight() {
        return mTileHeight;
    }

    public int getTileCount() {
        return mTileCount;
    }
}
