/*
 * Names the follow-up screen, if any, that an error panel offers.
 */
package com.valrovia.mobile

/**
 * RETRY adds no action button; ACCOUNT and PLAYLISTS each open their own screen.
 */
enum class ErrorAction { RETRY, ACCOUNT, PLAYLISTS }
