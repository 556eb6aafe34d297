package com.valrovia.tv.data

import android.util.Xml
import java.io.InputStream
import java.text.Normalizer
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Parser streaming del XMLTV (guía remota).
 * Solo conserva canales relevantes y programas en la ventana útil.
 *
 * Cruce canal↔EPG: por `tvg-id` normalizado (minúsculas y trim) y, cuando un id no casa, por el
 * display-name normalizado.
 */
class XmltvParser(
    channels: List<Channel>,
    private val nowMs: Long,
    private val windowEndMs: Long,
    private val cancelled: AtomicBoolean,
) {
    companion object {
        const val MAX_PER_CHANNEL = 8
        const val MAX_TEXT = 2_000 // caracteres crudos leídos por título/desc
        const val MAX_TITLE = 150
        const val MAX_DESC = 300
        const val MAX_XMLTV_CHANNELS = 20_000
        const val MAX_PROGRAMMES_SCANNED = 500_000

        // Un programme sin `stop` solo se conserva si empezó hace menos de esto.
        private const val MISSING_STOP_LOOKBACK_MS = 6L * 60L * 60L * 1000L

        private val NON_ALNUM = Regex("[^a-z0-9]+")
        private val MARKS = Regex("\\p{Mn}+")
        private val QUALITY_SUFFIX = Regex("(?:[\\s._|-]+[(\\[]?(?:uhd|fhd|hd|sd|4k|\\d{3,4}p)[)\\]]?)+\\s*$")
        private val CONTROL = Regex("[\\p{Cc}\\p{Cf}]")
        private val SPACES = Regex("\\s+")

        fun normId(id: String): String = id.trim().lowercase(Locale.ROOT)

        fun normName(name: String): String {
            val s = name.trim().lowercase(Locale.ROOT)
            val normalized = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replace(MARKS, "")
            return normalized
                .replace(QUALITY_SUFFIX, "")
                .replace(NON_ALNUM, "")
        }

        /** Limpia el texto y lo recorta a [max] caracteres. */
        fun clean(s: String, max: Int): String =
            s.replace(CONTROL, " ").replace(SPACES, " ").trim().take(max)
    }

    // tvg-id normalizados de la playlist.
    private val wantedIds: Set<String> = channels.mapNotNull { it.tvgId }.map(::normId).toHashSet()

    // Fallback por nombre: nombres normalizados de la playlist.
    private val wantedNames: Set<String> = channels.map { normName(it.name) }.toHashSet()
    private val nameIndex = HashMap<String, String>() // normName → tvg-id de la guía
    private val nameMatchedIds = HashSet<String>()

    private val out = HashMap<String, ArrayList<EpgProgramme>>()
    private val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { isLenient = false }

    var truncated = false
        private set
    private var xmltvChannels = 0
    private var programmesSeen = 0

    /** Marca la guía como parcial. */
    fun markTruncated() { truncated = true }

    /** Consume el flujo. Lanza EpgException si [cancelled] se activa. */
    fun parse(input: InputStream) {
        val p = Xml.newPullParser()
        try { p.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false) } catch (_: XmlPullParserException) {}
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        p.setInput(input, null)
        while (p.eventType != XmlPullParser.END_DOCUMENT) {
            if (cancelled.get()) throw EpgException("Carga de guía cancelada")
            if (p.eventType == XmlPullParser.START_TAG && p.depth == 2) {
                when (p.name) {
                    "channel" -> {
                        if (++xmltvChannels > MAX_XMLTV_CHANNELS) { truncated = true; return }
                        readChannel(p)
                    }
                    "programme" -> {
                        if (++programmesSeen > MAX_PROGRAMMES_SCANNED) { truncated = true; return }
                        readProgramme(p)
                    }
                    else -> skip(p)
                }
            }
            p.next()
        }
    }

    fun result(fetchedAt: Long): EpgGuide {
        for (list in out.values) {
            if (list.size > 1) list.sortBy { it.start }
        }
        return EpgGuide(out, nameIndex, fetchedAt, truncated)
    }

    // <channel …><display-name>Nombre</display-name>…</channel>
    private fun readChannel(p: XmlPullParser) {
        val id = p.getAttributeValue(null, "id")?.let(::normId)
        var depth = 1
        while (depth > 0) {
            when (p.next()) {
                XmlPullParser.START_TAG -> {
                    if (depth == 1 && p.name == "display-name" && id != null) {
                        val name = normName(readText(p, MAX_TEXT))
                        if (name.isNotEmpty() && name in wantedNames && name !in nameIndex) {
                            nameIndex[name] = id
                            nameMatchedIds.add(id)
                        }
                    } else depth++
                }
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.END_DOCUMENT -> return
            }
        }
    }

    // <programme start=".." stop=".." channel=".."><title>…</title><desc>…</desc>…</programme>
    private fun readProgramme(p: XmlPullParser) {
        val channelId = p.getAttributeValue(null, "channel")?.let(::normId) ?: run { skip(p); return }
        val start = p.getAttributeValue(null, "start")?.let(::parseTime) ?: run { skip(p); return }
        val stop = p.getAttributeValue(null, "stop")?.let(::parseTime)

        // descarta por cruce de tvg-id o, si no, por display-name; también programas antiguos o muy lejanos
        if (channelId !in wantedIds && channelId !in nameMatchedIds) { skip(p); return }
        if (start >= windowEndMs) { skip(p); return }
        val useful = if (stop != null) stop > nowMs && stop > start
                     else start > nowMs - MISSING_STOP_LOOKBACK_MS
        if (!useful) { skip(p); return }

        var title: String? = null
        var desc: String? = null
        var depth = 1
        while (depth > 0) {
            when (p.next()) {
                XmlPullParser.START_TAG -> if (depth == 1 && p.name == "title" && title == null) {
                    title = clean(readText(p, MAX_TEXT), MAX_TITLE)
                } else if (depth == 1 && p.name == "desc" && desc == null) {
                    desc = clean(readText(p, MAX_TEXT), MAX_DESC)
                } else depth++
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.END_DOCUMENT -> return
            }
        }
        add(channelId, EpgProgramme(start, stop, title?.ifEmpty { null } ?: "Sin título", desc?.ifEmpty { null }))
    }

    private fun add(channelId: String, prog: EpgProgramme) {
        val list = out.getOrPut(channelId) { ArrayList(MAX_PER_CHANNEL + 1) }
        if (list.any { it.start == prog.start }) return // ya hay uno con el mismo inicio
        var i = list.size
        while (i > 0 && list[i - 1].start > prog.start) i--
        list.add(i, prog)
        // tope de memoria: si el segundo ya empezó, sobra el primero; si no, se descarta el más
        // lejano en el futuro.
        while (list.size > MAX_PER_CHANNEL) {
            if (list[1].start <= nowMs) list.removeAt(0) else list.removeAt(list.lastIndex)
        }
    }

    // Texto acotado: los caracteres más allá del cap se descartan SIN crecer el buffer.
    private fun readText(p: XmlPullParser, max: Int): String {
        val sb = StringBuilder()
        var depth = 1
        loop@ while (depth > 0) {
            when (p.next()) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.TEXT -> if (sb.length < max) {
                    val t = p.text
                    sb.append(t, 0, minOf(t.length, max - sb.length))
                }
                XmlPullParser.END_DOCUMENT -> break@loop
            }
        }
        return sb.toString()
    }

    private fun skip(p: XmlPullParser) {
        var depth = 1
        while (depth > 0) when (p.next()) {
            XmlPullParser.START_TAG -> depth++
            XmlPullParser.END_TAG -> depth--
            XmlPullParser.END_DOCUMENT -> return
        }
    }

    /** yyyyMMddHHmmss [+HHmm] → epoch ms. Valida fecha y acota el offset a ±18 h. */
    private fun parseTime(raw: String): Long? {
        val s = raw.trim()
        // cuenta los dígitos iniciales (hasta 14)
        var i = 0
        val max = minOf(s.length, 14)
        while (i < max && s[i].isDigit()) i++
        if (i < 12) return null
        val sec = if (i >= 14) s.parseNum(12, 14) else 0       // sin segundos ⇒ 0
        var offsetMs = 0L
        val tail = s.substring(i).trim()
        if (tail.length >= 5 && (tail[0] == '+' || tail[0] == '-')) {
            if (tail.substring(1, 5).all { it.isDigit() }) {
                val mins = tail.substring(1, 3).toInt() * 60 + tail.substring(3, 5).toInt()
                if (mins > 18 * 60) return null
                offsetMs = mins * 60_000L * (if (tail[0] == '-') -1 else 1)
            }
        }
        return try {
            cal.clear()
            cal.set(s.parseNum(0, 4), s.parseNum(4, 6) - 1, s.parseNum(6, 8),
                    s.parseNum(8, 10), s.parseNum(10, 12), sec)
            // cal está en UTC: UTC = hora local − offset
            cal.timeInMillis - offsetMs
        } catch (_: IllegalArgumentException) { null }
    }

    private fun String.parseNum(start: Int, end: Int): Int = substring(start, end).toInt()
}
