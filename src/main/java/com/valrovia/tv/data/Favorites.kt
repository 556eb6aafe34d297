package com.valrovia.tv.data

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Persistent favourites: a list of channels the user marked, stored
 * encrypted in shared preferences.
 *
 * Identity is a SHA-256 stream-URL fingerprint, never the URL itself.
 *
 * Capacity is capped at [MAX_FAVORITES] so the store stays bounded.
 * Mutations are serialized in process and persist synchronously.
 */
object Favorites {
    private const val PREFS = "valrovia_favorites"
    private const val KEY_DATA = "favorites_enc_v1"

    /** Maximum stored favourites. */
    const val MAX_FAVORITES = 500

    private const val MAX_NAME = 150
    private const val MAX_GROUP = 100
    private const val MAX_TVG_ID = 100

    private val HEX = "0123456789abcdef".toCharArray()

    /**
     * Surrounding whitespace is trimmed before hashing, so " u " and "u" pin the same channel.
     */
    fun fingerprint(url: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(url.trim().toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(digest.size * 2)
        for (b in digest) {
            val v = b.toInt() and 0xFF
            // Each byte becomes two lowercase hex digits, for example 0xAB gives "ab". The 32-byte
            // digest gives 64 characters.
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return sb.toString()
    }

    /** Stable, one-way identity for a provider-scoped Xtream stream. Never in clear. */
    fun xtreamFingerprint(kind: XtreamKind, streamId: String): String =
        fingerprint("xtream:${kind.wire}:$streamId")

    fun xtreamFingerprint(item: XtreamItem): String = xtreamFingerprint(item.kind, item.id)

    /** Every known [XtreamKind] can be pinned. */
    fun supportsXtream(kind: XtreamKind): Boolean = kind in XtreamKind.values()

    private val lock = Any()
    /**
     * Null means the store is not yet loaded, or was dropped after a failed save.
     */
    private var cache: MutableList<Favorite>? = null

    /** Set when the stored value could not be decrypted or parsed; cleared by
     *  a successful save or [clear]. */
    @Volatile
    var unreadable: Boolean = false
        private set

    /**
     * Returns a copy, so callers cannot mutate the cache.
     */
    fun all(ctx: Context): List<Favorite> = synchronized(lock) { loaded(ctx).toList() }

    /** Favourite fingerprints of a single playlist. */
    fun fingerprintsFor(ctx: Context, playlistId: String): Set<String> = synchronized(lock) {
        loaded(ctx).filter { it.playlistId == playlistId }
            .mapTo(HashSet()) { it.fingerprint }
    }

    /**
     * Pin a channel of a given playlist: or unpin: that same stream in that
     * same playlist. Returns `true` if it's now favourite. Pinning past the
     * cap throws [FavoritesFullException] so you can't grow the list
     * without limit and unpinning is never blocked.
     */
    @Throws(FavoritesFullException::class)
    fun toggle(ctx: Context, playlistId: String, channel: Channel): Boolean = synchronized(lock) {
        val items = loaded(ctx)
        val fp = fingerprint(channel.url)
        // Unpinning is tried before the cap check, so a pin can still be removed when the list
        // holds MAX_FAVORITES entries.
        if (items.removeAll { it.playlistId == playlistId && it.fingerprint == fp }) {
            persist(ctx, items)
            false
        } else {
            // The list is untouched when this throws, so nothing is persisted.
            if (items.size >= MAX_FAVORITES) throw FavoritesFullException()
            items += Favorite(
                playlistId,
                fp,
                name = clean(channel.name, MAX_NAME) ?: "Canal",
                group = clean(channel.group, MAX_GROUP),
                tvgId = clean(channel.tvgId, MAX_TVG_ID),
                addedAt = System.currentTimeMillis(),
            )
            persist(ctx, items)
            true
        }
    }

    /**
     * Pin an Xtream item (by stable provider id).  Same unpin-can't-be-
     * blocked / pin-honours-the-cap rule as [toggle].  Returns true if
     * now favourite.  [group] is metadata only, not part of the identity.
     */
    @Throws(FavoritesFullException::class)
    fun toggleXtream(
        ctx: Context,
        playlistId: String,
        item: XtreamItem,
        group: String?,
    ): Boolean = synchronized(lock) {
        // Throws IllegalArgumentException before the store is loaded or changed.
        require(supportsXtream(item.kind) && XtreamAccount.isValidId(item.id))
        val items = loaded(ctx)
        val fp = xtreamFingerprint(item)
        if (items.removeAll { it.playlistId == playlistId && it.fingerprint == fp }) {
            persist(ctx, items)
            false
        } else {
            if (items.size >= MAX_FAVORITES) throw FavoritesFullException()
            items += Favorite(
                playlistId,
                fp,
                name = clean(item.name, MAX_NAME) ?: item.kind.label,
                group = clean(group, MAX_GROUP),
                tvgId = null,
                addedAt = System.currentTimeMillis(),
                xtreamKind = item.kind,
                streamId = item.id,
                ext = if (item.kind == XtreamKind.VOD) XtreamAccount.cleanExt(item.ext) else null,
            )
            persist(ctx, items)
            true
        }
    }

    /** Remove an exact pin within the playlist it belongs to: no-op if it doesn't exist. */
    fun remove(ctx: Context, playlistId: String, fingerprint: String) = synchronized(lock) {
        val items = loaded(ctx)
        if (items.removeAll { it.playlistId == playlistId && it.fingerprint == fingerprint }) {
            persist(ctx, items)
        }
    }

    /** Drop every pin belonging to a playlist. */
    fun removePlaylist(ctx: Context, playlistId: String) = synchronized(lock) {
        val items = loaded(ctx)
        if (items.removeAll { it.playlistId == playlistId }) persist(ctx, items)
    }

    /**
     * Resync a channel pin with the current [channel]: new fingerprint, name,
     * group and tvg-id, same playlist and add time. Xtream pins are returned
     * unchanged. Other pins of that playlist already at the new fingerprint
     * are dropped; if the old pin is no longer stored, nothing is saved.
     */
    fun relink(ctx: Context, old: Favorite, channel: Channel): Favorite = synchronized(lock) {
        // Xtream identity comes from kind and stream id, not a URL, so a channel URL cannot relink
        // it.
        if (old.isXtream) return old
        val items = loaded(ctx)
        val relinked = old.copy(
            fingerprint = fingerprint(channel.url),
            name = clean(channel.name, MAX_NAME) ?: old.name,
            group = clean(channel.group, MAX_GROUP),
            tvgId = clean(channel.tvgId, MAX_TVG_ID),
        )
        // The relinked value is still returned when the old pin is gone, but nothing is written.
        val target = items.firstOrNull {
            it.playlistId == old.playlistId && it.fingerprint == old.fingerprint
        } ?: return relinked
        // Entries are compared by reference, so the target survives even when its fingerprint is
        // unchanged. Playlist plus fingerprint stays unique.
        items.removeAll {
            it !== target &&
                it.playlistId == old.playlistId && it.fingerprint == relinked.fingerprint
        }
        // The target is replaced in place, so the pin keeps its position in the list.
        items[items.indexOfFirst { it === target }] = relinked
        persist(ctx, items)
        relinked
    }

    fun clear(ctx: Context) = synchronized(lock) {
        // apply() writes asynchronously and reports no failure, unlike persist.
        prefs(ctx).edit().remove(KEY_DATA).apply()
        cache = mutableListOf()
        unreadable = false
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun loaded(ctx: Context): MutableList<Favorite> {
        // Storage is read at most once until the cache is dropped.
        cache?.let { return it }
        val stored = prefs(ctx).getString(KEY_DATA, null)
        val loaded = if (stored == null) {
            mutableListOf()
        } else {
            // When decryption fails, the stored value is left in place and an empty list is
            // served. The next persist overwrites it.
            SecretBox.decrypt(stored)?.let(::decode) ?: run {
                unreadable = true
                mutableListOf()
            }
        }
        return loaded.also { cache = it }
    }

    /**
     * Synchronous, with errors: a failed encryption or write clears the cache
     * and throws.
     */
    private fun persist(ctx: Context, items: List<Favorite>) {
        val arr = JSONArray()
        items.forEach {
            arr.put(
                JSONObject()
                    .put("p", it.playlistId)
                    .put("h", it.fingerprint)
                    .put("n", it.name)
                    .putOpt("g", it.group)
                    .putOpt("t", it.tvgId)
                    .put("a", it.addedAt)
                    .putOpt("k", it.xtreamKind?.wire)
                    .putOpt("s", it.streamId)
                    .putOpt("x", it.ext),
            )
        }
        val encrypted = try {
            SecretBox.encrypt(JSONObject().put("v", 1).put("items", arr).toString())
        } catch (e: Exception) {
            // items is the cached list and was already mutated. Dropping the cache makes the next
            // read reload what is actually stored.
            cache = null
            throw e
        }
        // commit() writes synchronously and reports failure, so a write that did not land never
        // looks saved.
        val ok = prefs(ctx).edit().putString(KEY_DATA, encrypted).commit()
        if (!ok) {
            // As with a failed encryption, the cache is dropped so memory never runs ahead of
            // storage.
            cache = null
            throw IOException("favorites not saved")
        }
        // A successful save replaces whatever unreadable value was stored, so the flag no longer
        // applies.
        unreadable = false
    }

    /**
     * Load with checks against old or corrupt entries: drop entries without a
     * playlist id or a valid fingerprint, truncate over-long fields. Malformed
     * JSON marks the store unreadable and yields an empty list.
     */
    private fun decode(plain: String): MutableList<Favorite> {
        val arr = try {
            JSONObject(plain).optJSONArray("items") ?: JSONArray()
        } catch (_: JSONException) {
            unreadable = true
            return mutableListOf()
        }
        // Stop at the cap.
        val out = mutableListOf<Favorite>()
        // Entries past the cap are ignored, including ones that would be skipped as invalid.
        for (i in 0 until minOf(arr.length(), MAX_FAVORITES)) {
            try {
                val o = arr.optJSONObject(i) ?: continue
                val playlistId = o.optString("p").takeIf { it.isNotEmpty() } ?: continue
                // SHA-256 gives 32 bytes, which is 64 hex characters. Any other length cannot come
                // from fingerprint().
                val fingerprint = o.optString("h").takeIf { it.length == 64 } ?: continue
                val kind = o.optString("k").takeIf { it.isNotEmpty() }
                if (kind == null) {
                    out += Favorite(
                        playlistId, fingerprint,
                        name = clean(o.optString("n"), MAX_NAME) ?: "Canal",
                        group = clean(o.optString("g"), MAX_GROUP),
                        tvgId = clean(o.optString("t"), MAX_TVG_ID),
                        addedAt = o.optLong("a"),
                    )
                } else {
                    // A corrupt kind, stream id, or a fingerprint that is not
                    // the provider-scoped hash of both drops only that line.
                    val itemKind = XtreamKind.fromWire(kind)?.takeIf(::supportsXtream) ?: continue
                    val streamId = o.optString("s").takeIf { XtreamAccount.isValidId(it) } ?: continue
                    // The fingerprint must equal the hash of the stored kind and id, or the entry
                    // is dropped. This keeps the identity fields consistent with the key.
                    if (fingerprint != xtreamFingerprint(itemKind, streamId)) continue
                    out += Favorite(
                        playlistId, fingerprint,
                        name = clean(o.optString("n"), MAX_NAME) ?: "Canal",
                        group = clean(o.optString("g"), MAX_GROUP),
                        tvgId = clean(o.optString("t"), MAX_TVG_ID),
                        addedAt = o.optLong("a"),
                        xtreamKind = itemKind,
                        streamId = streamId,
                        ext = o.optString("x").takeIf { itemKind == XtreamKind.VOD }
                            ?.let { XtreamAccount.cleanExt(it) },
                    )
                }
            } catch (_: JSONException) {
                // One malformed entry discards the whole list, not just that line.
                unreadable = true
                return mutableListOf()
            }
        }
        return out
    }

    private fun clean(s: String?, max: Int): String? =
        s?.filter { !Character.isISOControl(it) }?.trim()?.take(max)?.takeIf { it.isNotEmpty() }
}
