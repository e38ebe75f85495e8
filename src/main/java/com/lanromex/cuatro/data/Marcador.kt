/*
 * Holds hit and attempt counts; porcentaje truncates, returning 0 without attempts.
 */
package com.lanromex.cuatro.data

data class Marcador(
    val aciertos: Int = 0,
    val intentos: Int = 0,
    val mejorRacha: Int = 0,
) {
    val porcentaje: Int get() = if (intentos == 0) 0 else (aciertos * 100 / intentos)
}
