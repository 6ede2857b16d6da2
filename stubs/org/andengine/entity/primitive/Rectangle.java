/*
 * Stand-in for AndEngine GLES2 AnchorCenter's Rectangle (the engine is not rebuilt): a sized
 * entity; nothing is drawn.
 */
package org.andengine.entity.primitive;

import org.andengine.entity.Entity;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Rectangle extends Entity {

    public Rectangle(float x, float y, float width, float height, VertexBufferObjectManager vbom) {
        super(x, y, width, height);
    }
}
