/*
 * Stand-in for AndEngine GLES2 AnchorCenter's TextureOptions (the engine is not rebuilt); nothing
 * is drawn, so the filtering is not used.
 */
package org.andengine.opengl.texture;

public enum TextureOptions {
    NEAREST, BILINEAR, NEAREST_PREMULTIPLYALPHA, BILINEAR_PREMULTIPLYALPHA
}
