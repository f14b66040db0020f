/*
 * Maps a RecyclerView adapter position to an index in a data list, after first subtracting one
 * from the holder's binding adapter position. The getData methods look the item up and return null
 * instead of throwing when the index is out of range. Negative indexes from an unbound holder are
 * among those cases.
 */
package com.bellatia.music.ui.adapter;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public abstract class BaseOtherHeaderViewHolder<T> extends RecyclerView.ViewHolder {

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
            // Past headerItemPos, this subtracts one plus one more for each full 20 positions. For
            // example, headerItemPos 3 with position 10 gives 10-(7/20+1)=9, and position 25 gives
            // 25-(22/20+1)=23.
            dataPosition = adapterPosition - ((adapterPosition - headerItemPos) / 20 + 1);
        } else {
            dataPosition = adapterPosition;
        }
        return dataPosition;
    }

    public int getDataPosition(int headerItemPos) {
        // NO_POSITION (-1) becomes -2 here, falls to the else branch, and ends as null in getData.
        // A headerItemPos of -1 turns the shift off.
        int adapterPosition = getBindingAdapterPosition() - 1;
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

    public BaseOtherHeaderViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
