// Stand-in for play-services-ads' InterstitialAd, which is not served: ads are not rebuilt.
// Only the members Night Clock calls; no ad is ever loaded, so show() is never reached.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Always false in this stub; the library returns true once an ad has loaded.
     */
    public boolean isLoaded() {
        return false;
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void show() {
    }
}
