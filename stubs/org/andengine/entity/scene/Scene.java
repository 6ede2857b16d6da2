/*
 * Stand-in for AndEngine GLES2 AnchorCenter's Scene (the engine is not rebuilt): the root entity
 * that the engine updates. A scene touch goes to the registered touch areas under it, the last
 * registered first, until one's onAreaTouched returns true.
 */
package org.andengine.entity.scene;

import org.andengine.entity.Entity;
import org.andengine.entity.scene.background.Background;
import org.andengine.input.touch.TouchEvent;

import java.util.ArrayList;
import java.util.List;

public class Scene extends Entity {

    private final List<ITouchArea> mTouchAreas = new ArrayList<>();

    public Scene() {
        super(0, 0);
    }

    public void setBackground(Background background) {
    }

    public void registerTouchArea(ITouchArea touchArea) {
        mTouchAreas.add(touchArea);
    }

    public boolean unregisterTouchArea(ITouchArea touchArea) {
        return mTouchAreas.remove(touchArea);
    }

    public void clearTouchAreas() {
        mTouchAreas.clear();
    }

    public boolean onSceneTouchEvent(TouchEvent touchEvent) {
        List<ITouchArea> areas = new ArrayList<>(mTouchAreas);
        for (int i = areas.size() - 1; i >= 0; i--) {
            ITouchArea area = areas.get(i);
            if (area.contains(touchEvent.getX(), touchEvent.getY())) {
                float[] local = area.convertSceneCoordinatesToLocalCoordinates(touchEvent.getX(), touchEvent.getY());
                if (area.onAreaTouched(touchEvent, local[0], local[1])) {
                    return true;
                }
            }
        }
        return false;
    }
}
