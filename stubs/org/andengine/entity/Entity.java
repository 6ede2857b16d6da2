/*
 * Stand-in for AndEngine GLES2 AnchorCenter's Entity (the engine is not rebuilt). It draws
 * nothing. x, y is the entity's centre in its parent's space, whose origin is the parent's
 * bottom-left corner, y upwards; scale works about the centre (rotation is not applied to
 * coordinates). An update runs the entity's update handlers, then its children's updates. As in
 * the engine, a child that already has a parent can't be attached, and disposing twice throws.
 */
package org.andengine.entity;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.input.touch.TouchEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only geometry, visibility and the parent-child tree. Unlike the engine's entity, it has no
 * entity modifiers and no ignore-update flag, so each update goes on to its handlers and children.
 */
public class Entity implements ITouchArea {

    private final List<Entity> mChildren = new ArrayList<>();
    private final List<IUpdateHandler> mUpdateHandlers = new ArrayList<>();
    private Entity mParent;
    private float mX, mY, mWidth, mHeight;
    private float mScaleX = 1, mScaleY = 1;
    private boolean mVisible = true;
    private boolean mDisposed;

    public Entity(float x, float y) {
        this(x, y, 0, 0);
    }

    public Entity(float x, float y, float width, float height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    public void attachChild(Entity child) {
        if (child.mParent != null) {
            throw new IllegalStateException("pEntity already has a parent!");
        }
        child.mParent = this;
        mChildren.add(child);
    }

    public boolean detachSelf() {
        if (mParent == null) {
            return false;
        }
        mParent.mChildren.remove(this);
        mParent = null;
        return true;
    }

    public void dispose() {
        if (mDisposed) {
            throw new IllegalStateException("Entity already disposed");
        }
        mDisposed = true;
    }

    public boolean isDisposed() {
        return mDisposed;
    }

    public Entity getParent() {
        return mParent;
    }

    public void registerUpdateHandler(IUpdateHandler handler) {
        mUpdateHandlers.add(handler);
    }

    public boolean unregisterUpdateHandler(IUpdateHandler handler) {
        return mUpdateHandlers.remove(handler);
    }

    public void clearUpdateHandlers() {
        mUpdateHandlers.clear();
    }

    public void onUpdate(float secondsElapsed) {
        onManagedUpdate(secondsElapsed);
    }

    protected void onManagedUpdate(float secondsElapsed) {
        for (int i = mUpdateHandlers.size() - 1; i >= 0; i--) {
            if (i < mUpdateHandlers.size()) {
                mUpdateHandlers.get(i).onUpdate(secondsElapsed);
            }
        }
        for (Entity child : new ArrayList<>(mChildren)) {
            if (child.mParent == this) {
                child.onUpdate(secondsElapsed);
            }
        }
    }

    public float[] convertLocalCoordinatesToSceneCoordinates(float x, float y) {
        float[] point = {x, y};
        for (Entity e = this; e != null; e = e.mParent) {
            point[0] = e.mX + (point[0] - e.mWidth / 2) * e.mScaleX;
            point[1] = e.mY + (point[1] - e.mHeight / 2) * e.mScaleY;
        }
        return point;
    }

    @Override
    public float[] convertSceneCoordinatesToLocalCoordinates(float x, float y) {
        float[] point = mParent == null ? new float[] {x, y} : mParent.convertSceneCoordinatesToLocalCoordinates(x, y);
        point[0] = (point[0] - mX) / mScaleX + mWidth / 2;
        point[1] = (point[1] - mY) / mScaleY + mHeight / 2;
        return point;
    }

    @Override
    public boolean contains(float x, float y) {
        float[] local = convertSceneCoordinatesToLocalCoordinates(x, y);
        return local[0] >= 0 && local[0] <= mWidth && local[1] >= 0 && local[1] <= mHeight;
    }

    @Override
    public boolean onAreaTouched(TouchEvent touchEvent, float touchAreaLocalX, float touchAreaLocalY) {
        return false;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public void setPosition(float x, float y) {
        mX = x;
        mY = y;
    }

    public void setWidth(float width) {
        mWidth = width;
    }

    public void setHeight(float height) {
        mHeight = height;
    }

    public void setScale(float scale) {
        setScale(scale, scale);
    }

    public void setScale(float scaleX, float scaleY) {
        mScaleX = scaleX;
        mScaleY = scaleY;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    /**
     * Ignored in this stub. The engine's entity stores the alpha for drawing.
     */
    public void setAlpha(float alpha) {
    }

    /**
     * Ignored in this stub, as is the float overload below. The engine's entity stores the colour.
     */
    public void setColor(int argb) {
    }

    public void setColor(float red, float green, float blue) {
    }

    /**
     * Ignored in this stub. In the engine, rotation is stored and is part of the entity's
     * transform.
     */
    public void setRotation(float rotation) {
    }
}
