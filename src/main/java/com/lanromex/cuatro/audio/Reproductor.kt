package com.lanromex.cuatro.audio

import com.lanromex.cuatro.music.Golpe
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToLong

/**
 * Reproduce un patrón de rasgueo (patrón + mapa de acordes + tempo) en tiempo real.
 *
 * Lee su [config] sin bloqueo en cada bloque, para que el tempo o el patrón puedan cambiar a
 * mitad de la reproducción sin reiniciar el hilo de audio. Al cambiar el tempo conserva la
 * posición fraccional del tick actual.
 *
 * El [motor] lo llama una vez por bloque de audio; se emiten los golpes cuya muestra cae en el
 * bloque que se va a escribir.
 */
class Reproductor(
    private val motor: MotorAudio,
) : Secuenciador {

    data class Config(
        /** Secuencia circular de ataques; uno por golpe, p. ej. `[ABAJO, ARRIBA, ABAJO, ARRIBA]`. */
        val pasos: List<Golpe>,
        /** Acento por golpe (parejo con [pasos]). */
        val acentos: List<Boolean>,
        val porTiempo: Int,
        val bpm: Int,
        /** Digitaciones de los acordes, en orden. */
        val acordes: List<List<Int?>>,
        /** Vueltas del patrón que dura cada acorde: 1 cambia en cada vuelta. */
        val compasesPorAcorde: Int = 1,
        val rasguear: Boolean = true,
        val clic: Boolean = true,
        /** Frecuencia de referencia para la afinación. */
        val la4: Double = 440.0,
    )

    /** Se escribe desde la UI; el hilo de audio la lee en cada bloque. */
    @Volatile
    var config: Config? = null

    /** Config aplicada la última vez (para detectar cambios). */
    private var aplicada: Config? = null

    /** Índice del siguiente tick por emitir. */
    private var proximo = 0L
    /** Muestra (fraccional) del tick 0. */
    private var inicio = -1.0
    private var duracionPaso = 0.0

    /** Cuerdas del último rasgueo, que se apagan al llegar el siguiente golpe. */
    private val sonando = mutableListOf<Cuerda>()

    /**
     * Posición actual de reproducción en coordenadas de patrón: `(índiceDePaso, bucle)`. Devuelve
     * `null` si el reproductor aún no ha arrancado o está inactivo. Sólo para la UI.
     */
    fun posicion(): Pair<Int, Int>? {
        val cfg = aplicada ?: return null
        if (inicio < 0 || duracionPaso <= 0) return null
        // Based on the heard position rather than the written one, so it stays null during the
        // 2205-sample lead-in.
        val tickActual = floor((motor.reproduciendo() - inicio) / duracionPaso).toLong()
        if (tickActual < 0) return null
        val tamano = cfg.pasos.size.coerceAtLeast(1).toLong()
        return (tickActual % tamano).toInt() to (tickActual / tamano).toInt()
    }

    /** Detiene la reproducción en la siguiente llamada a [bloque]. */
    fun detener() {
        config = null
    }

    override fun bloque(desde: Long, hasta: Long, motor: MotorAudio) {
        val cfg = config ?: run {
            if (aplicada != null) {
                aplicada = null
                inicio = -1.0
                // This only drops the references. Nothing is scheduled here to silence those
                // strings.
                sonando.clear()
            }
            return
        }

        // Duración del paso en muestras a partir del BPM. Cada golpe del patrón es un
        // tick del reloj; una vuelta de la secuencia completa es un bucle.
        val paso = (motor.tasa * 60.0 / cfg.bpm) / cfg.porTiempo

        val previa = aplicada
        when {
            previa == null || inicio < 0 -> {
                // Tick 0 lands 0.05 s (2205 samples) after this block's start.
                inicio = desde + motor.tasa * 0.05
                proximo = 0L
            }
            previa.bpm != cfg.bpm || previa.porTiempo != cfg.porTiempo -> {
                // Preservar la posición fraccional del tick actual al reescalar el periodo.
                val fraccion = (desde - inicio) / duracionPaso
                inicio = desde - fraccion * paso
                // If 2.4 ticks have elapsed, the new origin keeps that 0.4 fraction under the new
                // period, and tick 3 is next.
                proximo = ceil(fraccion).toLong()
            }
        }
        if (previa != null && previa.pasos.size != cfg.pasos.size) {
            // Si cambia la longitud del patrón, reanclar al siguiente tick y empezar desde el paso 0.
            val tickActual = ceil((desde - inicio) / paso)
            inicio += tickActual * paso
            proximo = 0L
        }
        aplicada = cfg
        duracionPaso = paso

        if (cfg.pasos.isEmpty()) return

        // Emitir los ticks que caen antes de [hasta].
        while (true) {
            val instante = (inicio + proximo * paso).roundToLong()
            if (instante >= hasta) break
            // Ticks rounding to before `desde` are skipped but still counted, so the step index
            // never falls behind the clock.
            if (instante >= desde) {
                val tamano = cfg.pasos.size.toLong()
                val indice = (proximo % tamano).toInt()
                val compas = (proximo / tamano).toInt()

                // Clic de metrónomo en cada tiempo.
                if (cfg.clic && indice % cfg.porTiempo == 0) motor.clic(instante, acento = indice == 0)

                // Rasgueo del acorde que toca en esta vuelta.
                if (cfg.rasguear && cfg.acordes.isNotEmpty()) {
                    // compasesPorAcorde = 2 with three chords plays chord 0 for loops 0–1, chord 1
                    // for loops 2–3, and chord 0 again at loop 6.
                    val acorde = cfg.acordes[(compas / cfg.compasesPorAcorde.coerceAtLeast(1)) % cfg.acordes.size]
                    val acento = cfg.acentos.getOrElse(indice) { false }
                    motor.rasgueo(
                        acorde, cfg.pasos[indice], cfg.la4, instante,
                        fuerza = if (acento) 0.95f else 0.60f,
                        anteriores = sonando,
                    )
                }
            }
            proximo++
        }
    }
}
