/*
 * Stand-in for the AdColony SDK's AdColonyAd (the ad service is not rebuilt): the ad that the
 * AdColonyAdListener callbacks name.
 */
package com.jirbo.adcolony;

public class AdColonyAd {
}
