/*
 * Stand-in for AndEngine GLES2 AnchorCenter's ITouchArea (the engine is not rebuilt).
 */
package org.andengine.entity.scene;

import org.andengine.input.touch.TouchEvent;

public interface ITouchArea {

    boolean contains(float x, float y);

    float[] convertSceneCoordinatesToLocalCoordinates(float x, float y);

    boolean onAreaTouched(TouchEvent touchEvent, float touchAreaLocalX, float touchAreaLocalY);
}
