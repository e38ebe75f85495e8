package com.lanromex.cuatro.data

import com.lanromex.cuatro.music.Afinacion
import com.lanromex.cuatro.music.Notacion

/** Preferencias de usuario. */
data class Preferencias(
    val notacion: Notacion = Notacion.LATINA,
    /** Frecuencia de referencia del La4, en Hz. */
    val la4: Double = 440.0,
    val afinacion: Afinacion = Afinacion.TRADICIONAL,
    /** Traste del capo (0 = sin capo). */
    val capo: Int = 0,
    val zurdo: Boolean = false,
    /** Trastes mostrados en los diagramas del diapasón (por defecto 15). */
    val trastes: Int = 15,
    val referenciaPura: Boolean = false,
    /** nombre de acorde → patrón de forma editado. */
    val patrones: Map<String, String> = emptyMap(),
    /** nombres de acorde marcados como favoritos. */
    val favoritos: Set<String> = emptySet(),
    /** progreso del modo Oído. */
    val oido: Map<String, Marcador> = emptyMap(),
)
