package com.lanromex.cuatro

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.lanromex.cuatro.music.Nota
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Aprender › Escalas, Transformar, ¿Qué acorde es? y Armonía, tocados como un usuario. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class AprenderHerramientasTest {
    @get:Rule val regla = createAndroidComposeRule<MainActivity>()

    private fun tocar(texto: String) { regla.onAllNodesWithText(texto).onFirst().performScrollTo().performClick(); regla.waitForIdle() }

    /** Aprender y una de sus secciones (la fila de secciones se desliza hasta ella). */
    private fun abrir(seccion: String) { regla.ir("Aprender"); tocar(seccion) }

    /** Lo que suena tras [accion]: un segundo grabado del altavoz. */
    private fun oir(accion: () -> Unit): FloatArray { Altavoz.grabar(); accion(); return Altavoz.escuchar(1.0) }

    /** Energía de una clase de nota en las octavas del cuatro (Do3..Si5). */
    private fun clase(x: FloatArray, pc: Int) = (48..83).filter { Nota.pc(it) == pc }.sumOf { Altavoz.energia(x, Nota.frecuencia(it)) }

    /** Suenan las clases [si] y no la clase [no]. */
    private fun suenan(x: FloatArray, si: List<Int>, no: Int) {
        val fuera = clase(x, no)
        si.forEach { assertTrue("clase $it: ${clase(x, it)} frente a $fuera", clase(x, it) > 3 * fuera) }
    }

    /** Toca la pantalla en (x, y) dp desde la raíz. */
    private fun tocarEn(x: Float, y: Float) = regla.onRoot().performTouchInput {
        click(Offset(x.dp.toPx(), y.dp.toPx()))
    }

    private fun arribaDe(texto: String) = with(regla.density) {
        regla.onNodeWithText(texto).fetchSemanticsNode().boundsInRoot.top.toDp().value
    }

    @Test fun escalas_laEscalaSeVeYSuenaDesdeSuRaizYUnaNotaDelDiapason() {
        abrir("Escalas")
        tocar("Mi"); tocar("Menor natural (eólica)")
        regla.onNodeWithText("Mi  Fa#  Sol  La  Si  Do  Re").assertExists()
        // Cuerda de abajo (La3) en el traste 3: Do4.
        val pie = arribaDe("Desliza el diapasón a los lados · toca una nota para oírla")
        assertEquals(Nota.frecuencia(60), Altavoz.hz(oir { tocarEn(154f, pie - 50f) })!!, 3.0)
        assertEquals(Nota.frecuencia(64), Altavoz.hz(oir { tocar("▶ Oír") })!!, 3.0)
    }

    @Test fun transformar_unModoUnaVecinaYSusAcordesQueSuenan() {
        abrir("Transformar")
        tocar("Mi dórica")
        regla.onNodeWithText("Mi  Fa#  Sol  La  Si  Do#  Re").assertExists()
        regla.onNodeWithText("4  La").assertExists()
        regla.onNodeWithText("♭6").assertExists() // la menor natural cambia solo la sexta
        tocar("Menor natural")
        regla.onNodeWithText("Mi  Fa#  Sol  La  Si  Do  Re").assertExists()
        suenan(oir { tocar("4  Lam") }, listOf(9, 0, 4), no = 1)
    }

    @Test fun identificar_losDedosNombranElAcordeConSuBajoYSuenan() {
        abrir("¿Qué acorde es?")
        regla.onNodeWithText("Sim7").assertExists() // al aire: La Re Fa# Si
        // El diagrama termina 16 dp sobre «▶ Oír» y ocupa el ancho menos 56 dp a cada lado.
        val ancho = with(regla.density) { regla.onRoot().fetchSemanticsNode().size.width.toDp().value } - 112f
        val alto = ancho / 0.78f
        val arriba = arribaDe("▶ Oír") - 16f - alto
        // Cuerda Si (la cuarta) en el traste 1: Do.
        tocarEn(56f + ancho * (0.2f + 0.68f), arriba + alto * (0.14f + 0.74f / 5 * 0.5f))
        regla.onNodeWithText("Re7").assertExists()
        tocar("Con bajo")
        regla.onNodeWithText("Re7/La").assertExists()
        suenan(oir { tocar("▶ Oír") }, listOf(9, 2, 6, 0), no = 11)
    }

    @Test fun armonia_losGradosDeLaMenorYUnaProgresionQueSuena() {
        abrir("Armonía")
        tocar("Menor"); tocar("Con séptimas")
        regla.onNodeWithText("ii°").assertExists()
        regla.onNodeWithText("Mim7b5").assertExists()
        regla.onNodeWithText("Do7").assertExists()
        regla.onNodeWithText("Rem – Do – Sib – La").assertExists()
        suenan(oir { tocar("Andaluza (i–VII–VI–V)") }, listOf(2, 5, 9), no = 6)
    }
}
