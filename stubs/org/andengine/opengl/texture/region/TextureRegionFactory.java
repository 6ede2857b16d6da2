/*
 * Stand-in for AndEngine GLES2 AnchorCenter's TextureRegionFactory (the engine is not rebuilt):
 * places the source in the atlas, as the engine does, and gives a region of the source's size.
 */
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;

public class TextureRegionFactory {

    public static TextureRegion createFromSource(BitmapTextureAtlas atlas, IBitmapTextureAtlasSource source, int textureX, int textureY) {
        atlas.addTextureAtlasSource(source, textureX, textureY);
        return new TextureRegion(source.getTextureWidth(), source.getTextureHeight());
    }
}
