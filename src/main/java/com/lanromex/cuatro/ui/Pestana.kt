package com.lanromex.cuatro.ui

/** Pestañas principales, con su glifo y su texto. */
enum class Pestana(val glifo: String, val texto: String) {
    /**
     * Ordinals follow declaration order, so reordering entries changes them.
     */
    AFINAR("◎", "Afinar"),
    ACORDES("▦", "Acordes"),
    CANCIONES("♫", "Canciones"),
    RITMO("↯", "Ritmo"),
    APRENDER("✦", "Aprender"),
}
