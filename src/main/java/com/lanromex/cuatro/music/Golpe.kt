/*
 * Defines strum strokes with display symbol and name; siguiente cycles in declaration order,
 * wrapping SILENCIO back to ABAJO.
 */
package com.lanromex.cuatro.music

/** Golpe de rasgueo, con su símbolo y su nombre. */
enum class Golpe(val simbolo: String, val nombre: String) {
    ABAJO("↓", "abajo"), ARRIBA("↑", "arriba"), APAGADO("✕", "apagado"), SILENCIO("·", "silencio");
    fun siguiente(): Golpe = entries[(ordinal + 1) % entries.size]
    companion object {
        /**
         * Letters match in either case; any other character, including a space, becomes SILENCIO.
         */
        fun de(c: Char): Golpe = when (c) {
            'D', 'd' -> ABAJO
            'U', 'u' -> ARRIBA
            'X', 'x' -> APAGADO
            else -> SILENCIO
        }
    }
}
