package com.velradex.my.face3d.ads;

/**
 * Stand-in for the ad service behind the launch popup and the interstitial ad: no ad network can
 * be reached here, so it never has an ad ready and showing one does nothing.
 */
public class InterstitialAd {

    public boolean isReady() {
        return false;
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
