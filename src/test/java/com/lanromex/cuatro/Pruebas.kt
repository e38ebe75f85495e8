package com.lanromex.cuatro

import android.media.AudioRecord
import android.media.AudioTrack
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.lanromex.cuatro.audio.DetectorTono
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// Ayudas de las pruebas: navegar como un usuario, oír lo que el motor escribe y cantarle al micrófono.

/**
 * Toca las etiquetas en orden (la primera que coincida; fuera del afinador, la que queda fuera de la
 * pantalla se desliza antes a la vista). El afinador, donde arranca la app, anima su estrobo sin fin: el
 * reloj de Compose avanza a mano mientras se está en él y es automático fuera de él.
 */
fun ComposeTestRule.ir(vararg etiquetas: String) {
    mainClock.autoAdvance = false
    mainClock.advanceTimeBy(500)
    var enAfinar = true
    etiquetas.forEach {
        val nodo = onAllNodesWithText(it).onFirst()
        if (!enAfinar) runCatching { nodo.performScrollTo() }
        mainClock.autoAdvance = false
        nodo.performClick()
        waitForIdle()
        mainClock.advanceTimeBy(1500)
        enAfinar = onAllNodesWithText("Referencia · toca", substring = true, ignoreCase = true).fetchSemanticsNodes().isNotEmpty()
        mainClock.autoAdvance = !enAfinar
    }
}

/** Sombra de prueba de AudioTrack.write(float[]) (todas las pruebas, robolectric.properties): guarda lo que escribe el motor, al ritmo real. */
@Implements(AudioTrack::class)
class Altavoz : ShadowAudioTrack() {
    @Implementation
    protected fun write(datos: FloatArray, desde: Int, n: Int, modo: Int): Int {
        synchronized(grabado) { if (grabando) for (i in desde until desde + n) grabado.add(datos[i]) }
        Thread.sleep(n * 1000L / TASA)
        return n
    }

    companion object {
        const val TASA = 44_100
        private val grabado = ArrayList<Float>()
        @Volatile private var grabando = false

        /** Empieza a grabar desde cero. */
        fun grabar() { synchronized(grabado) { grabado.clear(); grabando = true } }

        /** Espera a que haya [seg] segundos grabados y los devuelve. */
        fun escuchar(seg: Double): FloatArray {
            val n = (seg * TASA).toInt()
            val limite = System.currentTimeMillis() + 20_000
            while (synchronized(grabado) { grabado.size } < n && System.currentTimeMillis() < limite) Thread.sleep(20)
            return synchronized(grabado) { grabado.take(n).toFloatArray() }
        }

        /** Frecuencia fundamental 50 ms después de que empieza a sonar (YIN del propio detector de la app). */
        fun hz(x: FloatArray): Double? {
            val desde = x.indexOfFirst { it != 0f } + TASA / 20
            return DetectorTono(TASA, 4096).detectar(x.copyOfRange(desde, desde + 4096))?.hz
        }

        /** Energía relativa de las muestras en [hz] (Goertzel), para ver qué notas suenan en un acorde. */
        fun energia(x: FloatArray, hz: Double): Double {
            val w = 2 * PI * hz / TASA
            var s1 = 0.0; var s2 = 0.0
            for (v in x) { val s0 = v + 2 * cos(w) * s1 - s2; s2 = s1; s1 = s0 }
            return sqrt(s1 * s1 + s2 * s2 - 2 * cos(w) * s1 * s2) / x.size
        }
    }
}

/** Lo que oye el micrófono de la app: un tono de [hz] (o silencio con null), al ritmo real. */
object Cantante {
    @Volatile var hz: Double? = null
    private var fase = 0.0

    fun instalar() {
        ShadowAudioRecord.setSourceProvider { _: AudioRecord ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInFloatArray(b: FloatArray, desde: Int, n: Int, bloquea: Boolean): Int {
                    val f = hz
                    for (i in 0 until n) {
                        b[desde + i] = if (f == null) 0f else (0.3 * sin(fase)).toFloat()
                        if (f != null) fase += 2 * PI * f / Altavoz.TASA
                    }
                    Thread.sleep(n * 1000L / Altavoz.TASA)
                    return n
                }
            }
        }
    }
}

/** Regla que da el permiso del micrófono antes de abrir la actividad (ponerla con order = 0). */
class PermisoMic : org.junit.rules.TestRule {
    override fun apply(base: org.junit.runners.model.Statement, d: org.junit.runner.Description) =
        object : org.junit.runners.model.Statement() {
            override fun evaluate() {
                org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                    .grantPermissions(android.Manifest.permission.RECORD_AUDIO)
                base.evaluate()
            }
        }
}
