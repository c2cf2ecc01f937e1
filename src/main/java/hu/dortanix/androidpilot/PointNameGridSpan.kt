/*
 * Adapts a per-item span function to the index-based form a lazy grid uses, by looking up
 * items[i]; an out-of-range index throws.
 */
package hu.dortanix.androidpilot

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class PointNameGridSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = span(scope, items[i])
}
