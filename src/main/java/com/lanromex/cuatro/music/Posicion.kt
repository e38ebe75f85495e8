package com.lanromex.cuatro.music

/**
 * Una forma de pisar un acorde: un traste por cuerda.
 * Un traste negativo en [trastes] significa cuerda muteada; el 0 es cuerda al aire.
 */
data class Posicion(
    val trastes: List<Int>,
    val dedos: List<Int>,
    val cejilla: Cejilla?,
    val costo: Int,
) {
    /**
     * Open and muted strings are ignored; a shape with only open or muted strings gives 0.
     */
    val trasteMin: Int get() = trastes.filter { it > 0 }.minOrNull() ?: 0
    val trasteMax: Int get() = trastes.maxOrNull() ?: 0

    fun alturas(afinacion: Afinacion): List<Int?> = trastes.mapIndexed { i, t ->
        if (t < 0) null else afinacion.cuerdas[i] + t
    }

    /** Cifra compacta; usa guiones como separador si algún traste tiene dos cifras. */
    fun cifra(): String {
        // For example, [10, 0, 2, -1] gives "10-0-2-x".
        val sepCompleto = if (trastes.any { it >= 10 }) "-" else ""
        return trastes.joinToString(sepCompleto) { if (it < 0) "x" else it.toString() }
    }
}
