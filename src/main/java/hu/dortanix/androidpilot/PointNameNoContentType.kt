package hu.dortanix.androidpilot

/** Alapértelmezett rács-elem típus: nincs külön tartalomtípus. */
internal object PointNameNoContentType : (Any?) -> Any? {
    /**
     * Every item yields null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
