/*
 * Stand-in for the AdColony SDK's AdColony entry point (the ad service is not rebuilt). Every zone
 * is active and stays so; configure() starts afresh, dropping the V4VC listeners of an earlier
 * configure, and AdColonyV4VCAd.show() rewards the listeners added since.
 */
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AdColony {

    static final List<AdColonyV4VCListener> sV4VCListeners = new ArrayList<>();

    private AdColony() {
    }

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        sV4VCListeners.clear();
    }

    /** The zones never change their availability, so the listener is never called. */
    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        sV4VCListeners.add(listener);
    }

    public static String statusForZone(String zoneId) {
        return "active";
    }

    public static void pause() {
    }

    public static void resume(Activity activity) {
    }
}
