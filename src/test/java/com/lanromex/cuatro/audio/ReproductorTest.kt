package com.lanromex.cuatro.audio

import com.lanromex.cuatro.music.Golpe
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.PriorityQueue
import kotlin.math.ceil
import kotlin.math.roundToLong

/**
 * Lo que Reproductor agenda en el motor (sin arrancarlo: se le piden los bloques a mano y se leen
 * las voces de su cola): el instante de cada paso y el acorde de cada vuelta.
 */
class ReproductorTest {
    private val motor = MotorAudio()
    private val rep = Reproductor(motor)
    private var t = 0L

    private fun tocarHasta(fin: Long) { while (t < fin) { rep.bloque(t, t + 256, motor); t += 256 } }

    /** Instantes de las voces agendadas de la clase [tipo], en orden. */
    private fun instantes(tipo: Class<*>): List<Long> {
        val cola = MotorAudio::class.java.getDeclaredField("cola").apply { isAccessible = true }.get(motor) as PriorityQueue<*>
        fun <T> campo(a: Any, n: String) = a.javaClass.getDeclaredField(n).apply { isAccessible = true }.get(a) as T
        return cola.filter { tipo.isInstance(campo<Any>(it!!, "voz")) }.map { campo<Long>(it!!, "en") }.sorted()
    }

    private fun config(bpm: Int, porTiempo: Int, pasos: Int, acordes: List<List<Int?>>, compases: Int = 1) =
        Reproductor.Config(List(pasos) { Golpe.ABAJO }, List(pasos) { false }, porTiempo, bpm, acordes, compases)

    @Test fun cadaPasoCaeEnSuMuestraYElClicEnCadaTiempo() {
        rep.config = config(bpm = 120, porTiempo = 2, pasos = 4, acordes = listOf(listOf(60)))
        tocarHasta(44_100)
        // 120 bpm a dos pasos por tiempo: un paso cada 11025 muestras, tras 50 ms de entrada.
        val pasos = (0L..3).map { 2205 + it * 11_025 }
        assertEquals(pasos, instantes(Cuerda::class.java))
        assertEquals(listOf(pasos[0], pasos[2]), instantes(Clic::class.java))
    }

    @Test fun elAcordeCambiaCadaCompasesPorAcordeVueltas() {
        val acordes = listOf(listOf(60), listOf(60, 64), listOf(60, 64, 67))
        rep.config = config(bpm = 600, porTiempo = 1, pasos = 2, acordes = acordes, compases = 2)
        tocarHasta(2205 + 16 * 4410L)
        // Cuerdas por paso: 2 vueltas de 2 pasos con cada acorde, y vuelta al primero.
        val porPaso = instantes(Cuerda::class.java).groupBy { (it - 2205) / 4410 }.map { it.value.size }.take(16)
        assertEquals(List(16) { listOf(1, 2, 3)[(it / 4) % 3] }, porPaso)
    }

    @Test fun alCambiarElTempoSigueLaFraccionDelPaso() {
        rep.config = config(bpm = 60, porTiempo = 1, pasos = 1, acordes = emptyList())
        tocarHasta(2205 + 66_150)                       // un paso y medio
        val cambio = t
        rep.config = config(bpm = 120, porTiempo = 1, pasos = 1, acordes = emptyList())
        tocarHasta(cambio + 80_000)
        val f = (cambio - 2205) / 44_100.0
        val siguiente = (cambio + (ceil(f) - f) * 22_050).roundToLong()
        assertEquals(listOf(2205L, 46_305L) + (0L..2).map { siguiente + it * 22_050 }, instantes(Clic::class.java).take(5))
    }

    @Test fun alPararYVolverArrancaDeNuevo() {
        rep.config = config(bpm = 60, porTiempo = 1, pasos = 1, acordes = emptyList())
        tocarHasta(50_000)
        rep.detener(); tocarHasta(60_000)
        val vuelta = t
        rep.config = config(bpm = 60, porTiempo = 1, pasos = 1, acordes = emptyList())
        tocarHasta(vuelta + 50_000)
        assertEquals(listOf(2205L, 46_305L, vuelta + 2205, vuelta + 46_305), instantes(Clic::class.java))
    }
}
