/*
 * Checks that DetectorTono finds the pitch of synthetic sine waves, whose level is their RMS, and
 * returns null for near-silence and noise. The checks cover a pitch that falls between samples, a
 * strong second harmonic, and the static refinar, which re-estimates a pitch on a longer buffer at
 * the full rate.
 */
package com.lanromex.cuatro.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

class DetectorTonoTest {
    /** Como lo analiza el micrófono: 2048 muestras a 22 050 Hz. */
    private val detector = DetectorTono(22_050, 2048)

    /**
     * Builds n samples of amp·(sin w + armonico·sin 2w), with w = 2π·hz·i/tasa, so armonico sets
     * the weight of the octave above.
     */
    private fun tono(hz: Double, tasa: Int = 22_050, n: Int = 2048, amp: Double = 0.3, armonico: Double = 0.0) =
        FloatArray(n) { i -> val w = 2 * PI * hz * i / tasa; (amp * (sin(w) + armonico * sin(2 * w))).toFloat() }

    @Test fun unLaSeLeeEntreMuestrasConSuNivelYClaridad() {
        // 22050/440 = 50,1 muestras: sin la interpolación saldría 441 Hz.
        val l = detector.detectar(tono(440.0))!!
        assertEquals(440.0, l.hz, 0.2)
        // RMS of a pure sine of amplitude 0.3 is 0.3/√2 ≈ 0.212.
        assertEquals(0.3 / Math.sqrt(2.0), l.nivel, 0.005)
        assertTrue(l.claridad > 0.9)
    }

    @Test fun unaCuerdaConArmonicoFuerteNoSaltaDeOctava() {
        // La3 cuyo segundo armónico pesa más que la fundamental: sigue siendo La3, ni La4 ni La2.
        assertEquals(220.0, detector.detectar(tono(220.0, armonico = 1.5))!!.hz, 0.5)
    }

    @Test fun silencioYRuidoNoDanNota() {
        // An amplitude of 0.005 must be treated as silence.
        assertNull(detector.detectar(tono(440.0, amp = 0.005)))
        val r = Random(7)
        // Seed 7 makes the noise, uniform in [−0.3, 0.3), repeat on every run.
        assertNull(detector.detectar(FloatArray(2048) { r.nextFloat() * 0.6f - 0.3f }))
    }

    @Test fun refinarAfinaALaTasaCompletaYSinMuestrasConservaElTono() {
        // With 4096 samples at 44 100 Hz the estimate of 441 is pulled to within 0.05 of the true
        // 440.
        assertEquals(440.0, DetectorTono.refinar(tono(440.0, 44_100, 4096), 44_100, 441.0), 0.05)
        // With only 300 samples the given estimate comes back unchanged.
        assertEquals(441.0, DetectorTono.refinar(tono(440.0, 44_100, 300), 44_100, 441.0), 0.0)
    }
}
