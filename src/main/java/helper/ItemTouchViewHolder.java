package helper;

/**
 * A row told when ItemTouchCallback picks it up and puts it down.
 */
public interface ItemTouchViewHolder {
    void onItemSelected();

    void onItemClear();
}
