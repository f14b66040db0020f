package helper;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told when a row's drag handle is pressed, so the list's ItemTouchHelper can start the drag.
 */
public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
