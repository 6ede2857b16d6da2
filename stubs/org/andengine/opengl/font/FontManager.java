/*
 * Stand-in for AndEngine GLES2 AnchorCenter's FontManager (the engine is not rebuilt).
 */
package org.andengine.opengl.font;

public class FontManager {
}
