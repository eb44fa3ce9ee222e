/*
 * Configures ItemTouchHelper for vertical drag only, with no swipe and no long-press start. Each
 * time a dragged row passes another, onMove hands both adapter positions to
 * StockEditAdapter.moveItem. The adapter is expected to reorder its data and notify the list. The
 * only state is the adapter passed in.
 */
package touch;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrilix.yourstock.edit.StockEditAdapter;

/**
 * Vertical drag to reorder the edit list. Drags start from each row's handle (the activity calls
 * ItemTouchHelper.startDrag), so long-press drag and swipe are off.
 */
public class ItemMoveCallback extends ItemTouchHelper.Callback {

    /**
     * Receives every move; this class keeps no order of its own.
     */
    private final StockEditAdapter adapter;

    public ItemMoveCallback(StockEditAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * False, so a drag starts only through startDrag from a row's handle.
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    /**
     * False, so onSwiped is never reached.
     */
    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                @NonNull RecyclerView.ViewHolder viewHolder) {
        // Drag directions are up and down, and swipe directions are 0, meaning none.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Called once per row crossed, so a drag over three rows calls moveItem three times with
        // adjacent positions.
        adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // True tells ItemTouchHelper the move took place, so it continues the drag from the new
        // position.
        return true;
    }

    /**
     * Left empty because swiping is disabled above.
     */
    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
