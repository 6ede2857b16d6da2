/*
 * Stand-in for AndEngine GLES2 AnchorCenter's IBitmapTextureAtlasSource (the engine is not
 * rebuilt): an image of a known size that hands over its bitmap when its atlas loads.
 */
package org.andengine.opengl.texture.atlas.bitmap.source;

import android.graphics.Bitmap;

public interface IBitmapTextureAtlasSource {

    int getTextureWidth();

    int getTextureHeight();

    Bitmap onLoadBitmap(Bitmap.Config bitmapConfig);
}
