/*
 * Maps a lazy-grid index to the content type of that item.
 */
package hu.dortanix.androidpilot

internal class PointNameContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
