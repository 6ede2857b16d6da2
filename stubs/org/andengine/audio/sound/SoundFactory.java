/*
 * Stand-in for AndEngine GLES2 AnchorCenter's SoundFactory (the engine is not rebuilt): the named
 * asset must exist in the app's assets, or the IOException is thrown as in the engine.
 */
package org.andengine.audio.sound;

import android.content.Context;

import java.io.IOException;

public class SoundFactory {

    public static Sound createSoundFromAsset(SoundManager soundManager, Context context, String assetPath) throws IOException {
        context.getAssets().open(assetPath).close();
        return new Sound();
    }
}
