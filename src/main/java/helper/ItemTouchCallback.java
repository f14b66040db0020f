/*
 * Lets ItemTouchHelper drag rows of one view type up and down and hands each move to the adapter,
 * with swiping off. getMovementFlags grants vertical drag only to rows of dragViewType, and only
 * when one drag mode is on. canDropOver keeps a dragged row from landing on another view type.
 * onMove passes binding-adapter positions to ItemTouchAdapter.onItemMove. Rows that implement
 * ItemTouchViewHolder get onItemSelected when picked up and onItemClear after the default reset.
 */
package helper;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drags rows of one view type up and down, handing each move to the adapter. A long press starts
 * the drag when longPressDrag is set; the rows' handles start it (OnStartDragListener) when
 * handleDrag is set. With both off the rows stay in place.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {

    private final ItemTouchAdapter adapter;
    private final int dragViewType;
    private final boolean longPressDrag;
    private final boolean handleDrag;

    public ItemTouchCallback(ItemTouchAdapter adapter, int dragViewType, boolean longPressDrag, boolean handleDrag) {
        this.adapter = adapter;
        this.dragViewType = dragViewType;
        this.longPressDrag = longPressDrag;
        this.handleDrag = handleDrag;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDrag;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // With both flags false the drag flags are 0, so even a handle calling startDrag cannot
        // move the row.
        boolean draggable = (longPressDrag || handleDrag) && viewHolder.getItemViewType() == dragViewType;
        return makeMovementFlags(draggable ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0, 0);
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        // A header or other row type under the dragged row is never a drop target, so rows only
        // trade places with their own kind.
        return target.getItemViewType() == dragViewType;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // ItemTouchHelper treats a true result as a completed move, so the adapter must return
        // false when it refuses the swap.
        return adapter.onItemMove(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getBindingAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // On release the state is idle and viewHolder may be null; the instanceof check also
        // rejects null.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Super runs first, so the default reset of elevation and translation happens before the
        // row's own reset.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemClear();
        }
    }
}
