package com.lanromex.cuatro.ui

/** Cómo se rotulan las posiciones: dedos, notas o grados. */
enum class Rotulo(val texto: String) { DEDOS("Dedos"), NOTAS("Notas"), GRADOS("Grados") }
