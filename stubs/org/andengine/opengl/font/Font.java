/*
 * Stand-in for AndEngine GLES2 AnchorCenter's Font (the engine is not rebuilt): a font size;
 * nothing is drawn.
 */
package org.andengine.opengl.font;

public class Font {

    private final float mSize;

    Font(float size) {
        mSize = size;
    }

    public float getLineHeight() {
        return mSize;
    }

    public void load() {
    }
}
