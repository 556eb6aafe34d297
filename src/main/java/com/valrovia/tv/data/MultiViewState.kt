/*
 * Keeps the ordered catalog indices shown in the multiview and the position of the audio-focused
 * cell. Every change is checked against the catalog size the caller passes in. add, replace and
 * remove report a reason or a flag instead of throwing. remove and restore keep the focus on a
 * valid cell, and neighbor walks the catalog to suggest the next unused entry. Only indices are
 * stored, so callers must pass the size of the same catalog they resolve them against.
 */
package com.valrovia.tv.data

/**
 * Estado puro del multivisor: qué entradas del catálogo ocupan cada celda y
 * cuál tiene el foco (audio). Sin dependencias de Android.
 *
 * Orden de celdas estable: `add` añade al final y `remove` comprime hacia la
 * izquierda.
 */
class MultiViewState(val maxTiles: Int) {

    /**
     * Limits outside 1..MAX_TILES throw IllegalArgumentException at construction.
     */
    init {
        require(maxTiles in 1..MAX_TILES) { "maxTiles fuera de rango" }
    }

    /** Índice de catálogo de cada celda, en orden de layout. */
    private val tiles = ArrayList<Int>(MAX_TILES)

    /** Celda con el foco de audio; -1 = multivisor vacío. */
    var active = -1
        private set

    val size: Int get() = tiles.size
    val isFull: Boolean get() = tiles.size >= maxTiles
    fun entryAt(position: Int): Int = tiles[position]
    fun entries(): List<Int> = tiles.toList()

    /** Añade una celda, o devuelve el motivo del rechazo. */
    fun add(entry: Int, catalogSize: Int): MultiViewChange = when {
        // Checks run in this order. An out-of-range index is therefore INVALID even on a full
        // grid, and a repeated entry is DUPLICATE rather than FULL.
        entry !in 0 until catalogSize -> MultiViewChange.INVALID
        tiles.contains(entry) -> MultiViewChange.DUPLICATE
        isFull -> MultiViewChange.FULL
        else -> {
            tiles.add(entry)
            // Only the first tile takes the focus. Later adds leave the focused cell unchanged.
            if (active < 0) active = 0
            MultiViewChange.OK
        }
    }

    /** Sustituye una celda por otro canal conservando su posición. */
    fun replace(position: Int, entry: Int, catalogSize: Int): MultiViewChange {
        if (position !in tiles.indices || entry !in 0 until catalogSize) {
            return MultiViewChange.INVALID
        }
        // Putting a cell's own entry back in place succeeds without reporting DUPLICATE. replace
        // never moves the focus.
        if (tiles[position] == entry) return MultiViewChange.OK
        if (tiles.contains(entry)) return MultiViewChange.DUPLICATE
        tiles[position] = entry
        return MultiViewChange.OK
    }

    /** Quita una celda y recoloca el foco. */
    fun remove(position: Int): Boolean {
        if (position !in tiles.indices) return false
        tiles.removeAt(position)
        // Example: with tiles [a,b,c] and active 2, removing position 0 moves the focus to 1,
        // which is still c. Removing position 2 instead clamps the focus to the new last cell, 1.
        active = when {
            tiles.isEmpty() -> -1
            position < active -> active - 1
            position == active -> position.coerceAtMost(tiles.lastIndex)
            else -> active
        }
        return true
    }

    /** Mueve el foco de audio a otra celda. */
    fun select(position: Int): Boolean {
        if (position !in tiles.indices) return false
        active = position
        return true
    }

    /**
     * Siguiente entrada en la dirección de [delta] sobre el catálogo, saltando
     * las ya añadidas y dando la vuelta. Null = todas ya están en una celda.
     */
    fun neighbor(position: Int, delta: Int, catalogSize: Int): Int? {
        if (position !in tiles.indices || catalogSize <= 0 || delta == 0) return null
        val step = if (delta > 0) 1 else -1
        var i = tiles[position]
        // The walk takes at most catalogSize steps, which ends back on the starting entry. That
        // entry is always in tiles, so the loop returns null when every entry is taken.
        repeat(catalogSize) {
            // The double modulo keeps the index non-negative when stepping back from 0. With size
            // 5, (0-1)%5 is -1, and (-1+5)%5 gives 4.
            i = ((i + step) % catalogSize + catalogSize) % catalogSize
            if (i !in tiles) return i
        }
        return null
    }

    /** Restaura las celdas guardadas; el foco se recupera por posición. */
    fun restore(saved: IntArray, savedActive: Int, catalogSize: Int) {
        tiles.clear()
        active = -1
        // Goes through add, so out-of-range, duplicate and overflowing entries are dropped
        // silently. The surviving cells keep their saved order.
        for (e in saved) add(e, catalogSize)
        // Dropped entries can shift positions, so the saved focus is only clamped to the remaining
        // range.
        if (tiles.isNotEmpty()) active = savedActive.coerceIn(0, tiles.lastIndex)
    }

    companion object {
        const val MAX_TILES = 4
    }
}
