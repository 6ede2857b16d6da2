package eldaren.gr1d.util;

import android.graphics.Bitmap;

import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;

/**
 * Lets a bitmap already in memory, such as a hax portrait, be placed in a texture atlas.
 */
public class BitmapTextureAtlasSource implements IBitmapTextureAtlasSource {

    private final Bitmap mBitmap;

    public BitmapTextureAtlasSource(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    @Override
    public int getTextureWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getTextureHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public Bitmap onLoadBitmap(Bitmap.Config bitmapConfig) {
        return mBitmap;
    }
}
