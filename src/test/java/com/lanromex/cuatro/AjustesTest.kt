package com.lanromex.cuatro

import android.content.ClipboardManager
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.lifecycle.ViewModelProvider
import com.lanromex.cuatro.data.Ajustes
import com.lanromex.cuatro.data.Marcador
import com.lanromex.cuatro.data.Preferencias
import com.lanromex.cuatro.music.Afinacion
import com.lanromex.cuatro.music.Notacion
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Ajustes (⚙): cada ajuste se guarda al reiniciar y lo usan las otras pantallas; y el aviso de caída. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class AjustesTest : ConLaApp() {

    private fun prefs(): Preferencias {
        var p: Preferencias? = null
        escena!!.onActivity { p = ViewModelProvider(it)[CuatroViewModel::class.java].prefs.value }
        return p!!
    }

    @Test fun losAjustesSeGuardanAlReiniciarYLosUsanLasOtrasPantallas() {
        abrir(); tocar("⚙")
        tocar("C D E"); hasta("A3")
        tocar("Un tono abajo (Sol Do Mi La)"); hasta("G3")
        // Los "+" en orden: 4.ª, 3.ª, 2.ª y 1.ª cuerda, capo, trastes y La4.
        tocar("+", 3); hasta("Bb3")
        tocar("+", 4); hasta("En el traste 1")
        tocar("+", 5); hasta("16")
        tocar("Zurdo"); tocar("Tono puro")
        tocar("+", 6); hasta("La4 = 440.5 Hz")  // se guardan en orden: visto este, guardados todos
        abrir()
        hasta("Personalizada")
        assertEquals(Preferencias(Notacion.AMERICANA, 440.5, Afinacion("personal", "Personalizada", listOf(55, 60, 64, 58)),
            capo = 1, zurdo = true, trastes = 16, referenciaPura = true), prefs())
        // El afinador nombra en americano y, zurdo, pone la 1.ª cuerda a la izquierda.
        hasta("1.ª Bb")
        val x = { t: String -> regla.onAllNodesWithText(t).onFirst().getBoundsInRoot().left }
        assertTrue(x("1.ª") < x("4.ª"))
        tocar("Acordes"); hasta("Capo en el traste 1")
    }

    @Test fun favoritosPatronesYMarcadoresSeLeenComoSeGuardaron() = runBlocking {
        val favoritos = setOf("C7|0,1,0,1", "Am7|0,0,1,2")
        val patrones = mapOf("joropo" to "dDu-xu", "vals" to "D-ud-u")
        val oido = mapOf("entonar" to Marcador(3, 5, 2), "cantar_int" to Marcador(1, 4, 1))
        Ajustes(app).guardar { it.copy(favoritos = favoritos, patrones = patrones, oido = oido) }
        val leido = Ajustes(app).flujo.first()
        assertEquals(favoritos, leido.favoritos)
        assertEquals(patrones, leido.patrones)
        assertEquals(oido, leido.oido)
    }

    @Test fun trasUnaCaidaElArranqueMuestraElInformeYCopiarLoLlevaAlPortapapeles() {
        // El manejador es de todo el proceso: el que dejó otra prueba escribiría en otra carpeta; al final se repone.
        val antes = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(null)
        try {
            abrir()
            Thread { error("prueba de caída") }.apply { start(); join() }
            abrir()
            hasta("La app se cerró la última vez"); hasta("prueba de caída")
            tocar("Copiar")
            val copiado = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
            assertTrue(copiado.contains("IllegalStateException: prueba de caída"))
            hasta("La app se cerró la última vez", hay = false)
            abrir()
            hasta("La app se cerró la última vez", hay = false)
        } finally { Thread.setDefaultUncaughtExceptionHandler(antes) }
    }
}
