package com.valrovia.tv.data

import android.content.Context

/** Posiciones de reanudación, en las preferencias privadas de la app. */
object ResumePositions {
    private const val PREFS = "valrovia_resume"
    /** Por debajo no merece la pena preguntar. */
    private const val MIN_MS = 30_000L
    /** Tan cerca del final se da por vista. */
    private const val END_MS = 60_000L
    private val lock = Any()

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Milisegundos desde los que seguir, o `null` si no hay nada que reanudar. */
    fun resumeFrom(ctx: Context, key: String): Long? =
        prefs(ctx).getLong(key, -1L).takeIf { it >= MIN_MS }

    /** [durationMs] 0 = desconocida. Cerca del final la posición se borra. */
    fun save(ctx: Context, key: String, positionMs: Long, durationMs: Long) = synchronized(lock) {
        val nearEnd = durationMs > 0 && positionMs >= durationMs - END_MS
        if (positionMs < MIN_MS || nearEnd) clear(ctx, key)
        else prefs(ctx).edit().putLong(key, positionMs).apply()
    }

    fun clear(ctx: Context, key: String) = synchronized(lock) { prefs(ctx).edit().remove(key).apply() }

    fun removePlaylist(ctx: Context, playlistId: String) = synchronized(lock) {
        val prefix = ResumePolicy.playlistPrefix(playlistId)
        val p = prefs(ctx)
        val edit = p.edit()
        p.all.keys.filter { it.startsWith(prefix) }.forEach { edit.remove(it) }
        edit.commit()
        Unit
    }
}
