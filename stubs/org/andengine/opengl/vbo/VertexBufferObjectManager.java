/*
 * Stand-in for AndEngine GLES2 AnchorCenter's VertexBufferObjectManager (the engine is not
 * rebuilt); nothing is drawn.
 */
package org.andengine.opengl.vbo;

public class VertexBufferObjectManager {
}
