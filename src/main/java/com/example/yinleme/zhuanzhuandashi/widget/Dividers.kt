/*
 * Two RecyclerView item decorations: MyRecyclerViewDivider reserves a strip of size pixels beside
 * each row in getItemOffsets and paints that same strip with one Paint in onDraw, so both methods
 * must agree on side and width, while RecycleGridDivider only pads cells and draws nothing.
 */
package com.example.yinleme.zhuanzhuandashi.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

/** Lines of size px in color between a list's rows: HORIZONTAL lines under each row, VERTICAL ones right of each. */
class MyRecyclerViewDivider(context: Context, private val orientation: Int, private val size: Int, color: Int) :
    RecyclerView.ItemDecoration() {
    private val paint = Paint().apply { this.color = color }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Any orientation value other than HORIZONTAL takes the right-side branch.
        if (orientation == LinearLayoutManager.HORIZONTAL) outRect.set(0, 0, 0, size) else outRect.set(0, 0, size, 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Only the currently attached children are walked; each rectangle starts at the child's
        // edge and is exactly size wide, so it fills the offset reserved in getItemOffsets.
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                c.drawRect(child.left.toFloat(), child.bottom.toFloat(), child.right.toFloat(), (child.bottom + size).toFloat(), paint)
            } else {
                c.drawRect(child.right.toFloat(), child.top.toFloat(), (child.right + size).toFloat(), child.bottom.toFloat(), paint)
            }
        }
    }
}

/** space px around each cell of a grid. */
class RecycleGridDivider(private val space: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Halves use integer division: space 10 gives 5 per side and 10 between neighbours, while
        // space 7 gives 3 per side, a 6 px gap and 3 at the grid's outer edges.
        outRect.set(space / 2, space / 2, space / 2, space / 2)
    }
}
