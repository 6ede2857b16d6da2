/*
 * Stand-in for AndEngine GLES2 AnchorCenter's TextureManager (the engine is not rebuilt): loading
 * a texture loads it at once.
 */
package org.andengine.opengl.texture;

import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;

public class TextureManager {

    public boolean loadTexture(BitmapTextureAtlas texture) {
        texture.load();
        return true;
    }
}
