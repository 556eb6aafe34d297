/*
 * Holds an immutable list of multiview entries plus an optional EPG account. Each instance gets
 * its id from one shared atomic counter, so two catalogs built from the same list can still be
 * told apart. ofChannels wraps channels that are already loaded, and each entry's resolver simply
 * returns its channel.
 */
package com.valrovia.tv.data

import java.util.concurrent.atomic.AtomicLong

/**
 * Catálogo de referencia para el multivisor: lista inmutable de entradas
 * canalizables.
 *
 * [id] identifica cada instancia: un catálogo reconstruido con la misma lista
 * lleva una id distinta.
 */
class MultiViewCatalog(
    val entries: List<MultiViewEntry>,
    /** Cuenta propietaria del EPG; null = este catálogo no aporta EPG. */
    val epgAccount: XtreamAccount? = null,
) {
    /** Identidad de la instancia, tomada de un contador global. */
    val id: Long = nextId.incrementAndGet()

    val size: Int get() = entries.size

    override fun toString(): String = "MultiViewCatalog(size=$size)"

    companion object {
        /**
         * Shared by all instances. incrementAndGet makes the first id 1 and keeps ids distinct
         * across threads.
         */
        private val nextId = AtomicLong()

        /** Catálogo de canales ya cargados, sin EPG. */
        fun ofChannels(channels: List<Channel>): MultiViewCatalog =
            MultiViewCatalog(
                entries = channels.map { MultiViewEntry(it.name, it.group) { it } },
                epgAccount = null,
            )
    }
}
