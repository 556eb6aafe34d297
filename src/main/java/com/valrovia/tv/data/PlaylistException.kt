package com.valrovia.tv.data

/**
 * Error de una operación de playlist. [userMessage] es el mensaje para el
 * usuario.
 */
class PlaylistException(val userMessage: String) : Exception(userMessage)
