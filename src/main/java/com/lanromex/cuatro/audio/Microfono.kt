package com.lanromex.cuatro.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Process
import kotlin.math.min

/**
 * Oído para afinar: captura el micrófono, avanza con una ventana deslizante y entrega en cada
 * salto una lectura de tono (o null) a {@code alLeer}.
 */
class Microfono(
    private val alLeer: (DetectorTono.Lectura?) -> Unit,
) {
    @Volatile private var corriendo = false
    private var hilo: Thread? = null
    private val tasa = 44_100
    /**
     * 44100 / 25 = 1764, so one reading every 40 ms.
     */
    private val salto = 1764                  // ~40 ms por lectura
    /**
     * 2048 samples at fs/2 cover about 93 ms, filled from 4096 samples at full rate.
     */
    private val ventanaAnalisis = 2048        // muestras analizadas tras bajar a fs/2
    /** Nivel RMS mínimo: por debajo de él no hay lectura. */
    @Volatile var umbralNivel = 0.006

    /** Abre el stream y arranca la lectura. Devuelve false si no se pudo abrir el micrófono. */
    fun iniciar(): Boolean {
        // Calling it again while already running does nothing.
        if (corriendo) return true
        val minBuf = AudioRecord.getMinBufferSize(
            tasa, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT
        )
        if (minBuf <= 0) return false
        // Cascada de fuentes: UNPROCESSED, luego VOICE_RECOGNITION y por último MIC.
        val rec = crear(MediaRecorder.AudioSource.UNPROCESSED, minBuf)
            ?: crear(MediaRecorder.AudioSource.VOICE_RECOGNITION, minBuf)
            ?: crear(MediaRecorder.AudioSource.MIC, minBuf)
            ?: return false
        corriendo = true
        hilo = Thread({ bucle(rec) }, "cuatro-mic").apply { start() }
        return true
    }

    private fun crear(fuente: Int, minBuf: Int): AudioRecord? = try {
        val r = AudioRecord(fuente, tasa, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_FLOAT, maxOf(minBuf, salto * 4 * 4))
        if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); null } else r
    } catch (_: Throwable) { null }

    fun detener() {
        corriendo = false
        // Waits at most 400 ms; a blocked read can keep the thread alive after this returns.
        hilo?.join(400)
        hilo = null
    }

    private fun bucle(rec: AudioRecord) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        val detector = DetectorTono(tasa / 2, ventanaAnalisis)  // analiza a fs/2
        val anillo = FloatArray(ventanaAnalisis * 2)   // anillo: siempre las muestras más recientes
        val nuevas = FloatArray(salto)
        val ventana = FloatArray(ventanaAnalisis)
        var lleno = 0
        try {
            rec.startRecording()
            while (corriendo) {
                val n = rec.read(nuevas, 0, salto, AudioRecord.READ_BLOCKING)
                // A negative n is an error code: the recorder is lost, so the loop ends and the
                // next start opens it again.
                if (n < 0) { corriendo = false; break }
                if (n == 0) continue
                // desliza anillo con lo nuevo
                System.arraycopy(anillo, n, anillo, 0, anillo.size - n)
                System.arraycopy(nuevas, 0, anillo, anillo.size - n, n)
                lleno = min(anillo.size, lleno + n)
                // No reading until the ring has been filled once.
                if (lleno < anillo.size) continue
                // downsample del anillo a fs/2 por promedio de pares
                for (i in 0 until ventanaAnalisis) ventana[i] = (anillo[2*i] + anillo[2*i+1]) * 0.5f
                var lectura = detector.detectar(ventana, umbralNivel)
                // Above 300 Hz the period spans fewer samples, so it is refined on the full-rate
                // ring for twice the lag resolution.
                if (lectura != null && lectura.hz > 300.0) {
                    val refinada = DetectorTono.refinar(anillo, tasa, lectura.hz)
                    lectura = lectura.copy(hz = refinada)
                }
                // Runs on the microphone thread, and runs for null readings too.
                alLeer(lectura)
            }
        } catch (_: Throwable) {
            // un fallo al grabar o leer termina el bucle; el stream se cierra igual abajo
            corriendo = false
        }
        // stop may throw if recording never started; release must still run.
        runCatching { rec.stop() }
        rec.release()
    }
}
