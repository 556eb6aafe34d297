package com.valrovia.tv.data

import java.io.BufferedInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

object HttpSupport {
    const val USER_AGENT = "ValroviaTV-Android"
    const val SNIFF_BYTES = 1024

    enum class RedirectVerdict {
        OK,

        /** https -> http: nunca se sigue. */
        DOWNGRADE,

        /** Host o puerto distintos en un origen sin autorizar explícitamente. */
        OTHER_HOST,

        /** Esquema no soportado o host vacío (p. ej. `file:`). */
        BAD_PROTOCOL,
    }

    /** Puerto efectivo: el explícito o el por defecto del esquema (`URL.port` es -1 sin él). */
    fun effectivePort(u: URL): Int = if (u.port >= 0) u.port else u.defaultPort

    /**
     * Valida un redirect automático por el ORIGEN final (esquema, host y puerto), no solo por el esquema.
     *
     * - https -> http: SIEMPRE rechazado.
     * - el resto de orígenes distintos solo se permite si el caller lo autoriza.
     */
    fun checkRedirect(from: URL, to: URL, allowOtherHost: Boolean): RedirectVerdict {
        val fp = from.protocol.lowercase()
        val tp = to.protocol.lowercase()
        if (tp != "http" && tp != "https") return RedirectVerdict.BAD_PROTOCOL
        if (to.host.isNullOrBlank()) return RedirectVerdict.BAD_PROTOCOL
        if (fp == "https" && tp == "http") return RedirectVerdict.DOWNGRADE
        if (allowOtherHost) return RedirectVerdict.OK
        if (!from.host.equals(to.host, ignoreCase = true)) return RedirectVerdict.OTHER_HOST
        if (fp == tp && effectivePort(from) != effectivePort(to)) return RedirectVerdict.OTHER_HOST
        return RedirectVerdict.OK
    }

    /** Qué parece el cuerpo descargado. Se decide con los primeros bytes, no con la
     *  extensión de la URL. */
    enum class BodyKind { EMPTY, M3U, HTML, XMLTV, JSON, OTHER }

    /**
     * Clasifica por los primeros bytes, saltándose BOM y espacios en blanco. Detecta además
     * XMLTV (sin `<html`) y JSON (`{`/`[`).
     */
    fun sniff(head: ByteArray, length: Int): BodyKind {
        var i = 0
        if (length >= 3 && head[0] == 0xEF.toByte() && head[1] == 0xBB.toByte() && head[2] == 0xBF.toByte()) i = 3
        while (i < length && (head[i] == 0x20.toByte() || head[i] == 9.toByte() || head[i] == 13.toByte() || head[i] == 10.toByte())) i++
        if (i >= length) return BodyKind.EMPTY
        val lower = String(head, i, length - i, Charsets.ISO_8859_1).lowercase()
        return when {
            lower.startsWith("#extm3u") || lower.startsWith("#extinf") -> BodyKind.M3U
            lower.startsWith("{") || lower.startsWith("[") -> BodyKind.JSON
            lower.startsWith("<") -> if (lower.contains("<tv") && !lower.contains("<html")) BodyKind.XMLTV else BodyKind.HTML
            else -> BodyKind.OTHER
        }
    }

    @Throws(IOException::class)
    fun sniff(input: BufferedInputStream): BodyKind {
        input.mark(SNIFF_BYTES)
        val head = ByteArray(SNIFF_BYTES)
        var n = 0
        while (n < head.size) {
            val r = input.read(head, n, head.size - n)
            if (r < 0) break
            n += r
        }
        input.reset()
        return sniff(head, n)
    }

    /** El límite de tamaño se detectó: el llamador decide si falla o acepta el resultado parcial. */
    class BodyTooLarge : IOException()
    class DeadlineExceeded : IOException()
    class Cancelled : IOException()

    /**
     * Aplica tamaño, deadline ABSOLUTO (`System.nanoTime`, nunca horario de pared) y cancelación
     * cooperativa sobre el cuerpo.
     */
    class GuardedStream(
        input: InputStream,
        private val maxBytes: Long,
        private val deadlineNanos: Long,
        private val cancelled: AtomicBoolean?,
    ) : FilterInputStream(input) {
        private var count = 0L

        override fun read(): Int {
            check()
            val r = super.read()
            if (r >= 0) add(1)
            return r
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            check()
            val r = super.read(b, off, len)
            if (r > 0) add(r.toLong())
            return r
        }

        override fun skip(n: Long): Long {
            check()
            val r = super.skip(n)
            if (r > 0) add(r)
            return r
        }

        private fun check() {
            if (cancelled?.get() == true) throw Cancelled()
            if (System.nanoTime() - deadlineNanos > 0) throw DeadlineExceeded()
        }

        private fun add(n: Long) {
            count += n
            if (count > maxBytes) throw BodyTooLarge()
        }
    }
}
