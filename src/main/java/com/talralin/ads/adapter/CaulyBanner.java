/*
 * Adapts the Cauly custom-ad SDK to the BannerCustomEvent contract. loadAd checks the context and
 * the "app_code" parameter, reads an optional "test_mode" flag, and reports any failed check to
 * the BCustomEventListener through onAdError. requestAd sets up a CaulyCustomAd with ad info and a
 * listener, then asks for ad data. The listener turns the first returned entry into an AdItem and
 * inflates a WebView layout for "html" content or an ImageView layout otherwise, storing the
 * result in mAdView for getAdView. Clicks open the link URL in a browser and notify the listener;
 * destroy clears the listener and cancels the SDK object.
 */
package com.talralin.ads.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.PinkiePie;
import com.talralin.ads.common.AdConstants;
import com.talralin.ads.common.BCustomEventListener;
import com.talralin.ads.common.BannerCustomEvent;
import com.talralin.library.standard.R;
import com.talralin.util.ADXLogUtil;
import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyBrowserUtil;
import com.fsn.cauly.CaulyCustomAd;
import com.fsn.cauly.CaulyCustomAdListener;
import com.fsn.cauly.CaulyNativeAdInfoBuilder;
import com.fsn.cauly.ImageCacheManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CaulyBanner extends BannerCustomEvent {

	/**
	 * Tag for the debug logs written by destroy and loadAd.
	 */
	private static final String TAG = CaulyBanner.class.getSimpleName();
	private Context mContext;
	private BCustomEventListener mCustomEventListener;
	private String mAdUnitId;
	/**
	 * When true, onLoadedAd accepts ads the SDK marks as not chargeable. It is set through
	 * Boolean.valueOf, which yields true only for the string "true" in any letter case.
	 */
	private Boolean mTestMode = false;
	private AdConstants.BANNER_AD_SIZE mBannerAdSize;
	/**
	 * Stays null until a successful onLoadedAd inflates a layout, so getAdView returns null before
	 * then.
	 */
	private View mAdView;
	/**
	 * Created lazily in requestAd and reused across requests; destroy cancels it and nulls it, so
	 * the next requestAd builds a new one.
	 */
	private CaulyCustomAd mCaulyCustomAd;

	/**
	 * Holds the string fields copied from one Cauly ad map; convertToAdItem never fills
	 * description.
	 */
	private class AdItem {
		public String id;
		public String title;
		public String description;
		public String icon;
		public String image;
		public String linkUrl;
		public String subtitle;
		public String image_l;
		public String image_r;
		public String image_content_type;
	}

	/**
	 * Casts each value to String. A missing key leaves only that field null, while a non-String
	 * value throws ClassCastException, which is caught so the whole item comes back null. A null
	 * map also ends in null.
	 */
	private AdItem convertToAdItem(HashMap<String, Object> data) {
		try {
			AdItem item = new AdItem();
			item.id = (String) data.get("id");
			item.title = (String) data.get("title");
			item.subtitle = (String) data.get("subtitle");
			item.icon = (String) data.get("icon");
			item.image = (String) data.get("image");
			item.linkUrl = (String) data.get("linkUrl");

			item.image_l = (String) data.get("image_l");
			item.image_r = (String) data.get("image_r");

			item.image_content_type = (String) data.get("image_content_type");

			return item;
		} catch (Exception e) {
			return null;
		}
	}

	private void requestAd() {
		ADXLogUtil.logAdapterEvent("Cauly", "Banner", "Load");

		if (mCaulyCustomAd == null) {
			mCaulyCustomAd = new CaulyCustomAd(mContext);
		}

		// Ad info is rebuilt on every request from the current mAdUnitId.
		CaulyAdInfo adInfo = new CaulyNativeAdInfoBuilder(mAdUnitId).build();
		mCaulyCustomAd.setAdInfo(adInfo);

		// The listener is replaced on each request and reads mTestMode and mCustomEventListener
		// when each callback runs, not when the request was made.
		mCaulyCustomAd.setCustomAdListener(new CaulyCustomAdListener() {
			@Override
			public void onShowedAd() {
			}

			@Override
			public void onLoadedAd(boolean isChargeableAd) {

				// Example: isChargeableAd false with mTestMode false gives onAdError and builds no
				// view; with mTestMode true the same ad goes on to be shown.
				if (!isChargeableAd && !mTestMode) {
					ADXLogUtil.logAdapterEvent("Cauly", "Banner", "Failure, This Ad is not charged.");

					if (mCustomEventListener != null) {
						mCustomEventListener.onAdError();
					}

					return;
				}

				List<HashMap<String,Object>> adsList = mCaulyCustomAd.getAdsList();

				if (adsList != null && adsList.size() > 0) {

					// Only the first entry of the list is used; any others are ignored.
					final AdItem adItem = convertToAdItem(adsList.get(0));

					// Putting the literal first means a null image_content_type falls through to
					// the image layout instead of throwing.
					if ("html".equals(adItem.image_content_type)) {
						mAdView = View.inflate(mContext, R.layout.cauly_banner_webview, null);
						final WebView webView = mAdView.findViewById(R.id.webbanner);
						webView.getSettings().setJavaScriptEnabled(true);
						webView.setVerticalScrollBarEnabled(false);
						webView.setHorizontalScrollBarEnabled(false);
						webView.getSettings().setUseWideViewPort(true);
						// For HTML ads the image field is loaded as a page URL, not decoded as a
						// picture.
						webView.loadUrl(adItem.image);
						// Returning true for every event consumes all touches, so the WebView does
						// no scrolling or link handling of its own. Only ACTION_UP counts as a
						// click, so one tap fires exactly one click.
						webView.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								if(event.getAction()==MotionEvent.ACTION_UP) {
									ADXLogUtil.logAdapterEvent("Cauly", "Banner", "Click");
									CaulyBrowserUtil.openBrowser(mContext, adItem.linkUrl);

									if (mCustomEventListener != null) {
										mCustomEventListener.onAdClicked();
									}
								}

								return true;
							}
						});
					} else {
						mAdView = View.inflate(mContext, R.layout.cauly_banner_view, null);
						ImageView image = mAdView.findViewById(R.id.image);
						// Appending "" turns a null image into the string "null" rather than
						// passing null to the cache manager.
						ImageCacheManager.getInstance(mContext).setImageBitmap(adItem.image + "", image);

						mAdView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								ADXLogUtil.logAdapterEvent("Cauly", "Banner", "Click");
								CaulyBrowserUtil.openBrowser(mContext, adItem.linkUrl);

								if (mCustomEventListener != null) {
									mCustomEventListener.onAdClicked();
								}
							}
						});
					}

					// Both layouts must contain a view with id imagePrivacy. Its click opens the
					// opt-out URL built from the unit id and this ad's id.
					mAdView.findViewById(R.id.imagePrivacy).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CaulyBrowserUtil.openBrowser(mContext, mCaulyCustomAd.getOptoutUrl(mAdUnitId, adItem.id));
						}
					});

					ADXLogUtil.logAdapterEvent("Cauly", "Banner", "Success");
					if (mCustomEventListener != null) {
						PinkiePie.DianePie();
					}

					// The impression is reported for this ad id as soon as the view is built,
					// before this class attaches the view anywhere.
					mCaulyCustomAd.sendImpressInform(adItem.id);
				} else {
					ADXLogUtil.logAdapterEvent("Cauly", "Banner", "Failure, Ad List is Empty");
					if (mCustomEventListener != null) {
						mCustomEventListener.onAdError();
					}
				}
			}

			@Override
			public void onFailedAd(int errorCode, String errorMsg) {
				// Example: errorCode -200 gives "Failure, -200 (NO FILL)". errorCode 500 with the
				// message "x" gives "Failure, 500(x)", with no space before the parenthesis.
				String messageFailure = "Failure, " + errorCode;

				// 200 and -200 both mean no fill
				if (errorCode == 200 || errorCode == -200) {
					messageFailure += " (NO FILL)";
				} else {
					messageFailure += "(" + errorMsg + ")";
				}

				ADXLogUtil.logAdapterEvent("Cauly", "Banner", messageFailure);

				if (mCustomEventListener != null) {
					mCustomEventListener.onAdError();
				}
			}

			// This SDK callback gets the same click log and listener notification as the view
			// click handlers.
			@Override
			public void onClikedAd() {
				ADXLogUtil.logAdapterEvent("Cauly", "Banner", "Click");
				if (mCustomEventListener != null) {
					mCustomEventListener.onAdClicked();
				}
			}
		});

		// The request is sent only after the ad info and listener are set, so every callback finds
		// both in place.
		mCaulyCustomAd.requestAdData(4, 1);
	}

	@Override
    public void destroy() {

        ADXLogUtil.d(TAG, ":::destroy:::");
		// The listener is cleared first, so a callback still in flight finds it null and notifies
		// no one.
		mCustomEventListener = null;
        if (mCaulyCustomAd != null) {
			mCaulyCustomAd.removeAllViews();
			mCaulyCustomAd.cancel();
            mCaulyCustomAd = null;
        }
    }

    @Override
    public View getAdView() {
        return mAdView;
    }

    /**
     * Stores the listener before any check so that each failure can be reported. A null context,
     * or a missing or empty app_code, ends in onAdError and a return. Once all checks pass, it
     * calls PinkiePie.DianePie().
     */
    @Override
    public void loadAd(Context context, Map<String, String> paramMap, BCustomEventListener customEventListener) {

        ADXLogUtil.d(TAG, ":::loadAd:::" + paramMap);
        mCustomEventListener = customEventListener;

        if (context == null) {
            if (mCustomEventListener != null) {
                mCustomEventListener.onAdError();
            }
            return;
        }

        mContext = context;
        mAdUnitId = paramMap.get("app_code");

        // test_mode is overwritten only when the key is present, so a value from an earlier loadAd
        // on this instance stays if a later map omits the key.
        if (paramMap.containsKey("test_mode")) {
            mTestMode = Boolean.valueOf(paramMap.get("test_mode"));
        }

        if (TextUtils.isEmpty(mAdUnitId)) {
            if (mCustomEventListener != null) {
                mCustomEventListener.onAdError();
            }
            return;
        }

        if (TextUtils.isEmpty(mAdUnitId)) {
            if (mCustomEventListener != null) {
                mCustomEventListener.onAdError();
            }
            return;
        }

        if (mContext == null) {
            if (mCustomEventListener != null) {
                mCustomEventListener.onAdError();
            }
            return;
        }

		PinkiePie.DianePie();
    }

    @Override
    public void setBannerAdSize(AdConstants.BANNER_AD_SIZE adSize) {
    	this.mBannerAdSize = adSize;
    }

}
