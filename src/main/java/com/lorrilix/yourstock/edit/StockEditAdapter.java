package com.lorrilix.yourstock.edit;

import util.StockFormatter;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrilix.yourstock.goo.R;

import java.util.ArrayList;

/**
 * Adapter for displaying & manipulating stock items in a RecyclerView.
 */
public class StockEditAdapter
                extends RecyclerView.Adapter {

    /**
     * These are the activity's list objects, not copies. Changes made here, such as moves and
     * check flags, are what the activity saves.
     */
    private ArrayList codes;
    private ArrayList checked;
    private ArrayList keys;
    private ArrayList names;

    /**
     * Called with a row's holder when its drag handle is pressed.
     */
    private OnStartDragListener dragListener;

    /**
     * Sets item is checked
     * 
     * @param holder the stock view holder.
     * @param position the position of item.
     * @param buttonView the checkbox.
     * @param isChecked the item is checked if true, otherwise unchecked.
     */
    private void onItemCheckChanged(StockViewHolder holder, int position, CompoundButton buttonView, boolean isChecked) {
        // If the checkbox is checked, set the value in the checked array to 1;
        // otherwise, set it to 0.
        holder.checkBox.setChecked(isChecked);
        // Stores Integer 1 or 0, because the activity tests (int) flag == 1. The position is the
        // row's current one, which a drag changes without rebinding.
        if(isChecked) {
            checked.set(position, 1);
        } else {
            checked.set(position, 0);
        }
    }

    /**
     * Defines a fixed item layout.
     */
    public class StockViewHolder extends RecyclerView.ViewHolder{
        /**
         * Self-reference so the touch lambda can hand this holder to the drag listener.
         */
        StockViewHolder holder;
        CheckBox checkBox;
        TextView titleText;
        TextView detailText;
        TextView positionText;
        ImageView dragHandle;

        /**
         * Constructs the stock view holder.
         * 
         * @param view the item view object.
         */
        public StockViewHolder(@NonNull View view) {
            super(view);
            titleText = view.findViewById(R.id.stock_key);
            detailText = view.findViewById(R.id.stock_detail);
            positionText = view.findViewById(R.id.position);
            dragHandle = view.findViewById(R.id.drag_handle);
            checkBox = view.findViewById(R.id.check_item);
            holder = this;
            // A drag starts on ACTION_DOWN, with no long press. Returning false leaves the event
            // unconsumed, so other touch handling still sees it.
            dragHandle.setOnTouchListener((v, event) -> {
                // Start dragging when the handle is touched.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dragListener.onStartDrag(holder);
                }
                // Return false so the touch is not consumed.
                return false;
            });
        }
    }

    /**
     * Constructs a StockEditAdapter.
     * 
     * @param stockCodes the stock codes list in StockEditActivity.
     * @param stockDetail the stock details list in StockEditActivity.
     * @param checkedFlag the checked flags list in StockEditActivity.
     * @param stockKeys the stock keys list in StockEditActivity.
     * @param dragListener the implementation of OnStartDragListener.
     */
    public StockEditAdapter(ArrayList stockCodes,
                            ArrayList stockDetail,
                            ArrayList checkedFlag,
                            ArrayList stockKeys,
                            OnStartDragListener dragListener
    ) {
        // The lists are stored by reference and shared with the activity.
        codes = stockCodes;
        names = stockDetail;
        checked = checkedFlag;
        keys = stockKeys;
        this.dragListener = dragListener;
    }

    /**
     * Creates a new view to represent an item.
     * 
     * @param viewGroup the ViewGroup of the containing view.
     * @param viewType the type of the new view.
     */
    @NonNull
    @Override
    public StockViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // attachToRoot is false because RecyclerView adds the item view itself.
        View view = inflater.inflate(R.layout.card_list_item_edit_stock, viewGroup, false);
        return new StockViewHolder(view);
    }

    /**
     * Replaces the content of the view with the data for that item.
     * 
     * @param holder the StockViewHolder that should be updated.
     * @param position the position of the data item within the data set.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        StockViewHolder viewHolder = (StockViewHolder) holder;
        bindItem(viewHolder, position);
    }

    /**
     * Returns the size of the data set.
     * 
     * @return the size of the data set.
     */
    @Override
    public int getItemCount() {
        // All four lists have the same length, so any of them gives the row count.
        return checked.size();
    }

    /**
     * Moves a stock item to another position.
     * 
     * @param fromPosition the original position.
     * @param toPosition the target position.
     */
    public void moveItem(int fromPosition, int toPosition) {

        // All four values are read before any list is changed, so each list can be shifted the
        // same way.
        String code = (String) codes.get(fromPosition);
        String name = (String) names.get(fromPosition);
        String key = (String) keys.get(fromPosition);
        int checkedFlag = (int)checked.get(fromPosition);

        // remove(int) removes by index, which also holds for the Integer flags list.
        codes.remove(fromPosition);
        names.remove(fromPosition);
        checked.remove(fromPosition);
        keys.remove(fromPosition);

        // toPosition indexes the shortened list. Example: [A,B,C] moving 0 to 1 becomes [B,C] and
        // then [B,A,C].
        codes.add(toPosition, code);
        names.add(toPosition, name);
        checked.add(toPosition, checkedFlag);
        keys.add(toPosition, key);

        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Binds data of individual stock items to the view holder.
     * 
     * @param holder the StockViewHolder that should be updated.
     * @param position the position of item within the data set.
     */
    public void bindItem(StockViewHolder holder, int position) {
        // Positions are shown 1-based.
        holder.positionText.setText(String.valueOf(position + 1));

        // Set listener to update checked array when checkbox state changes.
        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onItemCheckChanged(holder, holder.getLayoutPosition(), buttonView, isChecked));

        // The listener is replaced before setChecked. Otherwise a recycled holder's old listener
        // would write this state to the previous row's position. setChecked fires the new
        // listener, which writes back the same value.
        if((int)checked.get(position) == 1) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        // The title is the key followed by the formatted code.
        String key = (String) keys.get(position);
        String displayCode = StockFormatter.format((String) codes.get(position), key);
        holder.titleText.setText(key + ": " + displayCode);
        holder.detailText.setText((CharSequence) names.get(position));
    }
}
