/*
 * Drives the Canciones tab of MainActivity through Compose semantics on a tall Robolectric screen.
 * Helpers find nodes by text, type into fields and poll for text. A local server from servirPagina
 * feeds the import paths, and Altavoz records audio to check what the app plays. The tests follow
 * search, transposition and sound, capo suggestion, auto-scroll, sharing, practice, editing,
 * import, paste and shared text.
 */
package com.lanromex.cuatro.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import androidx.test.platform.app.InstrumentationRegistry
import com.lanromex.cuatro.Altavoz
import com.lanromex.cuatro.MainActivity
import com.lanromex.cuatro.data.enlace
import com.lanromex.cuatro.data.servirPagina
import com.lanromex.cuatro.ir
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Pestaña Canciones desde MainActivity: lista, canción, editor, importar, pegar y texto compartido. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class CancionesTest {
    /**
     * A new MainActivity is launched for each test by this rule.
     */
    @get:Rule val regla = createAndroidComposeRule<MainActivity>()

    /**
     * Bajo Robolectric la ventana del diálogo de enlace se queda con sus campos de texto por colocar
     * (no le llega la pasada que lo haría) y la app nunca queda quieta: en cada espera de Espresso se
     * miden y colocan a mano las raíces de Compose de la actividad y sus diálogos.
     */
    private val colocar = object : IdlingResource {
        override fun getName() = "colocar diálogos"
        // No callback is kept because isIdleNow always reports idle.
        override fun registerIdleTransitionCallback(c: IdlingResource.ResourceCallback?) {}
        override fun isIdleNow(): Boolean {
            // Walks the view tree; at a Compose root it measures and lays out, otherwise it
            // recurses into ViewGroup children.
            fun medir(v: View) { if (v is ViewRootForTest) v.measureAndLayoutForTest() else (v as? ViewGroup)?.children?.forEach(::medir) }
            // The roots are taken by the activity window's token, so dialogs attached to it are
            // laid out too.
            WindowManagerGlobal.getInstance().getRootViews(regla.activity.window.attributes.token).forEach { medir(it.view) }
            return true
        }
    }
    /**
     * Registered before and removed after each test, so the hook does not stay in the shared
     * registry.
     */
    @Before fun antes() { IdlingRegistry.getInstance().register(colocar) }
    @After fun despues() { IdlingRegistry.getInstance().unregister(colocar) }

    /**
     * Yields the expected text {title: Tonada de prueba}, a blank line, then the chord and lyric
     * lines.
     */
    private val PAGINA = "<title>Tonada de prueba</title><pre>D      A7\nLa luna sobre el llano</pre>"

    /**
     * i picks among repeated labels such as + and −; the wait lets the UI settle before the next
     * step.
     */
    private fun toca(texto: String, i: Int = 0, parcial: Boolean = false) {
        regla.onAllNodesWithText(texto, substring = parcial)[i].performClick(); regla.waitForIdle()
    }
    /**
     * Finds an editable node whose text contains campo; it matches its label or current contents,
     * since the search field is later found by the word just typed.
     */
    private fun escribe(campo: String, texto: String) =
        regla.onNode(hasSetTextAction() and hasText(campo, substring = true)).performTextReplacement(texto)
    /**
     * fetchSemanticsNodes returns an empty list instead of failing when nothing matches.
     */
    private fun hay(texto: String, parcial: Boolean = false) =
        regla.onAllNodesWithText(texto, substring = parcial).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 10 s; needed where work ends off the UI thread, such as imports.
     */
    private fun espera(texto: String, parcial: Boolean = false) = regla.waitUntil(10_000) { hay(texto, parcial) }
    /**
     * Filters the list with the lowercase title, then taps its first match.
     */
    private fun abrir(titulo: String) { regla.ir("Canciones"); escribe("Buscar", titulo.lowercase()); toca(titulo) }
    /** Energía de la clase de altura [hz] sumada en tres octavas. */
    private fun energia(x: FloatArray, hz: Double) = listOf(0.5, 1.0, 2.0).sumOf { Altavoz.energia(x, hz * it) }
    /**
     * Records only what tocar plays, then compares energy at Mi♭ (311.13 Hz) and Re (293.66 Hz).
     */
    private fun suenaMib(tocar: () -> Unit): Boolean {
        Altavoz.grabar(); tocar(); val x = Altavoz.escuchar(1.0)
        return energia(x, 311.13) > 4 * energia(x, 293.66)   // Mi♭ suena, Re no
    }

    @Test fun buscaPorTituloYPorArtista() {
        regla.ir("Canciones")
        // newton matches Amazing Grace but not Alma llanera.
        escribe("Buscar", "newton")
        regla.onNodeWithText("Amazing Grace").assertIsDisplayed()
        assertTrue(!hay("Alma llanera"))
        // The field now shows newton; uppercase BAMBA still finds La bamba.
        escribe("newton", "BAMBA")
        regla.onNodeWithText("La bamba").assertIsDisplayed()
    }

    @Test fun tonoTransponeNombresYLoQueSuenaLaTarjetaYElCuadro() {
        abrir("Cumpleaños feliz")
        // One step up: the key reads Mib (+1) and La7 turns into Sib7.
        toca("+")
        regla.onNodeWithText("Mib (+1)").assertIsDisplayed()
        assertTrue(hay("Sib7") && hay("Lab") && !hay("La7"))
        // Tapping the chord card plays it and opens a dialog that names the type mayor.
        assertTrue(suenaMib { toca("Mib") })                 // tarjeta: suena y abre el cuadro
        regla.onNodeWithText("mayor").assertIsDisplayed()
        // 1114 is a fret cipher in that dialog; it must sound Mib too.
        assertTrue(suenaMib { toca("1114") })                // una posición del cuadro
    }

    @Test fun sugerenciaDeCapoSeAplica() {
        abrir("Cumpleaños feliz")
        toca("+")
        // Applying capo 1 shows the D shape and hides the suggestion.
        toca("Sugerencia: capo en 1", parcial = true)
        espera("forma Re")
        assertTrue(!hay("Sugerencia", true))
        // The second − lowers the capo back, and the suggestion returns.
        toca("−", 1)                                           // capo de vuelta a 0
        espera("Sugerencia", true)
    }

    @Test fun letraYDesplazamientoHastaElFinal() {
        abrir("Alma llanera")
        // The third + raises a value that then reads 18.
        toca("+", 2)
        regla.onNodeWithText("18").assertIsDisplayed()
        val linea = regla.onAllNodesWithText("Yo nací en esta ribera del A").onFirst()
        val y0 = linea.fetchSemanticsNode().positionInRoot.y
        // ▶ starts auto-scroll; waitForIdle returns once it stops at the bottom.
        regla.onNodeWithText("▶").performScrollTo().performClick()
        regla.waitForIdle()                                 // avanza sola y se para al llegar abajo
        // The line must have moved up over 100 px, and ▶ is shown again once scrolling ends.
        assertTrue(y0 - linea.fetchSemanticsNode().positionInRoot.y > 100)
        assertTrue(hay("▶"))
    }

    @Test fun compartirYPracticar() {
        abrir("Cumpleaños feliz")
        toca("⇪")
        // Sharing starts a chooser wrapping ACTION_SEND whose text is the song in ChordPro.
        val elegir = shadowOf(regla.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, elegir.action)
        val envio = elegir.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, envio.action)
        assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("{title: Cumpleaños feliz}"))
        // Practice opens with Vals venezolano both selected and in its card, and the song's chords
        // keep the +1 transposition.
        toca("+")
        toca("Practicar ▶")
        regla.onAllNodesWithText("Vals venezolano").assertCountEquals(2)   // elegido en el selector y en su ficha
        regla.onNodeWithText("De la canción").assertIsDisplayed()
        assertTrue(hay("Sib7") && hay("Lab"))
    }

    @Test fun nuevaCancionSeGuardaYSeBorra() {
        regla.ir("Canciones")
        toca("＋ Nueva")
        assertTrue(hay("Escribe la letra", true))
        // An unknown chord Xz is reported while typing; the song can still be saved.
        escribe("Escribe la letra", "{title: Mi tonada}\n[D]Hola [Xz]llano")
        regla.onNodeWithText("No reconozco: Xz").assertIsDisplayed()
        toca("Guardar")
        // The saved song opens in its view, showing the lyric Hola.
        espera("Hola ")
        toca("←")
        toca("Mi tonada")
        toca("✎")
        // Deleting asks ¿Seguro? before going back to the list.
        toca("Borrar")
        toca("¿Seguro?")
        espera("＋ Nueva")
        assertTrue(!hay("Mi tonada"))
    }

    @Test fun editarUnaDeFabricaGuardaUnaCopia() {
        regla.ir("Canciones")
        escribe("Buscar", "cumpleaños")
        val antes = regla.onAllNodesWithText("Cumpleaños feliz").fetchSemanticsNodes().size
        // Own songs are listed first, so the factory one is the last match.
        toca("Cumpleaños feliz", antes - 1)                     // la de fábrica va al final
        toca("✎")
        // The editor is titled Nueva canción and offers no Borrar.
        regla.onNodeWithText("Nueva canción").assertIsDisplayed()  // sin Borrar: la de fábrica no se toca
        toca("Guardar")
        espera("⇪")
        toca("←")
        // Saving adds a copy, so one more Cumpleaños feliz is listed.
        regla.onAllNodesWithText("Cumpleaños feliz").assertCountEquals(antes + 1)
    }

    @Test fun importarDesdeEnlace() {
        val suelta = CountDownLatch(1)
        // The server waits on the latch so Bajando… is visible before the page arrives.
        val s = servirPagina(PAGINA, espera = suelta)
        try {
            regla.ir("Canciones")
            toca("🌐 Importar desde enlace")
            escribe("https://…", s.enlace)
            toca("Importar")
            espera("Bajando…")
            suelta.countDown()
            espera("Nueva canción")
            assertTrue(hay("{title: Tonada de prueba}\n\nD      A7\nLa luna sobre el llano", true))
        } finally { suelta.countDown(); s.stop(0) }
    }

    @Test fun paginaSinAcordesDiceQueNoLosHay() {
        val s = servirPagina("<title>Nada</title><p>Solo letra</p>")
        try {
            regla.ir("Canciones")
            toca("🌐 Importar desde enlace")
            escribe("https://…", s.enlace)
            toca("Importar")
            // A page with no chord block yields this message instead of an editor.
            espera("No encontré acordes en esa página.")
        } finally { s.stop(0) }
    }

    @Test fun buscarEnElNavegador() {
        regla.ir("Canciones")
        toca("🌐 Importar desde enlace")
        escribe("Nombre de la canción", "Alma llanera")
        toca("Buscar acordes en el navegador")
        // Search builds a DuckDuckGo query with the name and acordes, spaces as +, and opens it in
        // a VIEW intent.
        val i = shadowOf(regla.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://duckduckgo.com/?q=Alma+llanera+acordes", i.dataString)
    }

    @Test fun pegarTextoOEnlace() {
        val s = servirPagina(PAGINA)
        val portapapeles = regla.activity.getSystemService(ClipboardManager::class.java)!!
        try {
            regla.ir("Canciones")
            // Plain text with a chord opens the editor with it as is.
            portapapeles.setPrimaryClip(ClipData.newPlainText("", "[D]Letra pegada"))
            toca("Pegar texto")
            regla.onNodeWithText("[D]Letra pegada").assertIsDisplayed()
            toca("←")
            // A pasted link is downloaded and imported instead.
            portapapeles.setPrimaryClip(ClipData.newPlainText("", s.enlace))
            toca("Pegar texto")
            espera("{title: Tonada de prueba}", true)
        } finally { s.stop(0) }
    }

    @Test fun textoCompartidoConLaApp() {
        val s = servirPagina(PAGINA)
        // Delivers an ACTION_SEND text intent to the running activity, as when text is shared with
        // the app.
        fun compartir(texto: String) = regla.runOnUiThread {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(regla.activity,
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, texto))
        }
        try {
            regla.ir("Acordes")
            // A short text holding a link imports that page, even from the Acordes tab.
            compartir("Mira esta: ${s.enlace}")
            espera("{title: Tonada de prueba}", true)
            // Twelve lines, each with the link: the text keeps its own {title: Larga} and is not
            // swapped for the linked page.
            val largo = "{title: Larga}\n" + "[D]La la la ${s.enlace}\n".repeat(12)
            compartir(largo)
            espera("{title: Larga}", true)
        } finally { s.stop(0) }
    }
}
