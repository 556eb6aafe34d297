package com.valrovia.tv.data

/** Una categoría de una sección (id + nombre). */
data class XtreamCategory(
    val id: String?,
    val name: String
)
