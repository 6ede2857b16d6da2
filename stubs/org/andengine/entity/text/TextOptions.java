/*
 * Stand-in for AndEngine GLES2 AnchorCenter's TextOptions (the engine is not rebuilt); nothing is
 * drawn, so the alignment is not used.
 */
package org.andengine.entity.text;

import org.andengine.util.adt.align.HorizontalAlign;

public class TextOptions {

    public TextOptions(HorizontalAlign horizontalAlign) {
    }
}
