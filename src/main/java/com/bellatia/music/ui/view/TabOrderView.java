/*
 * Shows the app's tabs in a RecyclerView whose rows can be reordered by dragging. The
 * TabOrderAdapter decides when a drag starts and forwards the row holder, which this view passes
 * to an ItemTouchHelper attached to the list. getTabOrder reads the current order back from the
 * adapter.
 */
package com.bellatia.music.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bellatia.music.R;
import com.bellatia.music.ui.adapter.HeaderRecyclerViewAdapterV2;
import com.bellatia.music.ui.adapter.MyLinearLayoutManager;
import com.bellatia.music.ui.adapter.TabOrderAdapter;

import java.util.ArrayList;

import common.Logger;
import common.TabOrder;
import helper.ItemTouchCallback;
import helper.OnStartDragListener;

public class TabOrderView extends FrameLayout {

    private RecyclerView recyclerView;
    private TabOrderAdapter adapter;
    private ItemTouchHelper itemTouchHelper;

    public TabOrderView(Context context) {
        super(context);
        initView();
    }

    public TabOrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TabOrderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        Context context = getContext();

        View view = LayoutInflater.from(context)
                .inflate(R.layout.view_tab_order, this);

        recyclerView = view.findViewById(R.id.view_tab_order_recyclerview);
        recyclerView.setHasFixedSize(true);

        adapter = new TabOrderAdapter(context);
        // The listener uses itemTouchHelper, which is assigned only later in this method; this
        // works because a drag can start only after initialization finishes.
        adapter.setOnStartDragListener(new OnStartDragListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                itemTouchHelper.startDrag(viewHolder);
            }
        });

        recyclerView.setAdapter(adapter);

        MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // The callback moves rows in the adapter while the user drags; its flag arguments are
        // passed as given.
        ItemTouchCallback callback = new ItemTouchCallback(adapter, HeaderRecyclerViewAdapterV2.TYPE_BASIC, true, false);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Returns the adapter's list in its current dragged order, logging each entry first.
     */
    public ArrayList<TabOrder> getTabOrder() {
        ArrayList<TabOrder> tabOrders = adapter.getTabOrder();
        for (TabOrder data : tabOrders) {
            Logger.d("TabOrderView", "getTabOrder, tabOrder: " + data);
        }
        return tabOrders;
    }
}
