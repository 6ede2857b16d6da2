/*
 * Stand-in for AndEngine GLES2 AnchorCenter's MusicFactory (the engine is not rebuilt): the named
 * asset must exist in the app's assets, or the IOException is thrown as in the engine.
 */
package org.andengine.audio.music;

import android.content.Context;

import java.io.IOException;

public class MusicFactory {

    public static Music createMusicFromAsset(MusicManager musicManager, Context context, String assetPath) throws IOException {
        context.getAssets().open(assetPath).close();
        return new Music();
    }
}
