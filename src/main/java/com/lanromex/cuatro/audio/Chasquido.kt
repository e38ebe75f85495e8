/*
 * Mixes a noise burst into buf: white noise is smoothed by a one-pole low-pass, then shaped by an
 * exponential decay and scaled by amp. Because t persists, the burst carries on across calls.
 */
package com.lanromex.cuatro.audio

import kotlin.math.exp
import kotlin.random.Random

/** Pulso corto de ruido filtrado. */
class Chasquido(private val tasa: Int, private val amp: Float) : Voz {
    private var t = 0
    private val largo = tasa / 25            // ~40 ms
    private var lp = 0f                      // paso bajo del ruido -> timbre redondeado
    private val r = Random(Random.nextInt())

    override fun render(buf: FloatArray, n: Int): Boolean {
        for (i in 0 until n) {
            if (t >= largo) return false
            // The decay constant is 8 ms; at 44100 Hz that is 352.8 samples, so the burst ends
            // near e^-5.
            val env = exp(-t / (tasa * 0.008))
            val ruido = r.nextFloat() * 2f - 1f
            lp += (ruido - lp) * 0.35f
            buf[i] += lp * env.toFloat() * amp
            t++
        }
        return t < largo
    }
}
