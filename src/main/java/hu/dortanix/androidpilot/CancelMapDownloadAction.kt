/*
 * Wraps the BoatLink call that cancels a map download as a no-argument callable.
 */
package hu.dortanix.androidpilot

internal class CancelMapDownloadAction(private val link: BoatLink) : Function0<Unit> {
    override operator fun invoke() {
        link.cancelMapDownload()
    }
}
