/*
 * Shows a full-screen, dimmed dialog with an exit message, a native ad container and OK/Cancel
 * buttons that appear after a delay. A listener registered with NativeAdFactory handles load
 * results for this dialog's ad unit. On success it places the factory-built ad view in the
 * container, and on failure it reveals the buttons at once. Button listeners set from outside are
 * wrapped so that each click reports to the caller and then dismisses. The holder calls destroy to
 * unregister the listener and release the ad.
 */
package com.talralin.nativead;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.PinkiePie;
import com.talralin.library.nativead.R;
import com.mopub.common.logging.MoPubLog;
import com.mopub.nativeads.NativeAd;

public class CloseNativeAdDialog extends Dialog {

    private Context mContext;
    private TextView mDscTextView;
    private TextView mNegativeButton;
    private TextView mPositiveButton;
    private LinearLayout mButtonLayout;
    private FrameLayout mContentLayout;
    private String mAdUnitId;
    private String mExitMessage;
    private NativeAd mNativeAd = null;

    private View.OnClickListener mPositiveButtonListener;
    private View.OnClickListener mNegativeButtonListener;

    public CloseNativeAdDialog(Activity context, String adUnitId) {
        this(context, adUnitId, null);
    }

    /**
     * On a null activity or an empty ad unit id, the constructor logs and returns early, leaving
     * mContext, mAdUnitId and mExitMessage null.
     */
    public CloseNativeAdDialog(Activity context, String adUnitId, String exitMessage) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        if (context == null) {
         MoPubLog.log(MoPubLog.AdLogEvent.CUSTOM, "Context can't be null");
         return;
        }

        if (TextUtils.isEmpty(adUnitId)) {
            MoPubLog.log(MoPubLog.AdLogEvent.CUSTOM, "adUnitId can't be empty");
            return;
        }

        mContext = context;
        mAdUnitId = adUnitId;

        if (TextUtils.isEmpty(exitMessage)) {
            mExitMessage = mContext.getString(R.string.adx_exit_application);
        } else {
            mExitMessage = exitMessage;
        }
    }

    /**
     * The listener unregisters itself on the first result for mAdUnitId, so each registration
     * handles at most one load result.
     */
    private NativeAdFactory.NativeAdListener mNativeAdListener = new NativeAdFactory.NativeAdListener() {
        @Override
        public void onFailure(String adUnitId) {
            // Failures for other ad unit ids are ignored, as successes are.
            if (!adUnitId.equals(mAdUnitId)) {
                return;
            }
            NativeAdFactory.removeListener(mNativeAdListener);
            // Cancels the pending fade-in so the buttons appear at once, without the animation.
            mButtonLayout.removeCallbacks(mShowButtonsRunnable);
            mButtonLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onSuccess(String adUnitId, NativeAd nativeAd) {
            try {
                if (adUnitId.equals(mAdUnitId)) {
                    NativeAdFactory.removeListener(mNativeAdListener);
                    // Any earlier ad kept by this dialog is released before the new one replaces
                    // it.
                    if (mNativeAd != null && !mNativeAd.isDestroyed()) {
                        mNativeAd.destroy();
                        mNativeAd = null;
                    }

                    mNativeAd = nativeAd;
                    View adView = NativeAdFactory.getNativeAdView(mContext, mAdUnitId, null, null);
                    // Only the first view is added; loadNativeAd clears the container first, so a
                    // later load can add its view.
                    if (mContentLayout.getChildCount() == 0) {
                        mContentLayout.addView(adView);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Runnable mShowButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            mButtonLayout.setVisibility(View.VISIBLE);
            // The buttons start fully transparent and fade to opaque over 500 ms, and clearing the
            // listener drops any left from an earlier animation.
            mButtonLayout.setAlpha(0.0f);
            mButtonLayout.animate().alpha(1.0f).setDuration(500).setListener(null);
        }
    };

    private void loadButtonLayout() {
        // The buttons stay hidden for 850 ms after show unless a load failure reveals them sooner.
        mButtonLayout.postDelayed(mShowButtonsRunnable, 850);
    }

    private void loadNativeAd() {
        mContentLayout.removeAllViews();
        NativeAdFactory.addListener(mNativeAdListener);
        PinkiePie.DianePie();
    }

    /**
     * Dismissing alone leaves the listener registered and the ad alive, so the holder must call
     * this method.
     */
    public void destroy() {
        NativeAdFactory.removeListener(mNativeAdListener);
        if (mNativeAd != null) {
            mNativeAd.destroy();
            mNativeAd = null;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Hides the buttons again so that the next show starts its delayed reveal from hidden.
        // mButtonLayout is set only in onCreate, so this needs the dialog to have been created.
        mButtonLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies fresh LayoutParams that carry only the dim-behind flag and a 0.8 dim amount, on
        // top of the translucent theme.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.8f;
        getWindow().setAttributes(layoutParams);
        setContentView(R.layout.adx_close_native_ad_dialog_layout);

        mDscTextView = (TextView)findViewById(R.id.messageTextView);
        mDscTextView.setText(mExitMessage);

        mButtonLayout = (LinearLayout)findViewById(R.id.button_layout);
        mButtonLayout.setVisibility(View.INVISIBLE);

        mContentLayout = (FrameLayout)findViewById(R.id.native_ad_conatiner);

        mNegativeButton = (TextView)findViewById(R.id.negativeButton);
        mNegativeButton.setText(android.R.string.cancel);
        // The button listeners are read here, so the two set*ButtonClickListener methods take
        // effect only when called before the dialog is first created.
        mNegativeButton.setOnClickListener(mNegativeButtonListener);

        mPositiveButton = (TextView)findViewById(R.id.positiveButton);
        mPositiveButton.setText(android.R.string.ok);
        mPositiveButton.setOnClickListener(mPositiveButtonListener);
    }

    /**
     * The caller's listener runs before dismiss, with BUTTON_NEGATIVE as which; a null listener
     * just dismisses.
     */
    public void setNegativeButtonClickListener(final DialogInterface.OnClickListener listener) {
        mNegativeButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onClick(CloseNativeAdDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
                dismiss();
            }
        };
    }

    public void setPositiveButtonClickListener(final DialogInterface.OnClickListener listener) {
        mPositiveButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onClick(CloseNativeAdDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
                dismiss();
            }
        };
    }

    @Override
    public void show() {
        // On the first call, super.show creates the dialog, so onCreate has run before the delayed
        // button reveal is scheduled.
        super.show();
        PinkiePie.DianePie();
        loadButtonLayout();
    }
}
