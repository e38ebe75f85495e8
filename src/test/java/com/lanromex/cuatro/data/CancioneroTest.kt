/*
 * Exercises Cancionero on Robolectric's application files, where the user's songs are .cho files
 * under canciones. It checks their order, rewrites, deletes, that a factory song is copied rather
 * than overwritten, and that every factory song parses with a title and readable chords.
 */
package com.lanromex.cuatro.data

import androidx.test.core.app.ApplicationProvider
import com.lanromex.cuatro.music.Acorde
import com.lanromex.cuatro.music.ChordPro
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CancioneroTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val cancionero = Cancionero(app)
    private fun propias() = cancionero.todas().filter { it.propia }

    @Test fun guardaArchivosChoLasPropiasPrimeroYLasMasNuevasAntes() {
        val a = cancionero.guardar(null, "{title: A}")
        val b = cancionero.guardar("mia", "{title: B}")
        // Moves A's modification time far past B's, so A counts as newer and is listed first even
        // though it was saved first.
        File(app.filesDir, "canciones/$a.cho").setLastModified(2_000_000_000_000)
        assertEquals(listOf("{title: A}", "{title: B}"), propias().map { it.fuente })
        // Saving under an id that already exists returns that id and rewrites its file.
        assertEquals(a, cancionero.guardar(a, "{title: A2}"))     // guardar de nuevo reescribe la misma
        assertEquals("{title: A2}", File(app.filesDir, "canciones/$a.cho").readText())
        val todas = cancionero.todas()
        // Two own songs plus every factory song; own songs come first, so index 2 is the first
        // factory song.
        assertEquals(2 + DeFabrica.CANCIONES.size, todas.size)
        assertEquals("fabrica_0", todas[2].id)
        cancionero.borrar(b)
        assertEquals(listOf(a), propias().map { it.id })
    }

    @Test fun guardarUnaDeFabricaHaceUnaCopia() {
        // A factory id gets a new id for the copy, and the factory text stays as it was.
        val copia = cancionero.guardar("fabrica_0", "{title: Copia}")
        assertNotEquals("fabrica_0", copia)
        assertEquals(listOf(copia), propias().map { it.id })
        assertEquals(DeFabrica.CANCIONES[0], cancionero.todas().single { it.id == "fabrica_0" }.fuente)
    }

    @Test fun cadaCancionDeFabricaTieneTituloYAcordesConocidos() {
        DeFabrica.CANCIONES.map(ChordPro::leer).forEach { c ->
            assertNotEquals("Sin título", c.titulo)
            // The title is the failure message, so a broken song is named.
            assertTrue(c.titulo, c.acordes.isNotEmpty() && c.acordes.all { Acorde.leer(it) != null })
        }
    }
}
