package helper;

/**
 * An adapter whose rows ItemTouchCallback moves.
 */
public interface ItemTouchAdapter {
    /** Moves the row; true when it moved. */
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
