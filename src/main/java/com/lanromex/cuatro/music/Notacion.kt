package com.lanromex.cuatro.music

/** Cómo se nombran las notas. */
enum class Notacion { LATINA, AMERICANA }
