/*
 * Turns a per-item key function into an index-based one through items[i].
 */
package hu.dortanix.androidpilot

internal class PointNameItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
