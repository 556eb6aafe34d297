/*
 * Pure functions that turn a tile count into the grid shape, the add-cell decision, a per-tile
 * video cap and a decoder ceiling.
 */
package com.valrovia.tv.data

/**
 * Matemáticas del layout adaptativo y de los topes del multivisor, puras para
 * poder probarse en JVM.
 */
object MultiViewLayout {
    /** Grilla (filas, columnas) para [cells] tiles. */
    fun grid(cells: Int): Pair<Int, Int> = when {
        // Zero and one tile both get a single cell. Three and four tiles share a 2x2 grid.
        cells <= 1 -> 1 to 1
        // Two tiles fill a 1x2 row and leave no free slot, which is why showAddCell excludes
        // exactly two tiles.
        cells == 2 -> 1 to 2
        else -> 2 to 2
    }

    /** ¿Se ofrece el tile "+ añadir canal"? Por debajo del tope y nunca con dos tiles. */
    fun showAddCell(tiles: Int, max: Int): Boolean = tiles < max && tiles != 2

    /** Tope de vídeo por tile: 1080p hasta dos tiles, 720p con más. */
    fun maxVideoSize(tiles: Int): Pair<Int, Int> =
        if (tiles <= 2) 1920 to 1080 else 1280 to 720

    /**
     * Tope de decodificadores a abrir. Dispositivo con poca RAM → 2. Si no, las
     * instancias AVC por hardware acotadas a [2,4]; sin dato, 4.
     */
    fun deviceLimit(lowRam: Boolean, hwAvcInstances: Int?): Int = when {
        lowRam -> 2
        // Example: 8 instances gives 4 and 1 gives 2. Zero or negative counts fall back to 4, like
        // a missing value.
        hwAvcInstances != null && hwAvcInstances > 0 -> hwAvcInstances.coerceIn(2, 4)
        else -> 4
    }
}
