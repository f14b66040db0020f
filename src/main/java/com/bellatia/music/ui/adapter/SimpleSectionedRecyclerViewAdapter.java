package com.bellatia.music.ui.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

/**
 * Wraps an adapter and shows a header row (a section) before given positions of it. Row types of
 * the wrapped adapter are shifted by one so that type 0 is the header.
 */
public class SimpleSectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** List style with less room around the headers. */
    public static final int LIST_STYLE_COMPACT = 1;

    private static final int SECTION_TYPE = 0;

    private final Context mContext;
    private final int mSectionResourceId;
    private final int mTextResourceId;
    private final int mListStyle;
    private final RecyclerView.Adapter mBaseAdapter;
    /** Sections keyed by their row in this adapter. */
    private final SparseArray<Section> mSections = new SparseArray<>();

    public SimpleSectionedRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId,
                                              RecyclerView.Adapter baseAdapter, int listStyle) {
        mContext = context;
        mSectionResourceId = sectionResourceId;
        mTextResourceId = textResourceId;
        mBaseAdapter = baseAdapter;
        mListStyle = listStyle;
    }

    /**
     * Heard while this adapter is on a list. Its changed rows come in this adapter's positions
     * (callers convert them with positionToSectionedPosition) and are passed on as they come;
     * other notices redraw all.
     */
    private final RecyclerView.AdapterDataObserver mBaseObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            notifyItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            notifyDataSetChanged();
        }
    };

    public static class Section {
        final int firstPosition;
        int sectionedPosition;
        final CharSequence title;

        /** A header shown before the wrapped adapter's row firstPosition. */
        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    static class SectionViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = view.findViewById(textResourceId);
        }
    }

    /** Replaces the sections; they may come in any order. */
    public void setSections(Section[] sections) {
        mSections.clear();
        Section[] sorted = sections.clone();
        Arrays.sort(sorted, (a, b) -> Integer.compare(a.firstPosition, b.firstPosition));
        // Each header before a section pushes the later ones one row down.
        int offset = 0;
        for (Section section : sorted) {
            section.sectionedPosition = section.firstPosition + offset;
            mSections.append(section.sectionedPosition, section);
            ++offset;
        }
        notifyDataSetChanged();
    }

    /** The row in this adapter of the wrapped adapter's row position. */
    public int positionToSectionedPosition(int position) {
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).firstPosition > position) {
                break;
            }
            ++offset;
        }
        return position + offset;
    }

    /** The wrapped adapter's row at this adapter's row, or NO_POSITION on a header. */
    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
                break;
            }
            --offset;
        }
        return sectionedPosition + offset;
    }

    public boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(mSectionResourceId, parent, false);
            if (mListStyle == LIST_STYLE_COMPACT) {
                view.setPadding(view.getPaddingLeft(), 0, view.getPaddingRight(), 0);
            }
            return new SectionViewHolder(view, mTextResourceId);
        }
        return mBaseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeaderPosition(position)) {
            ((SectionViewHolder) holder).title.setText(mSections.get(position).title);
        } else {
            // Bound through the wrapped adapter, so its rows' getBindingAdapterPosition is their
            // position in it (findRelativeAdapterPositionIn).
            mBaseAdapter.bindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int findRelativeAdapterPositionIn(RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter,
                                             RecyclerView.ViewHolder viewHolder, int localPosition) {
        if (adapter == mBaseAdapter) {
            return sectionedPositionToPosition(localPosition);
        }
        return super.findRelativeAdapterPositionIn(adapter, viewHolder, localPosition);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mBaseAdapter.registerAdapterDataObserver(mBaseObserver);
        mBaseAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mBaseAdapter.unregisterAdapterDataObserver(mBaseObserver);
        mBaseAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public int getItemCount() {
        return mBaseAdapter.getItemCount() + mSections.size();
    }
}
