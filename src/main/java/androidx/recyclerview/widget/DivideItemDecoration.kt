/*
 * Draws a drawable divider after every RecyclerView item except the last, for a
 * LinearLayoutManager in either orientation. getItemOffsets reserves room below each item
 * (vertical) or to its right (horizontal) equal to the drawable's intrinsic size, and onDraw
 * paints the drawable into exactly that room. Both use hasDivider, so they pick the same items.
 * The drawable comes from the theme's listDivider attribute or from a given resource; a null
 * drawable yields no offsets and no drawing.
 */
package androidx.recyclerview.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

class DivideItemDecoration : RecyclerView.ItemDecoration {

    companion object {
        const val HORIZONTAL = LinearLayout.HORIZONTAL
        const val VERTICAL = LinearLayout.VERTICAL
    }

    /**
     * Reused for every child's decorated bounds, so drawing allocates no Rect per item.
     */
    private val bounds = Rect()
    var divider: Drawable? = null
        set(value) {
            field = value
        }

    constructor(context: Context) {
        // Reads the current theme's listDivider; the TypedArray is recycled right after use.
        val array = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider))
        divider = array.getDrawable(0)
        array.recycle()
    }

    constructor(context: Context, @DrawableRes idResource: Int) {
        divider = ContextCompat.getDrawable(context, idResource)
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        when {
            // Items without a divider get zero offsets, and so does every item when the drawable
            // is null.
            hasDivider(view, state) && divider != null -> {
                when (getOrientation(parent)) {
                    HORIZONTAL -> outRect.set(0, 0, divider?.intrinsicWidth ?: 0, 0)
                    VERTICAL -> outRect.set(0, 0, 0, divider?.intrinsicHeight ?: 0)
                }
            }
            else -> outRect.setEmpty()
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        when (getOrientation(parent)) {
            VERTICAL -> drawVertical(c, parent, state)
            HORIZONTAL -> drawHorizontal(c, parent, state)
        }
    }

    /**
     * Any LinearLayoutManager subclass qualifies; with another layout manager, or with none,
     * offset and draw calls throw IllegalStateException.
     */
    private fun getOrientation(parent: RecyclerView) =
        if (parent.layoutManager is LinearLayoutManager) {
            (parent.layoutManager as LinearLayoutManager).orientation
        } else {
            throw IllegalStateException()
        }

    private fun drawVertical(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        c.save()
        val left: Int
        val right: Int

        // With clipToPadding, the divider stops at the left and right padding and the canvas is
        // clipped to the padded area, so dividers scrolled into the padding are hidden; otherwise
        // the divider spans the full width.
        if (parent.clipToPadding) {
            left = parent.paddingLeft
            right = parent.width - parent.paddingRight
            c.clipRect(left, parent.paddingTop, right,
                parent.height - parent.paddingBottom)
        } else {
            left = 0
            right = parent.width
        }

        parent.let {
            for (i in 0 until it.childCount) {
                val child = it.getChildAt(i)
                if (this@DivideItemDecoration.hasDivider(child, state)) {
                    // The decorated bounds include the bottom offset added in getItemOffsets, so
                    // their bottom edge is the bottom of the reserved gap.
                    it.getDecoratedBoundsWithMargins(child, this@DivideItemDecoration.bounds)
                    // Adding translationY keeps the divider attached to an item while it is being
                    // animated. Example: a decorated bottom of 300, a translation of 0 and an
                    // intrinsic height of 2 give a divider from 298 to 300.
                    val bottom = this@DivideItemDecoration.bounds.bottom + child.translationY.roundToInt()
                    val top = bottom - (divider?.intrinsicHeight ?: 0)
                    divider?.setBounds(left, top, right, bottom)
                    divider?.draw(c)
                }
            }
        }
        // Restoring undoes the clip, so later drawing on this canvas is not affected.
        c.restore()
    }

    private fun drawHorizontal(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        c.save()
        val top: Int
        val bottom: Int

        if (parent.clipToPadding) {
            top = parent.paddingTop
            bottom = parent.height - parent.paddingBottom
            c.clipRect(parent.paddingLeft, top,
                parent.width - parent.paddingRight, bottom)
        } else {
            top = 0
            bottom = parent.height
        }

        parent.let {
            for (i in 0 until it.childCount) {
                val child = it.getChildAt(i)
                if (this@DivideItemDecoration.hasDivider(child, state)) {
                    it.getDecoratedBoundsWithMargins(child, this@DivideItemDecoration.bounds)
                    // This mirrors the vertical case on the x axis: the right edge of the
                    // decorated bounds plus translationX, minus the intrinsic width.
                    val right = this@DivideItemDecoration.bounds.right + child.translationX.roundToInt()
                    val left = right - (divider?.intrinsicWidth ?: 0)
                    divider?.setBounds(left, top, right, bottom)
                    divider?.draw(c)
                }
            }
        }

        c.restore()
    }



    /**
     * 判断是否需要在此位置绘制分割线
     */
    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    private fun hasDivider(view: View, state: RecyclerView.State): Boolean {
        val index = (view.layoutParams as RecyclerView.LayoutParams).viewAdapterPosition
        // The second test implies the first, so a divider is drawn for positions 0 to itemCount -
        // 2. With 5 items, positions 0 to 3 get one and position 4 does not.
        return index < state.itemCount && index + 1 < state.itemCount
    }
}
