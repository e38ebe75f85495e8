package com.lanromex.cuatro.music

/** Cejilla sobre un traste, de [desde] a [hasta]. */
data class Cejilla(
    val traste: Int,
    val desde: Int,
    val hasta: Int
)
