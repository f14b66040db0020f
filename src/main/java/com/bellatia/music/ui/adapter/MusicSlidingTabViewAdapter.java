/*
 * Supplies one tab page per page type, read from app settings at construction, so the tab count
 * stays fixed for the life of this adapter. Page views are cached by position in the SparseArray
 * the caller passes in and are created on first use. destroyItem only detaches a view, so when the
 * page comes back the cached view is reattached and refreshed.
 */
package com.bellatia.music.ui.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.bellatia.music.ui.view.MusicListPageView;

import java.util.ArrayList;

import common.PageType;

import settings.AppSettings;

import util.LocalizedText;

public class MusicSlidingTabViewAdapter extends PagerAdapter {

    private final String TAG = "MusicSlidingTabViewAdapter";

    private Context mContext;
    private SparseArray<View> mPages;
    private ArrayList<PageType> mPageTypes;

    public MusicSlidingTabViewAdapter(Context context, SparseArray<View> pages) {
        mContext = context;
        mPages = pages;
        mPageTypes = AppSettings.getPageTypes(mContext);
    }

    @Override
    public int getCount() {
        return mPageTypes.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is its own view, so an identity comparison is enough.
        return (view == object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return LocalizedText.getTitle(mContext, mPageTypes.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        MusicListPageView v = (MusicListPageView) mPages.get(position);
        if (v == null) {
            v = new MusicListPageView(mContext);
            try {
                // A failure to set the type is only printed; the page is still cached and shown.
                v.setPageType(mPageTypes.get(position));
            } catch(Exception e) {
                e.printStackTrace();
            }

            mPages.put(position, v);
        }

        container.addView(v);
        // Runs on every attach, including for a cached view that is being reused.
        v.refreshListExceptLoad();

        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }
}
