/*
 * Subclasses GridLayoutManager, passing all four constructor arguments straight through and
 * overriding nothing.
 */
package com.teldelin.handheldmachine

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

class FullyGridLayoutManager(
    context: Context,
    spanCount: Int,
    orientation: Int,
    reverseLayout: Boolean
) : GridLayoutManager(context, spanCount, orientation, reverseLayout)
