package hu.dortanix.androidpilot

import kotlinx.coroutines.delay

/** Every 2 s, reconnects the link if it is not connected. */
class AutoConnectLoop(private val link: BoatLink) {
    suspend fun run() {
        while (true) {
            // Never returns on its own; only cancelling the coroutine stops it, since delay is
            // cancellable.
            if (!link.connected) link.autoConnect()
            delay(2000)
        }
    }
}
