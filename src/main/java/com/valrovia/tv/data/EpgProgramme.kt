package com.valrovia.tv.data

/**
 * Un programa de la guía XMLTV.
 *
 *   - [stop] es nulo si el XMLTV omite el fin.
 */
data class EpgProgramme(
    val start: Long,
    val stop: Long?,
    val title: String,
    val desc: String?
)
