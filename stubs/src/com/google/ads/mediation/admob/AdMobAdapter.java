/*
 * Plain ad stand-in: names the AdMob network, whose extras bundle an ad request carries.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
