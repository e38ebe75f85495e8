package com.lanromex.cuatro

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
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

/** Pestaña Acordes: el diccionario (trabajo 5) y los favoritos (trabajo 6), desde MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class AcordesTest {
    @get:Rule val regla = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(regla.activity)[CuatroViewModel::class.java]

    private fun escribir(s: String) {
        regla.onNode(hasSetTextAction()).performTextReplacement(s); regla.waitForIdle()
    }
    private fun tocar(s: String) { regla.onAllNodesWithText(s).onFirst().performClick(); regla.waitForIdle() }
    private fun hay(s: String) = regla.onAllNodesWithText(s).fetchSemanticsNodes().size
    private fun esperar(s: String, n: Int = 1) = regla.waitUntil(5000) { hay(s) >= n }
    private fun ajustar(f: (com.lanromex.cuatro.data.Preferencias) -> com.lanromex.cuatro.data.Preferencias,
                        listo: (com.lanromex.cuatro.data.Preferencias) -> Boolean) {
        vm.cambiar(f); regla.waitUntil(5000) { listo(vm.prefs.value) }; regla.waitForIdle()
    }

    @Test fun unNombreEscritoMuestraElAcordeSusPosicionesYSuena() {
        regla.ir("Acordes")
        ajustar({ it.copy(capo = 0, afinacion = Afinacion.TRADICIONAL) }) { it.capo == 0 }
        escribir("Xyz"); esperar("No reconozco \"Xyz\" como acorde")
        escribir("Dm/A"); esperar("Rem/La"); esperar("/La")     // con bajo se abre su selector
        escribir("G7"); esperar("Sol7")
        esperar("Sol (1)   Si (3)   Re (5)   Fa (b7)")
        // Todas las posiciones que da la búsqueda: el carrusel las cuenta y la cuadrícula las muestra.
        val ps = Posiciones.buscar(Acorde.leer("G7")!!, Afinacion.TRADICIONAL, 15)
        esperar("Posición 1 de ${ps.size}")
        ps.forEach { assertTrue(it.cifra(), hay(it.cifra()) >= 1) }
        listOf("Notas", "Grados", "Dedos").forEach { tocar(it) }

        // ♪ arpegia: primero suena la cuerda más grave de la forma.
        val notas = ps[0].alturas(Afinacion.TRADICIONAL).filterNotNull()
        Altavoz.grabar(); tocar("♪")
        val hz = Altavoz.hz(Altavoz.escuchar(1.0)) ?: 0.0
        assertEquals(Nota.frecuencia(notas[0]), hz, Nota.frecuencia(notas[0]) * 0.03)
        // ▶ Rasguear: todas sus notas suenan, y no una ajena al acorde (Sol#4).
        Altavoz.grabar(); tocar("▶ Rasguear")
        val x = Altavoz.escuchar(1.0)
        val ajena = Altavoz.energia(x, Nota.frecuencia(68))
        notas.forEach { assertTrue("nota $it", Altavoz.energia(x, Nota.frecuencia(it)) > 3 * ajena) }

        // Un toque en la cuadrícula lleva el carrusel a esa posición.
        regla.onAllNodesWithText(ps[4].cifra()).onLast().performClick()
        esperar("Posición 5 de ${ps.size}")

        try {
            ajustar({ it.copy(capo = 2) }) { it.capo == 2 }
            esperar("Capo en el traste 2: las formas cuentan desde el capo.")
        } finally { ajustar({ it.copy(capo = 0) }) { it.capo == 0 } }
    }

    @Test fun unaFormaMarcadaConEstrellaSeAbreDesdeLaLista() {
        regla.ir("Acordes")
        ajustar({ it.copy(favoritos = emptySet(), capo = 0) }) { it.favoritos.isEmpty() }
        try {
            escribir("G7"); esperar("Sol7")
            tocar("☆"); esperar("★", 2)          // la estrella del título y la de la forma
            escribir(""); tocar("Do"); regla.waitUntil(5000) { hay("Sol7") == 0 }
            tocar("★")                           // la lista de favoritos
            esperar("abrir"); assertEquals(1, hay("Sol7"))
            tocar("abrir")
            esperar("Sol7"); esperar("★", 2)     // vuelve el acorde, con su forma marcada
        } finally { ajustar({ it.copy(favoritos = emptySet()) }) { it.favoritos.isEmpty() } }
    }
}
