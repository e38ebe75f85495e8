package com.lanromex.cuatro.audio

/** Fuente que suma su señal al buffer. Devuelve falso cuando terminó y se retira. */
fun interface Voz {
    fun render(buf: FloatArray, n: Int): Boolean
}
