/*
 * Resolves a song row's data item from its adapter position. It skips one extra row when the
 * top-item app setting is on, and shifts positions that lie past headerItemPos. Out-of-range
 * indexes, including those from an unbound holder, yield null instead of an exception.
 */
package com.bellatia.music.ui.adapter;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bellatia.libjee.utils.PApplication;

import java.util.ArrayList;

import settings.AppSettings;

public abstract class BaseSongViewHolder<T> extends RecyclerView.ViewHolder {

    public T getData(ArrayList<T> list, int headerItemPos, int adapterPosition) {
        T data;
        try {
            data = list.get(getDataPosition(headerItemPos, adapterPosition));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }

    public int getDataPosition(int headerItemPos, int adapterPosition) {
        int dataPosition;
        if (headerItemPos >= 0 && adapterPosition > headerItemPos) {
            // For example, headerItemPos 5 with position 30 gives 30-(25/20+1)=28.
            dataPosition = adapterPosition - ((adapterPosition - headerItemPos) / 20 + 1);
        } else {
            dataPosition = adapterPosition;
        }
        return dataPosition;
    }

    public int getDataPosition(int headerItemPos) {
        // The setting is read on every call, so a change to it alters the mapping for holders that
        // are already bound.
        int adapterPosition = getBindingAdapterPosition();
        if (AppSettings.hasTopItem(PApplication.getContext())) {
            --adapterPosition; // one extra item sits above the list
        }

        int dataPosition;
        // The top-item adjustment runs first, so headerItemPos is compared against the already
        // shifted position.
        if (headerItemPos >= 0 && adapterPosition > headerItemPos) {
            dataPosition = adapterPosition - ((adapterPosition - headerItemPos) / 20 + 1);
        } else {
            dataPosition = adapterPosition;
        }
        return dataPosition;
    }

    public T getData(ArrayList<T> list, int headerItemPos) {
        T data;
        try {
            data = list.get(getDataPosition(headerItemPos));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }

    public T getData(ArrayList<T> list) {
        return getData(list, -1);
    }

    public BaseSongViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
