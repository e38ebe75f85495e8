/*
 * Tests the Ritmo tab through MainActivity: editing the vals pattern step by step, setting the
 * tempo, and checking what the player actually writes to the Altavoz shadow. The player's config
 * is read from CuatroViewModel.reproductor and compared with the first chord shapes found by
 * Posiciones, and clicks and strums are measured in the recorded samples. Edited patterns are read
 * back from prefs, where a null entry means the default pattern.
 */
package com.lanromex.cuatro

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.lanromex.cuatro.music.Acorde
import com.lanromex.cuatro.music.Afinacion
import com.lanromex.cuatro.music.Nota
import com.lanromex.cuatro.music.Posiciones
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.math.abs

/** Pestaña Ritmo (trabajo 13), desde MainActivity: el patrón, el tempo y lo que suena. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class RitmoTest {
    @get:Rule val regla = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(regla.activity)[CuatroViewModel::class.java]

    /**
     * ultimo picks the last match when a label such as "2" appears more than once. The extra 500
     * ms moves the Compose clock forward even while it is advanced by hand.
     */
    private fun tocar(s: String, ultimo: Boolean = false) {
        regla.onAllNodesWithText(s).let { if (ultimo) it.onLast() else it.onFirst() }.performClick()
        regla.waitForIdle(); regla.mainClock.advanceTimeBy(500)
    }
    /**
     * Returns a count instead of asserting, so callers can check for zero, one or several matches.
     */
    private fun hay(s: String) = regla.onAllNodesWithText(s).fetchSemanticsNodes().size
    private fun patron() = vm.prefs.value.patrones["vals"]
    private fun esperarPatron(p: String?) {
        // waitUntil's timeout error does not say what was stored, so it is replaced with one that
        // gives the actual and the expected pattern.
        runCatching { regla.waitUntil(5000) { patron() == p } }.onFailure { throw AssertionError("patrón ${patron()}, no $p") }
        regla.waitForIdle()
    }
    /** Primera posición de cada acorde, como la rasguea el reproductor. */
    private fun formas(vararg nombres: String) = nombres.map {
        // Takes the first position found and its per-string MIDI heights, which are nullable, in
        // the form that config.acordes holds.
        Posiciones.buscar(Acorde.leer(it)!!, Afinacion.TRADICIONAL, 15, 1)[0].alturas(Afinacion.TRADICIONAL)
    }

    @Test fun elPatronSeEditaGolpeAGolpe() {
        regla.ir("Ritmo")
        // Clearing the saved patterns makes the vals start from the default D-DuDu.
        vm.cambiar { it.copy(patrones = emptyMap()) }; esperarPatron(null)
        tocar("Vals venezolano")                       // D-DuDu
        // Each character is one step; tapping the silent step turns it into a down stroke, and
        // only one silent step exists, so none remain afterwards.
        tocar("·"); esperarPatron("DdDuDu")             // un toque: silencio → abajo
        assertEquals(0, hay("·"))
        // The first "↓" is step 0; a long press lowers D to d, removing the accent.
        regla.onAllNodesWithText("↓").onFirst().performTouchInput { longClick() }
        esperarPatron("ddDuDu")                         // mantener: quita el acento
        tocar("↑"); esperarPatron("ddDxDu")             // arriba → apagado
        // "+ paso" appends a silent step and "− paso" removes the last one, so a second removal
        // takes the final u.
        tocar("+ paso"); esperarPatron("ddDxDu-")
        tocar("− paso"); esperarPatron("ddDxDu")
        tocar("− paso"); esperarPatron("ddDxD")
        tocar("Restablecer"); esperarPatron(null)
        // Restoring the default removes the saved entry and brings back its single silent step.
        assertEquals(1, hay("·"))
    }

    @Test fun elTempoSeFijaConBotonesDeslizadorYTap() {
        regla.ir("Ritmo", "Vals venezolano")
        assertEquals(1, hay("120"))
        tocar("−"); assertEquals(1, hay("119"))
        // Starting from 119, two taps on + give 121.
        tocar("+"); tocar("+"); assertEquals(1, hay("121"))
        regla.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(200f) }
        regla.waitForIdle(); assertEquals(1, hay("200"))
        tocar("Tap"); Thread.sleep(500); tocar("Tap")   // ~500 ms entre toques: ~120 bpm
        // Requires only that some value from 95 to 125 is shown exactly once, not exactly 120.
        assertTrue((95..125).any { hay("$it") == 1 })
    }

    @Test fun tocarDaElClicAlTempoYRasgueaLaProgresion() {
        regla.ir("Ritmo", "Balada / pop", "Rasgueo", "Sol", "Pasaje llanero (I–V7)")
        // Sets 2 bars per chord, so the I–V7 pair in Sol becomes G, G, D7, D7.
        tocar("2", ultimo = true)                       // compases por acorde
        regla.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(120f) }
        regla.waitForIdle()
        // Keeps the clock manual while playing, because the screen animates with the beat.
        regla.mainClock.autoAdvance = false             // mientras suena, la pantalla sigue el paso
        Altavoz.grabar(); tocar("▶  Tocar")
        val cfg = vm.reproductor.config!!
        assertEquals(formas("G", "G", "D7", "D7"), cfg.acordes)
        assertEquals(listOf(2, 120, 2), listOf(cfg.compasesPorAcorde, cfg.bpm, cfg.porTiempo))
        // Solo clic: uno por tiempo, cada 0,5 s justos (22050 muestras).
        val x = Altavoz.escuchar(2.3)
        val inicios = mutableListOf<Int>()
        var i = 0
        // After a sample above 0.02, the next 4410 samples (0.1 s) are skipped so that one click
        // counts once.
        while (i < x.size) if (abs(x[i]) > 0.02f) { inicios += i; i += 4410 } else i++
        assertTrue("$inicios", inicios.size >= 4)
        // At 120 bpm a beat lasts 0.5 s, or 22050 samples at 44100 Hz, with 3 samples of slack.
        inicios.zipWithNext { a, b -> assertEquals(22050.0, (b - a).toDouble(), 3.0) }

        tocar("Rasgueo"); tocar("Clic")                 // ahora solo el rasgueo, en Sol
        Altavoz.grabar()
        val y = Altavoz.escuchar(1.0)
        val ajena = Altavoz.energia(y, Nota.frecuencia(68))
        // Each sounding string of the G shape must be more than 3 times stronger than MIDI 68,
        // which is outside the chord.
        formas("G")[0].filterNotNull().forEach { assertTrue(Altavoz.energia(y, Nota.frecuencia(it)) > 3 * ajena) }

        tocar("■  Parar")
        // Stopping clears the config and brings back the single play button.
        assertEquals(null, vm.reproductor.config); assertEquals(1, hay("▶  Tocar"))
    }

    @Test fun conLosAcordesDeLaCancionSuenanEsos() {
        regla.ir("Canciones", "Alma llanera", "Practicar ▶")
        assertEquals(1, hay("Joropo (golpe llanero)")); assertEquals(1, hay("De la canción"))
        // The tempo comes from the song, 180, instead of the rhythm's own.
        assertEquals(1, hay("180"))                     // ♩=180 de la canción, no los 170 del joropo
        regla.mainClock.autoAdvance = false
        tocar("▶  Tocar")
        // With "De la canción" selected, the player uses the song's chords in order.
        assertEquals(formas("D", "A7", "D7", "G"), vm.reproductor.config!!.acordes)
        tocar("Progresión")                             // vuelve a la progresión de la tonalidad
        // Switching to "Progresión" plays the key's progression again, here D, G, A7, D.
        assertEquals(formas("D", "G", "A7", "D"), vm.reproductor.config!!.acordes)
        tocar("■  Parar")
    }
}
