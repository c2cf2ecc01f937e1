package hu.dortanix.androidpilot

import kotlinx.coroutines.delay

/** Ticks the demo every 100 ms while demo mode is on. */
class DemoLoop(private val link: BoatLink) {
    suspend fun run() {
        // Returns at once if demo is off; the flag is rechecked every 100 ms.
        while (link.demo) {
            link.demoTick(); delay(100)
        }
    }
}
