/*
 * Mixes a decaying sine at hz into buf for 40 ms, returning false once largo samples are done.
 * Because t persists, phase and envelope stay continuous across calls.
 */
package com.lanromex.cuatro.audio

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/** Clic percusivo: sólo seno + decaimiento. */
class Clic(private val tasa: Int, private val hz: Double, private val amp: Float) : Voz {
    private var t = 0
    private val largo = (tasa * 0.040).toInt()   // 40 ms

    override fun render(buf: FloatArray, n: Int): Boolean {
        for (i in 0 until n) {
            if (t >= largo) return false
            val env = exp(-t / (tasa * 0.008))
            buf[i] += (sin(hz * 2.0 * PI * t / tasa) * env * amp).toFloat()
            t++
        }
        return true
    }
}
