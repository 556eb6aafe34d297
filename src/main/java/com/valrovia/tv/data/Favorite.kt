package com.valrovia.tv.data

/**
 * A favourite: a channel the user has pinned.
 *
 * The favourites store keeps no URL in the clear. Entries are addressed by a
 * one-way [fingerprint]: the stream URL hashed with SHA-256.
 */
data class Favorite(
    /** The playlist the pin belongs to: favourites are scoped per list. */
    val playlistId: String,
    /** SHA-256 hex hash identifying the pin. */
    val fingerprint: String,
    val name: String,
    val group: String?,
    val tvgId: String?,
    val addedAt: Long,
    /** Non-null only for Xtream favorites.  Identity is
     *  [xtreamKind] + [streamId] (a provider-scoped, stable id).
     *  `xtreamKind = null` means it's an M3U pin. */
    val xtreamKind: XtreamKind? = null,
    val streamId: String? = null,
    /** VOD container extension, when known. */
    val ext: String? = null,
) {
    /**
     * Derived only from xtreamKind. A non-null streamId with a null kind still counts as an M3U
     * pin.
     */
    val isXtream: Boolean get() = xtreamKind != null

    /** Shows only the name. */
    override fun toString(): String = "Favorite(name=$name)"
}
