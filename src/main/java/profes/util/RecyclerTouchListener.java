/*
 * Taps and long presses on RecyclerView rows are recognised with a GestureDetector and reported
 * with the row's view and adapter position. A tap is reported from onInterceptTouchEvent when the
 * detector says the current event completes a single tap. A long press is reported from the
 * detector's own onLongPress callback. Intercepting always returns false, so the RecyclerView and
 * its rows still get every event and scrolling is unaffected.
 */
package profes.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on the rows of a RecyclerView into onItemClick / onLongClick
 * with the row's view and adapter position.
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onLongClick(View view, int position);
    }

    private final GestureDetector gestureDetector;
    private final OnItemClickListener listener;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes gestureDetector.onTouchEvent return true for the ACTION_UP
                // that ends a tap. onInterceptTouchEvent relies on that result to recognise a
                // click.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The row is looked up again from the long-press event's coordinates, because the
                // detector does not carry the row found at touch-down.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && listener != null) {
                    int position = recyclerView.getChildAdapterPosition(child);
                    // NO_POSITION is skipped, for example for a row that is being removed, so the
                    // listener never gets -1.
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onLongClick(child, position);
                    }
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // Because of the short-circuit order, the detector only sees events that land on a row
        // while a listener is set. Events over empty space never reach it.
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            int position = rv.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemClick(child, position);
            }
        }
        // Never claiming the gesture leaves scrolling and the rows' own click handling intact.
        return false;
    }

    /**
     * Left empty because onInterceptTouchEvent never returns true, so the RecyclerView never
     * routes events here.
     */
    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
