/*
 * Stand-in for the AdColony SDK's AdColonyV4VCListener (the ad service is not rebuilt).
 */
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
