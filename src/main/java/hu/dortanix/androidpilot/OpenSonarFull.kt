package hu.dortanix.androidpilot

import androidx.compose.runtime.MutableState

/** Opens the sonar full-screen overlay. */
class OpenSonarFull(private val sonarFull: MutableState<Boolean>) : () -> Unit {
    /**
     * SonarFullContent's close callback sets this same flag back to false.
     */
    override fun invoke() { sonarFull.value = true }
}
