/*
 * Stand-in for AndEngine GLES2 AnchorCenter's FontFactory (the engine is not rebuilt): the named
 * font asset must exist, or it throws as Typeface.createFromAsset does in the engine.
 */
package org.andengine.opengl.font;

import android.content.res.AssetManager;

import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;

import java.io.IOException;

public class FontFactory {

    public static Font createFromAsset(FontManager fontManager, TextureManager textureManager, int textureWidth, int textureHeight,
            TextureOptions textureOptions, AssetManager assetManager, String assetPath, float size, boolean antiAlias, int color) {
        try {
            assetManager.open(assetPath).close();
        } catch (IOException e) {
            throw new RuntimeException("Font asset not found " + assetPath, e);
        }
        return new Font(size);
    }
}
