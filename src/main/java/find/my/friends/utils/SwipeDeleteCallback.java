package find.my.friends.utils;

import android.content.Context;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe a row left or right to delete it; subclasses handle onSwiped. Rows cannot be dragged.
 */
public abstract class SwipeDeleteCallback extends ItemTouchHelper.SimpleCallback {

    public SwipeDeleteCallback(Context context) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }
}
