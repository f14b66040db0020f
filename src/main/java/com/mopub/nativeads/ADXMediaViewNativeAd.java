/*
 * Base for native ads whose content comes as text plus ready-made icon, media and ad-choices
 * views, for a renderer to place into its own layout. Subclasses supply the content and the
 * interaction registration that prepare and clear delegate to, while the base keeps a map of extra
 * values.
 */
package com.mopub.nativeads;

import android.view.View;

import com.mopub.common.Preconditions;

import java.util.HashMap;
import java.util.Map;

public abstract class ADXMediaViewNativeAd extends BaseNativeAd {

    private final Map<String, Object> mExtras = new HashMap<>();

    public final Map<String, Object> getExtras() {
        // Returns a copy, so callers cannot change the stored extras through it.
        return new HashMap<>(mExtras);
    }

    @Override
    public void prepare(View view)
    {
        registerViewForInteraction(view);
    }

    @Override
    public void clear(View view)
    {
        unregisterViewForInteraction(view);
    }

    @Override
    public abstract void destroy();

    public abstract View getAdChoiceView();
    public abstract View getAdIconView();
    public abstract String getAdvertiserName() ;
    public abstract String getCallToAction();
    public abstract View getMediaView();
    public abstract String getText();
    public abstract String getTitle();

    public abstract void registerViewForInteraction(final View view);
    public abstract void unregisterViewForInteraction(final View view);

    public final void addExtra(String key, Object value) {
        // A null key is not stored; the method returns as soon as the check fails.
        if (!Preconditions.NoThrow.checkNotNull(key, "addExtra key is not allowed to be null")) {
            return;
        }
        mExtras.put(key, value);
    }
}
