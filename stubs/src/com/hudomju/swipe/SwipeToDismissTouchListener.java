// Stand-in for com.hudomju:swipe-to-dismiss-undo SwipeToDismissTouchListener (not served by the
// registry): set as a list's OnTouchListener, it lets the user swipe a row sideways. A row whose
// root holds two children slides its first child (the content) with the finger; swiped past half
// the width (or flung) it stays out and its second child (the undo bar) shows: the dismiss is
// then pending until processPendingDismisses() (or a touch on another row) confirms it through
// DismissCallbacks.onDismiss, or undoPendingDismiss() slides the row back.
package com.hudomju.swipe;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.hudomju.swipe.adapter.RecyclerViewAdapter;

public class SwipeToDismissTouchListener<SomeCollectionView extends RecyclerViewAdapter> implements View.OnTouchListener {

    public interface DismissCallbacks<SomeCollectionView extends RecyclerViewAdapter> {
        /** Whether the row at this adapter position may be swiped away. */
        boolean canDismiss(int position);

        /** The dismiss of the row at this adapter position was confirmed. */
        void onDismiss(SomeCollectionView view, int position);
    }

    private final SomeCollectionView list;
    private final DismissCallbacks<SomeCollectionView> callbacks;
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    // The gesture under way.
    private View downRow;
    private int downPosition = RecyclerView.NO_POSITION;
    private float downX;
    private float downY;
    private boolean swiping;
    private float swipingSlop;
    private VelocityTracker velocityTracker;

    // The row swiped out and waiting for confirmation or undo.
    private View pendingRow;
    private int pendingPosition = RecyclerView.NO_POSITION;

    public SwipeToDismissTouchListener(SomeCollectionView list, DismissCallbacks<SomeCollectionView> callbacks) {
        this.list = list;
        this.callbacks = callbacks;
        ViewConfiguration vc = ViewConfiguration.get(list.getContext());
        slop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationTime = list.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onDown(event);
            case MotionEvent.ACTION_MOVE:
                return onMove(view, event);
            case MotionEvent.ACTION_UP:
                return onUp(event);
            case MotionEvent.ACTION_CANCEL:
                if (downRow != null && swiping) {
                    slideBack(downRow);
                }
                resetGesture();
                return false;
            default:
                return false;
        }
    }

    /** Confirms the pending dismiss, if any: the row is restored and onDismiss is called. */
    public void processPendingDismisses() {
        if (pendingRow == null) {
            return;
        }
        View row = pendingRow;
        int position = pendingPosition;
        pendingRow = null;
        pendingPosition = RecyclerView.NO_POSITION;
        // The row view is reused for other data, so it goes back to its normal look now.
        View content = contentOf(row);
        content.animate().cancel();
        content.setTranslationX(0);
        content.setAlpha(1);
        View undo = undoOf(row);
        if (undo != null) {
            undo.setVisibility(View.GONE);
        }
        callbacks.onDismiss(list, position);
    }

    /** Cancels the pending dismiss, if any: the row slides back. */
    public void undoPendingDismiss() {
        if (pendingRow == null) {
            return;
        }
        View row = pendingRow;
        pendingRow = null;
        pendingPosition = RecyclerView.NO_POSITION;
        View undo = undoOf(row);
        if (undo != null) {
            undo.setVisibility(View.GONE);
        }
        slideBack(row);
    }

    private boolean onDown(MotionEvent event) {
        resetGesture();
        if (list.isScrolling()) {
            return false;
        }
        View row = list.getRowAt(event.getX(), event.getY());
        if (pendingRow != null && row != pendingRow) {
            // Touching anything but the swiped row confirms its dismiss.
            processPendingDismisses();
        }
        if (row == null || row == pendingRow) {
            return false;
        }
        int position = list.getPosition(row);
        if (position == RecyclerView.NO_POSITION || !callbacks.canDismiss(position)) {
            return false;
        }
        downRow = row;
        downPosition = position;
        downX = event.getRawX();
        downY = event.getRawY();
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        return false;
    }

    private boolean onMove(View view, MotionEvent event) {
        if (downRow == null || velocityTracker == null) {
            return false;
        }
        velocityTracker.addMovement(event);
        float deltaX = event.getRawX() - downX;
        float deltaY = event.getRawY() - downY;
        if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
            swiping = true;
            swipingSlop = deltaX > 0 ? slop : -slop;
            list.requestDisallowInterceptTouchEvent(true);
            // The list must not take this gesture as a click or a scroll.
            long now = SystemClock.uptimeMillis();
            MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, event.getX(), event.getY(), 0);
            view.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (swiping) {
            View content = contentOf(downRow);
            float width = Math.max(1, list.getWidth());
            content.setTranslationX(deltaX - swipingSlop);
            content.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / width)));
            return true;
        }
        return false;
    }

    private boolean onUp(MotionEvent event) {
        if (downRow == null || velocityTracker == null) {
            resetGesture();
            return false;
        }
        boolean wasSwiping = swiping;
        float deltaX = event.getRawX() - downX;
        velocityTracker.addMovement(event);
        velocityTracker.computeCurrentVelocity(1000);
        float velocityX = velocityTracker.getXVelocity();
        float velocityY = velocityTracker.getYVelocity();
        float width = list.getWidth();

        boolean dismiss = false;
        boolean toRight = false;
        if (swiping && Math.abs(deltaX) > width / 2) {
            dismiss = true;
            toRight = deltaX > 0;
        } else if (swiping && minFlingVelocity <= Math.abs(velocityX) && Math.abs(velocityX) <= maxFlingVelocity
                && Math.abs(velocityY) < Math.abs(velocityX) && (velocityX < 0) == (deltaX < 0)) {
            dismiss = true;
            toRight = velocityX > 0;
        }

        View row = downRow;
        int position = downPosition;
        if (dismiss) {
            View content = contentOf(row);
            content.animate().translationX(toRight ? width : -width).alpha(0).setDuration(animationTime)
                    .withEndAction(() -> makePending(row, position));
        } else if (swiping) {
            slideBack(row);
        }
        resetGesture();
        return wasSwiping;
    }

    private void makePending(View row, int position) {
        if (pendingRow != null && pendingRow != row) {
            processPendingDismisses();
        }
        View undo = undoOf(row);
        if (undo == null) {
            // A row with no undo bar is dismissed at once.
            View content = contentOf(row);
            content.setTranslationX(0);
            content.setAlpha(1);
            callbacks.onDismiss(list, position);
            return;
        }
        pendingRow = row;
        pendingPosition = position;
        contentOf(row).setAlpha(1);
        undo.setVisibility(View.VISIBLE);
    }

    private void slideBack(View row) {
        contentOf(row).animate().translationX(0).alpha(1).setDuration(animationTime).withEndAction(null);
    }

    private void resetGesture() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        downRow = null;
        downPosition = RecyclerView.NO_POSITION;
        swiping = false;
    }

    private static View contentOf(View row) {
        if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() >= 2) {
            return ((ViewGroup) row).getChildAt(0);
        }
        return row;
    }

    private static View undoOf(View row) {
        if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() >= 2) {
            return ((ViewGroup) row).getChildAt(1);
        }
        return null;
    }
}
