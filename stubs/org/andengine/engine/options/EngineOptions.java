/*
 * Stand-in for AndEngine GLES2 AnchorCenter's EngineOptions and AudioOptions (the engine is not
 * rebuilt): holds the camera; the audio flags are accepted and not used.
 */
package org.andengine.engine.options;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;

public class EngineOptions {

    public static class AudioOptions {
        public AudioOptions setNeedsSound(boolean needsSound) {
            return this;
        }

        public AudioOptions setNeedsMusic(boolean needsMusic) {
            return this;
        }
    }

    private final Camera mCamera;
    private final AudioOptions mAudioOptions = new AudioOptions();

    public EngineOptions(boolean fullscreen, ScreenOrientation orientation, RatioResolutionPolicy policy, Camera camera) {
        mCamera = camera;
    }

    public AudioOptions getAudioOptions() {
        return mAudioOptions;
    }

    public Camera getCamera() {
        return mCamera;
    }
}
