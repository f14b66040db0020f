// Stand-in for Google Mobile Ads, which no registry here serves: an ad request, which carries
// nothing, since every load fails with no fill.
package com.google.android.gms.ads;

public class AdRequest {

    /** The SDK's error code for a request that got no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
