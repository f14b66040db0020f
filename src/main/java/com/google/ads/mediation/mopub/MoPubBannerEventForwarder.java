/*
 * Relays MoPub banner view callbacks to a Google mediation banner listener, logging each one. A
 * load passes the MoPubView itself to onAdLoaded, and every failure is reported as NO_FILL
 * whatever the MoPub error code. A click is reported as a click plus leaving the app, and expand
 * and collapse are ignored.
 */
package com.google.ads.mediation.mopub;

import com.talralin.util.ADXLogUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public class MoPubBannerEventForwarder implements MoPubView.BannerAdListener {

    /**
     * May be null; each callback checks it before use.
     */
    private CustomEventBannerListener listener;

    public MoPubBannerEventForwarder(CustomEventBannerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        ADXLogUtil.logEvent("MoPub", "Banner", "Click");
        if (listener != null) {
            listener.onAdClicked();
            listener.onAdLeftApplication();
        }
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        // The MoPub error code appears only in this log line, never in what the listener receives.
        ADXLogUtil.logEvent("MoPub", "Banner", "Failure, " + errorCode);
        if (listener != null) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        ADXLogUtil.logEvent("MoPub", "Banner", "Success");
        if (listener != null) {
            listener.onAdLoaded(banner);
        }
    }
}
