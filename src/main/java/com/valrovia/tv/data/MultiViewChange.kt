package com.valrovia.tv.data

/**
 * Resultado de un cambio en el armado del multivisor:
 *  - FULL: no caben más celdas;
 *  - DUPLICATE: la entrada ya ocupa otra celda;
 *  - INVALID: índice fuera de catálogo u objetivo de reemplazo inexistente.
 */
enum class MultiViewChange { OK, FULL, DUPLICATE, INVALID }
