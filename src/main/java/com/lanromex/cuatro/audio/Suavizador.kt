/*
 * Steadies pitch readings: it follows the median of the last three values in log steps, and a jump
 * over 60 cents restarts from the raw reading.
 */
package com.lanromex.cuatro.audio

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow

/** Afina la detección para que no tiemble: reinicia ante saltos grandes y filtra ruido. */
class Suavizador(private val alfa: Double = 0.35) {
    private var actual: Double? = null
    private val ultimas = ArrayDeque<Double>()

    fun empujar(hz: Double): Double {
        ultimas.addLast(hz)
        if (ultimas.size > 3) ultimas.removeFirst()
        val mediana = ultimas.sorted()[ultimas.size / 2]
        val ref = actual
        // The distance is in cents; e.g. 440 to 466 Hz is about 99 cents, so it resets.
        val salida = if (ref == null || abs(1200 * ln(mediana / ref) / ln(2.0)) > 60) {
            ultimas.clear(); ultimas.addLast(hz); hz
        } else {
            // Moves a fraction alfa of the way toward the median in log frequency.
            ref * (mediana / ref).pow(alfa)
        }
        actual = salida
        return salida
    }

    fun reiniciar() { actual = null; ultimas.clear() }
}
