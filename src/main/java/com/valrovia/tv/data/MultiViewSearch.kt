/*
 * Scans the catalog once, in order. It keeps the non-excluded indices whose name or group contains
 * the trimmed query and returns them as a compact IntArray.
 */
package com.valrovia.tv.data

/**
 * Búsqueda del picker sobre el catálogo en memoria.
 *
 * La query se trata como literal (solo trim e ignore-case, nunca regex): una
 * entrada coincide si su nombre o su grupo contienen la query, sin ordenar.
 *
 * Devuelve índices originales del catálogo. Query vacía = todos los candidatos.
 */
object MultiViewSearch {

    /** [exclude]: índices que se omiten del resultado. */
    fun filter(entries: List<MultiViewEntry>, query: String, exclude: Set<Int>): IntArray {
        val q = query.trim()
        // Sized for the case where every entry matches. copyOf(n) trims the array to the n hits.
        val out = IntArray(entries.size)
        var n = 0
        for (i in entries.indices) {
            if (i in exclude) continue
            val e = entries[i]
            // A null group never matches, so such entries are found only by name.
            val match = q.isEmpty() ||
                e.name.contains(q, ignoreCase = true) ||
                (e.group?.contains(q, ignoreCase = true) == true)
            if (match) out[n++] = i
        }
        return out.copyOf(n)
    }
}
