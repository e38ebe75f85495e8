package com.lanromex.cuatro.audio

import kotlin.math.floor
import kotlin.math.pow
import kotlin.random.Random

/**
 * Síntesis por modelado físico: una cuerda como línea de retardo con pérdida (Karplus-Strong) y
 * sustain acotado.
 *
 * Pitch afinado: tamaño entero de la línea + paso todo-pasa de primer orden para la parte
 * fraccional del período.
 */
class Cuerda(
    hz: Double,
    private val tasa: Int,
    amplitud: Float,
    brillo: Float = 0.45f,
    duracion: Double = 3.0,
    semilla: Int = Random.nextInt(),
) : Voz {
    private val periodo = tasa / hz
    /**
     * The 0.5 accounts for the half-sample delay of the two-point average in the loop. Example:
     * tasa 44100, hz 440 gives periodo ≈ 100.23, so d = 99.
     */
    private val d = Math.max(2, floor(periodo - 0.5 - 0.1).toInt())   // margen bajo el período
    // Coeficiente del todo-pasa a partir de la parte fraccional del retardo.
    private val c = (1.0 - (periodo - 0.5 - d)) / (1.0 + (periodo - 0.5 - d))
    private var apX = 0.0                                              // estado todo-pasa
    private var apY = 0.0
    private val linea: FloatArray
    private var pos = 0
    private var previo = 0f
    private val perdida: Float            // atenuación del lazo por vuelta -> sustain acotado
    private var restantes: Int
    private var amortiguar = false

    init {
        linea = FloatArray(d)
        val r = Random(semilla)
        // Burst "tañido": ruido pasado por un paso bajo, escalado a la amplitud objetivo.
        val bp = brillo.coerceIn(0.05f, 1f)
        var lp = 0f
        for (i in 0 until d) {
            lp += ((r.nextFloat() * 2f - 1f) - lp) * bp
            // Menos brillo -> más ganancia, para compensar lo que quita el paso bajo.
            linea[i] = lp * amplitud * (1.6f - 0.6f * bp)
        }
        // Pérdida por vuelta de la línea para caer ~60 dB en `duracion` segundos.
        perdida = 10.0.pow(-3.0 / (hz * duracion)).toFloat().coerceIn(0.9f, 0.99995f)
        // The extra 20 % lets the tail finish decaying before the voice reports it is done.
        restantes = (tasa * duracion * 1.2).toInt()
    }

    /** Amortigua: el sonido cae a una cola corta y seca. */
    fun apagar() { amortiguar = true; restantes = Math.min(restantes, tasa / 20) }

    override fun render(buf: FloatArray, n: Int): Boolean {
        // Read once per block, so apagar() takes effect at the next render call.
        val perdidaActual = if (amortiguar) 0.6f else perdida  // apagado: cola corta
        var pp = pos
        var prev = previo
        var ax = apX
        var ay = apY
        for (i in 0 until n) {
            val leida = linea[pp]
            val mezcla = 0.5f * (prev + leida)  // promedio = paso bajo del lazo
            prev = leida
            val x = perdidaActual * mezcla
            // Todo-pasa de primer orden: retardo fraccional.
            ay = c * x + ax - c * ay
            ax = x.toDouble()
            linea[pp] = ay.toFloat()
            if (++pp == d) pp = 0
            // Outputs the value read before the write-back, so the output lags the loop by one
            // full trip.
            buf[i] += leida
        }
        // State is kept in locals inside the loop and stored back once per block.
        pos = pp; previo = prev; apX = ax; apY = ay
        restantes -= n
        return restantes > 0
    }
}
