package com.valrovia.tv.data

/** Resultado de un listado: [truncated] indica que el listado está recortado. */
data class XtreamList<out T>(
    val items: List<T>,
    val truncated: Boolean
)
