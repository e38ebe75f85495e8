package com.lanromex.cuatro.audio

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.sqrt

/**
 * Detector de tono YIN: diferencia acumulada normalizada, umbral e interpolación parabólica.
 * Da {@code hz} más una puntuación de {@code claridad} (1 - valor de la diferencia normalizada
 * en el período elegido) y el {@code nivel} RMS de la ventana.
 */
class DetectorTono(
    private val tasa: Int,
    private val ventana: Int,
    private val minHz: Double = 40.0,
    private val maxHz: Double = 2100.0,
    private val umbral: Double = 0.12
) {
    data class Lectura(val hz: Double, val claridad: Double, val nivel: Double)

    private val tauMin = maxOf(2, (tasa / maxHz).toInt())
    /**
     * Capping at ventana/2 keeps x[i + tau] inside the window, since i < ventana - tauMax.
     * Example: tasa 22050, ventana 2048 gives tauMin 10 and tauMax 552.
     */
    private val tauMax = minOf(ventana / 2, (tasa / minHz).toInt() + 1)
    /**
     * This buffer is reused on every call, so one instance must not run detectar from two threads
     * at once.
     */
    private val dif = DoubleArray(tauMax + 1)

    /** {@code x} debe tener al menos ventana muestras. {@code null} si no hay pulso. */
    fun detectar(x: FloatArray, nivelMinimo: Double = 0.008): Lectura? {
        val d = ventana - tauMax // muestras por tau en cada sumatoria
        var cuad = 0.0
        for (i in 0 until ventana) cuad += x[i] * x[i]
        val nivel = sqrt(cuad / ventana)
        if (nivel < nivelMinimo) return null
        // Diferencia.
        for (tau in 1..tauMax) {
            var s = 0.0
            for (i in 0 until d) { val dd = x[i] - x[i + tau]; s += dd * dd }
            dif[tau] = s
        }
        // Diferencia acumulada normalizada por tau.
        dif[0] = 1.0
        var run = 0.0
        /**
         * With a silent or constant signal run stays 0, and 1.0 marks that lag as no match.
         */
        for (tau in 1..tauMax) { run += dif[tau]; dif[tau] = if (run == 0.0) 1.0 else dif[tau] * tau / run }
        // Primer tau bajo el umbral, bajando hasta su mínimo local; si no hay, el mínimo global.
        var mejor = -1
        for (tau in tauMin until tauMax) {
            if (dif[tau] < umbral) {
                var t = tau
                // Keeps descending past the threshold crossing so the dip's true bottom is used.
                while (t + 1 < tauMax && dif[t + 1] < dif[t]) t++
                mejor = t; break
            }
        }
        if (mejor < 0) {
            var minimo = tauMin; var valor = dif[tauMin]
            for (tau in tauMin until tauMax) if (dif[tau] < valor) { valor = dif[tau]; minimo = tau }
            mejor = minimo
            // Nothing dipped below the threshold and even the global minimum is weak.
            if (dif[mejor] > 0.35) return null     // sin pulso -> sin nota
        }
        // Interpolación parabólica sobre la diferencia acumulada.
        val afinado = if (mejor in 1 until tauMax) {
            val a = dif[mejor - 1]; val b = dif[mejor]; val c = dif[mejor + 1]
            val dn = a - 2 * b + c
            if (dn != 0.0) mejor + (a - c) * 0.5 / dn else mejor.toDouble()
        } else mejor.toDouble()
        val hz = tasa / afinado
        if (hz < minHz || hz > maxHz) return null
        return Lectura(hz, 1.0 - dif[mejor].coerceIn(0.0, 1.0), nivel)
    }

    companion object {
        /**
         * Afina una frecuencia con la función de diferencia a la tasa de {@code x}, buscando el
         * período cerca del esperado (±3 %) con interpolación parabólica. Si no hay muestras
         * suficientes o el resultado se aparta 30 cents o más, conserva {@code hz}.
         */
        fun refinar(x: FloatArray, tasaX: Int, hz: Double): Double {
            // Example: tasaX 44100, hz 440 gives t0 = 96 and t1 = 103.
            var t0 = maxOf(2, (0.97 * (tasaX / hz)).toInt() - 1)
            var t1 = (tasaX / hz * 1.03).toInt()
            // The largest lag used is t1 + 3, so i + tau stays below x.size.
            val n = x.size - (t1 + 2) - 1
            if (n < 256) return hz

            val diff = DoubleArray(t1 + 4)
            for (tau in (t0 - 1)..(t1 + 3)) {
                var s = 0.0
                for (i in 0 until n) {
                    val d = x[i] - x[i + tau]
                    s += d * d
                }
                diff[tau] = s
            }

            var mejor = t0
            // Limits the search to t0..t1+2 so that mejor ± 1 is always a computed lag.
            for (tau in (t0 + 1)..(t1 + 2)) if (diff[tau] < diff[mejor]) mejor = tau

            val a = diff[mejor - 1]
            val b = diff[mejor]
            val c = diff[mejor + 1]
            val curvatura = a - 2 * b + c
            // Only a positive curvature is a real minimum; otherwise the integer lag is kept.
            val tauFino = if (curvatura > 0.0) {
                mejor + (a - c) * 0.5 / curvatura
            } else {
                mejor.toDouble()
            }
            val hzFina = tasaX / tauFino
            val cents = abs(1200 * ln(hzFina / hz) / ln(2.0))
            return if (cents < 30.0) hzFina else hz
        }
    }
}
