package com.lanromex.cuatro.audio

/**
 * Interfaz Secuenciador que puede agendar eventos futuros en el [MotorAudio].
 *
 * Se le llama una vez por bloque de audio desde el hilo de audio con el rango de muestras
 * [[desde], [hasta]) que se va a escribir, y agenda en [motor] los eventos que caen en él.
 */
interface Secuenciador {
    /**
     * Runs on the audio thread before mixing. Events scheduled with en < hasta start within this
     * same block.
     */
    fun bloque(desde: Long, hasta: Long, motor: MotorAudio)
}
