package com.valrovia.tv.data

/**
 * Ahora + siguiente: `now` es el programa actual (o null si no hay dato),
 * `nowEnd` su fin y `next` el que le sigue.
 */
data class NowNext(
    val now: EpgProgramme?,
    val nowEnd: Long?,
    val next: EpgProgramme?,
)
