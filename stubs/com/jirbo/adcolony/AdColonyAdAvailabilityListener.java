/*
 * Stand-in for the AdColony SDK's AdColonyAdAvailabilityListener (the ad service is not rebuilt).
 */
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
    void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
