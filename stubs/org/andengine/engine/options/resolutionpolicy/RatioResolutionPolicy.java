/*
 * Stand-in for AndEngine GLES2 AnchorCenter's RatioResolutionPolicy (the engine is not rebuilt);
 * nothing is drawn, so the ratio is not used.
 */
package org.andengine.engine.options.resolutionpolicy;

public class RatioResolutionPolicy {

    public RatioResolutionPolicy(float width, float height) {
    }
}
