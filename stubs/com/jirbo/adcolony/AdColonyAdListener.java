/*
 * Stand-in for the AdColony SDK's AdColonyAdListener (the ad service is not rebuilt).
 */
package com.jirbo.adcolony;

public interface AdColonyAdListener {
    void onAdColonyAdStarted(AdColonyAd ad);

    void onAdColonyAdAttemptFinished(AdColonyAd ad);
}
