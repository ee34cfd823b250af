package app.aldebex.senior.family

/**
 * Sterowanie dzwonieniem telefonu.
 */
interface Ringer {
    /** Rozpocznij dzwonienie. [fromName] → imię osoby, która prosi o dzwonienie;
     *  [commandId] identyfikuje komendę. */
    fun ring(commandId: String, fromName: String)

    /** Zatrzymaj dzwonienie. [found] = true gdy telefon został znaleziony. */
    fun stop(found: Boolean)
}
