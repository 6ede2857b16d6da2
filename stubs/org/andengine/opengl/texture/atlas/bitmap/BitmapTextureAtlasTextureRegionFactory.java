/*
 * Stand-in for AndEngine GLES2 AnchorCenter's BitmapTextureAtlasTextureRegionFactory (the engine
 * is not rebuilt). Each region is the size of the named image in the app's assets (a tiled one is
 * cut into cols x rows tiles) and is placed in the atlas, which must hold it. A missing or
 * unreadable asset throws IllegalArgumentException (the engine fails on it when the atlas loads).
 */
package org.andengine.opengl.texture.atlas.bitmap;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TextureRegionFactory;
import org.andengine.opengl.texture.region.TiledTextureRegion;

import java.io.IOException;
import java.io.InputStream;

public class BitmapTextureAtlasTextureRegionFactory {

    public static TextureRegion createFromAsset(BitmapTextureAtlas atlas, Context context, String assetPath, int textureX, int textureY) {
        return TextureRegionFactory.createFromSource(atlas, asset(context.getAssets(), assetPath), textureX, textureY);
    }

    public static TiledTextureRegion createTiledFromAsset(BitmapTextureAtlas atlas, Context context, String assetPath,
            int textureX, int textureY, int tileColumns, int tileRows) {
        IBitmapTextureAtlasSource source = asset(context.getAssets(), assetPath);
        atlas.addTextureAtlasSource(source, textureX, textureY);
        return new TiledTextureRegion(source.getTextureWidth(), source.getTextureHeight(), tileColumns, tileRows);
    }

    private static IBitmapTextureAtlasSource asset(final AssetManager assets, final String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(assets, path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IllegalArgumentException("Failed loading Bitmap in AssetBitmapTextureAtlasSource. AssetPath: " + path);
        }
        final int width = bounds.outWidth;
        final int height = bounds.outHeight;
        return new IBitmapTextureAtlasSource() {
            @Override
            public int getTextureWidth() {
                return width;
            }

            @Override
            public int getTextureHeight() {
                return height;
            }

            @Override
            public Bitmap onLoadBitmap(Bitmap.Config bitmapConfig) {
                return decode(assets, path, null);
            }
        };
    }

    private static Bitmap decode(AssetManager assets, String path, BitmapFactory.Options options) {
        try (InputStream in = assets.open(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed loading Bitmap in AssetBitmapTextureAtlasSource. AssetPath: " + path, e);
        }
    }
}
