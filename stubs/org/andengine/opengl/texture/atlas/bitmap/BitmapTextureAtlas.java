/*
 * Stand-in for AndEngine GLES2 AnchorCenter's BitmapTextureAtlas (the engine is not rebuilt). As
 * in the engine, a source must fit inside the atlas where it is placed, and loading asks each
 * source for its bitmap and fails on a null one; nothing is sent to a GPU.
 */
package org.andengine.opengl.texture.atlas.bitmap;

import android.graphics.Bitmap;

import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;

import java.util.ArrayList;
import java.util.List;

public class BitmapTextureAtlas {

    private final int mWidth;
    private final int mHeight;
    private final List<IBitmapTextureAtlasSource> mSources = new ArrayList<>();

    public BitmapTextureAtlas(TextureManager textureManager, int width, int height) {
        this(textureManager, width, height, TextureOptions.NEAREST);
    }

    public BitmapTextureAtlas(TextureManager textureManager, int width, int height, TextureOptions textureOptions) {
        mWidth = width;
        mHeight = height;
    }

    public void addTextureAtlasSource(IBitmapTextureAtlasSource source, int textureX, int textureY) {
        if (textureX < 0 || textureY < 0 || textureX + source.getTextureWidth() > mWidth
                || textureY + source.getTextureHeight() > mHeight) {
            throw new IllegalArgumentException("Supplied pTextureAtlasSource must not exceed bounds of Texture.");
        }
        mSources.add(source);
    }

    public void load() {
        for (IBitmapTextureAtlasSource source : mSources) {
            if (source.onLoadBitmap(Bitmap.Config.ARGB_8888) == null) {
                throw new IllegalStateException("Caused by: " + source + " returned null.");
            }
        }
    }
}
