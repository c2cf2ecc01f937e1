/*
 * Wraps a fixed CSV string as a callable that always returns it.
 */
package hu.dortanix.androidpilot

internal class CsvText(private val csv: String) : Function0<String> {
    override operator fun invoke(): String = csv
}
