package com.valrovia.tv.data

import java.io.BufferedReader
import java.io.IOException

object M3uParser {
    private val ATTR = Regex("([A-Za-z0-9_-]+)\\s*=\\s*\"([^\"]*)\"")

    data class Result(
        val channels: List<Channel>,
        val truncated: Boolean,
        val hasStreams: Boolean = channels.isNotEmpty(),
        val byteLimited: Boolean = false,
    )

    /**
     * Parsea leyendo por líneas del stream, sin cargar el cuerpo entero en memoria. Si [section]
     * viene, retiene SOLO los canales de esa sección mientras lee (tope aplicado por sección).
     * [Result.hasStreams] indica si vio al menos una URL soportada, aunque la sección pedida
     * quede vacía.
     *
     * Se toleran cabeceras tras un `|` al final de la URL. Si el límite de bytes corta la lectura
     * con canales ya leídos, se devuelve el resultado parcial marcado con [Result.byteLimited].
     */
    @Throws(IOException::class)
    fun parse(reader: BufferedReader, maxChannels: Int, section: CatalogueSection? = null): Result {
        val out = ArrayList<Channel>()
        var hasStreams = false
        var pendingInfo: String? = null
        var pendingGroup: String? = null
        val pendingOpts = LinkedHashMap<String, String>()
        var first = true
        while (true) {
            val line = try {
                reader.readLine() ?: break
            } catch (limit: HttpSupport.BodyTooLarge) {
                if (out.isEmpty()) throw limit
                return Result(out, true, byteLimited = true)
            }
            var l = line
            if (first) {
                l = l.removePrefix("\uFEFF")
                first = false
            }
            l = l.trim()
            if (l.isEmpty()) continue

            when {
                l.startsWith("#EXTINF", ignoreCase = true) -> {
                    pendingInfo = l
                    pendingGroup = null
                    pendingOpts.clear()
                }
                l.startsWith("#EXTVLCOPT:", ignoreCase = true) -> {
                    val body = l.substringAfter(':')
                    val kv = body.split('=', limit = 2)
                    if (kv.size == 2) {
                        when (kv[0].trim().lowercase()) {
                            "http-user-agent" -> cleanHeader(kv[1])?.let { pendingOpts["User-Agent"] = it }
                            "http-referrer", "http-referer" -> cleanHeader(kv[1])?.let { pendingOpts["Referer"] = it }
                            "http-origin" -> cleanHeader(kv[1])?.let { pendingOpts["Origin"] = it }
                        }
                    }
                }
                l.startsWith("#EXTGRP:", ignoreCase = true) -> {
                    pendingGroup = l.substring(8).trim()
                }
                l.startsWith("#") -> {
                }
                else -> {
                    val (url, inline) = splitStreamUrl(l)
                    if (!isSupportedUrl(url)) {
                        pendingInfo = null
                        pendingGroup = null
                        pendingOpts.clear()
                        continue
                    }
                    hasStreams = true
                    val ch = buildChannel(pendingInfo, pendingGroup, url, out.size + 1, pendingOpts + inline)
                    if (section == null || CatalogueSection.of(ch) == section) {
                        if (out.size >= maxChannels) return Result(out, truncated = true, hasStreams = true)
                        out.add(ch)
                    }
                    pendingInfo = null
                    pendingGroup = null
                    pendingOpts.clear()
                }
            }
        }
        return Result(out, truncated = false, hasStreams = hasStreams)
    }

    /**
     * Separa las cabeceras por entrada que algunos exportadores agregan tras un `|` al final de la URL.
     * Solo se interpreta cuando TODA la cola tiene forma de cabeceras; si no, la línea queda intacta
     * en lugar de partirse mal.
     */
    private fun splitStreamUrl(line: String): Pair<String, Map<String, String>> {
        val pipe = line.lastIndexOf('|')
        if (pipe < 0) return line to emptyMap()
        val tail = line.substring(pipe + 1)
        val parsed = LinkedHashMap<String, String>()
        tail.split('&').forEach { segment ->
            val kv = segment.split('=', limit = 2)
            if (kv.size != 2) return line to emptyMap()
            val name = when (kv[0].trim().lowercase()) {
                "user-agent", "http-user-agent" -> "User-Agent"
                "referer", "referrer", "http-referrer" -> "Referer"
                "origin", "http-origin" -> "Origin"
                "cookie" -> "Cookie"
                else -> return line to emptyMap()
            }
            val value = cleanHeader(kv[1]) ?: return line to emptyMap()
            parsed[name] = value
        }
        return line.substring(0, pipe) to parsed
    }

    /** Solo se aceptan URLs HTTP(S). */
    private fun isSupportedUrl(s: String): Boolean =
        s.startsWith("https://", true) || s.startsWith("http://", true)

    /** Un valor de cabecera con CR/LF o caracteres de control puede inyectar cabeceras extra: se rechaza. */
    private fun cleanHeader(s: String): String? {
        val t = s.trim()
        if (t.isEmpty() || t.length > 1024) return null
        if (t.any { it == '\r' || it == '\n' || it.code < 0x20 }) return null
        return t
    }

    private fun buildChannel(
        info: String?,
        pendingGroup: String?,
        url: String,
        n: Int,
        headers: Map<String, String>,
    ): Channel {
        if (info == null) return Channel(name = "Canal $n", group = pendingGroup, logo = null, url = url, headers = headers)
        val attrs = LinkedHashMap<String, String>()
        ATTR.findAll(info).forEach { attrs[it.groupValues[1].lowercase()] = it.groupValues[2] }
        val name = nameAfterComma(info)?.takeIf { it.isNotBlank() }
            ?: attrs["tvg-name"]?.takeIf { it.isNotBlank() }
            ?: "Canal $n"
        val group = attrs["group-title"]?.takeIf { it.isNotBlank() } ?: pendingGroup
        return Channel(
            name = name.trim(),
            group = group,
            logo = attrs["tvg-logo"]?.takeIf { it.isNotBlank() },
            url = url,
            tvgId = attrs["tvg-id"]?.trim()?.takeIf { it.isNotEmpty() }?.take(200),
            headers = headers,
        )
    }

    /** El nombre es lo que va después de la primera coma FUERA de comillas. */
    private fun nameAfterComma(info: String): String? {
        var inQuotes = false
        for (i in info.indices) {
            when (info[i]) {
                '"' -> inQuotes = !inQuotes
                ',' -> if (!inQuotes) return info.substring(i + 1)
            }
        }
        return null
    }
}
