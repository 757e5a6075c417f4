/*
 * Turns touches on a RecyclerView into item click and long-click callbacks that carry the touched
 * view and its adapter position. Every intercepted event records the child under the touch and its
 * position in shared fields, then passes the event to a GestureDetector. A tap is reported on the
 * event for which the detector returns true. A long press is reported from the detector's
 * onLongPress, using the child recorded earlier.
 */
package androidx.recyclerview.widget

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * ```
 *  recyclerView.addOnItemTouchListener(itemEvent.apply {
 *      onItemClick { view, position ->
 *
 *      }
 *
 *      onItemLongClick { view, position ->
 *
 *      }
 *  })
 * ```
 * ---------------------------------------------------------------------------------------------------
 */
class RecyclerViewOnItemListener(context: Context) : RecyclerView.OnItemTouchListener {
    private var onClickListener: ((view: View, Position: Int) -> Unit)? = null
    private var onLongClickListener: ((view: View, Position: Int) -> Unit)? = null
    private val gestureDetector: GestureDetector
    private var childView: View? = null
    private var childViewPosition: Int = 0

    override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
        childView = rv.findChildViewUnder(event.x, event.y)
        // The position is updated only when a child is found; with no child, childView is null,
        // and both callbacks check that before firing.
        childView?.let { childViewPosition = rv.getChildAdapterPosition(it) }

        when {
            gestureDetector.onTouchEvent(event) && childView != null
                    && childViewPosition != RecyclerView.NO_POSITION -> {
                onClickListener?.invoke(childView!!, childViewPosition)
                // Returning true claims the event even when no click lambda is set.
                return true
            }
        }
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        //nothing todo
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}


    init {
        gestureDetector = GestureDetector(context,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    // Returning true makes the detector report the up event of a tap as handled,
                    // which triggers the click in onInterceptTouchEvent.
                    return true
                }

                override fun onLongPress(e: MotionEvent) {
                    // This runs from the detector's timer rather than from an event, so it relies
                    // on the child and position stored by the last intercepted event.
                    when {
                        childView != null && childViewPosition != RecyclerView.NO_POSITION -> {
                            onLongClickListener?.invoke(childView!!, childViewPosition)
                        }
                    }
                }
            })
    }

    fun onItemClick(listener: (view: View, Position: Int) -> Unit) {
        onClickListener = listener
    }

    fun onItemLongClick(listener: (view: View, Position: Int) -> Unit) {
        onLongClickListener = listener
    }

}
