// Stand-in for play-services-ads' AdRequest, which is not served: ads are not rebuilt.
// Only the members Night Clock calls.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
