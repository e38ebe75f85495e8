/*
 * Adds a sine tone into the buffer, fading in while sonando holds and fading out after soltar().
 */
package com.lanromex.cuatro.audio

import kotlin.math.PI
import kotlin.math.sin

/** Tono de referencia con envolvente simple para que no haya clicks. */
class Seno(private val tasa: Int, private val hz: Double, private val amp: Float) : Voz {
    private var fase = 0.0
    private var env = 0f

    @Volatile
    var sonando = true

    fun soltar() { sonando = false }

    override fun render(buf: FloatArray, n: Int): Boolean {
        // Phase step per sample; e.g. 441 Hz at 44100 gives about 0.063 rad, 100 samples per
        // cycle.
        val d = hz * (2.0 * PI) / tasa
        for (i in 0 until n) {
            val previo = env
            // Each sample closes 0.2% of the gap to full level, or drops 0.4% once released.
            val paso = if (sonando) (1f - env) * 0.002f else (-env) * 0.004f
            env = previo + paso
            buf[i] += (sin(fase) * amp * env).toFloat()
            fase += d
            if (fase > 2.0 * PI) fase -= 2.0 * PI
        }
        // Keeps the voice alive until released and nearly silent.
        return sonando || env > 0.0005f
    }
}
