/*
 * Shows the saved tab order as a RecyclerView list with no header or footer, where each tab can be
 * switched on or off and rows are reordered by dragging a handle. updateList reads the list from
 * AppSettings and sets the row count together. onItemMove swaps two entries and saves at once.
 * Check changes only alter the TabOrder objects in memory until a drag ends, when onItemClear
 * saves and then reloads. A drag starts from the handle through the listener given to
 * setOnStartDragListener. The list is first loaded on attach, without a change notice.
 */
package com.bellatia.music.ui.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import compat.MotionEventHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bellatia.music.R;

import java.util.ArrayList;
import java.util.Collections;

import common.Logger;
import common.TabOrder;

import settings.AppSettings;

import helper.ItemTouchAdapter;
import helper.ItemTouchViewHolder;
import helper.OnStartDragListener;

import util.LocalizedText;

public class TabOrderAdapter extends MyHeaderRecyclerViewAdapter implements ItemTouchAdapter {
    private static final String TAG = "TabOrderAdapter";
    public static final int BASIC_VIEW_TYPE = 2;

    /**
     * Row count reported to the base adapter, copied from the list size in updateList; it stays
     * zero until the adapter is attached, so no rows show before then.
     */
    private int mCount;
    /**
     * Replaced by a fresh read from AppSettings on each updateList; moves and check toggles change
     * it in place, and getTabOrder returns this same reference.
     */
    private ArrayList<TabOrder> mTabOrderList;
    /**
     * May stay null; handle touches then start no drag.
     */
    private OnStartDragListener mDragStartListener;

    public TabOrderAdapter(Context context) {
        super(context, null);
        Logger.d(TAG, "TabOrderAdapter");

        mCount = 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Loads the saved order so the first layout gets the real count; no change notice is sent
        // here.
        updateList(false);
    }

    /**
     * Header and footer are switched off by useHeader and useFooter below, so these return null
     * and the bind methods do nothing.
     */
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindHeaderView(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public void onBindFooterView(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public boolean useHeader() {
        return false;
    }

    @Override
    public boolean useFooter() {
        return false;
    }

    /**
     * One row: drag handle, card, title and checkbox. As an ItemTouchViewHolder it tints the card
     * while dragged and restores it when the drag ends.
     */
    private class BasicViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        final ImageView handleIv;
        final FrameLayout cardView;
        final TextView titleTv;
        final CheckBox checkBox;

        BasicViewHolder(View itemView) {
            super(itemView);

            handleIv = itemView.findViewById(R.id.handle);
            cardView = itemView.findViewById(R.id.cardview);
            titleTv = itemView.findViewById(R.id.title);
            checkBox = itemView.findViewById(R.id.checkbox);
        }

        @Override
        public void onItemSelected() {
            Logger.d(TAG, "onItemSelected");
            cardView.setBackgroundColor(ContextCompat.getColor(mApplContext, R.color.holo_blue_light_transparent));
        }

        @Override
        public void onItemClear() {
            Logger.d(TAG, "onItemClear");
            cardView.setBackgroundResource(android.R.color.transparent);

            // Posted so the full reload and notifyDataSetChanged run after the drag callback
            // returns, not while RecyclerView is still inside it. The list is saved first, so the
            // reload keeps check changes that no move has saved.
            cardView.post(new Runnable() {
                @Override
                public void run() {
                    AppSettings.saveTabOrder(mContext, mTabOrderList);
                    updateList();
                }
            });
        }
    }

    /**
     * Swaps only the two given positions: swapping 0 and 2 in [A, B, C] gives [C, B, A], not [B,
     * C, A], so moves across several rows keep their order only when they arrive as steps between
     * neighbours. The whole list is saved on every call, and notifyItemMoved animates the row
     * without rebinding. It always returns true.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Logger.d(TAG, "onItemMove, from pos: " + fromPosition + ", to pos: " + toPosition);
        Collections.swap(mTabOrderList, fromPosition, toPosition);
        AppSettings.saveTabOrder(mContext, mTabOrderList);

        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Rows cannot be removed, so a dismiss leaves the list as it is.
     */
    @Override
    public void onItemDismiss(int position) {
    }

    @Override
    public void updateList() {
        updateList(true);
    }

    /**
     * Reads a new list from settings and resets the count. Pass false only when no rows have been
     * shown yet; otherwise the shown rows no longer match the data.
     */
    public void updateList(boolean bNotifyDataSetChanged) {
        Logger.d(TAG, "updateList");
        mTabOrderList = AppSettings.getTabOrder(mApplContext);
        mCount = mTabOrderList.size();
        if (bNotifyDataSetChanged)
            notifyDataSetChanged();
    }

    @Override
    public int getBasicItemCount() {
        return mCount;
    }

    /**
     * Every row returns 0, so all rows share one holder type.
     */
    @Override
    public int getBasicItemType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_tab_order, parent, false);
        return new BasicViewHolder(v);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onBindBasicItemView(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof BasicViewHolder) {
            final BasicViewHolder viewHolder = (BasicViewHolder) holder;

            TabOrder tabOrder = null;

            // An out-of-range position is sent to Crashlytics together with mCount and the
            // position, and the holder is left as it was instead of being bound.
            try {
                tabOrder = mTabOrderList.get(position);
            } catch (IndexOutOfBoundsException e) {
                FirebaseCrashlytics.getInstance().setCustomKey("mCount", mCount);
                FirebaseCrashlytics.getInstance().setCustomKey("position", position);
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                return;
            }

            // Final copy so the check listener changes the tab bound here, not one read again
            // later.
            final TabOrder tabOrderF = tabOrder;
            boolean enabled = tabOrder.isEnabled();

            // title
            viewHolder.titleTv.setText(LocalizedText.getTitle(mContext, tabOrder.getPageType()));
            // Enabled tabs get a white title and disabled ones the dimmed colour; the check
            // listener repeats this choice when the box changes.
            viewHolder.titleTv.setTextColor(ContextCompat.getColor(mApplContext,
                    enabled ? R.color.white : R.color.bright_foreground_disabled_dark));

            // view
            viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.d(TAG, "onClick, song list count: " + mTabOrderList.size() + ", pos: " + position);

                    viewHolder.checkBox.toggle();
                }
            });
            // A long press only gives haptic feedback and consumes the event; dragging starts from
            // the handle instead.
            viewHolder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    return true;
                }
            });

            viewHolder.itemView.setActivated(enabled);
            // The listener of the row's previous bind is dropped first, so it cannot change that tab.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(enabled);
            // Sets the bound tab, then counts enabled tabs over the whole list. If the uncheck
            // left none, the box is checked again and the tab re-enabled, so at least one tab
            // stays on. For example, with only one tab on, unchecking it gives a count of 0 and it
            // turns back on. That setChecked(true) runs this listener again, which finds one
            // enabled tab and just sets the colour. Nothing is saved here; onItemMove or
            // onItemClear save it.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    tabOrderF.setEnabled(isChecked);

                    // check if all tabs are not enabled.
                    int enabledCount = 0;
                    for (TabOrder tabOrder : mTabOrderList) {
                        if (tabOrder.isEnabled()) {
                            enabledCount++;
                        }
                    }
                    if (enabledCount == 0) {
                        buttonView.setChecked(true);
                        tabOrderF.setEnabled(true);
                        isChecked = true;
                    }

                    viewHolder.titleTv.setTextColor(ContextCompat.getColor(mApplContext,
                            isChecked ? R.color.white : R.color.bright_foreground_disabled_dark));
                }
            });

            // ACTION_DOWN on the handle starts the drag at once, with no long press. Returning
            // false leaves the touch unconsumed.
            viewHolder.handleIv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventHelper.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        if (mDragStartListener != null) {
                            mDragStartListener.onStartDrag(viewHolder);
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Returns the live list, including check changes not yet saved.
     */
    public ArrayList<TabOrder> getTabOrder() {
        return mTabOrderList;
    }

    /**
     * Rows bound before this call use the field when touched, so they see the new listener too.
     */
    public void setOnStartDragListener(OnStartDragListener listener) {
        this.mDragStartListener = listener;
    }

}
