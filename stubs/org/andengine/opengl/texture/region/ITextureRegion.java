/*
 * Stand-in for AndEngine GLES2 AnchorCenter's ITextureRegion (the engine is not rebuilt).
 */
package org.andengine.opengl.texture.region;

public interface ITextureRegion {

    float getWidth();

    float getHeight();
}
