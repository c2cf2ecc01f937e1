/*
 * Callable that asks the BoatLink to download the given map file by its name.
 */
package hu.dortanix.androidpilot

internal class DownloadMapAction(
    private val link: BoatLink,
    private val file: BoatLink.MapFile
) : Function0<Unit> {
    override operator fun invoke() {
        link.downloadMap(file.name)
    }
}
