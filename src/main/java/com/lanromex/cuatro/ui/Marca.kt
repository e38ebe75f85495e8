package com.lanromex.cuatro.ui

import androidx.compose.ui.graphics.Color

/** Marca en el diapasón: cuerda, traste, texto y color. */
data class Marca(val cuerda: Int, val traste: Int, val texto: String, val color: Color)
