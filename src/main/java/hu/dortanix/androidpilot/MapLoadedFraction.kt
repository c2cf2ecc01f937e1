/*
 * Reports map download progress as loaded bytes over the total, clamped to 0..1; for example, 512
 * of 2048 bytes gives 0.25.
 */
package hu.dortanix.androidpilot

internal class MapLoadedFraction(private val link: BoatLink, private val total: Int) :
    Function0<Float> {
    override operator fun invoke(): Float =
        (link.mapLoadedBytes.toFloat() / total).coerceIn(0f, 1f)
}
