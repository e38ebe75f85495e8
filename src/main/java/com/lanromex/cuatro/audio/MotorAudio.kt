package com.lanromex.cuatro.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import com.lanromex.cuatro.music.Golpe
import com.lanromex.cuatro.music.Nota
import java.util.PriorityQueue
import kotlin.comparisons.compareBy
import kotlin.math.abs
import kotlin.synchronized

/**
 * Motor de audio en tiempo real.
 *
 * Usa [AudioTrack] en modo streaming de baja latencia sobre `MODE_STREAM`. Un hilo de audio
 * auxiliar a prioridad de audio urgente llena el búfer en bloques pequeños sumando las voces
 * activas.
 *
 * El [secuenciador] (si lo hay) se invoca por bloque para agendar eventos en instantes de muestra
 * precisos como voces.
 */
class MotorAudio {

    /** Tasa de muestreo de salida. */
    val tasa = 44100
    /**
     * At 44100 Hz a 256-sample block is about 5.8 ms. This is both the mixing granularity and the
     * window each sequencer call schedules into.
     */
    private val bloque = 256

    @Volatile
    var volumen = 0.8f

    /** Secuenciador opcional, llamado por el hilo de audio para cada bloque. */
    @Volatile
    var secuenciador: Secuenciador? = null

    private data class Agendada(val en: Long, val voz: Voz, val orden: Long)

    /**
     * Ties on `en` keep the order in which agendar was called. An ApagarVoces scheduled before new
     * strings at the same instant is processed first.
     */
    private val cola = PriorityQueue<Agendada>(compareBy<Agendada>({ it.en }, { it.orden }))
    private val activas = ArrayList<Voz>()
    private var contador = 0L
    private val lock = Any()

    /** Muestras totales escritas hasta ahora durante esta sesión (tiempo "ahora"). */
    @Volatile
    var escritas: Long = 0
        private set

    @Volatile
    private var corriendo = false
    private var hilo: Thread? = null
    private var pista: AudioTrack? = null

    fun iniciar() {
        if (corriendo) return
        val minBuf = AudioTrack.getMinBufferSize(
            tasa, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT,
        )
        val t = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(tasa)
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(maxOf(minBuf, bloque * 8 * 4))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .build()
        pista = t
        escritas = 0
        // Set before the thread starts so its loop condition holds on the first check. A second
        // iniciar() returns early while this is true.
        corriendo = true
        t.play()

        val h = Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            val buf = FloatArray(bloque)
            val bloqueVoz = FloatArray(bloque)

            while (corriendo) {
                val t0 = escritas
                val t1 = t0 + bloque

                // 1) Permitir que el secuenciador programe eventos para este rango de tiempo.
                secuenciador?.bloque(t0, t1, this)

                // 2) Sumar todas las voces.
                java.util.Arrays.fill(buf, 0f)
                synchronized(lock) {
                    // Activar voces cuyo tiempo de inicio cae dentro de (o antes de) este bloque.
                    val recienActivadas = ArrayList<Voz>()
                    // Anything due before t1 is drained, including events already late (en < t0).
                    // A late event starts at the block's start, so its lateness is lost.
                    while (cola.isNotEmpty() && cola.peek().en < t1) {
                        val a = cola.poll()
                        val desfase = a.en - t0
                        if (desfase <= 0) {
                            // It starts on the block boundary, so the loop below renders its full
                            // block in this same pass.
                            activas.add(a.voz)
                        } else {
                            // La voz empieza dentro del bloque: renderizar sólo las muestras restantes.
                            val off = desfase.toInt().coerceAtMost(bloque)
                            val sub = bloque - off
                            java.util.Arrays.fill(bloqueVoz, 0f)
                            val viva = a.voz.render(bloqueVoz, sub)
                            // A voice starting mid-block is mixed from `off` onward. For example,
                            // en = t0 + 100 gives off = 100 and renders 156 samples.
                            for (i in 0 until sub) buf[off + i] += bloqueVoz[i]
                            // It joins `activas` only after the loop below, so it isn't rendered a
                            // second time in this block.
                            if (viva) recienActivadas.add(a.voz)
                        }
                    }
                    val it = activas.iterator()
                    while (it.hasNext()) {
                        val v = it.next()
                        java.util.Arrays.fill(bloqueVoz, 0f)
                        val viva = v.render(bloqueVoz, bloque)
                        for (i in 0 until bloque) buf[i] += bloqueVoz[i]
                        if (!viva) it.remove()
                    }
                    activas.addAll(recienActivadas)
                }
                for (i in 0 until bloque) {
                    // Salida limitada (soft-clip) para mantenernos dentro de [-1, 1].
                    val x = buf[i] * volumen
                    // Soft clip x/(1+|x|) never reaches ±1. x = 1 gives 0.5 and x = 3 gives 0.75,
                    // so even quiet output is attenuated.
                    buf[i] = x / (1f + abs(x))
                }
                t.write(buf, 0, bloque, AudioTrack.WRITE_BLOCKING)
                // Advanced only after the blocking write. `escritas` counts samples handed to the
                // track, which runs ahead of reproduciendo().
                escritas = t1
            }
        }, "cuatro-audio")
        h.start()
        hilo = h
    }

    fun detener() {
        corriendo = false
        // Waits at most 500 ms for the loop to see `corriendo = false` and finish its current
        // blocking write.
        hilo?.join(500)
        hilo = null
        pista?.let { runCatching { it.stop() }; it.release() }
        pista = null
        synchronized(lock) {
            cola.clear()
            activas.clear()
        }
    }

    /** Posición de reproducción en muestras (desde que comenzó la reproducción). */
    fun reproduciendo(): Long {
        val t = pista ?: return escritas
        // playbackHeadPosition is a 32-bit int that wraps. Masking reads it as unsigned. If the
        // call throws, it falls back to the written position.
        return runCatching { t.playbackHeadPosition.toLong() and 0xffffffffL }.getOrDefault(escritas)
    }

    /** Programa [voz] para que empiece en el tiempo absoluto ("ahora" en muestras) [en]. */
    fun agendar(voz: Voz, en: Long = escritas) {
        synchronized(lock) { cola.add(Agendada(en, voz, contador++)) }
    }

    // --- Atajos convenientes --------------------------------------------------------------

    /** Dispara una sola nota [midi] (relativa a [la4]) que dura [duracion] segundos. */
    fun nota(
        midi: Double, la4: Double, en: Long = escritas,
        amp: Float = 0.5f, duracion: Double = 3.0,
    ): Cuerda {
        val v = Cuerda(Nota.frecuencia(midi, la4), tasa, amp, duracion = duracion)
        agendar(v, en)
        return v
    }

    /**
     * Rasguea el patrón de digitación [alturas] con [golpe].
     *
     * Desfasa los inicios de cada cuerda por la duración de la separación para reflejar el barrido
     * de púa. Las voces que haya en [anteriores] (si se proporciona) se apagan al inicio del golpe
     * y la lista se reemplaza por las cuerdas nuevas.
     */
    fun rasgueo(
        alturas: List<Int?>,
        golpe: Golpe,
        la4: Double,
        en: Long = escritas,
        fuerza: Float = 0.8f,
        separacionMs: Double = 11.0,
        anteriores: MutableList<Cuerda>? = null,
    ) {
        // SILENCIO schedules nothing, so the previous strings in `anteriores` keep sounding.
        if (golpe == Golpe.SILENCIO) return
        // Apaga las voces anteriores al empezar el golpe.
        if (anteriores != null) {
            agendar(ApagarVoces(anteriores.toList()), en)
            anteriores.clear()
        }
        // At 44100 Hz the default 11 ms is 485 samples between strings.
        val sep = (tasa * separacionMs / 1000.0).toLong()

        if (golpe == Golpe.APAGADO) {
            agendar(Chasquido(tasa, 0.35f * fuerza), en)
            // About 4 ms, i.e. 176 samples between muted strings.
            val separacionUña = (tasa * 0.004).toLong()
            var i = 0
            for (midi in alturas) {
                if (midi == null) continue
                val voz = Cuerda(
                    Nota.frecuencia(midi.toDouble(), la4), tasa,
                    amplitud = 0.22f * fuerza, brillo = 0.30f,
                    duracion = 0.08,
                )
                agendar(voz, en + i * separacionUña)
                i++
            }
            return
        }

        // Toca las cuerdas en el orden en que el plectro las atraviesa.
        val orden = if (golpe == Golpe.ABAJO) alturas.indices else alturas.indices.reversed()
        var i = 0
        for (idx in orden) {
            // Null strings are skipped before `i` increments, so spacing and the level ramp count
            // only sounding strings.
            val midi = alturas[idx] ?: continue
            // El golpe hacia abajo suena más fuerte que hacia arriba.
            val envolvente = (0.42f - i * 0.030f) * fuerza * if (golpe == Golpe.ARRIBA) 0.8f else 1.0f
            val voz = Cuerda(
                Nota.frecuencia(midi.toDouble(), la4), tasa,
                amplitud = envolvente,
                brillo = if (golpe == Golpe.ARRIBA) 0.55f else 0.45f,
                duracion = 2.2,
            )
            agendar(voz, en + i * sep)
            anteriores?.add(voz)
            i++
        }
    }

    /** Hace un despliegue (arpegio) de una digitación. */
    fun arpegio(alturas: List<Int?>, la4: Double, msEntre: Double = 140.0) {
        // The base is captured once so all notes share one origin. 140 ms is 6174 samples, so the
        // third note starts at base + 12348.
        val base = escritas
        alturas.filterNotNull().forEachIndexed { i, midi ->
            nota(midi.toDouble(), la4, base + (tasa * msEntre / 1000.0 * i).toLong(), amp = 0.45f, duracion = 2.5)
        }
    }

    /** Agenda un clic; [acento] sube el tono y el nivel. */
    fun clic(en: Long, acento: Boolean) {
        agendar(Clic(tasa, if (acento) 1760.0 else 1175.0, if (acento) 0.55f else 0.35f), en)
    }
}
