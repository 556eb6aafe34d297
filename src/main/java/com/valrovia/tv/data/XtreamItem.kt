package com.valrovia.tv.data

/** Un elemento navegable de cualquier sección. */
data class XtreamItem(
    val kind: XtreamKind,
    val id: String,
    val name: String,
    val categoryId: String?,
    val ext: String?,
    /** Clave para emparejar con el EPG. */
    val epgChannelId: String? = null
)
