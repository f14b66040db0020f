/*
 * Converts this holder's adapter position into an index in a data list and fetches the item. It
 * returns null rather than throwing when the index falls outside the list. When headerItemPos is
 * zero or more, positions beyond it are shifted down; -1 turns the shift off.
 */
package com.bellatia.music.ui.adapter;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public abstract class BaseOtherViewHolder<T> extends RecyclerView.ViewHolder {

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
            // With headerItemPos 0, position 19 gives 19-(19/20+1)=18, and position 20 gives
            // 20-(20/20+1)=18 as well, because the integer division steps only at each 20.
            dataPosition = adapterPosition - ((adapterPosition - headerItemPos) / 20 + 1);
        } else {
            dataPosition = adapterPosition;
        }
        return dataPosition;
    }

    public int getDataPosition(int headerItemPos) {
        // NO_POSITION (-1) from an unbound holder is passed through unchanged, so list.get fails
        // and getData returns null.
        int adapterPosition = getBindingAdapterPosition();
        int dataPosition;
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

    public BaseOtherViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
