package com.valrovia.tv.data

/** Un episodio concreto de una serie. */
data class XtreamEpisode(
    val id: String,
    val season: Int,
    val episode: Int,
    val title: String,
    val ext: String
)
