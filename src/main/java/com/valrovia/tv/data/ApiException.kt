package com.valrovia.tv.data

/**
 * Error de la API con mensaje legible para el usuario. [httpCode] es 0 cuando
 * el fallo no proviene de una respuesta HTTP (red, TLS, JSON inválido).
 */
class ApiException(
    val userMessage: String,
    val httpCode: Int = 0,
) : Exception(userMessage)
