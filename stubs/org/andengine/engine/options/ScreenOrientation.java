/*
 * Stand-in for AndEngine GLES2 AnchorCenter's ScreenOrientation (the engine is not rebuilt).
 */
package org.andengine.engine.options;

public enum ScreenOrientation {
    PORTRAIT_FIXED
}
