/*
 * Shows AdFit ads as interstitials by placing a BannerAdView inside a full-window dialog.
 * requestInterstitialAd parses the client id, creates the dialog and the view, and wires up an
 * AdFitInterstitialEventForwarder. The forwarder marks the dialog ready on load and reports its
 * show and dismiss events. showInterstitial opens the dialog only once it is ready, and the dialog
 * adds the view to its layout when it is created. Pause and resume go to the view, while destroy
 * also dismisses the dialog.
 */
package com.google.ads.mediation.adfit;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.PinkiePie;
import com.talralin.library.standard.R;
import com.talralin.util.ADXLogUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.kakao.adfit.ads.ba.BannerAdView;

import org.json.JSONObject;

public class AdFitInterstitial implements CustomEventInterstitial {

    private BannerAdView adView;
    /**
     * Created once per request. Its ready flag is the gate that showInterstitial checks.
     */
    private AdFitInterstitialDialog dialog;

    @Override
    public void onDestroy() {
        // If the dialog is showing, dismissing it fires the forwarder's dismiss listener, which
        // reports onAdClosed before the view is destroyed.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        ADXLogUtil.logEvent("AdFit", "Interstitial", "Load");

        // Parse the parameters
        String clientId;
        try {
            JSONObject jsonParams = new JSONObject(serverParameter);
            clientId = jsonParams.getString("app_code");
        } catch (Exception e) {
            // A null or malformed parameter string, or a missing app_code key, fails the request
            // before any dialog or view exists.
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        // The dialog must exist before the forwarder is built, because the forwarder's constructor
        // registers its show and dismiss listeners on it.
        dialog = new AdFitInterstitialDialog(context);
        adView = new BannerAdView(context);
        adView.setClientId(clientId);
        adView.setAdListener(new AdFitInterstitialEventForwarder(listener, adView, dialog));
        PinkiePie.DianePie();
    }

    @Override
    public void showInterstitial() {
        try {
            // A dialog that is not ready, because no load has succeeded or the last load failed,
            // is simply not shown.
            if (dialog != null && dialog.isReady()) {
                dialog.show();
            }
        } catch (Exception e) {
            // Failures to show the dialog are ignored
        }
    }

    /**
     * Non-static inner class so that onCreate can reach the enclosing adapter's adView. The
     * forwarder sets the ready flag: true on load, false on failure.
     */
    public class AdFitInterstitialDialog extends Dialog {

        private boolean ready;
        private RelativeLayout contentLayout;
        private View closeButton;

        public AdFitInterstitialDialog(Context context) {
            // The translucent, title-less theme lets the layout fill the window without a dialog
            // title bar.
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
        }

        protected boolean isReady() {
            return ready;
        }

        protected void setReady(boolean ready) {
            this.ready = ready;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.adfit_interstitial_view);

            contentLayout = (RelativeLayout) findViewById(R.id.adfit_content_layout);
            // Dialog runs onCreate on its first show, so the adView is added to the layout at that
            // point rather than at request time.
            contentLayout.addView(adView);

            closeButton = findViewById(R.id.btn_close_ad);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing triggers the forwarder's dismiss listener, which reports
                    // onAdClosed.
                    dismiss();
                }
            });
        }
    }
}
