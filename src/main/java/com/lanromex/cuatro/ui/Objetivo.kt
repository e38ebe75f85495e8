package com.lanromex.cuatro.ui

/** Objetivo: una cuerda concreta, cualquier nota (cromático) o automático. */
sealed interface Objetivo {
    /**
     * Targets one specific string, chosen by its index.
     */
    data class Cuerda(val indice: Int) : Objetivo
    data object Cromatico : Objetivo
    data object Auto : Objetivo
}
