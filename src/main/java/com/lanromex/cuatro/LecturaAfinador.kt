package com.lanromex.cuatro

/**
 * Una lectura del afinador: lo que está sonando ahora.
 */
data class LecturaAfinador(
    val hz: Double?,      // frecuencia detectada, o null
    val nivel: Double,    // nivel de la señal
    val claridad: Double, // claridad de la lectura
    val enMs: Long,       // momento de la lectura, en ms
)
