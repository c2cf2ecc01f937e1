/*
 * Callable that forwards to BoatLink.requestMapFiles, with no arguments.
 */
package hu.dortanix.androidpilot

internal class RequestMapFilesAction(private val link: BoatLink) : Function0<Unit> {
    override operator fun invoke() {
        link.requestMapFiles()
    }
}
