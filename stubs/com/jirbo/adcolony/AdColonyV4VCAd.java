/*
 * Stand-in for the AdColony SDK's AdColonyV4VCAd, a video-for-virtual-currency ad (the ad service
 * is not rebuilt). show() plays nothing: on the main thread it reports the ad started and finished
 * to its listener and hands every V4VC listener a successful reward of 5 "pixels".
 */
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class AdColonyV4VCAd extends AdColonyAd {

    private AdColonyAdListener mListener;

    public AdColonyV4VCAd withConfirmationDialog() {
        return this;
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        mListener = listener;
        return this;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mListener.onAdColonyAdStarted(AdColonyV4VCAd.this);
                mListener.onAdColonyAdAttemptFinished(AdColonyV4VCAd.this);
                AdColonyV4VCReward reward = new AdColonyV4VCReward(true, 5, "pixels");
                for (AdColonyV4VCListener listener : new ArrayList<>(AdColony.sV4VCListeners)) {
                    listener.onAdColonyV4VCReward(reward);
                }
            }
        });
    }
}
