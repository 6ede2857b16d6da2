/*
 * Stand-in for AndEngine GLES2 AnchorCenter's IUpdateHandler (the engine is not rebuilt): called
 * on each engine tick with the seconds since the last one.
 */
package org.andengine.engine.handler;

public interface IUpdateHandler {

    void onUpdate(float secondsElapsed);

    void reset();
}
