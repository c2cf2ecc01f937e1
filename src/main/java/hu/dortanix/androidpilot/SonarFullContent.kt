package hu.dortanix.androidpilot

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Full-screen sonar overlay; closing it resets the sonar-full flag. */
@Composable
internal fun SonarFullContent(link: BoatLink, sonarFull: MutableState<Boolean>) {
    // Remembered once without keys, so the callback stays stable but keeps the first sonarFull
    // passed.
    SonarFullScreen(link, remember { { sonarFull.value = false } })
}
