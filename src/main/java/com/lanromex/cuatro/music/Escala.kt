package com.lanromex.cuatro.music

/** Escala como [intervalos] en semitonos relativos a la tónica. */
data class Escala(val id: String, val nombre: String, val intervalos: List<Int>)
