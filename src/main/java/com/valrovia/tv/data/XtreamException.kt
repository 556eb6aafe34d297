package com.valrovia.tv.data

/** Error en la conexión con un proveedor Xtream, con un [userMessage] para mostrar al usuario. */
class XtreamException(val userMessage: String) : Exception(userMessage)
