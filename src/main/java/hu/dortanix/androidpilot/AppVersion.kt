package hu.dortanix.androidpilot

/**
 * A telefonos alkalmazás verziója és a változások rövid leírása.
 */
object AppVersion {
    /**
     * Keep NOTES in step with NAME; NOTES describes the changes in this version.
     */
    const val NAME = "A1.13.0"
    /** Változáslista. */
    const val NOTES = "Aranyos kepernyo: a muszerfal minden kijelzon a nagy tabletes elrendezest mutatja, a kepernyo meretehez aranyosan kicsinyitve vagy nagyitva. Kis tableten es telefonon sem log ki tobbe szam a kartyakbol, es a terkep/iranytu/szonar feliratai is aranyosak lettek."
}
