package com.lanromex.cuatro

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.lanromex.cuatro.data.Ajustes
import com.lanromex.cuatro.data.Preferencias
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** La app abierta como la abre un usuario, con el almacén de ajustes limpio; base de AfinarTest y AjustesTest. */
abstract class ConLaApp {
    @get:Rule val regla = createEmptyComposeRule()
    protected val app get() = RuntimeEnvironment.getApplication()
    protected var escena: ActivityScenario<MainActivity>? = null

    @Before fun limpio() {
        runBlocking { Ajustes(app).guardar { Preferencias() } }
        Cantante.instalar(); Cantante.hz = null
    }

    @After fun cerrar() { escena?.close() }

    /** Cierra la actividad abierta (si hay) y arranca otra, con un view model nuevo; queda en el afinador con reloj manual. */
    protected fun abrir(conMic: Boolean = false) {
        if (conMic) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        escena?.close()
        escena = ActivityScenario.launch(MainActivity::class.java)
        regla.ir()
    }

    /** Deja correr el micrófono y la pantalla hasta que [texto] aparezca (o se vaya, con hay = false). */
    protected fun hasta(texto: String, hay: Boolean = true) {
        val limite = System.currentTimeMillis() + 10_000
        while (regla.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty() != hay) {
            check(System.currentTimeMillis() < limite) { "«$texto» ${if (hay) "no aparece" else "no se va"}" }
            Thread.sleep(100); regla.waitForIdle(); regla.mainClock.advanceTimeBy(100)
        }
    }

    protected fun tocar(texto: String, cual: Int = 0) {
        regla.onAllNodesWithText(texto)[cual].performClick()
        regla.waitForIdle(); regla.mainClock.advanceTimeBy(500)
    }
}

/** Afinar: el afinador con el micrófono, su permiso, las notas de referencia y la calibración. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class AfinarTest : ConLaApp() {

    @Test fun afinaLoQueOyeElMicrofono() {
        abrir(conMic = true)
        Cantante.hz = 440.0
        hasta("¡Afinada!"); hasta("440.0")
        // El nombre grande y su octava se suman a los de las cajas de las cuerdas (La3; Re4 y Fa#4).
        regla.onAllNodesWithText("La").assertCountEquals(2)
        regla.onAllNodesWithText("4").assertCountEquals(3)
        Cantante.hz = 452.0; hasta("Muy alta")
        // Auto mide contra la cuerda más cercana (4.ª, La3) y la marca ✓ cuando se sostiene afinada.
        Cantante.hz = 220.0; hasta("4.ª cuerda · La3"); hasta("✓")
        // Do4: en Auto, un semitono alta sobre la 1.ª (Si3); en Cromático, afinada; contra la 3.ª (Re4), baja.
        Cantante.hz = 261.63; hasta("1.ª cuerda · Si3"); hasta("Muy alta")
        tocar("Cromático"); hasta("¡Afinada!")
        tocar("3.ª Re"); hasta("Muy baja")
    }

    @Test fun sinPermisoLoPideYAlDarloEscucha() {
        abrir(conMic = false)
        hasta("Permitir micrófono"); hasta("micrófono apagado")
        tocar("Permitir micrófono")
        escena!!.onActivity { a ->
            val pedido = shadowOf(a).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), pedido.requestedPermissions.toList())
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        Cantante.hz = 440.0
        hasta("Permitir micrófono", hay = false); hasta("¡Afinada!")
    }

    /** La cuerda que se oye en [x]: su tono y cuánto pesan sus armónicos 2.º a 4.º frente a la fundamental [hz]. */
    private fun oida(x: FloatArray, hz: Double) =
        Altavoz.hz(x)!! to (2..4).sumOf { Altavoz.energia(x, it * hz) } / Altavoz.energia(x, hz)

    @Test fun laReferenciaSuenaLaCuerdaAlAireAlLa4() {
        abrir()
        tocar("+"); tocar("+"); hasta("La4 = 442.0 Hz")
        // Primero el tono puro: la cuerda pulsada que sigue lo apaga (al revés, la cola de la pulsada sonaría debajo).
        tocar("⚙"); tocar("Tono puro"); tocar("←")
        Altavoz.grabar(); tocar("La")               // 4.ª cuerda, La3: 221 Hz con La4 = 442
        val (hzPuro, armonicoPuro) = oida(Altavoz.escuchar(1.0), 221.0)
        assertEquals(221.0, hzPuro, 0.5); assertTrue("tono puro: sin armónicos", armonicoPuro < 0.05)
        tocar("⚙"); tocar("Cuerda pulsada"); tocar("←")
        Altavoz.grabar(); tocar("La")
        val (hz, armonico) = oida(Altavoz.escuchar(1.0), 221.0)
        assertEquals(221.0, hz, 0.5); assertTrue("pulsada: con armónicos", armonico > 0.2)
    }

    @Test fun laCalibracionSeGuardaYSeRestablece() {
        abrir()
        tocar("+"); hasta("La4 = 441.0 Hz"); hasta("Restablecer a 440")
        abrir()
        hasta("La4 = 441.0 Hz")
        tocar("Restablecer a 440"); hasta("La4 = 440.0 Hz"); hasta("Restablecer a 440", hay = false)
    }
}
