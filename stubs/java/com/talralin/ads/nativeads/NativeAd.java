// Stand-in for the ad library's native ad type, which no registry serves: a native ad from the ad
// exchange. Nothing loads one here (Application.isAdxEnabled() is false).
package com.talralin.ads.nativeads;

public class NativeAd {
}
