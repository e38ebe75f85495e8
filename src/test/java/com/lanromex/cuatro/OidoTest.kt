/*
 * Drives the Oído exercises of Aprender through MainActivity, with the Altavoz shadow recording
 * what the engine plays and Cantante feeding the microphone. Each test navigates with ir, works
 * out the right answer from the recorded pitches, answers, and then checks the verdict, the
 * running count and what CuatroViewModel keeps in prefs, bordon and escuchando. Cantante is a
 * shared object, so each test instance silences it before the rules open the activity.
 */
package com.lanromex.cuatro

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.lanromex.cuatro.data.Marcador
import com.lanromex.cuatro.music.Nota
import com.lanromex.cuatro.music.Notacion
import com.lanromex.cuatro.music.Teoria
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToInt

/** Aprender › Oído: los ejercicios juzgan, cuentan y guardan cada respuesta. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class OidoTest {
    /**
     * Order 0 grants RECORD_AUDIO before the order 1 rule launches MainActivity, so the exercises
     * can open the microphone.
     */
    @get:Rule(order = 0) val permiso = PermisoMic()
    @get:Rule(order = 1) val regla = createAndroidComposeRule<MainActivity>()

    /**
     * Runs once per test instance, before the rules, so a tone left in Cantante.hz by an earlier
     * test is not heard at startup.
     */
    init { Cantante.instalar(); Cantante.hz = null }

    /**
     * Looked up from the activity on each use, so it is the same ViewModel the screen is bound to.
     */
    private val vm get() = ViewModelProvider(regla.activity)[CuatroViewModel::class.java]

    /**
     * Unlike the navigation helper, onNodeWithText fails when the text matches more than one node.
     */
    private fun tocar(texto: String) { regla.onNodeWithText(texto).performClick(); regla.waitForIdle() }

    /** Graba lo que suena tras [accion]: las alturas de sus dos notas, [entre] segundos aparte. */
    private fun dosNotas(entre: Double, accion: () -> Unit): Pair<Double, Double> {
        // Recording starts before the click, so the first note is captured from its onset.
        Altavoz.grabar(); accion()
        // Records entre + 0.8 s, for example 1.5 s or 66150 samples when entre is 0.7, which
        // leaves room for the second note's 4096-sample window.
        val x = Altavoz.escuchar(entre + 0.8)
        val i0 = x.indexOfFirst { it != 0f }
        // The first pitch comes from the onset, and the second from a slice starting entre seconds
        // after the first non-zero sample; Altavoz.hz then skips another 50 ms into each slice.
        return Altavoz.hz(x)!! to Altavoz.hz(x.copyOfRange(i0 + (entre * Altavoz.TASA).toInt(), x.size))!!
    }

    /**
     * Rounds the heard ratio to semitones: 440 Hz then 659.3 Hz gives 12·log2(1.498) ≈ 7.02, so 7.
     */
    private fun intervaloOido(accion: () -> Unit): Teoria.Intervalo =
        dosNotas(0.7, accion).let { (f1, f2) -> Teoria.intervalo((12 * log2(f2 / f1)).roundToInt()) }

    @Test fun intervalosSeJuzganCuentanYGuardan() {
        regla.ir("Aprender", "Oído")
        // Removes any saved score for this exercise and waits until prefs reflect that, so the
        // count starts from zero.
        vm.cambiar { it.copy(oido = it.oido - "intervalos") }
        regla.waitUntil(5000) { "intervalos" !in vm.prefs.value.oido }
        regla.onNodeWithText("Dos notas", substring = true).performClick()

        val primera = intervaloOido { tocar("▶ Oír") }
        tocar(primera.nombre)
        regla.onNodeWithText("✓ ¡Correcto! ${primera.nombre}").assertExists()
        regla.onNodeWithText("Aciertos 1/1 · racha 1").assertExists()

        val segunda = intervaloOido { tocar("Siguiente") }
        // Answers wrong on purpose with the first of 4, 7 or 12 semitones that differs from what
        // was heard.
        tocar(Teoria.intervalo(listOf(4, 7, 12).first { it != segunda.semitonos }).nombre)
        regla.onNodeWithText("✗ Era: ${segunda.nombre}").assertExists()
        regla.onNodeWithText("Aciertos 1/2 · racha 0").assertExists()

        tocar("←")
        // After leaving, the saved Marcador must hold 1 hit, 2 attempts and a best streak of 1,
        // and the menu label must show the same figures.
        regla.waitUntil(5000) { vm.prefs.value.oido["intervalos"] == Marcador(1, 2, 1) }
        regla.onNode(hasText("Dos notas", substring = true) and hasText("1/2 · 50 % · mejor racha 1")).assertExists()
    }

    @Test fun finoAfinaLaDiferenciaTrasDosAciertos() {
        regla.ir("Aprender", "Oído")
        tocar("Afinación fina")
        listOf("▶ Oír", "Siguiente").forEach { boton ->
            val (f1, f2) = dosNotas(0.9) { tocar(boton) }
            // The answer comes from comparing the two recorded pitches, so both answers are right.
            tocar(if (f2 > f1) "Más aguda" else "Más grave")
        }
        regla.onNodeWithText("Aciertos 2/2 · racha 2").assertExists()
        // Two hits narrow the difference to 30 cents, the same step as the 40 to 30 in the rule
        // test.
        regla.onNodeWithText("Diferencia: 30 cents").assertExists()
    }

    /** El texto del nodo que empieza por [prefijo], si lo hay. */
    private fun texto(prefijo: String): String? =
        regla.onAllNodesWithText(prefijo, substring = true).fetchSemanticsNodes().firstOrNull()
            ?.config?.get(SemanticsProperties.Text)?.joinToString()

    /** Canta [hz] hasta que el ejercicio muestre que lo oye con [cents] (±3). */
    private fun cantar(hz: Double, cents: Int) {
        Cantante.hz = hz
        regla.waitUntil(8000) {
            // Parses the number between "· " and " cents" in the first text containing "Oigo "; a
            // missing or non-numeric part gives null and the wait continues. For example, 28 is
            // accepted when cents is 30.
            texto("Oigo ")?.substringAfter("· ")?.substringBefore(" cents")?.toIntOrNull()
                ?.let { kotlin.math.abs(it - cents) <= 3 } == true
        }
    }

    @Test fun entonarJuzgaLaNotaCantadaSinImportarLaOctava() {
        regla.ir("Aprender", "Oído")
        tocar("Canta la nota")
        // Entering this exercise turns the microphone on.
        assertTrue(vm.escuchando)

        Altavoz.grabar(); tocar("▶ Oír")
        val f = Altavoz.hz(Altavoz.escuchar(0.5))!!
        // Singing an octave above the played pitch at 0 cents must count as correct, because the
        // check ignores the octave.
        cantar(f * 2, 0)                                   // una octava arriba también vale
        tocar("Comprobar")
        regla.onNodeWithText("✓ ¡Correcto! ${Nota.nombre(Nota.redondearMidi(f), Notacion.LATINA)}").assertExists()

        Altavoz.grabar(); tocar("Siguiente")
        val g = Altavoz.hz(Altavoz.escuchar(0.5))!!
        // 2^(0.3/12) ≈ 1.0175 puts the tone 30 cents sharp, outside the ±20 cents that
        // Oido.afinado accepts.
        cantar(g * 2.0.pow(0.3 / 12), 30)                  // 30 cents arriba: fuera de la tolerancia
        tocar("Comprobar")
        regla.onNodeWithText("✗ Era: ${Nota.nombre(Nota.redondearMidi(g), Notacion.LATINA)}").assertExists()
        regla.onNodeWithText("Aciertos 1/2 · racha 0").assertExists()

        tocar("←")
        assertFalse(vm.escuchando)
    }

    @Test fun cantarIntervaloSostieneElBordonHastaSalir() {
        regla.ir("Aprender", "Oído")
        tocar("Canta el intervalo")
        tocar("Bordón")
        val base = vm.bordon!!
        Altavoz.grabar()
        val x = Altavoz.escuchar(0.5)
        // The drone must be at least 5 times stronger at its own pitch than a semitone above,
        // which shows it really sounds.
        assertTrue(Altavoz.energia(x, Nota.frecuencia(base)) > 5 * Altavoz.energia(x, Nota.frecuencia(base + 1)))
        tocar("←")
        // Leaving the exercise must clear the drone and turn the microphone off.
        assertEquals(null, vm.bordon)
        assertFalse(vm.escuchando)
    }
}
