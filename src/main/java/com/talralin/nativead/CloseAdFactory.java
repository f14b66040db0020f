/*
 * Sets up one shared exit-dialog configuration and shows a native-ad dialog built from it. init
 * stores the context, ad unit id and exit message in static fields, initializes NativeAdFactory
 * and registers two view binders for the unit. showCloseAd later reads those fields to build a
 * CloseNativeAdDialog and wires its buttons and cancel to the caller's listeners. init must
 * succeed before showCloseAd, and the factory holds only one dialog at a time.
 */
package com.talralin.nativead;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.PinkiePie;
import com.talralin.library.nativead.R;
import com.mopub.common.logging.MoPubLog;
import com.mopub.nativeads.ADXViewBinder;
import com.mopub.nativeads.ViewBinder;

public class CloseAdFactory {

    /**
     * Set by the first valid init and never cleared, so later init calls return early, even after
     * destroy.
     */
    private static boolean mIsInitialized = false;

    private static Context mContext;
    private static String mAdUnitId;
    private static String mExitMessage;

    private static CloseNativeAdDialog mCloseNativeAdDialog;

    /**
     * Releases the held dialog's ad and drops the context, but mIsInitialized, mAdUnitId and
     * mExitMessage keep their values.
     */
    public static void destroy() {
        mContext = null;
        if (mCloseNativeAdDialog != null) {
            mCloseNativeAdDialog.destroy();
            mCloseNativeAdDialog = null;
        }
    }

	public static void init(Context context, String adUnitId, String exitMessage) {

        // The argument checks run before the initialized check, so bad arguments are still logged
        // after a successful init.
        if (context == null) {
            MoPubLog.e("Context cannot be null");
            return;
        }

        if (TextUtils.isEmpty(adUnitId)) {
            MoPubLog.log(MoPubLog.AdLogEvent.CUSTOM, "adUnitId cannot be empty");
            return;
        }



        if (mIsInitialized) {
            MoPubLog.log(MoPubLog.AdLogEvent.CUSTOM, "CloseAdFactory already initialized");
            return;
        }


        mContext = context;
		mIsInitialized = true;
        mAdUnitId = adUnitId;
        mExitMessage = exitMessage;

        NativeAdFactory.init(context);

        // Both binders map the same view ids, one onto each layout, and both are keyed by this ad
        // unit id. The second binder uses containers for the media, icon and ad choices instead of
        // image views.
        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.adx_close_native_ad_layout)
                .mainImageId(R.id.big_imageview)
                .iconImageId(R.id.logo_imageview)
                .titleId(R.id.title_textview)
                .textId(R.id.content_textview)
                .privacyInformationIconImageId(R.id.sponsored_imageview)
                .callToActionId(R.id.call_to_action_textview)
                .build();
        NativeAdFactory.setViewBinder(adUnitId, viewBinder);

        ADXViewBinder adxViewBinder = new ADXViewBinder.Builder(R.layout.adx_close_native_ad_layout_ex)
                .mediaViewContainerId(R.id.big_imageview)
                .adIconViewContainerId(R.id.logo_imageview)
                .titleId(R.id.title_textview)
                .textId(R.id.content_textview)
                .adChoiceContainerId(R.id.sponsored_imageview)
                .callToActionId(R.id.call_to_action_textview)
                .build();
        NativeAdFactory.setAdxViewBinder(adUnitId, adxViewBinder);
	}

    public static void preloadAd(){
        PinkiePie.DianePie();
    }

    public static void showCloseAd(final Activity activity, final DialogInterface.OnClickListener positiveButtonClickListener, final DialogInterface.OnCancelListener cancelListener) {

        if (mCloseNativeAdDialog != null) {
            // Failures while tearing down the old dialog are ignored so a new dialog is still
            // created. The ad is released first, so a failing dismiss cannot skip it.
            try {
                mCloseNativeAdDialog.destroy();
                mCloseNativeAdDialog.dismiss();
            } catch (Exception e) {

            }
        }

        // If init has not succeeded, mAdUnitId is null, and the dialog's constructor logs and
        // returns before storing its activity or unit id.
        mCloseNativeAdDialog = new CloseNativeAdDialog(activity, mAdUnitId, mExitMessage);
        mCloseNativeAdDialog.setCancelable(true);
        mCloseNativeAdDialog.setPositiveButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no positive listener, pressing OK finishes the activity the dialog was
                // shown over.
                if (positiveButtonClickListener != null) {
                    positiveButtonClickListener.onClick(dialog, which);
                } else {
                    activity.finish();
                }
            }
        });

        // The dialog's buttons dismiss it rather than cancel it, so the negative button forwards
        // to cancelListener here. A back-key cancel reaches the same listener through the
        // OnCancelListener below.
        mCloseNativeAdDialog.setNegativeButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (cancelListener != null) {
                    cancelListener.onCancel(dialog);
                }
            }
        });

        mCloseNativeAdDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelListener != null) {
                    cancelListener.onCancel(dialog);
                }
            }
        });
        PinkiePie.DianePie();
    }

}
