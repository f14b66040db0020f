/*
 * Turns Cauly custom-ad callbacks into Google mediation banner events. On a chargeable load,
 * onLoadedAd takes the first entry of the ad list held by the shared CaulyCustomAd and copies its
 * fields into an AdItem. It then builds either a WebView banner or an image banner from layout
 * resources, wiring link and privacy taps to the browser and to the listener. The view goes to
 * onAdLoaded and only then is an impression sent for the ad id. Cauly failures are mapped to
 * NO_FILL, INVALID_REQUEST or INTERNAL_ERROR, and every listener call is guarded against a null
 * listener.
 */
package com.google.ads.mediation.cauly;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.talralin.library.standard.R;
import com.talralin.util.ADXLogUtil;
import com.fsn.cauly.CaulyBrowserUtil;
import com.fsn.cauly.CaulyCustomAd;
import com.fsn.cauly.CaulyCustomAdListener;
import com.fsn.cauly.ImageCacheManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import java.util.HashMap;
import java.util.List;

public class CaulyBannerEventForwarder implements CaulyCustomAdListener {

    /**
     * All three are fixed at construction. customAd supplies the ad list, the context and the
     * opt-out URL, and appCode is needed only to build that opt-out URL.
     */
    private CustomEventBannerListener listener;
    private CaulyCustomAd customAd;
    private String appCode;

    public CaulyBannerEventForwarder(CustomEventBannerListener listener, CaulyCustomAd customAd, String appCode) {
        this.listener = listener;
        this.customAd = customAd;
        this.appCode = appCode;
    }

    @Override
    public void onShowedAd() {

    }

    @Override
    public void onClikedAd() {
        // Reports both a click and leaving the app, matching what the view tap handlers below
        // report.
        ADXLogUtil.logEvent("Cauly", "Banner", "Click");
        if (listener != null) {
            listener.onAdClicked();
            listener.onAdLeftApplication();
        }
    }

    @Override
    public void onLoadedAd(final boolean isChargeableAd) {
        // A non-chargeable load counts as no fill, as does a null or empty list. Only the first
        // list entry is turned into a banner even if several are returned.
        if (isChargeableAd) {
            List<HashMap<String, Object>> adsList = customAd.getAdsList();
            if (adsList != null && adsList.size() > 0) {
                // An entry that does not parse is reported as a failed load.
                final AdItem item = parseAd(adsList.get(0));
                // An entry that does not parse is reported as a failed load.
                if (item == null) {
                    ADXLogUtil.logEvent("Cauly", "Banner", "Failure, Ad could not be parsed");
                    if (listener != null) {
                        listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                    }
                    return;
                }
                View view = null;

                // Content type "html" gets a WebView that loads item.image as a URL. Any other
                // value, including null, takes the image path, since "html".equals(null) is false.
                if ("html".equals(item.imageContentType)) {
                    view = View.inflate(customAd.getContext(), R.layout.cauly_banner_webview, null);
                    WebView web = (WebView) view.findViewById(R.id.webbanner);
                    web.getSettings().setJavaScriptEnabled(true);
                    web.setVerticalScrollBarEnabled(false);
                    web.setHorizontalScrollBarEnabled(false);
                    web.getSettings().setUseWideViewPort(true);
                    web.loadUrl(item.image);
                    // The listener opens the link only on ACTION_UP but returns true for every
                    // touch event. Because every event is consumed, the WebView's own touch
                    // handling never runs.
                    web.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                ADXLogUtil.logEvent("Cauly", "Banner", "Click");
                                CaulyBrowserUtil.openBrowser(customAd.getContext(), item.linkUrl);
                                if (listener != null) {
                                    listener.onAdClicked();
                                    listener.onAdLeftApplication();
                                }
                            }
                            return true;
                        }
                    });
                } else {
                    view = View.inflate(customAd.getContext(), R.layout.cauly_banner_view, null);
                    ImageView imageView = (ImageView) view.findViewById(R.id.image);
                    // Appending an empty string turns a null image into the text "null" rather
                    // than passing null.
                    ImageCacheManager.getInstance(customAd.getContext()).setImageBitmap(item.image + "", imageView);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ADXLogUtil.logEvent("Cauly", "Banner", "Click");
                            CaulyBrowserUtil.openBrowser(customAd.getContext(), item.linkUrl);
                            if (listener != null) {
                                listener.onAdClicked();
                                listener.onAdLeftApplication();
                            }
                        }
                    });
                }

                // Both layouts need a view with id imagePrivacy, or this call throws. Its tap
                // opens the opt-out page for this app code and ad id and reports only leaving the
                // app, not a click.
                view.findViewById(R.id.imagePrivacy).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CaulyBrowserUtil.openBrowser(customAd.getContext(), customAd.getOptoutUrl(appCode, item.adId));
                        if (listener != null) {
                            listener.onAdLeftApplication();
                        }
                    }
                });

                ADXLogUtil.logEvent("Cauly", "Banner", "Success");
                if (listener != null) {
                    listener.onAdLoaded(view);
                }

                // The impression is sent at load time, right after the view is handed to the
                // listener, not when the view is displayed.
                customAd.sendImpressInform(item.adId);
            } else {
                ADXLogUtil.logEvent("Cauly", "Banner", "Failure, Ad List is Empty");
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        } else {
            ADXLogUtil.logEvent("Cauly", "Banner", "Failure, isChargeableAd == false");
            if (listener != null) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        }
    }

    @Override
    public void onFailedAd(int errorCode, String errorMsg) {
        // Example: code 200 logs "Failure, 200 (NO FILL)", while code 500 with message m logs
        // "Failure, 500(m)".
        ADXLogUtil.logEvent("Cauly", "Banner", "Failure, " + errorCode + (errorCode != 200 && errorCode != -200 ? "(" + errorMsg + ")" : " (NO FILL)"));
        if (listener != null) {
            // Codes 200 and -200 map to no fill and 400 to an invalid request. Every other code,
            // including unfamiliar ones, becomes an internal error.
            switch (errorCode) {
                case -200:
                case 200:
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    break;
                case 400:
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                    break;
                default:
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                    break;
            }
        }
    }

    /**
     * Reads each value by key with a String cast. A value of another type throws
     * ClassCastException and makes the whole entry null, while a missing key just leaves that
     * field null.
     */
    private AdItem parseAd(HashMap<String, Object> adInfo) {
        try {
            AdItem item = new AdItem();
            item.adId = (String) adInfo.get("id");
            item.title = (String) adInfo.get("title");
            item.subTitle = (String) adInfo.get("subtitle");
            item.icon = (String) adInfo.get("icon");
            item.image = (String) adInfo.get("image");
            item.linkUrl = (String) adInfo.get("linkUrl");
            item.imagel = (String) adInfo.get("image_l");
            item.imager = (String) adInfo.get("image_r");
            item.imageContentType = (String) adInfo.get("image_content_type");

            return item;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Plain holder for one parsed ad entry. Fields stay null for keys absent from the entry.
     */
    private class AdItem {
        public String adId;
        public String title;
        public String subTitle;
        public String icon;
        public String image;
        public String linkUrl;
        public String imagel;
        public String imager;
        public String imageContentType;
    }
}
