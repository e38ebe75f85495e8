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
import androidx.lifecycle.ViewModelProvider
import com.lanromex.cuatro.music.Nota
import com.lanromex.cuatro.music.Ritmo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.math.cos
import kotlin.math.sin

/** Aprender: lecciones, círculo, intervalos, escalas, transformar, ¿qué acorde es? y armonía, como los usa quien toca. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class AprenderTest {
    @get:Rule(order = 0) val permiso = PermisoMic()
    @get:Rule(order = 1) val regla = createAndroidComposeRule<MainActivity>()

    init { Cantante.instalar(); Cantante.hz = null }

    private val vm get() = ViewModelProvider(regla.activity)[CuatroViewModel::class.java]

    private fun tocar(texto: String) {
        regla.onAllNodesWithText(texto).onFirst().apply { runCatching { performScrollTo() } }.performClick(); regla.waitForIdle()
    }

    /** Graba lo que suena tras [accion]. */
    private fun oir(seg: Double = 1.0, accion: () -> Unit): FloatArray { Altavoz.grabar(); accion(); return Altavoz.escuchar(seg) }

    /** Energía de la clase de altura [pc] en su octava más fuerte (3 a 5). */
    private fun fuerza(x: FloatArray, pc: Int) = (4..6).maxOf { Altavoz.energia(x, Nota.frecuencia(12 * it + pc)) }

    /** Suenan las notas [del] acorde, cada una con más energía que cualquiera de las [ajenas]. */
    private fun suenaAcorde(x: FloatArray, del: List<Int>, ajenas: List<Int>) {
        val ruido = ajenas.maxOf { fuerza(x, it) }
        del.forEach { assertTrue("pc $it", fuerza(x, it) > 3 * ruido) }
    }

    @Test fun leccionSuenaPracticaYSigue() {
        regla.ir("Aprender")
        tocar("9 · Capo y transposición")
        tocar("Siguiente →")
        regla.onNodeWithText("10 · Acordes con color: séptimas y novenas").assertExists()
        regla.onNodeWithText("Siguiente →").assertDoesNotExist()   // la última
        suenaAcorde(oir { tocar("La7") }, listOf(9, 1, 4, 7), listOf(0, 3, 6))
        tocar("Practicar Onda nueva")
        regla.onNodeWithText(Ritmo.de("onda_nueva")!!.nota).assertExists()
        regla.onNodeWithText("140").assertExists()
    }

    /** Toca el reloj a [grados] de las doce y a [radio] (fracción del radio). */
    private fun tocarCirculo(grados: Double, radio: Double) {
        val modo = regla.onNodeWithText("Quintas").fetchSemanticsNode().boundsInRoot
        val lado = minOf(360 * regla.density.density, regla.onRoot().fetchSemanticsNode().size.width - modo.left)
        val arriba = regla.onAllNodesWithText("Mayor (jónica)").fetchSemanticsNodes().firstOrNull()
            ?.boundsInRoot?.bottom ?: modo.bottom
        val c = Offset(modo.left + lado / 2, arriba + 8 * regla.density.density + lado / 2)
        val r = (lado / 2 * 0.96 * radio).toFloat()
        val a = Math.toRadians(grados)
        regla.onRoot().performTouchInput { click(c + Offset(r * sin(a).toFloat(), -r * cos(a).toFloat())) }
        regla.waitForIdle()
    }

    @Test fun circuloTocaYExplicaLaTonalidad() {
        regla.ir("Aprender", "Círculo")
        // Cromático: Mi está a 120°; suena Mi4 y la escala se deletrea desde Mi.
        val x = oir { tocarCirculo(120.0, 0.8) }
        assertEquals(Nota.frecuencia(64), Altavoz.hz(x)!!, 3.0)
        regla.onNodeWithText("Mi mayor (jónica)").assertExists()
        regla.onNodeWithText("Mi  Fa#  Sol#  La  Si  Do#  Re#").assertExists()
        regla.onNodeWithText("Fórmula: T T S T T T S").assertExists()
        // Quintas: Fa está una quinta a la izquierda de Do; suena su acorde.
        tocar("Quintas")
        suenaAcorde(oir { tocarCirculo(330.0, 0.86) }, listOf(5, 9, 0), listOf(6, 8, 11))
        regla.onNodeWithText("Fa mayor").assertExists()
        regla.onNodeWithText("Armadura: 1♭ — Sib").assertExists()
        regla.onNodeWithText("Relativa: Re menor").assertExists()
        // Por dentro, su relativa menor: Re menor, con la armadura de Fa.
        suenaAcorde(oir { tocarCirculo(330.0, 0.6) }, listOf(2, 5, 9), listOf(8, 10, 11))
        regla.onNodeWithText("Re menor").assertExists()
        regla.onNodeWithText("Armadura: 1♭ — Sib").assertExists()
        regla.onNodeWithText("Relativa: Fa mayor").assertExists()
        // Escuchar: el micrófono oye un La.
        Cantante.hz = 440.0
        tocar("Escuchar el cuatro")
        regla.waitUntil(5000) { regla.onAllNodesWithText("Suena: La").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun intervaloEntreDosNotasSuenaYSostieneElBordon() {
        regla.ir("Aprender", "Intervalos")
        regla.onAllNodesWithText("Do")[0].performClick()   // desde
        regla.onAllNodesWithText("Mi")[1].performClick()   // hasta
        regla.onNodeWithText("tercera mayor").assertExists()
        regla.onNodeWithText("Do → Mi · 4 semitonos = 2 tonos · 4 trastes en la misma cuerda").assertExists()
        val x = oir(1.5) { tocar("▶ Subiendo") }
        assertEquals(Nota.frecuencia(60), Altavoz.hz(x)!!, 3.0)
        val i0 = x.indexOfFirst { it != 0f } + (0.6 * Altavoz.TASA).toInt()
        assertEquals(Nota.frecuencia(64), Altavoz.hz(x.copyOfRange(i0, x.size))!!, 3.0)

        tocar("cuarta justa · Fa")
        regla.onNodeWithText("Do → Fa · 5 semitonos", substring = true).assertExists()
        tocar("Bordón: canta el intervalo encima")
        assertEquals(60, vm.bordon)
        regla.onNodeWithText("■ Bordón en Do").assertExists()
        tocar("Lecciones")
        assertEquals(null, vm.bordon)
    }

    /** Toca la pantalla en (x, y) dp desde la raíz. */
    private fun tocarEn(x: Float, y: Float) = regla.onRoot().performTouchInput {
        click(Offset(x.dp.toPx(), y.dp.toPx()))
    }

    private fun arribaDe(texto: String) = with(regla.density) {
        regla.onNodeWithText(texto).fetchSemanticsNode().boundsInRoot.top.toDp().value
    }

    @Test fun laEscalaSeVeYSuenaDesdeSuRaizYUnaNotaDelDiapason() {
        regla.ir("Aprender", "Escalas")
        tocar("Mi"); tocar("Menor natural (eólica)")
        regla.onNodeWithText("Mi  Fa#  Sol  La  Si  Do  Re").assertExists()
        // Cuerda de abajo (La3) en el traste 3: Do4.
        val pie = arribaDe("Desliza el diapasón a los lados · toca una nota para oírla")
        assertEquals(Nota.frecuencia(60), Altavoz.hz(oir { tocarEn(154f, pie - 50f) })!!, 3.0)
        assertEquals(Nota.frecuencia(64), Altavoz.hz(oir { tocar("▶ Oír") })!!, 3.0)
    }

    @Test fun transformarUnModoUnaVecinaYSusAcordesQueSuenan() {
        regla.ir("Aprender", "Transformar")
        tocar("Mi dórica")
        regla.onNodeWithText("Mi  Fa#  Sol  La  Si  Do#  Re").assertExists()
        regla.onNodeWithText("4  La").assertExists()
        regla.onNodeWithText("♭6").assertExists() // la menor natural cambia solo la sexta
        tocar("Menor natural")
        regla.onNodeWithText("Mi  Fa#  Sol  La  Si  Do  Re").assertExists()
        suenaAcorde(oir { tocar("4  Lam") }, listOf(9, 0, 4), listOf(1))
    }

    @Test fun identificarLosDedosNombranElAcordeConSuBajoYSuenan() {
        regla.ir("Aprender", "¿Qué acorde es?")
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
        suenaAcorde(oir { tocar("▶ Oír") }, listOf(9, 2, 6, 0), listOf(11))
    }

    @Test fun armoniaLosGradosDeLaMenorYUnaProgresionQueSuena() {
        regla.ir("Aprender", "Armonía")
        tocar("Menor"); tocar("Con séptimas")
        regla.onNodeWithText("ii°").assertExists()
        regla.onNodeWithText("Mim7b5").assertExists()
        regla.onNodeWithText("Do7").assertExists()
        regla.onNodeWithText("Rem – Do – Sib – La").assertExists()
        suenaAcorde(oir { tocar("Andaluza (i–VII–VI–V)") }, listOf(2, 5, 9), listOf(6))
    }
}
