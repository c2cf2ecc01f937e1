package hu.dortanix.androidpilot

/** A pontok újraolvasását kéri a kapcsolattól. */
internal class PointNameRescan(private val link: BoatLink) : Function0<Unit> {
    /**
     * Each call forwards a new rescan request to the link.
     */
    override fun invoke(): Unit = link.rescanPoints()
}
