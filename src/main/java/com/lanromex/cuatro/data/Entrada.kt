package com.lanromex.cuatro.data

/** Una canción en el cancionero: su texto ChordPro y si es propia (guardada en el dispositivo). */
data class Entrada(val id: String, val fuente: String, val propia: Boolean)
