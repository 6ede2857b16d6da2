/*
 * Stand-in for AndEngine GLES2 AnchorCenter's Background (the engine is not rebuilt); nothing is
 * drawn.
 */
package org.andengine.entity.scene.background;

public class Background {

    public Background(float red, float green, float blue) {
    }
}
