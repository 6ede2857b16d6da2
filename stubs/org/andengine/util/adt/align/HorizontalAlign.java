/*
 * Stand-in for AndEngine GLES2 AnchorCenter's HorizontalAlign (the engine is not rebuilt).
 */
package org.andengine.util.adt.align;

public enum HorizontalAlign {
    LEFT, CENTER, RIGHT
}
