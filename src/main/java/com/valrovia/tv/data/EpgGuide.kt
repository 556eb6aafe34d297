package com.valrovia.tv.data

/** Guía indexada por canal para consultas de programación y "ahora/siguiente". */
class EpgGuide(
    /** Clave: id XMLTV normalizado del canal. */
    private val programmes: Map<String, List<EpgProgramme>>,
    /** nombre normalizado del canal en la playlist → id XMLTV normalizado (respaldo). */
    private val nameIndex: Map<String, String>,
    val fetchedAt: Long,
    val truncated: Boolean,
) {
    val channelCount: Int get() = programmes.size

    fun hasData(ch: Channel): Boolean = programmesFor(ch) != null

    /** Programación de un canal; vacía si no hay datos. */
    fun schedule(ch: Channel): List<EpgProgramme> = programmesFor(ch).orEmpty()

    /** "Ahora" y "Siguiente" de un canal para el instante [nowMs]. */
    fun nowNext(ch: Channel, nowMs: Long): NowNext {
        val list = programmesFor(ch) ?: return NowNext(null, null, null)
        // Búsqueda lineal.
        var now: EpgProgramme? = null
        var nowEnd: Long? = null
        var next: EpgProgramme? = null
        // The break at the first later start relies on the list being ordered by start.
        for (i in list.indices) {
            val p = list[i]
            val end = endOf(list, i)
            when {
                p.start <= nowMs && end > nowMs -> { now = p; nowEnd = end }
                p.start > nowMs -> { next = p; break }
            }
        }
        return NowNext(now, nowEnd, next)
    }

    /** Programas del canal en la playlist, resolviendo por tvg-id y, después, por nombre. */
    private fun programmesFor(ch: Channel): List<EpgProgramme>? {
        // A tvg-id match wins; the name index is used only when the id is absent or has no
        // programmes.
        ch.tvgId?.let { id -> programmes[XmltvParser.normId(id)]?.let { return it } }
        val mapped = nameIndex[XmltvParser.normName(ch.name)] ?: return null
        return programmes[mapped]
    }

    companion object {
        const val DEFAULT_DURATION_MS = 60 * 60_000L

        /**
         * The end is stop, else the next start, else start plus one hour. With 10:00 and 10:30
         * starts and no stops, the first ends at 10:30 and the last at 11:00.
         */
        fun endOf(list: List<EpgProgramme>, i: Int): Long =
            list[i].stop ?: list.getOrNull(i + 1)?.start ?: (list[i].start + DEFAULT_DURATION_MS)
    }
}
