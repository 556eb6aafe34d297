package com.valrovia.tv.data

/** Fallo de carga con un mensaje ya presentable al usuario. */
class EpgException(val userMessage: String) : Exception(userMessage)
