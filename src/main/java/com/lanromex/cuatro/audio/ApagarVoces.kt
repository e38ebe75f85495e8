package com.lanromex.cuatro.audio

/** Apaga todas las cuerdas de la lista; no produce sonido propio. */
internal class ApagarVoces(private val cuerdas: List<Cuerda>) : Voz {

    override fun render(buf: FloatArray, n: Int): Boolean {
        for (c in cuerdas) { c.apagar() }
        // Always false: this voice mutes the strings on its first call and has nothing left to
        // render.
        return false
    }
}
