package com.lanromex.cuatro.ui

/** Orden del círculo: por quintas o cromático. */
enum class ModoCirculo(val texto: String) { QUINTAS("Quintas"), CROMATICO("Cromático") }
