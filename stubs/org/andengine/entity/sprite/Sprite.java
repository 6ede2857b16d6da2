/*
 * Stand-in for AndEngine GLES2 AnchorCenter's Sprite (the engine is not rebuilt): a sized entity
 * showing a texture region, by default at the region's size; nothing is drawn.
 */
package org.andengine.entity.sprite;

import org.andengine.entity.Entity;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Sprite extends Entity {

    public Sprite(float x, float y, ITextureRegion region, VertexBufferObjectManager vbom) {
        this(x, y, region.getWidth(), region.getHeight(), region, vbom);
    }

    public Sprite(float x, float y, float width, float height, ITextureRegion region, VertexBufferObjectManager vbom) {
        super(x, y, width, height);
    }

    public void setFlippedVertical(boolean flippedVertical) {
    }
}
