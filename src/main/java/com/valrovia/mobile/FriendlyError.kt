package com.valrovia.mobile

/** A user-displayable error: a plain-language [title], a friendly [detail] line, and the best action. */
data class FriendlyError(
    val title: String,
    val detail: String,
    val action: ErrorAction
)
