/*
 * One-method callback that passes the holder of a pressed row to whatever starts the drag.
 */
package com.lorrilix.yourstock.edit;

/**
 * Told by StockEditAdapter when a row's drag handle is pressed, so the row can be dragged.
 */
public interface OnStartDragListener {
    void onStartDrag(StockEditAdapter.StockViewHolder viewHolder);
}
