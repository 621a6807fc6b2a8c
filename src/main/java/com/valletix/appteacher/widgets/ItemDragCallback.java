/*
 * An ItemTouchHelper callback that reorders a shared list of lesson items as rows are dragged up
 * or down. onMove shifts the dragged item through the list with adjacent swaps and tells the
 * adapter about the move. onSelectedChanged shades the row during a drag and, once the drag is
 * idle again, schedules a full refresh half a second later. Long-press drag is off, so a drag has
 * to be started through ItemTouchHelper.startDrag.
 */
package com.valletix.appteacher.widgets;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.valletix.appteacher.model.MilessonItemList;

import java.util.Collections;
import java.util.List;

public class ItemDragCallback extends ItemTouchHelper.Callback {
    private RecyclerView recyclerView;
    /**
     * The same list the adapter shows. onMove reorders it in place and uses adapter positions
     * directly as list indices.
     */
    private List<MilessonItemList.MilessonItem> items;

    public ItemDragCallback(List<MilessonItemList.MilessonItem> items) {
        this.items = items;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Cached here because onSelectedChanged receives no RecyclerView to reach the adapter
        // with.
        this.recyclerView = recyclerView;
        //设置拖拽方向为上下
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // Up and down are passed as both the drag flags and the swipe flags.
        return makeMovementFlags(dragFlags,dragFlags);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        //更新上移或者下移之后的列表
        int sourcePos = source.getAdapterPosition();
        int targetPos = target.getAdapterPosition();
        if (sourcePos < targetPos) {
            // Adjacent swaps move the item and shift the ones between by one. Moving index 1 to 3
            // in A,B,C,D gives A,C,D,B.
            for (int i = sourcePos; i < targetPos; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = sourcePos; i > targetPos; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        recyclerView.getAdapter().notifyItemMoved(sourcePos, targetPos);
        return source.getItemViewType() == target.getItemViewType();
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            // Any drag or swipe state shades the selected row; clearView restores its white
            // background.
            viewHolder.itemView.setBackgroundColor(0xffe5e5e5);
        }else{
            if(actionState == ItemTouchHelper.ACTION_STATE_IDLE){
                if(recyclerView.getAdapter() != null) {
                    // The refresh runs 500 ms later on the view's handler, and the adapter is read
                    // again when it fires.
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    },500);
                }
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        viewHolder.itemView.setBackgroundColor(0xffffffff);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }
}
