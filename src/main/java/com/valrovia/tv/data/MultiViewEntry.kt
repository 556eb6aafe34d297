/*
 * Pairs a display name and an optional group with a deferred resolver, so entries can be listed
 * and searched without building a Channel.
 */
package com.valrovia.tv.data

/**
 * Una entrada canalizable del catálogo de referencia del multivisor.
 *
 * El [Channel] real se obtiene de forma diferida a través del resolver;
 * [resolve] devuelve null si la resolución falla.
 */
class MultiViewEntry(
    val name: String,
    val group: String?,
    private val resolver: () -> Channel,
) {
    /** Null ante cualquier fallo de resolución. */
    fun resolve(): Channel? = try {
        // The resolver runs on every call, and nothing is cached here.
        resolver()
    } catch (e: Exception) {
        null
    }

    override fun toString(): String = "MultiViewEntry(name=$name)"
}
